// Host stand-in (tests only): Robolectric shadow of BluetoothAdapter whose discovery finds the device stand-ins.
package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Robolectric's ShadowBluetoothAdapter plus discovery as Android reports it: startDiscovery()
 * sends ACTION_DISCOVERY_STARTED, an ACTION_FOUND for each device stand-in registered with
 * {@link Host} (200 ms later), and ACTION_DISCOVERY_FINISHED after 12 s or on cancelDiscovery().
 * Broadcasts go through the main looper, so they arrive as the looper runs.
 */
@Implements(BluetoothAdapter.class)
public class HostBluetoothAdapter extends ShadowBluetoothAdapter {
    private static final long FOUND_MS = 200, DISCOVERY_MS = 12_000;
    private int round;

    @Implementation
    @Override
    protected boolean startDiscovery() {
        boolean ok = super.startDiscovery();
        final int mine = ++round;
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED)));
        main.postDelayed(() -> {
            if (mine != round || !isDiscovering()) return;
            for (Device d : Host.devices()) {
                BluetoothDevice bd = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(d.address);
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                found.putExtra(BluetoothDevice.EXTRA_DEVICE, bd);
                found.putExtra(BluetoothDevice.EXTRA_NAME, d.name);
                send(found);
            }
        }, FOUND_MS);
        main.postDelayed(() -> {
            if (mine == round && isDiscovering()) finish();
        }, DISCOVERY_MS);
        return ok;
    }

    @Implementation
    @Override
    protected boolean cancelDiscovery() {
        boolean was = isDiscovering();
        boolean ok = super.cancelDiscovery();
        if (was) new Handler(Looper.getMainLooper()).post(() -> send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)));
        return ok;
    }

    private void finish() {
        super.cancelDiscovery();
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    private static void send(Intent i) {
        RuntimeEnvironment.getApplication().sendBroadcast(i);
    }
}
