/*
 * Declares what a serial-port backend provides: it is set up with a SerialConfigPara, then reads
 * and writes raw bytes, purges its hardware buffers, reports whether it is connected and closes.
 */
package zaltafen.yt.communication;

import java.io.IOException;

public interface ISerialPort {

    boolean init(SerialConfigPara paraTemp);

    int read(byte[] readBuffer) throws IOException;

    int read(byte[] readBuffer, int length) throws IOException;

    int write(byte[] writeData) throws IOException;

    void close();

    boolean purgeHwBuffers(boolean purgeReadBuffers, boolean purgeWriteBuffers) throws IOException;

    public boolean getConnectionStatus();

}
