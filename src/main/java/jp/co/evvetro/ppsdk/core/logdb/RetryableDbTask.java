/*
 * Base class for the database tasks. Each subclass puts one open, use and close sequence in
 * execute, and runWithRetry calls it at most twice, deciding from the exception message whether a
 * second run is worth trying. A failure that is not retried, or that fails again, becomes a null
 * result instead of an exception.
 */
package jp.co.evvetro.ppsdk.core.logdb;

public abstract class RetryableDbTask {
    /**
     * Matched case-sensitively as substrings of the exception message; any match marks the failure
     * as retriable.
     */
    public final String[] lockMessages = {
        "database is locked",
        "database table is locked",
        "attempt to write a readonly database",
        "database schema has changed"
    };

    public final String[] corruptionMessages = {
        "database disk image is malformed",
        "file is encrypted or is not a database"
    };

    // Runs the task, trying once more when the error message names a transient SQLite condition
    public final Object runWithRetry() {
        boolean retriable = false;
        int attempt = 0;
        // Example: "database is locked (code 5)" on the first run sets retriable, and attempt
        // becomes 1. If the second run also fails, attempt reaches 2 and null is returned.
        while (attempt < 2) {
            try {
                return execute();
            } catch (Exception e) {
                // An exception with no message skips both checks and is treated as not retriable.
                if (e.getMessage() != null) {
                    for (String lock : lockMessages) {
                        String msg = e.getMessage();
                        if (msg == null || msg.indexOf(lock) != -1) {
                            retriable = true;
                        }
                    }
                    if (!retriable) {
                        // corruption errors are never retried
                        for (String corr : corruptionMessages) {
                            String msg = e.getMessage();
                            if (msg == null || msg.indexOf(corr) != -1) {
                                retriable = false;
                            }
                        }
                    }
                }
                // A message that matches no lock entry, such as "disk I/O error", ends here with
                // null after a single run.
                if (!retriable) {
                    return null;
                }
                attempt++;
            }
        }
        return null;
    }

    /**
     * Runs one operation; runWithRetry catches any exception it throws.
     */
    public abstract Object execute();
}
