/*
 * Applies queued parameter corrections from the param_remedy table of the download database to a
 * controller, and checks whether any are queued. For one mfg and kind, each queued address is read
 * and written only if it differs. After a 100 ms pause it is read back, and the rows are deleted
 * after one full pass. The MPUG path and the RF path share this flow and differ only in the reader
 * and writer they call.
 */
package zaltafen.yt.ytyesann.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.fenvoto.model.db.DnHelper;

import java.util.concurrent.TimeUnit;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytcallback.ResultCallBack;

public class EsRemedyModel {

    /**
     * Only counts matching rows and changes nothing, so it can be called before onRemedy or
     * onSrfRemedy to decide whether either is needed.
     */
    public static boolean checkRemedy(Context mContext, Bundle bundle){
        String mfg = bundle.getString("mfg");
        String kind = bundle.getString("kind");

        Cursor cursor = null;
        int count =0;
        SQLiteDatabase db = DnHelper.getDBHelper(mContext).openLink();
        try{
            String sel="select * from param_remedy where mfg = ? and kind =? ";
            cursor = db.rawQuery(sel, new String[]{mfg, kind});
            count = cursor.getCount();
        }finally {
            if (cursor != null) {
                cursor.close();
            }
            DnHelper.getDBHelper(mContext).closeLink();
        }
        return count > 0;
    }
    public static void onRemedy(Context mContext, Bundle bundle, ResultCallBack callBack) throws Exception {
        String mfg = bundle.getString("mfg");
        String kind = bundle.getString("kind");


        Cursor cursor = null;
        SQLiteDatabase db = DnHelper.getDBHelper(mContext).openLink();
        // True is reported before any work, then false once for each address whose read-back
        // differs from the target, so a callback can receive several results in a row.
        callBack.onResult(true);
        try{
            String sel="select * from param_remedy where mfg = ? and kind =? ";
            cursor = db.rawQuery(sel, new String[]{mfg, kind});
            if(cursor.getCount() > 0){
                int i_addr = cursor.getColumnIndex("addr");
                int i_modify_value = cursor.getColumnIndex("modify_value");
                StringBuilder sb = new StringBuilder();
                while (cursor.moveToNext()){
                    String addr = cursor.getString(i_addr);
                    String modify_value = cursor.getString(i_modify_value);
                    // readMPUG returns the whole reply frame, so characters 6 to 9 are cut out to
                    // get the single 4-character value, as EsRFG.read does for RF replies.
                    String get_value = EsModel.readMPUG(addr, 1).substring(6, 10);
                    if(!modify_value.equals(get_value)){
                        EsModel.writeMPUG(addr, modify_value);
                    }
                    // The pause gives the controller time to apply the write before the verifying
                    // read.
                    TimeUnit.MILLISECONDS.sleep(100);
                    String new_value = EsModel.readMPUG(addr, 1).substring(6, 10);
                    // Each entry is address, target, value before and value after, e.g. "0100"
                    // with target "0005", before "0003" and after "0005" gives
                    // "0100000500030005,".
                    String value = addr + modify_value + get_value + new_value + ",";
                    LogModel.i("YT**EsRemedyModel", "value:" + value);
                    sb.append(value);
                    if(!new_value.equals(modify_value)) {
                        callBack.onResult(false);
                    }
                }
                // The queued rows are removed even when some addresses failed to verify. If a read
                // or write throws, this step and onData are skipped and the queue stays for a
                // later attempt.
                String del = "delete from param_remedy where mfg = ? and kind =? ";
                db.execSQL(del, new String[]{mfg, kind});
                callBack.onData(sb.toString());
            }
        }finally {
            if (cursor != null) {
                cursor.close();
            }
            DnHelper.getDBHelper(mContext).closeLink();
        }
    }
    public static void onSrfRemedy(Context mContext, Bundle bundle, ResultCallBack callBack) throws Exception {
        String mfg = bundle.getString("mfg");
        String kind = bundle.getString("kind");


        Cursor cursor = null;
        SQLiteDatabase db = DnHelper.getDBHelper(mContext).openLink();
        callBack.onResult(true);
        try{
            String sel="select * from param_remedy where mfg = ? and kind =? ";
            cursor = db.rawQuery(sel, new String[]{mfg, kind});
            if(cursor.getCount() > 0){
                int i_addr = cursor.getColumnIndex("addr");
                int i_modify_value = cursor.getColumnIndex("modify_value");
                StringBuilder sb = new StringBuilder();
                while (cursor.moveToNext()){
                    String addr = cursor.getString(i_addr);
                    String modify_value = cursor.getString(i_modify_value);
                    // EsRFG.read has already stripped the framing, so its result is compared
                    // directly with no substring.
                    String get_value = EsRFG.read(addr, 1);
                    if(!modify_value.equals(get_value)){
                        EsRFG.write(addr, modify_value);
                    }
                    TimeUnit.MILLISECONDS.sleep(100);
                    String new_value = EsRFG.read(addr, 1);
                    String value = addr + modify_value + get_value + new_value + ",";
                    LogModel.i("YT**EsRemedyModel", "value:" + value);
                    sb.append(value);
                    if(!new_value.equals(modify_value)) {
                        callBack.onResult(false);
                    }
                }
                String del = "delete from param_remedy where mfg = ? and kind =? ";
                db.execSQL(del, new String[]{mfg, kind});
                callBack.onData(sb.toString());
            }
        }finally {
            if (cursor != null) {
                cursor.close();
            }
            DnHelper.getDBHelper(mContext).closeLink();
        }
    }
}
