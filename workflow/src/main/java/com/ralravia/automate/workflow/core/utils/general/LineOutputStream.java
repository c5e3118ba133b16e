package com.ralravia.automate.workflow.core.utils.general;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Output stream that splits what is written into lines and hands each complete line, without its
 * line ending, to the registered listeners. Bytes are decoded with the default charset, the one a
 * PrintWriter over this stream encodes with.
 */
public class LineOutputStream extends OutputStream {

    /**
     * Copy-on-write lets addListener run while emitLine iterates, without
     * ConcurrentModificationException.
     */
    private final List<OutputListener> listeners = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public void addListener(OutputListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void write(int b) {
        // Only '\n' ends a line. A '\r' before it stays buffered and emitLine strips it, so
        // "a\r\n" gives "a".
        if (b == '\n') {
            emitLine();
        } else {
            buffer.write(b);
        }
    }

    /**
     * A last line that has no line ending is handed on when the stream is closed.
     */
    @Override
    public synchronized void close() {
        // Skipping an empty buffer keeps close from emitting a blank line.
        if (buffer.size() > 0) {
            emitLine();
        }
    }

    private void emitLine() {
        // Decoding only whole lines keeps a multi-byte character split across write calls intact.
        String line = buffer.toString(Charset.defaultCharset());
        buffer.reset();
        if (line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
        }
        for (OutputListener listener : listeners) {
            listener.lineOutputted(line);
        }
    }
}
