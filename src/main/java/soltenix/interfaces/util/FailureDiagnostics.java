/*
 * One-line failure descriptions for logs, and cause attachment that keeps the failure's own type.
 */
package soltenix.interfaces.util;

/** Helpers for describing and chaining failures. */
public final class FailureDiagnostics {
    private FailureDiagnostics() {
    }

    /** Type and message of the failure and of each cause, on one line. */
    public static String describe(Throwable failure) {
        StringBuilder result = new StringBuilder();
        int depth = 0;
        for (Throwable current = failure; current != null && depth < 10; current = current.getCause(), depth++) {
            if (depth > 0) result.append(" <- ");
            result.append(current.getClass().getName());
            String message = current.getMessage();
            if (message != null && !message.isBlank()) {
                result.append(": ").append(message.replace('\r', ' ').replace('\n', ' '));
            }
        }
        return depth == 0 ? "null" : result.toString();
    }

    /**
     * Attaches cause to failure and returns the same failure; where the cause is already set, the
     * new one is kept as suppressed.
     */
    public static <T extends Throwable> T caused(T failure, Throwable cause) {
        if (cause == null || cause == failure) return failure;
        try {
            failure.initCause(cause);
        } catch (IllegalStateException alreadySet) {
            failure.addSuppressed(cause);
        }
        return failure;
    }
}
