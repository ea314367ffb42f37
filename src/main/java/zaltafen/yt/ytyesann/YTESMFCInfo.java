package zaltafen.yt.ytyesann;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvoto.model.db.DnHelper;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;

/**
 * Fault texts of the ESSRFG safety board. The texts come from the server table
 * fault_description_es (downloaded into DnHelper), rows with fault_type "ESSRFG", in the same way
 * as EsMPUG.getTCD reads the SESMPUG rows.
 */
public class YTESMFCInfo {

    /** Fault type of the safety-board rows in fault_description_es. */
    private static final String SRF_TYPE = "ESSRFG";

    /**
     * Returns the description of the 2-hex-digit SRF fault code (e.g. "0B"), or "暂无此故障说明"
     * when the table has no such row. A database failure is logged and gives the same text.
     */
    public static String GetSRFMFC(String code) {
        String none = "暂无此故障说明";
        if (code == null) {
            return none;
        }
        Context context = MyApplication.getContext();
        if (context == null) {
            return none;
        }
        Cursor cr = null;
        try {
            SQLiteDatabase db = DnHelper.getDBHelper(context).openLink();
            String sql = "select fault_description from fault_description_es where fault_type=? and upper(fault_code)=?";
            cr = db.rawQuery(sql, new String[]{SRF_TYPE, code.toUpperCase()});
            if (cr.moveToFirst()) {
                String text = cr.getString(0);
                if (text != null && !text.isEmpty()) {
                    return text;
                }
            }
        } catch (Exception e) {
            LogModel.printEx("YT**YTESMFCInfo", e);
        } finally {
            if (cr != null) {
                cr.close();
            }
            DnHelper.getDBHelper(context).closeLink();
        }
        return none;
    }
}
