package ro.dalvetec.textsearch;

import java.net.URL;

/**
 * Told of each resource that fails to be indexed; the batch goes on. Implemented by the library's
 * caller.
 */
public interface ErrorHandler {

  /**
   * @param resource The resource that failed.
   * @param error Why it failed.
   */
  void handleError(URL resource, Exception error);
}
