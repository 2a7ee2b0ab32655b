/*
 * Collects written bytes until a newline, then logs them as one record to the given logger at the
 * given level. A trailing carriage return is cut, so CRLF and LF lines log alike.
 */
package be.zenvitro;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * OutputStream that turns each line written to it into one log record.
 */
public class LoggingOutputStream extends OutputStream {

    private final ByteArrayOutputStream line = new ByteArrayOutputStream();
    private final Logger logger;
    private final Level level;

    public LoggingOutputStream(Logger logger, Level level) {
        this.logger = logger;
        this.level = level;
    }

    @Override
    public synchronized void write(int b) {
        if (b != '\n') {
            line.write(b);
            return;
        }
        // ByteArrayOutputStream.toString decodes with the platform default charset. The buffer is
        // reset before logging, so the next line starts empty; for example "ok\r\n" gives one
        // record, "ok".
        String text = line.toString();
        line.reset();
        logger.log(level, text.endsWith("\r") ? text.substring(0, text.length() - 1) : text);
    }
}
