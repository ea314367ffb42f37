/*
 * Checks whether an elevator controller's key code can be replaced, gets a new code from the
 * server, stores it and writes it back to the controller, for two controller families: the Y15
 * family read through Y15RW and Y15Model, and the Ent family read through EntRW and EntModel.
 * checkY15 or checkEnt return a status code. handleCode posts the stored read data, first calling
 * getSn for a serial number that the second request must carry. parserData saves the reply into
 * generate_code_data keyed by mfg. input15 and inputEnt then read that row back, compare it with
 * live controller values and write the code.
 */
package zaltafen.yt.authkey;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fenvoto.mpua.Y15Model;
import com.fenvoto.mpua.models.Y15RW;

import java.util.HashMap;
import java.util.Map;

import zaltafen.yt.R;
import zaltafen.yt.model.HintException;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytapis.AuthAPI;
import zaltafen.yt.ytapp.YTConstants;
import zaltafen.yt.ytdatabase.MyDBHelper;
import zaltafen.yt.ytdatabase.YTDBHelper;
import zaltafen.yt.ytentann.EntModel;
import zaltafen.yt.ytentann.EntRW;
import zaltafen.yt.ytlibs.MyApplication;

/**
 * All members are static, and the only state they share is the local databases and the controller
 * connection behind Y15RW and EntRW.
 */
public class KeyAutoModel {

