public final class Log {
    private static int depth = 0;
    private static String indentText = "    ";

    public static void log(final String text) {
        System.out.println(text);
    }
}
