/*
 * Stand-in for the Android framework's android.util.Log, which a desktop JVM does not have.
 * Prints "<level>/<tag>: <message>" to the console, with the Throwable's stack trace where one is given.
 */
package android.util;

public final class Log {

    private Log() {
    }

    public static int v(String tag, String msg) {
        return println("V", tag, msg, null);
    }

    public static int d(String tag, String msg) {
        return println("D", tag, msg, null);
    }

    public static int i(String tag, String msg) {
        return println("I", tag, msg, null);
    }

    public static int w(String tag, String msg) {
        return println("W", tag, msg, null);
    }

    public static int e(String tag, String msg) {
        return println("E", tag, msg, null);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return println("E", tag, msg, tr);
    }

    private static synchronized int println(String level, String tag, String msg, Throwable tr) {
        String line = level + "/" + tag + ": " + msg;
        System.out.println(line);
        if (tr != null) {
            tr.printStackTrace(System.out);
        }
        return line.length();
    }
}
