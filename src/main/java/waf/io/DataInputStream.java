/*
 * Drains one InputStream in 8192-byte chunks, either gathering all of it into an array, filling a
 * caller's buffer up to a length, or only counting the bytes it discards while reporting a running
 * total through EventNotify. None of the methods closes the stream, so the caller keeps owning it.
 */
package waf.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole stream or a bounded part of it, or reads through it only to count the bytes.
 */
public class DataInputStream {

    private InputStream in = null;

    public DataInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * The rest of the stream; null on an IOException or when there is no stream.
     */
    public byte[] readAll() {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte buf[] = new byte[8192];
        try {
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            // Bytes already gathered are dropped on failure, so the caller cannot tell a partial
            // read from no stream.
            return null;
        }
        return out.toByteArray();
    }

    /**
     * Reads until len bytes or the end of the stream; returns how many, 0 at the end.
     */
    public int readFully(byte b[], int len) throws IOException {
        int total = 0;
        while (total < len) {
            // Asks only for the room left, so b is not written past len; a short read loops again,
            // e.g. len 10 with reads of 6 and then 4 ends at 10.
            int n = in.read(b, total, len - total);
            if (n == -1) {
                break;
            }
            total += n;
        }
        return total;
    }

    public long peekAll(EventNotify notify) throws IOException {
        // Long.MAX_VALUE acts as no limit, so counting runs to the end of the stream.
        return peek(Long.MAX_VALUE, notify);
    }

    /**
     * Reads and drops at most limit bytes, telling notify (when not null) the count so far.
     */
    public long peek(long limit, EventNotify notify) throws IOException {
        byte buf[] = new byte[8192];
        long total = 0L;
        while (total < limit) {
            // The min is at most 8192, so the cast to int keeps the value; with limit 100 one read
            // asks for 100 bytes, so no byte past the limit is consumed.
            int n = in.read(buf, 0, (int) Math.min(buf.length, limit - total));
            if (n == -1) {
                break;
            }
            total += n;
            if (notify != null) {
                notify.notifyEvent(total);
            }
        }
        return total;
    }
}
