/**
 * Writes each log message to standard output, one line per call.
 */
public final class Log {
    public static void log(final String text) {
        System.out.println(text);
    }
}
