/*
 * Turns a main-board error code into a localized message string from the app's resources.
 */
package com.garrilin.mnk.constants;

import android.content.Context;

import zaltafen.yt.R;

public class MainBoardError {
    /**
     * Codes 1 to 9 each select their own string resource; 0 and every other value, including
     * negatives, share the error_other text.
     */
    public static String name(Context context, int errCode) {
        switch (errCode)
        {
            case 1:
                return context.getString(R.string.error_password);
            case 2:
                return context.getString(R.string.error_address);
            case 3:
                return context.getString(R.string.error_crc);
            case 4:
                return context.getString(R.string.error_unsupportedAddress);
            case 5:
                return context.getString(R.string.error_dataRange);
            case 6:
                return context.getString(R.string.error_writeLimited);
            case 7:
                return context.getString(R.string.error_sysLocked);
            case 8:
                return context.getString(R.string.error_dataStorageBusy);
            case 9:
                return context.getString(R.string.error_requireSafePassword);
            case 0:
            default:
                return context.getString(R.string.error_other);
        }
    }
}
