/*
 * A shared gate that accepts a click only if more than 500 ms have passed since the last accepted
 * click.
 */
package com.garrilin.mnk.tools;

import java.util.Date;

public class MulClick {

    private static MulClick INSTANCE = new MulClick();
    private long lastTime;

    private MulClick() {

    }

    public static MulClick getInstance() {
        return INSTANCE;
    }

    public boolean canClick() {
        Date date = new Date();
        long currentTime = date.getTime();

        // lastTime moves only on success: clicks at 0, 300 and 600 ms give true, false, true,
        // because 600 is compared with 0.
        if (currentTime - lastTime > 500) {
            lastTime = currentTime;
            return true;
        }
        return false;
    }
}
