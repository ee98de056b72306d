// Stand-in host: the in-memory test server's output (every printed line) and its java.util.logging loggers.
package standin;

import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class StandinLog {
    private static final List<String> LINES = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();
    private static volatile PrintStream echo;
    private static volatile PrintStream traces = System.err;

    private StandinLog() { }

    /** Every printed line goes here: collected, and echoed when a Runner is attached. */
    public static void emit(String line) {
        LINES.add(line);
        PrintStream e = echo;
        if (e != null) { e.println(line); e.flush(); }
    }

    public static List<String> lines() { synchronized (LINES) { return new ArrayList<>(LINES); } }
    public static void clear() { LINES.clear(); }
    public static void echoTo(PrintStream out) { echo = out; }
    /** Where stack traces of logged throwables go (not part of the output); null drops them. */
    public static void tracesTo(PrintStream out) { traces = out; }

    public static Logger server() { return logger("Server"); }

    public static Logger logger(String name) {
        return LOGGERS.computeIfAbsent(name, n -> {
            // Made through the protected constructor, not Logger.getLogger, so LogManager neither
            // registers nor configures it; only this map holds it.
            Logger l = new Logger("standin." + n, null) { };
            l.setUseParentHandlers(false);
            l.setLevel(Level.INFO);
            l.addHandler(new Handler() {
                @Override public void publish(LogRecord r) {
                    if (!isLoggable(r)) return;
                    String msg = r.getMessage();
                    Object[] params = r.getParameters();
                    if (msg != null && params != null && params.length > 0) {
                        // A message that MessageFormat rejects is emitted unformatted instead of
                        // throwing.
                        try { msg = MessageFormat.format(msg, params); } catch (IllegalArgumentException ignored) { }
                    }
                    StringBuilder sb = new StringBuilder("[LOG ").append(r.getLevel().getName()).append("] [").append(n).append("] ").append(msg);
                    if (r.getThrown() != null) {
                        sb.append(" (").append(r.getThrown()).append(')');
                        PrintStream t = traces;
                        if (t != null) r.getThrown().printStackTrace(t);
                    }
                    emit(sb.toString());
                }
                @Override public void flush() { }
                @Override public void close() { }
            });
            return l;
        });
    }

    /** Plain text of a number for output lines: no trailing zeros, at most 3 decimals. */
    public static String num(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d)) return String.valueOf(d);
        // Example: 2.5005 rounds half-up to 2.501; 1.2 gives "1.2".
        java.math.BigDecimal b = java.math.BigDecimal.valueOf(d).setScale(3, java.math.RoundingMode.HALF_UP).stripTrailingZeros();
        if (b.signum() == 0) return "0";
        return b.toPlainString();
    }
}
