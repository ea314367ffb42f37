/*
 * Declares an AlertDialog subclass with a protected constructor that passes no Context, plus a
 * Builder that only stores one.
 */
package zaltafen.yt.widget;

import android.app.AlertDialog;
import android.content.Context;

public class PBDialog extends AlertDialog {
    protected PBDialog() {
        super(null);
    }

    public static class Builder {
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }
    }
}
