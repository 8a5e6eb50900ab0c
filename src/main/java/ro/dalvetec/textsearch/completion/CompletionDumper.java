package ro.dalvetec.textsearch.completion;

import java.util.List;

import org.slf4j.Logger;

/**
 * Logs completions for debugging.
 */
public final class CompletionDumper {

    private CompletionDumper() {
    }

    /**
     * @param logger The logger.
     * @param message The message before the completions.
     * @param completions The completions.
     */
    public static void dumpCompletions(Logger logger, String message, List<? extends Completion> completions) {
        if (logger.isDebugEnabled()) {
            logger.debug("{} {}", message, completions.size());
            for (Completion completion : completions) {
                logger.debug("  {}", completion);
            }
        }
    }
}
