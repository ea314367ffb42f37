// Host stand-in (tests only): the BLE GATT side of a device stand-in (a BLE-to-UART module in front of the controller).
package host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Makes a {@link Device} registered with {@link Host#bond} a BLE-only peripheral (DEVICE_TYPE_LE)
 * whose GATT server is a UART bridge: one service with a write characteristic (the program's
 * bytes go to the controller) and a notify characteristic (the controller's bytes come back as
 * notifications of at most 20 bytes). It rides on Robolectric's ShadowBluetoothGatt: each
 * connectGatt() to the device gets the service, the notify characteristic is allowed, the
 * connection comes up as on a phone (onConnectionStateChange CONNECTED), and the gatt callback is
 * wrapped so each characteristic write also reaches the controller. The controller takes whole
 * frames (0x02 .. 0x03) as its UART receiver gathers them; its answers are cut at each 0x03.
 */
public final class BleGattPeer {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int NOTIFY_SIZE = 20;

    private BleGattPeer() {}

    /** Gives device (already bonded) the GATT service with the characteristics write and notify. */
    public static Device attach(Device device, String service, String write, String notify) {
        BluetoothDevice bd = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.address);
        ShadowBluetoothDevice sd = Shadow.extract(bd);
        sd.setType(BluetoothDevice.DEVICE_TYPE_LE);
        sd.setGattConnectionInterceptor(gatt -> open(device, gatt, service, write, notify));
        return device;
    }

    private static void open(Device device, BluetoothGatt gatt, String service, String write, String notify) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic w = new BluetoothGattCharacteristic(UUID.fromString(write),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(UUID.fromString(notify),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        n.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(w);
        s.addCharacteristic(n);
        ShadowBluetoothGatt sg = Shadow.extract(gatt);
        sg.addDiscoverableService(s);
        sg.allowCharacteristicNotification(n);

        Link link = device.open();
        BluetoothGattCallback app = sg.getGattCallback();
        sg.setGattCallback(new Bridge(app, link, w.getUuid()));
        Thread pump = new Thread(() -> pump(link, gatt, n, app), "ble-" + device.name);
        pump.setDaemon(true);
        pump.start();
        sg.notifyConnection(device.address);
    }

    /** Controller to phone: each frame as notifications of at most 20 bytes. */
    private static void pump(Link link, BluetoothGatt gatt, BluetoothGattCharacteristic n, BluetoothGattCallback app) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            int len;
            while ((len = link.phoneIn.read(buf, 0, buf.length)) != -1) {
                for (int i = 0; i < len; i++) {
                    frame.write(buf[i]);
                    if (buf[i] == 0x03) {
                        notifyFrame(frame.toByteArray(), gatt, n, app);
                        frame.reset();
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // link closed: the run is over
        }
    }

    @SuppressWarnings("deprecation")
    private static void notifyFrame(byte[] data, BluetoothGatt gatt, BluetoothGattCharacteristic n, BluetoothGattCallback app) {
        for (int off = 0; off < data.length; off += NOTIFY_SIZE) {
            byte[] part = new byte[Math.min(NOTIFY_SIZE, data.length - off)];
            System.arraycopy(data, off, part, 0, part.length);
            synchronized (n) {
                n.setValue(part);
                app.onCharacteristicChanged(gatt, n);
            }
        }
    }

    /** The program's gatt callback, plus the UART side of the write characteristic. */
    private static final class Bridge extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final Link link;
        private final UUID write;
        private final ByteArrayOutputStream rx = new ByteArrayOutputStream();

        Bridge(BluetoothGattCallback app, Link link, UUID write) {
            this.app = app;
            this.link = link;
            this.write = write;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            if (ch.getUuid().equals(write) && ch.getValue() != null) {
                for (byte b : ch.getValue()) {
                    if (b == 0x02) rx.reset();
                    rx.write(b);
                    if (b == 0x03) {
                        try {
                            link.phoneOut.write(rx.toByteArray());
                        } catch (IOException ignored) {
                            // the link is closed
                        }
                        rx.reset();
                    }
                }
            }
            app.onCharacteristicWrite(gatt, ch, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) link.close();
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(gatt, d, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            app.onCharacteristicChanged(gatt, ch);
        }
    }
}
