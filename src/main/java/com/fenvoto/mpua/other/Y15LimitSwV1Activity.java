package com.fenvoto.mpua.other;

import com.fenvoto.mpua.models.Y15RW;

import zaltafen.yt.util.LogModel;

/**
 * Final limit switch test for chip type 32 (opened from WarnInfoActivity tag 1 when
 * MyApplication.getChipType() == 32). The test itself is Y15LimitSwActivity's: Y15RW maps its
 * 0x40xxxx addresses to the type-32 block. As on the other GD test screens, the type-32 test
 * mailbox 0x2001C2A0 is first told which test mode follows ("CCCC" + "8005", the ignore-limit mode
 * the test starts with 0x4072A0 "8005FFFFA585").
 */
public class Y15LimitSwV1Activity extends Y15LimitSwActivity {

    @Override
    protected void initEvents() {
        super.initEvents();
        new Thread() {
            @Override
            public void run() {
                try {
                    Y15RW.writeAddr(0x2001C2A0L, 4, "CCCC" + "8005");
                } catch (Exception e) {
                    LogModel.printEx("YT**Y15LimitSwV1Activity", e);
                }
            }
        }.start();
    }
}