    /**
     * Returns 1 when Y15Model.isDeliver is false, 2 when the byte at 0x40712F is "0F", 3 when any
     * checked flag bit is clear, and 0 otherwise.
     */
    public static int checkY15() throws Exception{
        if(!Y15Model.isDeliver()){//未交货
            return 1;
        }
        // The code takes characters 6 to 8 of the readAddr result as the single byte requested,
        // and it uses the same slice at 39 and 42.
        String acd = Y15RW.readAddr(0x40712F, 0x01).substring(6, 8);
        if("0F".equals(acd)){
            return 2;
        }
        String dataFL= Y15RW.readAddr(0x40713F, 0x01);
        // fl is the number of flag bits to check in each eight-byte block. If it is 0 or above 64,
        // f never equals it, so all 64 bits are checked.
        int fl=Integer.parseInt(dataFL.substring(6, 8),16);
        String data48 = Y15RW.readAddr(0x407148, 0x03);// * 48
        int temp48=Integer.parseInt(data48.substring(6, 8),16);
        if(Y15Model.isBitV1(temp48,6)){//48bit6 可更换
            String dataC8 = Y15RW.readAddr(0x401BC8, 0x08);// * c8
            int f =0;
            // The block is walked from its last byte to its first, because i = 8 takes characters
            // 20 to 22 and i = 1 takes characters 6 to 8. Within each byte, bits 0 to 7 are tested
            // in order. With fl = 10, the loop tests all eight bits of the byte at 20 to 22, then
            // bits 0 and 1 of the byte at 18 to 20, and stops.
            for (int i = 8; i > 0; --i) {
                String temp1=dataC8.substring(i * 2 + 4, i * 2 + 6);
                LogModel.i("YT**KeyModel1",temp1);
                int temp=Integer.parseInt(temp1, 16);
                LogModel.i("YT**KeyModel1","temp:"+temp);
                for (int n=0;n<8;n++){
                    ++f;
                    if(!Y15Model.isBitV1(temp,n)){
                        return 3;
                    }
                    if(f==fl){
                        break;
                    }
                }
                // This repeats the inner break test so that the outer loop also stops once fl bits
                // have been counted.
                if(f==fl){
                    break;
                }
            }
        }

        // The block at 0x401BB8 is checked unconditionally, using the same walk and the same fl as
        // the optional block at 0x401BC8.
        String dataB8 = Y15RW.readAddr(0x401BB8, 0x08);// * b8
        int f =0;
        for (int i = 8; i > 0; --i) {
            int temp=Integer.parseInt(dataB8.substring(i * 2 + 4, i * 2 + 6), 16);
            LogModel.i("YT**KeyModel1","temp:"+temp);
            for (int n=0;n<8;n++){
                ++f;
                if(!Y15Model.isBitV1(temp,n)){
                    return 3;
                }
                if(f==fl){
                    break;
                }
            }
            if(f==fl){
                break;
            }
        }
        return 0;
    }
    /**
     * Uses the same return codes as checkY15. Here the flag is bit 5 of each of the first fl
     * bytes, read forward from the start of the data.
     */
    public static int checkEnt() throws Exception{
        if(!EntModel.isDeliver()){//未交货
            return 1;
        }
        String acd = EntRW.read("C90D", 0x01);
        // Any of the three values "28", "29" or "2A" gives result 2.
        if("28".equals(acd)||"29".equals(acd)||"2A".equals(acd)){
            return 2;
        }
        String get2001=EntRW.read("2001",0x1);
        // The byte at "2001" is parsed as hex, so "0A" gives fl = 10. If fl is larger than the
        // number of bytes returned, the substring calls below throw instead of returning a code.
        int fl = Integer.parseInt(get2001, 16);
        LogModel.i("conver","fl.toString()");
        String data09 = EntRW.read("2609", 0x01);
        if("81".equals(data09)){//09bit7 可更换
            String dataE5=EntRW.read("E580",0x28);//* e5
            // With fl = 3, the loop tests bit 5 of the bytes at characters 0 to 2, 2 to 4 and 4 to
            // 6 of the E580 data.
            for (int i=0;i<fl;++i) {
                String temp1=dataE5.substring(i*2,2+i*2);
                LogModel.i("YT**KeyModel1",temp1);
                int temp=Integer.parseInt(temp1, 16);
                LogModel.i("YT**KeyModel1","temp:"+temp);
                if(!Y15Model.isBitV1(temp,5)){
                    return 3;
                }
            }
        }
        // The CE80 block is always checked. The E580 block is checked only when the byte at 2609
        // is exactly "81".
        String dataCE=EntRW.read("CE80",0x28);//* ce
        for (int i=0;i<fl;++i) {
            String temp1=dataCE.substring(i*2,2+i*2);
            LogModel.i("YT**KeyModel1",temp1);
            int temp=Integer.parseInt(temp1, 16);
            LogModel.i("YT**KeyModel1","temp:"+temp);
            if(!Y15Model.isBitV1(temp,5)){
                return 3;
            }
        }
        return 0;
    }
    /**
     * The four fixed fields are put into the caller's map itself, so the map comes back changed.
     * The server reply must have status "0", and its data field must be a JSON string holding sn.
     * A null reply, unparsable JSON or any other status each raise an Exception whose message is
     * built from string resources and, for a failed status, includes the status code and the
     * server message.
     */
    public static String getSn(Context mContext, Map data) throws Exception{
        data.put("form_id", "cms_moblie");
        data.put("cmtype", "F");
        data.put("cmmodify", "Y");
        data.put("apply_reson", "1");
        String postData = JSON.toJSONString(data);
        LogModel.i("YT**KeyModel1", "data," + postData);
        String mess = KeyHttp.apply(mContext,postData);
        if(mess==null){//服务器无数据返回
            String temp = mContext.getString(R.string.apply) + mContext.getString(R.string.failed);
            throw new Exception(temp+"\n"+mContext.getString(R.string.service_data_null));
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = JSON.parseObject(mess);
        } catch (Exception ex) {
            LogModel.printEx("YT**KeyModel1", ex);
            throw new Exception(mContext.getString(R.string.service_data_erro) + " ( json )");
        }
        String status = jsonObject.getString("status");
        String message = jsonObject.getString("message");
        if (!status.equals("0")) {//申请失败
            String temp = mContext.getString(R.string.apply) + mContext.getString(R.string.failed);
            throw new Exception(temp+" ("+status+")\n"+mContext.getString(R.string.enter) + message);
        }
        String data1 = jsonObject.getString("data");
        // data is read as a string and parsed a second time, so the server nests it as JSON text.
        JSONObject json1 = JSON.parseObject(data1);
        String sn = json1.getString("sn");
        return sn;
    }
    /**
     * Returns true, or throws. The flow is: read the local row for mfg, get a serial number
     * through getSn, then call KeyHttp.generate with both, and pass the reply to parserData, which
     * stores the generated code.
     */
    public static boolean handleCode(Context mContext, String mfg) throws Exception{
        String empl = new SharedUser(mContext).getUser();
        Map<String, Object> retParams = new HashMap<String, Object>();
        retParams.put("form_id", "cms_moblie");
        retParams.put("mfg",mfg);
        retParams.put("empl",empl);
        // This read uses YTDBHelper, while parserData and the input methods use MyDBHelper.
        SQLiteDatabase dnDb = YTDBHelper.getDBHelper(mContext).openLink();
        Cursor cursor = null;
        String cmlock="";
        try {
            String sel1="select * from read_code_data where mfg =? ";
            cursor = dnDb.rawQuery(sel1,new String[]{mfg});
            // If there is no row for mfg, the request goes out without a data field, and cmlock
            // stays empty, so cmfunc becomes "N".
            if (cursor.getCount() > 0) {
                int index_cmcrc = cursor.getColumnIndex("cmcrc");
                int index_cmsort = cursor.getColumnIndex("cmsort");
                int index_cmver = cursor.getColumnIndex("cmver");
                int index_authcrc = cursor.getColumnIndex("authcrc");
                int index_mpuver = cursor.getColumnIndex("mpuver");
                int index_cmlock = cursor.getColumnIndex("cmlock");
                if (cursor.moveToNext()) {
                    String cmcrc = cursor.getString(index_cmcrc);
                    String cmsort = cursor.getString(index_cmsort);
                    String cmver = cursor.getString(index_cmver);
                    String authcrc = cursor.getString(index_authcrc);
                    String mpuver = cursor.getString(index_mpuver);
                    cmlock=cursor.getString(index_cmlock);
                    // The prefix is used only when mpuver is longer than three characters. A value
                    // of exactly three characters falls to default and skips the version check.
                    switch (!TextUtils.isEmpty(mpuver)&&mpuver.length()>3?mpuver.substring(0,3):"") {
                        case "MPA":
                        case "MPB":
                        case "MPC":
                            LogModel.i("YT**KeyModel1","式样："+cmver.compareTo("83"));
                            // compareTo orders strings character by character, not numerically.
                            // "9" passes because '9' > '8', but "100" fails because '1' < '8'.
                            if(cmver.compareTo("83")<0){
                                throw new Exception(mContext.getString(R.string.y15_ver_error)+"\n"+YTConstants.PLEASE_CONTACT);
                            }
                            break;
                        default:
                            break;
                    }
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("cmcrc", cmcrc);
                    map.put("cmsort", cmsort);
                    map.put("cmver", cmver);
                    map.put("authcrc", authcrc);
                    map.put("mpuver",mpuver);
                    JSONObject data = new JSONObject(map);
                    retParams.put("data", data);
                }
            }
        } catch (Exception ex) {
            // Every failure in the try block, including the version error above, is rethrown with
            // ex.toString() as its message. That message therefore starts with the exception class
            // name.
            throw new Exception(ex.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // The cursor and the link are closed before the two network calls, so the database is
            // not held open while waiting on the server.
            YTDBHelper.getDBHelper(mContext).closeLink();
        }
        HashMap<String,String> sn_data = new HashMap<>();
        sn_data.put("empl",empl);
        sn_data.put("mfg",mfg);
        // Only the exact value "81" in cmlock turns cmfunc on.
        if("81".equals(cmlock)){
            sn_data.put("cmfunc","Y");
        }else {
            sn_data.put("cmfunc","N");
        }
        // The serial number must be fetched first, because the generate request below carries it
        // as sn.
        String sn = KeyAutoModel.getSn(mContext,sn_data);

        retParams.put("sn",sn);

        String postData = JSON.toJSONString(retParams);
        String mess = KeyHttp.generate(mContext,postData);
        LogModel.i("YT**KeyModel1", "getData," + mess);
        if(mess==null){//服务器无数据返回
            String temp = mContext.getString(R.string.acquire) + mContext.getString(R.string.failed);
            throw new Exception(temp+"\n"+mContext.getString(R.string.service_data_null));
        }
        // The row is stored under the mfg passed in. input15 and inputEnt later look it up by the
        // number read from the controller.
        parserData(mContext, mess,mfg);
        return true;
    }
    /**
     * Reconnects through Y15RW.initContent(false), then reads the controller's own mfg and sets it
     * as the application's mfg base. The stored row is looked up by that number, while
     * KeyModel.inputY15 is given the caller's mfg.
     */
    public static void input15(Context mContext, String mfg) throws Exception{
        Y15RW.initContent(false);
        Thread.sleep(10);
        String readMfg=Y15Model.getNumY15();
        MyApplication.getInstance().setMfgBase(readMfg);

        SQLiteDatabase dnDb = MyDBHelper.getDBHelper(mContext).openLink();
        Cursor cursor = null;
        String cmcode=null;
        String cmtype=null;
        String mpuver=null;
        String cmcrc=null;
        String cmsort=null;
        try {
            String sel1="select * from generate_code_data where mfg =? ";
            cursor = dnDb.rawQuery(sel1, new String[]{readMfg});
            int index_cmcode = cursor.getColumnIndex("cmcode");
            int index_cmtype = cursor.getColumnIndex("cmtype");
            int index_mpuver = cursor.getColumnIndex("mpuver");
            int index_cmcrc = cursor.getColumnIndex("in_cmcrc");
            int index_cmsort = cursor.getColumnIndex("in_cmsort");
            // Only the first matching row is used. parserData deletes before it inserts, so rows
            // written there are unique per mfg.
            if (cursor.moveToFirst()) {
                cmcode = cursor.getString(index_cmcode);
                cmtype = cursor.getString(index_cmtype);
                mpuver = cursor.getString(index_mpuver);
                cmcrc = cursor.getString(index_cmcrc);
                cmsort = cursor.getString(index_cmsort);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            MyDBHelper.getDBHelper(mContext).closeLink();
        }

        AuthAPI.getY15Code(mContext,readMfg);
        // An empty result, or a missing row that leaves cmcode null, is reported with the
        // warn_digit hint. A Y15 code must be 12 or 16 characters long.
        if(TextUtils.isEmpty(cmcode)){
            throw new HintException(mContext.getString(R.string.warn_digit));
        }
        if(cmcode.length() != 12&&cmcode.length() != 16){
            throw new HintException(mContext.getString(R.string.warn_digit));
        }

        // The live value comes from characters 20 to 24 of the nine-byte read. It must equal the
        // in_cmcrc stored with the generated code, otherwise the user is asked to reconnect.
        String rcrc = Y15RW.readAddr(0x407B07, 0x09).substring(20,24);
        if(!rcrc.equals(cmcrc)){
            throw new HintException("请返回连接电梯后重试(*15 crc)");
        }

        String rmpuver=Y15Model.getU8(false).getString("name");
        // The controller name is cut to its first 14 characters before it is compared with the
        // stored mpuver.
        if(rmpuver.length()>14)
            rmpuver=rmpuver.substring(0,14);
        if(!mpuver.equals(rmpuver)){
            throw new HintException("请返回连接电梯后重试(*15 ver)");
        }

        // The Bundle returned by KeyModel.inputY15 reports success under the key "input". When
        // that key is absent, getBoolean gives false.
        android.os.Bundle inputResult = KeyModel.inputY15(mContext, mfg, cmcode);
        boolean booinput = inputResult.getBoolean("input");
        if (!booinput) {//输入失败
            throw new Exception("输入失败，请返回连接电梯后重试");
        }

    }

    /**
     * Works like input15, but it does not call initContent. It also rejects the call unless the
     * controller's mfg equals the caller's mfg.
     */
    public static void inputEnt(Context mContext, String mfg) throws Exception{
        Thread.sleep(10);
        String readMfg=EntModel.getNumEnt();
        MyApplication.getInstance().setMfgBase(readMfg);

        SQLiteDatabase dnDb = MyDBHelper.getDBHelper(mContext).openLink();
        Cursor cursor = null;
        String cmcode=null;
        String cmtype=null;
        String mpuver=null;
        String cmcrc=null;
        String cmsort=null;
        try {
            String sel1="select * from generate_code_data where mfg =? ";
            cursor = dnDb.rawQuery(sel1, new String[]{readMfg});
            int index_cmcode = cursor.getColumnIndex("cmcode");
            int index_cmtype = cursor.getColumnIndex("cmtype");
            int index_mpuver = cursor.getColumnIndex("mpuver");
            int index_cmcrc = cursor.getColumnIndex("in_cmcrc");
            int index_cmsort = cursor.getColumnIndex("in_cmsort");
            if (cursor.moveToFirst()) {
                cmcode = cursor.getString(index_cmcode);
                cmtype = cursor.getString(index_cmtype);
                mpuver = cursor.getString(index_mpuver);
                cmcrc = cursor.getString(index_cmcrc);
                cmsort = cursor.getString(index_cmsort);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            MyDBHelper.getDBHelper(mContext).closeLink();
        }
        if(!readMfg.equals(mfg)){
            throw new HintException(mContext.getString(R.string.mfg_error));
        }

        AuthAPI.getEntCode(mContext,readMfg);
        if(TextUtils.isEmpty(cmcode)){
            throw new HintException(mContext.getString(R.string.warn_digit));
        }
        // Ent codes must be 6 or 12 characters long, unlike the 12 or 16 accepted for Y15.
        if(cmcode.length() != 6&&cmcode.length() != 12){
            throw new HintException(mContext.getString(R.string.warn_digit));
        }

        // The two bytes at 2707 are compared with the stored in_cmcrc.
        String rcrc = EntRW.read("2707",2,100);
        if(!rcrc.equals(cmcrc)){
            throw new HintException("请返回连接电梯后重试(*09 crc)");
        }

        boolean booinput = KeyModel.inputEnt(mContext,mfg,cmcode);
        if (!booinput) {//输入失败
            throw new Exception("输入失败，请返回连接电梯后重试");
        }

    }


    /**
     * Turns the generate reply into the single generate_code_data row for mfg. Any status other
     * than "0" throws an Exception with the server message and status, and leaves the table
     * unchanged.
     */
    private static void parserData(Context mContext, String data,String mfg) throws Exception {
        JSONObject jsonObject = null;
        try {
            jsonObject = JSON.parseObject(data);
        } catch (Exception ex) {
            LogModel.printEx("YT**KeyModel1", ex);
            throw new Exception(mContext.getString(R.string.service_data_erro) + "json" );
        }
        String status = jsonObject.getString("status");
        String message = jsonObject.getString("message");
        try {
            SQLiteDatabase dnDb = MyDBHelper.getDBHelper(mContext).openLink();
            if ("0".equals(status)) {
                String data1 = jsonObject.getString("data");
                JSONObject json1 = JSON.parseObject(data1);
                String cmcode = json1.getString("cmcode");
                String cmtype = json1.getString("cmtype");
                String mpuver = json1.getString("mpuver");
                String in_cmcrc = json1.getString("in_cmcrc");
                String in_cmsort = json1.getString("in_cmsort");
                // The existing row for mfg is deleted before the insert, so a repeated generate
                // replaces the code instead of adding a second row.
                String sel1="delete from generate_code_data where mfg =? ";
                dnDb.execSQL(sel1,new String[]{mfg});
                String ins="insert into generate_code_data (mfg,cmcode,cmtype,mpuver,in_cmcrc,in_cmsort) values (?,?,?,?,?,?)";
                dnDb.execSQL(ins, new String[]{mfg,cmcode,cmtype,mpuver,in_cmcrc,in_cmsort});
            } else {
                String temp = mContext.getString(R.string.acquire) + mContext.getString(R.string.failed);
                throw new Exception(temp + "\n" + message + "\t(" + status + ")");
            }
        } finally {
            // closeLink runs even when openLink, the parse or the SQL throws. It also runs when
            // the status is a failure.
            MyDBHelper.getDBHelper(mContext).closeLink();
        }
    }

}
