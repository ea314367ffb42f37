package zaltafen.yt.zaltafen;

import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.garrilin.local.LocalActivity;

/**
 * Base of the screens shown as a dialog window (dialog theme in the manifest). It keeps
 * LocalActivity's setup (mContext, activity list, language, progress dialog) and adds setWindow to
 * size the window to a share of the screen width. Subclasses set their own content view.
 */
public class Dialog1Activity extends LocalActivity {

    /**
     * Sets the window width to ratio times the screen width and the height to wrap its content,
     * e.g. 0.8 on a 1080 px wide screen gives 864 px. Call after setContentView.
     */
    public void setWindow(float ratio) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = (int) (dm.widthPixels * ratio);
        p.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(p);
    }
}
