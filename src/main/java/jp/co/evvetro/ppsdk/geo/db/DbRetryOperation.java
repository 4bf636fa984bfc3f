/*
 * Base class for every database task in this package: subclasses implement execute, and callers
 * use executeWithRetry. That method gives a failure one more attempt only when the exception
 * message contains a known lock-type text. Any other failure, or a second failure, produces null.
 */
package jp.co.evvetro.ppsdk.geo.db;

import kotlin.text.StringsKt;

public abstract class DbRetryOperation {
    /**
     * A message containing any of these texts is treated as retryable.
     */
    public final String[] lockedErrorMessages = {"database is locked", "database table is locked", "attempt to write a readonly database", "database schema has changed"};
    public final String[] malformedErrorMessages = {"database disk image is malformed", "file is encrypted or is not a database"};

    public abstract Object execute();

    // Runs execute() up to twice; a failure is only retried when its message matches a locked-type error.
    public final Object executeWithRetry() {
        int attempt = 0;
        boolean retryable = false;
        while (attempt < 2) {
            try {
                return execute();
            } catch (Exception e) {
                // An exception whose message is null is never retryable, so it falls through to
                // return null.
                if (e.getMessage() != null) {
                    for (String lockedMessage : lockedErrorMessages) {
                        String message = e.getMessage();
                        // The search is case-sensitive. For example, the message "database is
                        // locked (code 5)" contains "database is locked", so the task runs again.
                        if (StringsKt.indexOf(message, lockedMessage, 0, false) != -1) {
                            retryable = true;
                        }
                    }
                    if (!retryable) {
                        for (String malformedMessage : malformedErrorMessages) {
                            String message = e.getMessage();
                            if (StringsKt.indexOf(message, malformedMessage, 0, false) != -1) {
                                retryable = false;
                            }
                        }
                    }
                }
                if (!retryable) {
                    return null;
                }
                // Only two attempts are allowed: attempt becomes 1 after the first retryable
                // failure and 2 after the second, which ends the loop.
                attempt++;
            }
        }
        // This is reached after two retryable failures in a row.
        return null;
    }
}
