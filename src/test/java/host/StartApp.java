// Host (tests only): the start command. Not a test of anything: it runs the program under
// Robolectric with the host's stand-ins and shows its screens.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the Application and an activity (system property {@code host.activity}, default the
 * launcher zaltafen.yt.ytapp.SplashActivity) with the stand-ins wired by {@link Host}, runs the
 * main looper, follows each activity the program starts, and for every screen prints its class and
 * visible text (and any dialog or toast) and writes target/screens/NN-Class.png.
 * <pre>
 *   mvn -q test -Dtest=StartApp [-Dhost.activity=zaltafen.yt.ytoffline.DeviceListActivity]
 *       [-Dhost.screens=8] [-Dhost.wait=4000] [-Dhost.regs=regs.txt] [-Dhost.server=folder]
 * </pre>
 * host.input: what the user does on a screen, e.g. signing in with the server's user rows put by
 * host.server (tables/MOB.json, tables/USERPERMISSION.json, replies/getServertime.json):
 * {@code -Dhost.input="LoginActivity:loginname=E1001,loginpwd=pw1,@login;PrimaryMenuActivity:#工具"}
 * (per screen, by class simple name: {@code id=text} types into the view with that id name,
 * {@code @id} clicks it, {@code #label} taps the list/grid item showing label);
 * host.regs: the bonded device stand-in's starting memory (RegisterMap text format);
 * host.server: a folder of tables/replies/files for the server replacement (Server.load).
 * Stops by itself after host.screens screens, when no new activity starts, or after host.timeout ms.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private static final String LAUNCHER = "zaltafen.yt.ytapp.SplashActivity";

    @Test
    public void start() throws Exception {
        String first = System.getProperty("host.activity", LAUNCHER);
        int maxScreens = Integer.getInteger("host.screens", 8);
        long waitMs = Long.getLong("host.wait", 4000L);
        long deadline = System.currentTimeMillis() + Long.getLong("host.timeout", 120_000L);

        Server server = Host.install();
        if (System.getProperty("host.server") != null) server.load(Paths.get(System.getProperty("host.server")));
        String regs = System.getProperty("host.regs");
        Device device = Host.bond(System.getProperty("host.device.name", "YTBT-HOST"),
                System.getProperty("host.device.address", "00:15:83:00:00:01"), regs == null ? null : Paths.get(regs));
        System.out.println("host: server replacement on 127.0.0.1:" + server.port() + ", device stand-in "
                + device.name + " " + device.address);

        Application app = RuntimeEnvironment.getApplication();
        System.out.println("host: application " + app.getClass().getName());
        File dir = new File("target/screens");
        dir.mkdirs();

        Intent intent = new Intent().setClassName(app, first);
        List<ActivityController<?>> open = new ArrayList<>();
        try {
            for (int n = 1; n <= maxScreens && intent != null && System.currentTimeMillis() < deadline; n++) {
                String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
                Class<? extends Activity> cls = activityClass(name);
                if (cls == null) {
                    System.out.println("host: screen " + n + ": " + name + " is not in the build; stopping");
                    break;
                }
                ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
                open.add(c);
                c.setup().visible();
                Activity a = c.get();
                run(waitMs, deadline);
                if (input(a)) run(waitMs, deadline);
                show(n, a, dir);
                intent = shadowOf(app).getNextStartedActivity();
                if (intent == null) {
                    System.out.println("host: " + cls.getSimpleName() + " started no other screen"
                            + (a.isFinishing() ? " (it finished)" : "") + "; stopping");
                }
            }
        } finally {
            for (ActivityController<?> c : open) {
                try {
                    c.pause().stop().destroy();
                } catch (RuntimeException ignored) {
                    // a screen that is already gone
                }
            }
            for (String line : device.log()) System.out.println("host: device " + line);
            for (Server.Received r : server.requests()) System.out.println("host: server " + r);
            Host.shutdown();
        }
    }

    /** Runs the main looper for ms (its clock and the real clock together, for the program's threads). */
    private static void run(long ms, long deadline) throws InterruptedException {
        for (long t = 0; t < ms && System.currentTimeMillis() < deadline; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void show(int n, Activity a, File dir) throws Exception {
        System.out.println("=== screen " + n + ": " + a.getClass().getName() + (a.isFinishing() ? " (finishing)" : ""));
        View root = a.getWindow().getDecorView();
        for (String s : texts(root)) System.out.println("    " + s);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing() && d.getWindow() != null) {
            System.out.println("  dialog:");
            for (String s : texts(d.getWindow().getDecorView())) System.out.println("    " + s);
        }
        if (ShadowToast.shownToastCount() > 0) System.out.println("  last toast: " + ShadowToast.getTextOfLatestToast());
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            File out = new File(dir, String.format("%02d-%s.png", n, a.getClass().getSimpleName()));
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("  png: " + out.getPath() + " " + bmp.getWidth() + "x" + bmp.getHeight());
        }
    }

    /** Applies host.input's steps for this screen (its class simple name); true when there were some. */
    private static boolean input(Activity a) {
        String spec = System.getProperty("host.input");
        if (spec == null) return false;
        boolean any = false;
        for (String screen : spec.split(";")) {
            int colon = screen.indexOf(':');
            if (colon < 0 || !screen.substring(0, colon).trim().equals(a.getClass().getSimpleName())) continue;
            for (String step : screen.substring(colon + 1).split(",")) {
                step = step.trim();
                if (step.isEmpty()) continue;
                any = true;
                System.out.println("host: input " + a.getClass().getSimpleName() + " " + step);
                if (step.startsWith("#")) {
                    tapItem(a.getWindow().getDecorView(), step.substring(1));
                } else if (step.startsWith("@")) {
                    View v = a.findViewById(a.getResources().getIdentifier(step.substring(1), "id", a.getPackageName()));
                    if (v != null) v.performClick();
                } else if (step.contains("=")) {
                    String[] kv = step.split("=", 2);
                    View v = a.findViewById(a.getResources().getIdentifier(kv[0], "id", a.getPackageName()));
                    if (v instanceof TextView) ((TextView) v).setText(kv[1]);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return any;
    }

    /** Taps the first item of an AdapterView under v whose view shows label. */
    private static boolean tapItem(View v, String label) {
        if (v instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) v).getAdapter() != null) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View item = list.getAdapter().getView(i, null, list);
                if (shows(item, label)) {
                    list.performItemClick(item, i, list.getAdapter().getItemId(i));
                    return true;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (tapItem(((ViewGroup) v).getChildAt(i), label)) return true;
        }
        return false;
    }

    /** Whether v (attached or not) or a view under it shows text. */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** The text of every shown TextView (buttons, edits included), in layout order. */
    private static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().replace('\n', ' '));
            else if (((TextView) v).getHint() != null) out.add("(" + ((TextView) v).getHint() + ")");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) {
        if (name == null) return null;
        try {
            Class<?> c = Class.forName(name);
            return Activity.class.isAssignableFrom(c) ? (Class<? extends Activity>) c : null;
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
