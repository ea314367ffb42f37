package zaltafen.yt.ytpmdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import host.HostRunner;
import zaltafen.yt.R;
import zaltafen.yt.ytpmdr.activity.DrBaseActivity;
import zaltafen.yt.ytpmdr.activity.DrMoreActivity;
import zaltafen.yt.ytpmdr.activity.DrPTCActivity;

/** More PMDR/XDR door-drive jobs, with PmdrJobsTest's board, gates and link. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PmdrMoreJobsTest extends PmdrTestSupport {
    /** Base info lists the version, the number, the size/type from mspec and the travel 030B. */
    @Test
    public void baseInfo() throws Exception {
        regs.word(0x030B, 0x0384);
        DrBaseActivity b = screen(DrBaseActivity.class);
        GridView gv = b.findViewById(R.id.gv_info);
        waitFor("base info", 30000, () -> infos(gv.getAdapter()).size() >= 4);
        String shown = infos(gv.getAdapter()).toString();
        assertTrue(shown, shown.contains(MFG));
        assertTrue(shown, shown.contains("XDRSC1R01.00.0"));
        assertTrue(shown, shown.contains("2S CO"));
        assertTrue(shown, shown.contains("900 mm"));
    }

    /** Gate: without G_2 the more page shows no parameter button; with G_2 it shows and asks for the password. */
    @Test
    public void parameterButtonOnlyWithG2() throws Exception {
        Intent i = new Intent(app, DrMoreActivity.class).putExtra("mfg_no", MFG);
        DrMoreActivity plain = start(DrMoreActivity.class, i);
        assertFalse(plain.findViewById(R.id.bt_param).isShown());
        shown(plain.findViewById(R.id.bt_old));
        gate(MFG, "ZB", "G_2");
        DrMoreActivity granted = start(DrMoreActivity.class, i);
        shadowOf(app).clearNextStartedActivities();
        tap(granted, R.id.bt_param);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(zaltafen.yt.zaltafen.activity.ProtectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, next.getIntExtra("flag", 0));
    }

    /** PTC protection shows 001A and the buttons switch it on and off, each re-read. */
    @Test
    public void ptcOnOff() throws Exception {
        regs.word(0x001A, 0x0000);
        DrPTCActivity p = screen(DrPTCActivity.class);
        TextView info = p.findViewById(R.id.tv_info);
        String off = app.getString(R.string.ptc_close_state);
        String on = app.getString(R.string.ptc_open_state);
        waitFor("off shown", 30000, () -> off.equals(info.getText().toString()));
        tap(p, R.id.bt_open);
        if (!regs.writes().contains("001A=0001") && dialogText().length() > 0) clickDialog(R.id.positive);
        waitFor("on shown", 30000, () -> on.equals(info.getText().toString()));
        assertTrue(regs.writes().contains("001A=0001"));
        tap(p, R.id.bt_close);
        if (!regs.writes().contains("001A=0000") && dialogText().length() > 0) clickDialog(R.id.positive);
        waitFor("off again", 30000, () -> off.equals(info.getText().toString()) && regs.writes().contains("001A=0000"));
    }
}
