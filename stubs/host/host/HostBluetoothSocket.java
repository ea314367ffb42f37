// Host stand-in (tests only): Robolectric shadow of BluetoothSocket whose streams reach a device stand-in.
package host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Robolectric's ShadowBluetoothSocket whose input/output streams are a {@link Link} to a
 * {@link Device} (thread-agnostic, unlike the Piped streams). Sockets made any other way keep
 * Robolectric's behaviour.
 */
@Implements(BluetoothSocket.class)
public class HostBluetoothSocket extends ShadowBluetoothSocket {
    private Link link;

    /** A socket to device (null: connect() fails as with no device in range). */
    static BluetoothSocket to(BluetoothDevice remote, Device device) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        try {
            ReflectionHelpers.setField(socket, "mDevice", remote);
        } catch (RuntimeException ignored) {
            // field name differs between SDKs: only getRemoteDevice() would miss it
        }
        HostBluetoothSocket shadow = Shadow.extract(socket);
        if (device == null) {
            shadow.setConnectException(new IOException("read failed, socket might closed or timeout, read ret: -1"));
        } else {
            shadow.link = device.open();
        }
        return socket;
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return link != null ? link.phoneIn : super.getInputStream();
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return link != null ? link.phoneOut : super.getOutputStream();
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        if (link != null) link.close();
        super.close();
    }
}
