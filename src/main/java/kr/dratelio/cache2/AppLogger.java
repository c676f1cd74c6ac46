package kr.dratelio.cache2;

/*
 * A thin logging interface; all calls are no-ops.
 */
public class AppLogger {

    /**
     * Every method here discards its arguments, so log strings are built and then ignored.
     */
    public static void logDebug(String tag, String message) {
        // no-op
    }

    public static void logError(String tag, String message, Throwable t) {
        // no-op
    }

    public static void logWarning(String tag, String message) {
        // no-op
    }

    public static void logThrowable(String tag, Throwable t) {
        // no-op
    }
}
