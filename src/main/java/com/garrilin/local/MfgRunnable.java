/*
 * Writes mfg into the title bar and picks the bar color from the application's base flag. A null
 * or empty mfg, or one containing "*", leaves the text as it was and resets the color to zb. Flags
 * 0, 1 and 2 select zb, jc and md; any other flag sets the text but keeps the current color. It
 * changes views, so it must run on the UI thread.
 */
package com.garrilin.local;

import zaltafen.yt.R;
import zaltafen.yt.ytlibs.MyApplication;

class MfgRunnable implements Runnable {

    LocalMainActivity activity;
    String mfg;

    public void run() {
        if (mfg == null || mfg.length() == 0 || mfg.contains("*")) {
            activity.layout_base_title.setBackgroundResource(R.color.zb);
            return;
        }
        activity.tv_base_mfg.setText(mfg);
        int flag = MyApplication.getInstance().getBaseFlag();
        switch (flag) {
            case 0:
                activity.layout_base_title.setBackgroundResource(R.color.zb);
                break;
            case 1:
                activity.layout_base_title.setBackgroundResource(R.color.jc);
                break;
            case 2:
                activity.layout_base_title.setBackgroundResource(R.color.md);
                break;
        }
    }
}
