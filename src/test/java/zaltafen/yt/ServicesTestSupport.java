package zaltafen.yt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import host.Host;
import zaltafen.yt.ytdatabase.MTDBHelper;

/**
 * What the services job tests share: the host's stand-ins installed after the splash screen, with
 * MTDBHelper's singleton dropped (bound to this run's context on next use), and waitFor.
 */
abstract class ServicesTestSupport {

    @Before
    public void setUp() throws Exception {
        Host.install();
        zaltafen.yt.ytapp.StatusManager.getInstance().setAppStatus(1);
        for (java.lang.reflect.Field f : MTDBHelper.class.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == MTDBHelper.class) {
                f.setAccessible(true);
                f.set(null, null);
            }
        }
    }

    @After
    public void tearDown() {
        Host.shutdown();
    }

    /** Taps v as the user does: only once it is shown on screen. */
    static void tap(View v) {
        assertTrue("tapped a view that is not shown: " + v, v.isShown());
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and real time, for the program's threads) until done holds or ms pass. */
    static boolean waitFor(long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }
}
