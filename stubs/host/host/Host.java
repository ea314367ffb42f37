// Host stand-in (tests only): the wiring the start command and the tests share.
package host;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Wires the three stand-ins into a Robolectric run:
 * <ul>
 * <li>the shadows ({@link #SHADOWS}; {@link HostRunner} puts them in every test it runs, or list
 *     them in {@code @Config(shadows=...)} / robolectric.properties {@code shadows=}),</li>
 * <li>{@link #install()}: grants the manifest's permissions (as the user would), switches
 *     Bluetooth on, starts the {@link Server} and routes the code's host names to it,</li>
 * <li>{@link #bond(Device)}: a bonded Bluetooth device whose far end is that device stand-in.</li>
 * </ul>
 * State is per test: install() drops the devices and the server of an earlier test.
 */
public final class Host {
    /** The host's shadows: device stand-in (adapter, device, socket) and native library stand-in. */
    public static final Class<?>[] SHADOWS = {
            HostBluetoothAdapter.class, HostBluetoothDevice.class, HostBluetoothSocket.class, ShadowNativeHandler.class,
            HostToast.class};

    /** The JVM hosts file of the server replacement (surefire -Djdk.net.hosts.file names it too). */
    public static final String HOSTS_FILE = "stubs/host/hosts";

    /**
     * The program's process-wide single instances (HTTP client, database helpers): a fresh process per test, as on
     * a phone each start is one, so none keeps an earlier test's server or data folder.
     */
    private static final String[] SINGLETONS = {"zaltafen.yt.ythttps.OkHttpModel", "com.fenvoto.model.db.DnHelper",
            "com.fenvoto.model.db.DnHelper2", "com.fenvoto.model.db.UpHelper", "com.fenvoto.model.db.LocalHelper",
            "com.fenvoto.model.db.LogHelper", "zaltafen.yt.ytdatabase.MTDBHelper", "zaltafen.yt.ytdatabase.YTDBHelper",
            "zaltafen.yt.ytdatabase.MyDBHelper", "com.garrilin.mnk.mnk.M_UpHelper", "com.garrilin.mnk.mnk.M_DnHelper",
            "com.garrilin.step.step.S_DnHelper", "com.garrilin.step.step.S_UpHelper"};

    /** Crashes the program's threads had in this test (the app's crash handler would end the whole JVM). */
    public static final List<Throwable> crashes = new ArrayList<>();

    private static final Map<String, Device> devices = new LinkedHashMap<>();
    private static Server server;

    private Host() {}

    /** Permissions, Bluetooth on, the server replacement started and routed. Returns the server. */
    public static synchronized Server install() throws IOException {
        shutdown();
        resetSingletons();
        crashes.clear();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            synchronized (crashes) { crashes.add(e); }
            System.err.println("host: crash in " + t.getName());
            e.printStackTrace();
        });
        Application app = RuntimeEnvironment.getApplication();
        grantManifestPermissions(app);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter sa = Shadow.extract(adapter);
        sa.setEnabled(true);
        sa.setState(BluetoothAdapter.STATE_ON);
        Set<String> names = Server.hostNamesFrom(Server.projectFile(HOSTS_FILE));
        server = new Server(names).start(new File(System.getProperty("host.dir",
                new File(System.getProperty("user.dir"), "target/host").getPath())));
        return server;
    }

    /** The running server replacement (after install). */
    public static synchronized Server server() {
        if (server == null) throw new IllegalStateException("Host.install() first");
        return server;
    }

    /** Makes device a bonded Bluetooth device (listed by discovery and by getBondedDevices). */
    public static synchronized Device bond(Device device) {
        devices.put(device.address.toUpperCase(), device);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bd = adapter.getRemoteDevice(device.address);
        ShadowBluetoothDevice sd = Shadow.extract(bd);
        sd.setName(device.name);
        sd.setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new LinkedHashSet<>(adapter.getBondedDevices() == null ? new LinkedHashSet<>() : adapter.getBondedDevices());
        bonded.add(bd);
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setBondedDevices(bonded);
        return device;
    }

    /** A bonded device from a register file (see RegisterMap's text format); null file = empty memory. */
    public static Device bond(String name, String address, Path registerFile) throws IOException {
        return bond(new Device(name, address, registerFile == null ? new RegisterMap() : RegisterMap.load(registerFile)));
    }

    /** The device stand-in at address, or null. */
    public static synchronized Device device(String address) {
        return address == null ? null : devices.get(address.toUpperCase());
    }

    public static synchronized List<Device> devices() {
        return new ArrayList<>(devices.values());
    }

    /** Stops the server and forgets the devices. */
    public static synchronized void shutdown() {
        devices.clear();
        if (server != null) server.stop();
        server = null;
    }

    private static void resetSingletons() {
        for (String name : SINGLETONS) {
            try {
                Class<?> c = Class.forName(name);
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
    }

    private static void grantManifestPermissions(Application app) {
        List<String> perms = new ArrayList<>();
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (pi.requestedPermissions != null) for (String p : pi.requestedPermissions) perms.add(p);
        } catch (PackageManager.NameNotFoundException ignored) {
            // no package info: the Bluetooth ones below
        }
        perms.add(Manifest.permission.BLUETOOTH_CONNECT);
        perms.add(Manifest.permission.BLUETOOTH_SCAN);
        ShadowApplication sa = Shadow.extract(app);
        sa.grantPermissions(perms.toArray(new String[0]));
    }
}
