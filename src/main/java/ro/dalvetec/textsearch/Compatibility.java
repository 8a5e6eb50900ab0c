package ro.dalvetec.textsearch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ro.dalvetec.textsearch.io.TextSearchIOUtil;
import ro.dalvetec.textsearch.io.TextSearchURIUtil;

/**
 * Handle Index compatibility.
 */
public class Compatibility {

  /**
   * Compatibility version.
   * 
   * Bump it any time the index structure need to be rebuilt.
   */
  public static final int VERSION = 7;

  /**
   * The name of the compatibility file stored in the index directory.
   */
  private static final String COMPATIBILITY_FILE_NAME = "_COMPATIBILITY_";

  /**
   * Store the index.
   */
  private final File index;

  /**
   * The registered version.
   */
  private int version;

  /**
   * Constructor.
   * 
   * @param index The index being analyzed.
   */
  public Compatibility(File index) {
    // Uses the current VERSION. Bumping VERSION makes every existing index fail isCompatible, so
    // it is deleted and rebuilt.
    this(index, VERSION);
  }

  /**
   * Constructor.
   * 
   * @param index The index being analyzed.
   * @param version The version against which to check the compatibility.
   */
  Compatibility(File index, int version) {
    this.index = index;
    this.version = version;
  }

  /**
   * Check the index compatibility.
   * 
   * @return true if index is compatible with the current version.
   * 
   * @throws IOException If there is something wrong with the index.
   */
  boolean isCompatible(IndexingOptions indexingOptions) throws IOException {
    boolean compatible = true;

    if (index.exists()) {
      // Check a "_COMPATIBILITY_" file in the index folder.
      // It has it's own version number
      File compatibilityFile = new File(index, COMPATIBILITY_FILE_NAME);

      ObjectInputStream ois = null;
      FileInputStream in = null;

      try {
        try {
          in = new FileInputStream(compatibilityFile);
          ois = new ObjectInputStream(in);
          // The order of reads must match writeCompatibilityMarker: the int version first, then
          // the options object. A version mismatch short-circuits, so the stored options are not
          // deserialized at all.
          compatible = version == ois.readInt()
              && indexingOptions.equals(ois.readObject());
        } catch (FileNotFoundException ex) {
          // An existing index directory with no marker file counts as incompatible and gets
          // rebuilt.
          compatible = false;
        } catch (ClassNotFoundException ex) {
          // Stored options whose class cannot be loaded also count as incompatible rather than
          // failing the check.
          compatible = false;
        }
      } finally {
        // Closing the object stream also closes the file stream beneath it. The file stream is
        // closed on its own only when wrapping it failed.
        if (ois != null) {
          ois.close();
        } else if (in != null) {
          in.close();
        }
      }
    }

    return compatible;
  }

  /**
   * Write the current version of the indexing options. It can be used later on to check for
   * compatiblity against the index state.
   * 
   * @throws IOException if writing fails.
   */
  void writeCompatibilityMarker(IndexingOptions indexingOptions) throws IOException {
    // The marker lives inside the index directory, so the directory must exist before the file is
    // opened.
    if (!index.exists() && !index.mkdirs()) {
      throw new IOException("Cannot create the index compatibility file in: " + index);
    }
    
    File compatibilityFile = new File(index, COMPATIBILITY_FILE_NAME);
    
    ObjectOutputStream oos = null;
    FileOutputStream out = null;
    
    if (index.exists()) {
      try {
        out = new FileOutputStream(compatibilityFile);    
        oos = new ObjectOutputStream(out);
        // Written in the same order isCompatible reads them back.
        oos.writeInt(version);
        oos.writeObject(indexingOptions);
      } finally {
        if (oos != null) {
          oos.close();
        } else if (out != null) {
          out.close();
        }
      }
    }
  }

  /**
   * Handle index upgrading. Try to remove all the files and directories.
   * 
   * @throws IOException If removing failed.
   */
  void handleUpgrade() throws IOException {
    // We just remove the index, there is no other option
    if (logger.isDebugEnabled())
      logger.debug("Removing incompatible index: " + TextSearchURIUtil.filterPasswords(String.valueOf(index)));
    // The whole index directory is removed, marker included, so a new marker has to be written
    // after this call.
    TextSearchIOUtil.deleteDir(index);
  }

  /**
   * Logger for logging.
   */
  private static final Logger logger = LogManager.getLogger(Compatibility.class.getName());

  /**
   * Gets the name of the index version file that is created in the index directory.
   * 
   * @return the name of the compatibility file.
   */
  public String getCompatibilityFileName() {
    return COMPATIBILITY_FILE_NAME;
  }

  /**
   * Checks if the new provided indexing options is compatible with the ones used previously for the
   * existing index. If compatible, nothing else is done. If the index is not compatible, this
   * method removes it and writes a new index compatibility file to the current index location.
   * 
   * @param indexingOptions indexing options used to check if the index is compatible.
   * 
   * @throws IOException If an exception occurs.
   */
  public void handleCompatibility(IndexingOptions indexingOptions) throws IOException {
    // Check if the index is compatible. The index compatibility is a tricky
    // thing. Whenever you alter the structure of the index or add new field
    // you need to rebuild it. It's not much to recover. We should also
    // remember to have the same indexing configuration - files with the same
    // extensions.
    if (index.exists()) {
      // Starts false so that a failed check falls through to deleting and rebuilding the index.
      boolean compatible = false;

      try {
        compatible = isCompatible(indexingOptions);
      } catch (IOException ex) {
        logger.warn("Could not check the compatibility with the index directory: " + index, ex);
        logger.warn("Continuing assuming the index is not compatible.");
      }

      if (!compatible) {
        // If not compatible, upgrade it.
        handleUpgrade();
        // Must follow handleUpgrade; in the reverse order the delete would also remove the new
        // marker.
        writeCompatibilityMarker(indexingOptions);
      }
    } else {
      // if the index dir does not exist, create it and write
      // the marker on it
      if (!index.mkdirs()) {
        // mkdirs returns false on failure instead of throwing, so the failure is turned into an
        // IOException here.
        throw new IOException("Could not create index directory: " + index);
      }
      writeCompatibilityMarker(indexingOptions);
    }
  }
}
