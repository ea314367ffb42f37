/*
 * Copies an elevator board's settings over Bluetooth into a BatchParameterBean, and writes such a
 * bean back to the board, either from a bean the caller passes in or from one fetched from a web
 * API by board number. Each public start method runs its work on a new Thread. Each step sends a
 * frame built by Protocol.packageFrame through write(), which retries on the activity's Bluetooth
 * service, then parses fixed character offsets of the reply or checks byte 5 of it. Every board
 * method is synchronized on this instance, so requests from overlapping runs go out one at a time.
 * The listener gets start, progress text, onComplete and then onError or onSuccess. A login
 * timestamp kept in SPTool is shared by all runs.
 */
package com.garrilin.step.ttoperator.util;

import android.text.TextUtils;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.garrilin.step.api.Api;
import com.garrilin.step.model.BaseModel;
import com.garrilin.step.model.bean.Request;
import com.garrilin.step.model.bean.ResultYd;
import com.garrilin.step.presenter.ParameterListener;
import com.garrilin.step.tool.SPTool;
import com.garrilin.step.tool.ToastUtils;
import com.garrilin.step.ttoperator.bean.BatchParameterBean;
import com.garrilin.step.ttoperator.bean.ServerBean;
import com.garrilin.step.ttoperator.bean.ValidityBean;
import com.garrilin.step.view.activity.BaseActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import zaltafen.yt.util.LogModel;

public class ParametersUtil {
    private final static String TAG="YT**ParametersUtil";

    /**
     * Supplies getBtService() for every request, the context SPTool uses for the login timestamp,
     * and runOnUiThread for the board-number dialog.
     */
    private final BaseActivity activity;

    /**
     * Called from the worker threads: start(true) for export or start(false) for import, onMessage
     * per step, onComplete, then onError with the exception message or onSuccess.
     */
    private final ParameterListener listener;

    public ParametersUtil(BaseActivity activity, ParameterListener listener){
        this.activity = activity;
        this.listener =listener;
    }

    /**
     * 开始导出操作
     */
    public void startExport(){
        // Filled in step by step, but handed to onSuccess only after every read has succeeded; any
        // exception discards it.
        BatchParameterBean bean = new BatchParameterBean();
        new Thread(){
            @Override
            public void run() {
                super.run();
                LogModel.i(TAG,"start");
                listener.start(true);
                try{
                    // A forced login opens the session before the first read. exportParam then
                    // keeps the session alive through login(false).
                    login(true);
                    //导出参数
                    Map<String, Integer> map = exportParam();
                    bean.setParameter(map);

                    listener.onMessage("正在导出电梯编号");
                    //导出电梯编号
                    String boardNo = readBordNo();
                    // Only the board number is checked here, because readBordNo returns null
                    // instead of throwing. The other reads throw when their reply is missing or
                    // malformed.
                    if (boardNo==null){
                        throw new Exception("导出失败,无法获取电梯编号");
                    }
                    bean.setElevatorNo(boardNo);

                    //导出主板时间
                    String boardTime = readBoardTime();
                    bean.setBoardTime(boardTime);

                    //导出主板有效期
                    ValidityBean validity = readBoardDate();
                    bean.setValidity(validity);

                    Map<String, String> displayFloors = readDisplayFloor();
                    bean.setDisplayFloors(displayFloors);

                    Map<String, Integer> portX = readPortX();
                    bean.setPortX(portX);

                    Map<String, Integer> portY = readPortY();
                    bean.setPortY(portY);

                    List<ServerBean> servers = readServers();
                    bean.setServers(servers);

                    Map<String, String> microValues = readMicroAdjust();
                    bean.setMicroValues(microValues);

                    listener.onComplete();
                }catch (Exception e){
                    // Any failing step skips all later steps. onComplete always comes before
                    // onError, matching the order on the success path.
                    e.printStackTrace();
                    listener.onComplete();
                    listener.onError(e.getMessage());
                    return;
                }
                LogModel.i(TAG,"end");
                listener.onSuccess(true, bean);
            }
        }.start();
    }

