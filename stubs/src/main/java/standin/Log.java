/* Stand-in server: loggers that print "[time LEVEL] [name] message" on standard output and append
 * the same line to logs/latest.log, the file KowloonMCP's log tool reads. */
package standin;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class Log {
    public static Path file = Path.of("logs", "latest.log");

    private Log() { }

    public static Logger of(String name) {
        Logger logger = Logger.getLogger("standin." + name);
        logger.setUseParentHandlers(false);
        for (Handler h : logger.getHandlers()) logger.removeHandler(h);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                // Uses the raw message, so {0}-style parameters stay unfilled, unlike handlers
                // that format through a Formatter.
                String line = "[" + LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " " + record.getLevel()
                        + "] [" + name + "] " + record.getMessage();
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line += System.lineSeparator() + trace;
                }
                write(line);
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return logger;
    }

    static synchronized void write(String line) {
        System.out.println(line);
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // The console line is enough.
        }
    }
}
