// Host stand-in (tests only): the two byte streams of one Bluetooth RFCOMM link.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One open RFCOMM link between the program's BluetoothSocket and the device stand-in. Unlike the
 * Piped streams of Robolectric's ShadowBluetoothSocket, these do not care which thread reads or
 * writes (the program uses short-lived threads on both ends), and a write by the program is kept
 * as one chunk, so the device sees each frame as it was written.
 */
public class Link {
    private final Object lock = new Object();
    private final ArrayDeque<Byte> toPhone = new ArrayDeque<>();
    private final LinkedBlockingQueue<byte[]> toDevice = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    /** What the program reads (socket.getInputStream()). */
    public final InputStream phoneIn = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            return n < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            synchronized (lock) {
                while (toPhone.isEmpty()) {
                    if (closed) return -1;
                    try {
                        lock.wait(100);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new IOException("interrupted");
                    }
                }
                int n = 0;
                while (n < len && !toPhone.isEmpty()) b[off + n++] = toPhone.poll();
                return n;
            }
        }

        @Override
        public int available() {
            synchronized (lock) {
                return toPhone.size();
            }
        }

        @Override
        public long skip(long n) {
            synchronized (lock) {
                long k = 0;
                while (k < n && !toPhone.isEmpty()) {
                    toPhone.poll();
                    k++;
                }
                return k;
            }
        }

        @Override
        public void close() {
            Link.this.close();
        }
    };

    /** What the program writes (socket.getOutputStream()). */
    public final OutputStream phoneOut = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (closed) throw new IOException("Broken pipe");
            byte[] chunk = new byte[len];
            System.arraycopy(b, off, chunk, 0, len);
            toDevice.add(chunk);
        }

        @Override
        public void close() {
            Link.this.close();
        }
    };

    /** Device side: the next chunk the program wrote, or null after timeout / when closed. */
    byte[] takeFromPhone(long timeoutMs) throws InterruptedException {
        return toDevice.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Device side: sends bytes to the program, all at once (one read can take them all). */
    void sendToPhone(byte[] b) {
        synchronized (lock) {
            if (closed) return;
            for (byte x : b) toPhone.add(x);
            lock.notifyAll();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        synchronized (lock) {
            closed = true;
            lock.notifyAll();
        }
    }
}