    /**
     * 开始将接口获取到的参数导入，无接口参数使用电梯编号进行获取
     */
    public void startImport(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                listener.start(false);
                try{
                    //读取电梯编号
                    String board = readBordNo();
                    // TextUtils.isEmpty is also true for null, so a missing reply also asks the
                    // user. This thread ends after posting the dialog. Confirm starts a fresh
                    // thread through startImport(String). Cancel only calls onComplete, so neither
                    // onError nor onSuccess follows.
                    if (TextUtils.isEmpty(board)){
                        activity.runOnUiThread(()->{
                            QMUIDialog.EditTextDialogBuilder builder=new QMUIDialog.EditTextDialogBuilder(activity);
                            builder.setTitle("请输入电梯编号")
                                    .setPlaceholder("请输入8位电梯编号")
                                    .addAction("取消", (dialog, index) -> {
                                        dialog.dismiss();
                                        listener.onComplete();
                                    })
                                    .addAction("确定", (dialog, index) -> {
                                        // The typed text is only trimmed, not length-checked,
                                        // before it is sent as liftId.
                                        String boardNo = builder.getEditText().getText().toString().trim();
                                        startImport(boardNo);
                                        dialog.dismiss();
                                    }).create().show();

                        });
                    }else{
                        // The number read from the board is used only to look up the server's
                        // parameter table; the number actually written comes from that table.
                        startImport(board);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    listener.onComplete();
                    listener.onError(e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Writes a bean the caller supplies, such as one from startExport, in the same order as
     * startImport(String). The first failure stops the run, and writes already done stay on the
     * board.
     */
    public void startImport(BatchParameterBean bean){
        new Thread(){
            @Override
            public void run() {
                super.run();
                listener.start(false);
                try{
                    listener.onMessage("正在获取参数表");
                    Map<String, Integer> params = bean.getParameter();
                    // writeFParameter skips a null map, writeBoardNo skips an empty number and
                    // writeBoardValidity skips a null bean. The display, port, server and
                    // micro-adjust collections must be present.
                    writeFParameter(params);

                    String boardNo = bean.getElevatorNo();
                    writeBoardNo(boardNo);

                    // The board clock is set to the phone's current time, not to the board time
                    // stored in the bean.
                    String boardTime = ToastUtils.parseTime(System.currentTimeMillis());
                    writeBoardTime(boardTime);

                    ValidityBean validity = bean.getValidity();
                    writeBoardValidity(validity);

                    Map<String, String> displayFloors = bean.getDisplayFloors();
                    writeDisplay(displayFloors);

                    Map<String, Integer> portX = bean.getPortX();
                    writePortX(portX);

                    Map<String, Integer> portY = bean.getPortY();
                    writePortY(portY);

                    List<ServerBean> servers = bean.getServers();
                    writeServer(servers);

                    Map<String, String> microValues = bean.getMicroValues();
                    writeMiCro(microValues);
                    listener.onComplete();
                } catch (Exception e){
                    e.printStackTrace();
                    listener.onComplete();
                    listener.onError(e.getMessage());
                    return;
                }

                listener.onSuccess(false, null);
            }
        }.start();
    }

    //将获取到的电梯编号，获取到服务器进行操作
    public void startImport(String boardNo){
        new Thread(){
            @Override
            public void run() {
                super.run();
                listener.start(false);
                try{
                    listener.onMessage("正在获取参数表");
                    // Blocking HTTP lookup keyed by the board number. It throws when the response
                    // has no data, which ends up in the catch below.
                    BatchParameterBean bean = readParameter(boardNo);
                    Map<String, Integer> params = bean.getParameter();
                    writeFParameter(params);

                    // This local hides the method parameter, so the number written to the board is
                    // the one from the server's table, not the one used for the lookup.
                    String boardNo = bean.getElevatorNo();
                    writeBoardNo(boardNo);

                    String boardTime = ToastUtils.parseTime(System.currentTimeMillis());
                    writeBoardTime(boardTime);

                    ValidityBean validity = bean.getValidity();
                    writeBoardValidity(validity);

                    Map<String, String> displayFloors = bean.getDisplayFloors();
                    writeDisplay(displayFloors);

                    Map<String, Integer> portX = bean.getPortX();
                    writePortX(portX);

                    Map<String, Integer> portY = bean.getPortY();
                    writePortY(portY);

                    List<ServerBean> servers = bean.getServers();
                    writeServer(servers);

                    Map<String, String> microValues = bean.getMicroValues();
                    writeMiCro(microValues);
                    listener.onComplete();
                } catch (Exception e){
                    e.printStackTrace();
                    listener.onComplete();
                    listener.onError(e.getMessage());
                    return;
                }

                listener.onSuccess(false, null);
            }
        }.start();
    }

    /**
     * 导出参数
     * @return {@link Map}
     */
    private synchronized Map<String, Integer> exportParam() throws Exception {
        // LinkedHashMap keeps the keys in address order, so F0 comes first, which is the key that
        // makes write(String,Integer) force a login on import.
        Map<String, Integer> data = new LinkedHashMap<>();
        // Reads 357 addresses, 0 to 356 inclusive. readParameter moves 353 to 356 to other board
        // addresses.
        for (int i = 0; i <= 356 ; i++) {
            Integer value = readParameter(i);
            String key;
            // Addresses below M_START become "F" plus the address; higher ones become "M" plus the
            // offset, so address M_START+6 becomes "M6". write(String,Integer) reverses this
            // mapping.
            if (i < ParamSort.M_START){
                key = "F"+i;
            }else{
                key = "M"+(i-ParamSort.M_START);
            }
            listener.onMessage("正在导出F参数:"+key);
            data.put(key, value);
            // Non-forced, so it sends a login only once 50 minutes have passed since the last
            // successful one. This keeps a long export logged in.
            login(false);
        }
        return data;
    }

    /**
     * 根据地址获取F参数
     * @param i F参数地址
     * @return 参数值
     */
    private synchronized Integer readParameter(int i) throws Exception {
        // Addresses 353 to 356 are requested at 319 to 322; for example 353 minus 34 gives 319.
        // write(String,Integer) applies the same shift, and the error text below shows the shifted
        // address.
        if (i>=353&&i<=356){
            i=i-34;
        }
        String s = Protocol.decimalToAscii(i, 4);
        String replace = "A5" + s;
        String packageFrame = Protocol.packageFrame(replace);
        byte[] bytes = write(packageFrame);
        if (bytes==null){
            throw new Exception("导出失败，无法读取F"+i);
        }
        String s1 = new String(bytes, StandardCharsets.ISO_8859_1);
        // ISO-8859-1 maps each byte to one char. Characters 7 to 10 are trimmed, passed through
        // Protocol.swapStr and parsed as hex. A shorter reply or non-hex text throws and aborts
        // the export.
        return Integer.parseInt(Protocol.swapStr(s1.substring(7, 11).trim()),16);
    }

    /**
     * 获取电梯编号
     * @return 编号
     */
    public synchronized String readBordNo(){
        // Unlike the other reads, this is public and reports no reply as null instead of throwing.
        String packageFrame = Protocol.packageFrame("AU");
        byte[] bytes = write(packageFrame);
        if (bytes!=null){
            // Characters 5 to 12 are trimmed. An 8-character result is cut to its first 7, while
            // shorter results are kept whole. A reply shorter than 13 chars throws
            // StringIndexOutOfBoundsException.
            String substring = new String(bytes, StandardCharsets.ISO_8859_1).substring(5, 13).trim();
            if (substring.length()==8){
                substring = substring.substring(0, 7);
            }
            return substring;
        }
        return null;
    }


    /**
     * 读取主板时间
     * @return 时间字符串
     * @throws Exception 异常
     */
    private synchronized String readBoardTime() throws Exception {
        listener.onMessage("正在导出主板时间");
        String frame = Protocol.packageFrame("A9");
        byte[] bytes = write(frame);
        if (bytes != null) {
            // Twelve bytes from offset 5 are expanded by constructStr; for example "aabbccddeeff"
            // becomes "20aa-bb-cc dd:ee:ff".
            byte[] data=new byte[12];
            System.arraycopy(bytes,5,data,0,data.length);
            String s = new String(data);
            return constructStr(s);
        }else {
            throw new Exception("无法读取主板时间");
        }
    }

    /**
     * 读取主板有效期
     * @return {@link ValidityBean}
     * @throws Exception 异常
     */
    private synchronized ValidityBean readBoardDate() throws Exception {
        listener.onMessage("正在导出主板有效期");
        ValidityBean bean = new ValidityBean();
        String packageFrame = Protocol.packageFrame("AE1");
        byte[] bytes = write(packageFrame);
        if (bytes!=null){
            // Byte 6 equal to 0x31 marks the period as open; any other value stores false.
            bean.setOpen(bytes[6]==0x31);
        }else{
            throw new Exception("导出失败,无法获取主板有效期是否开通。");
        }

        String frame2 = Protocol.packageFrame("AE0");
        // This second request is sent once with a 500 ms timeout straight to the Bluetooth
        // service, without write()'s three tries.
        byte[] bytes2 = activity.getBtService().writeSync(frame2.getBytes(StandardCharsets.ISO_8859_1), 500);
        if (bytes2!=null){
            String str = new String(bytes2);
            // Characters 6 to 11 and 12 to 17 hold the start and end. At six characters each,
            // constructStr gives a date only, such as "20aa-bb-cc".
            String starTime = str.substring(6, 12);
            bean.setStartTime(constructStr(starTime));

            String endTime = str.substring(12, 18);
            bean.setEndTime(constructStr(endTime));
            return bean;
        }else{
            throw new Exception("导出失败,无法获取主板有效期。");
        }
    }

    /**
     * 读取楼层显示
     * @param floor 读取的层数，例如:8层，则读取8个
     * @param from 从第几个起始
     * @return Map<String,String> 以DisPlayX作为key进行读取
     */
    private synchronized Map<String, String> readDisplayFloor(int floor, Integer from) throws Exception {
        listener.onMessage("正在导出楼层显示");
        Map<String,String> map = new LinkedHashMap<>();
        // Reads indices from to from+floor-1; for example floor 8 and from 0 give DisPlay1 to
        // DisPlay8.
        for (int i = from; i <floor+from ; i++) {
            String s = readDisplay(i);
            map.put("DisPlay"+(i+1),s);
        }
        return map;
    }
    /**
     * 读取楼层显示
     * @return Map<String, String>以DisPlayX作为key
     */
    private synchronized Map<String, String> readDisplayFloor() throws Exception {
        listener.onMessage("正在导出楼层显示");
        Map<String,String> map = new LinkedHashMap<>();
        // Reads fixed indices 0 to 63 into keys DisPlay1 to DisPlay64, one request each. The first
        // failure aborts the export.
        for (int i = 0; i <64 ; i++) {
            String s = readDisplay(i);
            map.put("DisPlay"+(i+1),s);
        }
        return map;
    }

    /**
     *读取楼层显示
     * @param floor 楼层
     * @return 显示字符串
     * @throws Exception 异常
     */
    private synchronized String readDisplay(int floor) throws Exception {
        listener.onMessage("正在导出楼层显示:"+(floor+1)+"F");
        // The request is "AW" plus the index encoded in two characters by Protocol.decimalToAscii.
        String msg = "AW" + Protocol.decimalToAscii(floor, 2);
        String writes = Protocol.packageFrame(msg);
        byte[] bytes = write(writes);
        if (bytes != null) {
            byte[] flo = new byte[2];
            System.arraycopy(bytes,5,flo,0,flo.length);
            String floStr = new String(flo);
            // Bytes 5 and 6 echo the index in hex. A mismatch or a missing reply falls through to
            // the exception below. Non-hex text throws NumberFormatException instead.
            int floInt = Integer.parseInt(floStr, 16);
            if (floInt == floor) {
                byte[] dis=new byte[3];
                // Bytes 7 to 9 are returned untrimmed; writeDisplay trims them before padding them
                // back to three characters.
                System.arraycopy(bytes,7,dis,0,dis.length);
                return new String(dis);
            }
        }
        throw new Exception("导出失败，无法获取"+(floor+1)+"F楼层显示");
    }

    /**
     * 读取输入端口
     * @return Map
     * @throws Exception 异常
     */
    private synchronized Map<String, Integer> readPortX() throws Exception {
        Map<String, Integer> map = new LinkedHashMap<>();
        listener.onMessage("正在导出输入端口重定义");
        String content = "AH";
        String frame = Protocol.packageFrame(content);
        byte[] bytes = write(frame);
        if (bytes == null) {
            throw new Exception("导出失败，无法获取输入端口重定义");
        }else{
            // Drops the first 5 and last 3 bytes of the reply, then skips 2 more characters. Each
            // 4-character group is a 2-hex-digit port number and a 2-hex-digit definition, so
            // "0A0B" becomes key "X10" with value 11. A trailing group shorter than four makes
            // System.arraycopy throw.
            byte[] msg=new byte[bytes.length-8];
            System.arraycopy(bytes,5,msg,0,msg.length);
            for (int i = 2; i <msg.length ; i+=4) {
                byte[] x=new byte[2];
                byte[] xDef=new byte[2];
                System.arraycopy(msg,i,x,0,x.length);
                System.arraycopy(msg,i+2,xDef,0,xDef.length);
                int xInt = Integer.parseInt(new String(x), 16);
                int i1 = Integer.parseInt(new String(xDef), 16);
                map.put("X"+xInt,i1);
            }
        }
        return map;
    }


    /**
     * 读取输出端口重定义值
     * @return 读取到的Y重定义值
     * @throws Exception 异常
     */
    private synchronized Map<String,Integer> readPortY() throws Exception {
        Map<String, Integer> map = new LinkedHashMap<>();
        listener.onMessage("正在导出输出端口重定义值");
        String content = "AI";
        String frame = Protocol.packageFrame(content);
        byte[] bytes = write(frame);
        if (bytes == null) {
            throw new Exception("导出失败，无法获取输出端口重定义");
        }else{
            byte[] msg=new byte[bytes.length-8];
            System.arraycopy(bytes,5,msg,0,msg.length);
            // Same layout as readPortX, with keys prefixed "Y".
            for (int i = 2; i <msg.length ; i+=4) {
                byte[] y=new byte[2];
                byte[] yDef=new byte[2];
                System.arraycopy(msg,i,y,0,y.length);
                System.arraycopy(msg,i+2,yDef,0,yDef.length);
                int xInt = Integer.parseInt(new String(y), 16);
                int i1 = Integer.parseInt(new String(yDef), 16);
                map.put("Y"+xInt,i1);
            }
        }
        return map;
    }

    /**
     * 读取时间段服务器
     * @param floor 读取的层数
     * @param from 从第几个开始
     * @return 时间段服务器集合
     * @throws Exception 异常
     */
    private synchronized List<ServerBean> readServers(int floor, int from) throws Exception {
        List<ServerBean> list = new ArrayList<>();
        // Reads indices from to from+floor-1, like readDisplayFloor(int, Integer).
        for (int i = from; i <floor+from ; i++) {
            ServerBean bean = readServer(i);
            list.add(bean);
        }
        return list;
    }

    /**
     * 读取时间段服务器，由64个服务器，组成一个集合进行返回
     * @return 时间段服务器集合
     * @throws Exception 异常
     */
    private synchronized List<ServerBean> readServers() throws Exception {
        List<ServerBean> list = new ArrayList<>();
        // List order follows index order 0 to 63. writeServer takes the index from each bean's
        // name, not from its position.
        for (int i = 0; i <64 ; i++) {
            ServerBean bean = readServer(i);
            list.add(bean);
        }
        return list;
    }

    /**
     * 读取单个时间段服务器
     * @param floor 楼层，从0开始
     * @return {@link ServerBean}
     */
    private synchronized ServerBean readServer(int floor) throws Exception {
        listener.onMessage("正在导出时间段服务层:"+(floor+1)+"F");
        String s = "AC" + Protocol.decimalToAscii(floor, 2);
        String frame = Protocol.packageFrame(s);
        byte[] bytes = write(frame);
        if (bytes!=null){
            // Bytes 5 and 6 are only checked to be hex. Unlike readDisplay and readMicro, they are
            // not compared with the requested index.
            byte[] floorB=new byte[2];
            System.arraycopy(bytes,5,floorB,0,floorB.length);
            String floorStr = new String(floorB);
            // 楼层字段须为十六进制，否则抛出异常
            Integer.parseInt(floorStr, 16);

            // Bytes 7 to 10 and 11 to 14 hold HHmm times. They are converted to HH:mm here and
            // back to HHmm in writeServer.
            byte[] start=new byte[4];
            System.arraycopy(bytes,7,start,0,start.length);
            String s1 = new String(start);
            s1 = ToastUtils.parseTimeStr(s1, "HH:mm", "HHmm");

            byte[] end=new byte[4];
            System.arraycopy(bytes,11,end,0,end.length);
            String s2 = new String(end);
            s2 = ToastUtils.parseTimeStr(s2, "HH:mm", "HHmm");
            // Named "Service" plus index+1; writeServer parses this name to get the index back.
            return new ServerBean("Service"+(floor+1),s1,s2);
        }else{
            throw new Exception("导出失败，无法获取时间段服务器："+(floor+1)+"F");
        }
    }

    /**
     * 读取平层微调
     * @param floor 读取的层数
     * @param from 开始位置
     * @return Map<String,String>: key: 使用AdjustX做key,value: 解析为字符串，使用“｜”隔开进行存储，上行为0，下行为1
     * @throws Exception 异常
     */
    private synchronized Map<String, String> readMicroAdjust(int floor, int from)  throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = from; i < floor+from; i++) {
            map.put("Adjust"+(i+1),readMicro(i));
        }
        return map;
    }

    /**
     * 读取平层微调,所有数据
     * @return Map<String,String>: key: 使用AdjustX做key,value: 解析为字符串，使用“｜”隔开进行存储，上行为0，下行为1
     * @throws Exception 异常
     */
    private synchronized Map<String, String> readMicroAdjust() throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        // Reads fixed indices 0 to 63 into keys Adjust1 to Adjust64.
        for (int i = 0; i < 64; i++) {
            map.put("Adjust"+(i+1),readMicro(i));
        }
        return map;
    }

    /**
     * 单个平层微调
     * @param floor 层数 从0开始读取
     * @return 上行下行微调值，使用"|"隔开进行存储，上行为0，下行为1
     * @throws Exception e
     */
    private synchronized String readMicro(int floor) throws Exception {
        listener.onMessage("正在导出平层微调:"+(floor+1)+"F");
        String s = "AN" + Protocol.decimalToAscii(floor, 2);
        String writes =  Protocol.packageFrame(s);
        byte[] bytes = write(writes);
        if (bytes!=null){
            byte[] f=new byte[2];
            System.arraycopy(bytes,5,f,0,f.length);
            String fs = new String(f);
            int f1 = Integer.parseInt(fs, 16);
            if (f1==floor){
                // 获取数据
                byte[] upByte=new byte[4];
                byte[] downByte = new byte[4];
                System.arraycopy(bytes, 7, upByte, 0, upByte.length);
                System.arraycopy(bytes, 11, downByte, 0, downByte.length);
                // Each 4-character field goes through Protocol.asciiToDecimal minus 20. For
                // example raw 25 and raw 17 give "5|-3"; writeMiCro adds the 20 back.
                int up = Protocol.asciiToDecimal(new String(upByte)) - 20;
                int down = Protocol.asciiToDecimal(new String(downByte)) - 20;
                return up+"|"+down;
            }
        }
        throw new Exception("导出失败，无法获取平层微调："+(floor+1)+"F");
    }

    //构造字符串
    private String constructStr(String time) {
        // Prefixes "20" to a two-digit year. Input must be 6 characters for a date, or at least 12
        // for date and time.
        StringBuilder builder = new StringBuilder("20");
        try {
            // Input that is too short is not rejected: for "abcd" the builder already holds
            // "20ab-cd-" when substring(4,6) throws, and that partial text is returned.
            builder.append(time.substring(0,2)).append("-").append(time.substring(2,4)).append("-").append(time.substring(4,6));
            if (time.length()>6){
                builder.append(" ").append(time.substring(6,8)).append(":").append(time.substring(8,10)).append(":").append(time.substring(10,12));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return builder.toString();
    }

    /**
     * 读取参数
     * @param boardNo 编号
     */
    private synchronized BatchParameterBean readParameter(String boardNo) throws Exception {
        // Runs synchronously on the calling worker thread, with the board number sent as "liftId".
        Request request = new Request();
        request.put("liftId",boardNo);

        Retrofit retrofit = new BaseModel().getRetrofit("https://cloud.example:8443/");
        Api api = retrofit.create(Api.class);
        final Call<ResultYd<Map<String, Object>>> parameter = api.getParameter(request);

        // execute() blocks until the response arrives. Network errors propagate as IOException to
        // the caller's catch.
        final Response<ResultYd<Map<String, Object>>> execute = parameter.execute();
        final Map<String, Object> map = execute.body().getData();

        if (map==null){
            throw new Exception("获取参数表失败");
        }else{
            BatchParameterBean bean = new BatchParameterBean();
            // parseMap fills the bean's fields from the returned data map.
            bean.parseMap(map);
            return bean;
        }
    }

    /**
     * 写F参数
     * @param parameters {@link Map<String,Integer>},key为F0..M6..等等
     */
    private synchronized void writeFParameter(Map<String, Integer> parameters) throws Exception {
        // A null map writes nothing and is not treated as an error.
        if (parameters==null) return;
        for (Map.Entry<String, Integer> entry : parameters.entrySet()) {
            write(entry.getKey(),entry.getValue());
        }
    }

    private synchronized boolean write(String key,Integer value)throws Exception{
        listener.onMessage("正在导入F参数："+key);
        // The first character is dropped and the rest parsed, so "F12" gives 12 and "M6" gives
        // M_START+6. Any key not starting with "M" is treated as an F address.
        int i = Integer.parseInt(key.substring(1));
        if (key.startsWith("M")){
            i+=ParamSort.M_START;
        }

        // Forces a login only for address 0, so an import beginning at F0 opens a session. Other
        // keys log in again only after the 50-minute window.
        login(i==0);
        String val=Protocol.decimalToAscii(value,4);
        if (i>=353&&i<=356){
            i=i-34;
        }
        String f=Protocol.decimalToAscii(i,4);
        // The 4-character address is split around the 4-character value: "F5", the first two
        // address characters, the value, then the last two.
        String no="F5"+f.substring(0,2)+val+f.substring(2,4);

        String packageFrame = Protocol.packageFrame(no);
        byte[] bytes = null;
        // Up to three sends with a 300 ms timeout each. A null reply retries. A reply with byte 5
        // equal to 0x30 forces a login and retries. Any other reply ends the loop.
        for (int j = 0; j < 3; j++) {
            bytes = activity.getBtService().writeSync(packageFrame.getBytes(StandardCharsets.ISO_8859_1), 300);
            if (bytes!=null){
                if (bytes[5] != 0x30) break;
                //密码失效,再次进行登录操作
                login(true);
            }
        }

        // Succeeds only when the last reply has byte 5 equal to 0x46. Three null replies, or 0x30
        // on the third try, fail. Failure is signalled by an exception, so the method only ever
        // returns true.
        if (bytes==null||bytes[5]!=0x46){
            throw new Exception("参数："+key+"导入失败");
        }
        return true;
    }

    /**
     * 写电梯编号
     * @param boardNo 电梯编号
     */
    private synchronized void writeBoardNo(String boardNo)throws Exception{
        // An empty or null number is skipped without a progress message.
        if (TextUtils.isEmpty(boardNo)) return;
        listener.onMessage("正在导入电梯编号");
        String s1 = Protocol.packageFrame("F1"+boardNo);
        byte[] data1 = write(s1);
        if (data1!=null&&data1[5]==0x46){
            return ;
        }else{
            throw new Exception("导入电梯编号失败！");
        }
    }

    /**
     * 写入主板时间
     * @param timeStr 时间字符串
     */
    private synchronized void writeBoardTime(String timeStr)throws Exception{
        listener.onMessage("正在导入主板时间");
        // The caller's time string is reformatted to yyMMddHHmmss before it is framed after "F9".
        timeStr = ToastUtils.parseTimeStr(timeStr, "yyMMddHHmmss");
        String f9 = Protocol.packageFrame("F9"+timeStr);

        byte[] data = write(f9);
        if (data==null|| data[5]!=0x46){
            throw new Exception("导入主板时间失败！");
        }
    }

    /**
     * 设置主板有效期
     * @param bean 主板有效期bean
     */
    private synchronized void writeBoardValidity(ValidityBean bean)throws Exception{
        if (bean==null) return;
        listener.onMessage("正在导入主板有效期");
        //发送是否激活指令
        String s1 = Protocol.packageFrame("FE1"+(bean.isOpen() ? "1":"0"));
        byte[] data = write(s1);
        if (data==null||data[5]!=0x46){
            throw new Exception("导入主板有效期开通功能失败");
        }


        // The start and end dates are each reformatted to yyMMdd and sent together in one frame.
        String s2=Protocol.packageFrame("FE0"+ToastUtils.parseTimeStr(bean.getStartTime(),"yyMMdd")+ToastUtils.parseTimeStr(bean.getEndTime(),"yyMMdd"));
        data = write(s2);
        if (data==null||data[5]!=0x46){
            throw new Exception("导入主板有效期功能失败");
        }
    }


    /**
     * 写入楼层显示
     * @param data 楼层显示
     */
    private synchronized void writeDisplay(Map<String,String> data)throws Exception{
        // Each entry is a separate request, written in map order. The first failure stops the
        // rest.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            writeDisplay(key,value);
        }
    }

    /**
     * 写入楼层显示
     * @param key 例如:DisPlay1,DisPlay8
     * @param value 显示
     */
    private synchronized void writeDisplay(String key, String value)throws Exception{
        listener.onMessage("正在导入楼层显示："+key);
        // The index comes from the key, not from the map position; for example "DisPlay8" gives
        // index 7.
        int i = Integer.parseInt(key.replaceAll("DisPlay", "").trim());
        i=i-1;
        value=value.trim();
        // The trimmed text goes through Protocol.addSymbol with a space and width 3, the same
        // width readDisplay reads back.
        String s = Protocol.packageFrame("FW" + Protocol.decimalToAscii(i, 2) +
                Protocol.addSymbol(value, " ", 3));
        byte[] bytes = write(s);
        if (bytes == null || bytes[5] != 0x46) {
            throw new Exception("导入"+(i+1)+"F楼层显示失败！");
        }
    }

    /**
     * 写入输入端口
     * @param port {@link Map<String ,Integer>} 例如:<"X1",11>
     */
    private synchronized void writePortX(Map<String, Integer> port) throws Exception{
        // The whole map goes in one frame: "FH", the entry count in two characters, then per entry
        // a two-character port and a two-character value. For example {"X1"=11} becomes "FH" +
        // enc(1) + enc(1) + enc(11).
        StringBuilder builder=new StringBuilder("FH");
        String l=Protocol.decimalToAscii(port.size(),2);
        builder.append(l);
        for (Map.Entry<String, Integer> entry : port.entrySet()) {
            // replaceAll strips every "X" before the port number is parsed.
            String key = entry.getKey().replaceAll("X", "").trim();
            int i = Integer.parseInt(key);
            Integer value = entry.getValue();
            builder.append(Protocol.decimalToAscii(i,2));
            builder.append(Protocol.decimalToAscii(value,2));
        }
        String p = Protocol.packageFrame(builder.toString());
        byte[] bytes = write(p);
        if (bytes==null|| bytes[5]!=0x46){
            throw new Exception("导入主板输入重定义失败");
        }
    }

    /**
     * 写入输出端口
     * @param port {@link Map<String, Integer>}，例如:<"Y1",11>
     */
    private synchronized void writePortY(Map<String, Integer> port) throws Exception{
        // Same frame layout as writePortX, prefixed "FI".
        StringBuilder builder=new StringBuilder("FI");
        String l=Protocol.decimalToAscii(port.size(),2);
        builder.append(l);
        for (Map.Entry<String, Integer> entry : port.entrySet()) {
            String key = entry.getKey().replaceAll("Y", "").trim();
            int i = Integer.parseInt(key);
            Integer value = entry.getValue();
            builder.append(Protocol.decimalToAscii(i,2));
            builder.append(Protocol.decimalToAscii(value,2));
        }
        String p = Protocol.packageFrame(builder.toString());
        byte[] bytes = write(p);
        if (bytes==null|| bytes[5]!=0x46){
            throw new Exception("导入主板输出重定义失败");
        }
    }

    /**
     * 写入时间段服务器写入,由集合直接进行判断
     * @param servers 时间段服务器集合
     */
    private synchronized void writeServer(List<ServerBean> servers)throws Exception{
        // Beans are written one at a time; the first failure stops the rest.
        for (ServerBean bean:servers){
            writeServer(bean);
        }
    }

    /**
     * 写入时间段服务器,直接由bean进行解析
     * @param bean bean
     */
    private synchronized void writeServer(ServerBean bean)throws Exception{
        listener.onMessage("正在导入时间段服务层："+bean.getFloor());
        // "ServiceN" targets board index N-1. Times are converted from HH:mm to HHmm.
        int i = Integer.parseInt(bean.getFloor().replace("Service", "").trim()) - 1;
        String s = Protocol.packageFrame("FC" + Protocol.decimalToAscii(i, 2) +
                getTimeHex(ToastUtils.parseTimeStr(bean.getStartTime(), "HHmm", "HH:mm")) +
                getTimeHex(ToastUtils.parseTimeStr(bean.getEndTime(), "HHmm", "HH:mm")));
        byte[] data = write(s);
        if (data == null || data[5] != 0x46) {
            throw new Exception("导入"+bean.getFloor()+"时间段服务层失败！");
        }
    }

    /**
     * 写入平层微调
     * @param microValues 解析后的map对象,key: AdjustX value: "up|down"
     */
    private synchronized void writeMiCro(Map<String, String> microValues) throws Exception{
        for (Map.Entry<String, String> entry : microValues.entrySet()) {
            writeMiCro(entry.getKey(),entry.getValue());
        }
    }

    /**
     * 直接解析字符写入平层微调
     * @param key key:AdjustX
     * @param value value: "up|down"
     */
    private synchronized void writeMiCro(String key, String value) throws Exception{
        if (value == null){
            throw new Exception("导入平层微调失败："+key);
        }
        listener.onMessage("正在导入平层微调："+key);
        int i = Integer.parseInt(key.replaceAll("Adjust", "").trim()) - 1;
        // The split drops trailing empty parts, so "5|" yields one element and is rejected, while
        // "|3" yields an empty up value, which becomes 0.
        String[] values = value.split("\\|");
        if (values.length!=2) {
            throw new Exception("导入平层微调失败："+key);
        }
        // Down is written first as "FN1" and up second as "FN0". For "5|-3", down is sent as 17
        // and up as 25.
        String msg="FN1";
        msg+=Protocol.decimalToAscii(i,2);
        int down = (values[1].isEmpty() ? 0 : Integer.parseInt(values[1])) + 20;
        msg+=Protocol.decimalToAscii(down,4);
        msg = Protocol.packageFrame(msg);
        byte[] out = write(msg);
        if (out==null||out[5]!=0x46) {
            throw new Exception("导入平层微调失败："+key);
        }

        msg="FN0";
        msg+=Protocol.decimalToAscii(i,2);
        int up = (values[0].isEmpty() ? 0 : Integer.parseInt(values[0])) + 20;
        msg+=Protocol.decimalToAscii(up,4);
        msg = Protocol.packageFrame(msg);
        out = write(msg);
        if (out==null||out[5]!=0x46) {
            throw new Exception("导入平层微调失败："+key);
        }
    }

    private byte[] write(String msg){
        byte[] out = null;
        // Up to three tries with a 500 ms timeout each, stopping at the first non-null reply.
        // Returns null if all three fail. The reply content is left for callers to check.
        for (int i = 0; i < 3; i++) {
            out=activity.getBtService().writeSync(msg.getBytes(StandardCharsets.ISO_8859_1),500);
            if (out != null) break;
        }
        return out;
    }

    /**
     * The HHmm digits are sent as they are, the plain text readServer reads, padded with '0' to
     * four characters.
     */
    private String getTimeHex(String data){
        return Protocol.addSymbol(data, "0", 4);
    }

    //登录主板
    public void login(boolean isForce){
        if (!isForce){
            // The stored time is the last successful login. The default of 1 makes the first call
            // in a fresh install log in.
            long time =(Long) SPTool.get(activity,"login_time",1L);
            //五十分钟内，不重复执行登录操作
            if (System.currentTimeMillis()-time<50*60*1000){
                return ;
            }
        }
        //登录指令及密码
        String content="C1";
        content+= Protocol.swapStr("1234");
        // Any non-null reply records the login time without checking its content. No reply stores
        // nothing and throws nothing, so the next board write is where the failure shows.
        byte[] data = write(Protocol.packageFrame(content));
        if (data!=null){
            SPTool.put(activity,"login_time",System.currentTimeMillis());
        }
    }
}
