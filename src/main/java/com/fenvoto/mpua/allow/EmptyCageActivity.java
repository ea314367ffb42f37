package com.fenvoto.mpua.allow;

import android.content.Context;
import android.content.Intent;

import com.fenvoto.mpua.models.Y15RW;

/*
 * 空载曳引力 (chip types other than 32). The screen is EmptyCageGDActivity's; only the test-mode
 * command goes to the type-15 test mailbox 0x4072A0 (Y15RW leaves 0x2001C2A0 unmapped there).
 */
public class EmptyCageActivity extends EmptyCageGDActivity {

    public static void jump(Context context) {
        context.startActivity(new Intent(context, EmptyCageActivity.class));
    }

    @Override
    protected void prepare() {
        try {
            startRead(handler);
            Y15RW.writeAddr(0x4072A0L, 4, "CCCC" + "8005");
            Thread.sleep(100);
        } catch (Exception e) {
            handler.sendMessage(handler.obtainMessage(90, e.toString()));
        }
    }
}
