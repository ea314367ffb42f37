package com.fenvoto.mpua;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import host.HostRunner;
import zaltafen.yt.R;
import zaltafen.yt.authkey.KeyModel;
import zaltafen.yt.ytlibs.MyApplication;

/** Rules the Y15 jobs rest on. */
@RunWith(HostRunner.class)
public class Y15RulesTest {

    /** The K011 gate: without a live link the key refresh is refused with the connect hint, never "OK". */
    @Test
    public void keyRefreshRefusedWithoutLink() {
        Application app = RuntimeEnvironment.getApplication();
        MyApplication.getInstance().setSerialPort(null);
        assertEquals(app.getString(R.string.click_con_button), KeyModel.refreshY15(app));
    }
}
