/*
 * Static helpers that read controller data through Y15RW and YESSModel and turn it into warning
 * text, a yes/no rule result, or corrected safety parameters. Most reads are cut down to the two
 * characters at index 6 and 7 of the reply and compared with fixed hex text. checkSaftyParam also
 * writes parameters back on indexes 0 and 1 and pauses after groups of writes; the other methods
 * only read. Every method declares Exception, so read failures and parse errors reach the caller
 * unhandled.
 */
package com.fenvoto.mpua;

import android.os.Bundle;

import com.fenvoto.mpua.models.Y15RW;
import com.fenvoto.mpua.models.YESSModel;

import zaltafen.yt.ytlibs.MyApplication;

/**
 * M15 Model, to get something
 */
public class Y15MainModel {
    /**
     * Get warn info
     */
    public static String getWarnInfo() throws Exception {
        //warning information
        StringBuilder sbWarn=new StringBuilder();


        /*
         * rescue rollback speed warning
         */
        String d62= Y15RW.readAddr(8389986L,3).substring(6,8);
        // Each warning is added only when its read matches; with neither match the result is an
        // empty string.
        if("82".equals(d62)) {
            String w1=" · 救援时注意监控溜车速度（＜15m/min）,确保人员设备安全。";
            sbWarn.append(w1);
        }

        /*
         * no seal stars switch
         */
        String d0c= Y15RW.readAddr(8389644L,2).substring(6,8);
        // The second warning is preceded by a newline, so when only this one applies the returned
        // text starts with a line break.
        if("00".equals(d0c))
            sbWarn.append("\n").append(" · 本电梯无封星接触器，采用电子封星作为其他制动装置，该封星功能在主电源供电无电时，不起作用。故救援时务必监控溜车速度，可通过点动松闸或盘车手轮等方法使其溜车速度＜15m/min。");

        return sbWarn.toString();
    }

    /**
     * Check Automatic Re-leveling function is defined in YEPC data
     * note：
     * If chip type is 32, or u8 >= MPBSF3R19.05.0 and u40 >= INVSF2R10.00.0, read DB8.
     * If the value is 1B, RETURN TRUE; or RETURN FALSE
     */
    public static boolean checkRule(Bundle bundle) throws Exception {
        // For chip type 32 the version check is skipped and only the DB8 read decides the result.
        if(MyApplication.getInstance().getChipType()==32){
            String db8= Y15RW.readAddr(8389816L,1).substring(6,8);
            return "1B".equals(db8);
        }
        String u8=bundle.getString("u8");
        String u40=bundle.getString("u40");
        // compareToIgnoreCase compares character by character, so a version passes when it sorts
        // at or after the threshold: "MPBSF3R19.10.0" passes because at index 10 '1' is greater
        // than '0'. A missing u8 or u40 returns false without any read.
        if(u8!=null&&"MPBSF3R19.05.0".compareToIgnoreCase(u8)<=0) {
            if(u40!=null&&"INVSF2R10.00.0".compareToIgnoreCase(u40)<=0) {
                String db8= Y15RW.readAddr(8389816L,1).substring(6,8);
                return "1B".equals(db8);
            }
        }
        return false;

    }

    /**
     * Check Safety Parameter
     */
    public static void checkSaftyParam(String mfg) throws Exception {
        //If param is the specfial value,
        // write data into EEPROM
        boolean yessChange=false;

        // Only a number containing "R" has 2003 forced to 0001 on both indexes, and each such
        // write is paired with writing 0001 to 203F on the same index.
        if(mfg.contains("R")){
            String val2003=YESSModel.readModel("2003",0);
            if(!val2003.equals("0001")){
                yessChange=true;
                YESSModel.writeModel("2003","0001",0);
                YESSModel.writeModel("203F","0001",0);

            }

            String val2003_2=YESSModel.readModel("2003",1);
            if(!val2003_2.equals("0001")){
                yessChange=true;
                YESSModel.writeModel("2003","0001",1);
                YESSModel.writeModel("203F","0001",1);
            }

        }

        // The one-second pause happens only if a write was made in the block above.
        if(yessChange)
            //sleep some time
            Thread.sleep(1000);

        // Reset so that the next pause depends only on the 200C writes.
        yessChange=false;

        //200C must be at least 6
        String val200C=YESSModel.readModel("200C",0);
        // The value is read as hex, so "0005" is 5 and is raised to 0006, while "000A" is 10 and
        // is left alone; a reply that is not hex throws NumberFormatException to the caller.
        if(Integer.parseInt(val200C,16)<6){
            yessChange=true;
            YESSModel.writeModel("200C","0006",0);
            YESSModel.writeModel("203F","0001",0);
        }

        String val200C_2=YESSModel.readModel("200C",1);
        if(Integer.parseInt(val200C_2,16)<6){
            yessChange=true;
            YESSModel.writeModel("200C","0006",1);
            YESSModel.writeModel("203F","0001",1);
        }

        if(yessChange)
            //sleep some time
            Thread.sleep(1000);

        //200F must not be zero
        String val200C1=YESSModel.readModel("200F",0);
        // Only an exact "0000" is replaced, with 0064; no pause follows these last writes.
        if(val200C1.equals("0000")){
            YESSModel.writeModel("200F","0064",0);
            YESSModel.writeModel("203F","0001",0);
        }

        String val200C_3=YESSModel.readModel("200F",1);
        if(val200C_3.equals("0000")){
            YESSModel.writeModel("200F","0064",1);
            YESSModel.writeModel("203F","0001",1);
        }
    }

    /**
     * Get indicator set information
     */
    public static String getIndSetMsg() throws Exception {
        // The reply is sliced in 8-character blocks offset by i*8: for i=1, characters 16-17 gate
        // the entry, 14-15 give the final floor, 18-19 the front count and 20-21 the rear count.
        String indSet = Y15RW.readAddr(4217344L,16);
        //Name
        String[] inds=new String[]{"HFO1","SEBA#1","SEBA#2","SEBA#3"};
        //info
        StringBuilder indMsg=new StringBuilder();
        indMsg.append("IND通信端口设置如下，请注意接线：");
        boolean isShow=false;//Show info in UA?
        for(int i=0;i<inds.length;i++){
            // An indicator is listed only when its gate pair is not "00", and the header text is
            // returned only if at least one indicator was listed.
            if(!indSet.startsWith("00",i*8+8)){
                isShow=true;
                indMsg.append("\n");
                indMsg.append(inds[i]);
                indMsg.append("：最终楼层");
                // Each pair is parsed as hex, so "0A" prints as 10.
                indMsg.append(Integer.parseInt(indSet.substring(i*8+6,i*8+8),16));
                //front door
                if(!indSet.startsWith("00",i*8+10)){
                    indMsg.append("，前侧");
                    indMsg.append(Integer.parseInt(indSet.substring(i*8+10,i*8+12),16));
                    indMsg.append("个");
                }
                //rear door
                if(!indSet.startsWith("00",i*8+12)){
                    indMsg.append("，后侧");
                    indMsg.append(Integer.parseInt(indSet.substring(i*8+12,i*8+14),16));
                    indMsg.append("个");
                }
            }
        }

        return isShow?indMsg.toString():"";
    }
}
