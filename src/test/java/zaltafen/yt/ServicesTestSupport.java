package zaltafen.yt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowActivity;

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

    /** FileProvider keeps the roots it first saw; each test has its own external storage folder. */
    static void forgetFileProviderRoots() throws Exception {
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * The page's file chooser asks for a photo; the camera saves it where it was told and answers OK
     * with an intent that carries no uri, as many cameras do. The page must get that photo.
     */
    static void pageGetsTheCameraPhoto(Activity a, int webId) throws Exception {
        forgetFileProviderRoots();
        Object[] got = {"nothing"};
        WebView web = a.findViewById(webId);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, (Uri[] uris) -> got[0] = uris, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return true; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        });
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new Object[]{camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, (Object[]) got[0]);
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
