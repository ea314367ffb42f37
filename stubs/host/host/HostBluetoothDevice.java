// Host stand-in (tests only): Robolectric shadow of BluetoothDevice that opens links to the device stand-ins.
package host;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * Robolectric's ShadowBluetoothDevice, plus RFCOMM sockets (secure and insecure, the program uses
 * both) whose far end is the {@link Device} registered with {@link Host} at this address. A device
 * with no stand-in gives a socket whose connect() fails, as an absent device does.
 */
@Implements(BluetoothDevice.class)
public class HostBluetoothDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice self;

    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return HostBluetoothSocket.to(self, Host.device(self.getAddress()));
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return HostBluetoothSocket.to(self, Host.device(self.getAddress()));
    }
}
