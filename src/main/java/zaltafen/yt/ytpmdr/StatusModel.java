/*
 * Turns a hex status string from a door device into lists of display rows. Each method cuts a
 * fixed character range out of the string and parses it as a hex number. For each indicator it
 * passes that number and a bit index to Y15Model.isBitV1, and sets IvResource to 1 or 0 on a
 * DrLightEntity. getXdrState instead builds DrInfoEntity rows of formatted readings, and uses H2B
 * to pick out the direction bits. The methods share no state and can be called in any order. Apart
 * from getLed, they expect the string to be long enough and hex-only, and throw otherwise.
 */
package zaltafen.yt.ytpmdr;

import android.content.Context;
import android.os.Bundle;

import com.fenvoto.mpua.Y15Model;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.NumberUtils;
import zaltafen.yt.ytpmdr.entity.DrInfoEntity;
import zaltafen.yt.ytpmdr.entity.DrLightEntity;
import zaltafen.yt.ytpmdr.model.SharedDr;

public class StatusModel {
    /**
     * Only the first two hex characters, one byte, are read, so "2A..." gives 42. That byte yields
     * six entries, for bits 0 to 5 in order. A value shorter than two characters throws
     * StringIndexOutOfBoundsException, and non-hex text throws NumberFormatException.
     */
    public static List getWarn(Context context,String value){
        String bydb=value.substring(0,2);
        int db=Integer.parseInt(bydb,16);
        LogModel.i("YT**StatusModel","data:"+db);

        List<DrLightEntity> list=new ArrayList<>();

        // Icon size 50 and text size 12 are set on every entry this method builds.
        int iv=50;
        int tv=12;

        DrLightEntity entity=new DrLightEntity();
        entity.setName(context.getString(R.string.dr_warn_a0));
        if (Y15Model.isBitV1(db, 0))entity.setIvResource(1);else entity.setIvResource(0);
        entity.setTvSize(tv);entity.setIvSize(iv);
        list.add(entity);
        entity=new DrLightEntity();
        entity.setName(context.getString(R.string.dr_warn_a1));
        if (Y15Model.isBitV1(db, 1))entity.setIvResource(1);else entity.setIvResource(0);
        entity.setTvSize(tv);entity.setIvSize(iv);
        list.add(entity);
        entity=new DrLightEntity();
        entity.setName(context.getString(R.string.dr_warn_a2));
        if (Y15Model.isBitV1(db, 2))entity.setIvResource(1);else entity.setIvResource(0);
        entity.setTvSize(tv);entity.setIvSize(iv);
        list.add(entity);
        entity=new DrLightEntity();
        entity.setName(context.getString(R.string.dr_warn_a3));
        if (Y15Model.isBitV1(db, 3))entity.setIvResource(1);else entity.setIvResource(0);
        entity.setTvSize(tv);entity.setIvSize(iv);
        list.add(entity);
        entity=new DrLightEntity();
        entity.setName(context.getString(R.string.dr_warn_a4));
        if (Y15Model.isBitV1(db, 4))entity.setIvResource(1);else entity.setIvResource(0);
        entity.setTvSize(tv);entity.setIvSize(iv);
        list.add(entity);
        entity=new DrLightEntity();
        entity.setName(context.getString(R.string.dr_warn_a5));
        if (Y15Model.isBitV1(db, 5))entity.setIvResource(1);else entity.setIvResource(0);
        entity.setTvSize(tv);entity.setIvSize(iv);
        list.add(entity);
        return list;
    }
    /**
     * Reads the four hex digits at characters 12 to 16 as a 16-bit word. The entries are listed in
     * the order bits 9, 8, 10, 2, 6 and 7, not in bit order.
     */
    public static List getMpu(String value){
        String byLed=value.substring(12, 16);
        int iLed =Integer.parseInt(byLed, 16);
        List<DrLightEntity> list=new ArrayList<>();
        DrLightEntity entity=new DrLightEntity();
        entity.setName("门区");
        if (Y15Model.isBitV1(iLed, 9))entity.setIvResource(1);else entity.setIvResource(0);
        list.add(entity);
        entity=new DrLightEntity();
        entity.setName("轿门锁");
        if (Y15Model.isBitV1(iLed, 8))entity.setIvResource(1);else entity.setIvResource(0);
        list.add(entity);
        entity=new DrLightEntity();
        entity.setName("层门锁");
        if (Y15Model.isBitV1(iLed, 10))entity.setIvResource(1);else entity.setIvResource(0);
        list.add(entity);
        entity=new DrLightEntity();
        entity.setName("前门");
        // This check is inverted, unlike the others: the fourth entry shows 1 when bit 2 is clear.
        if (Y15Model.isBitV1(iLed, 2))entity.setIvResource(0);else entity.setIvResource(1);
        list.add(entity);
        entity=new DrLightEntity();
        entity.setName("轿顶急停");
        if (Y15Model.isBitV1(iLed, 6))entity.setIvResource(1);else entity.setIvResource(0);
        list.add(entity);
        entity=new DrLightEntity();
        entity.setName("轿顶检修");
        if (Y15Model.isBitV1(iLed, 7))entity.setIvResource(1);else entity.setIvResource(0);
        list.add(entity);
        // The flag stored in SharedDr decides the list size. When it is true, bits 11, 12 and 13
        // add three more entries, giving nine in place of six.
        boolean isNew=new SharedDr().getVer();
        if (isNew){
            entity=new DrLightEntity();
            entity.setName("开门");
            if (Y15Model.isBitV1(iLed, 11))entity.setIvResource(1);else entity.setIvResource(0);
            list.add(entity);
            entity=new DrLightEntity();
            entity.setName("关门");
            if (Y15Model.isBitV1(iLed, 12))entity.setIvResource(1);else entity.setIvResource(0);
            list.add(entity);
            entity=new DrLightEntity();
            entity.setName("消防");
            if (Y15Model.isBitV1(iLed, 13))entity.setIvResource(1);else entity.setIvResource(0);
            list.add(entity);
        }
        return list;
    }
    /**
     * Combines two words: the MPU entry from bit 3 of characters 12 to 16, and the OPCL and LOCAL
     * entries from characters 4 to 8.
     */
    public static List getModel(String value){
        List<DrLightEntity> list=new ArrayList<>();
        int iv=50;
        int tv=12;
        String byLed=value.substring(12, 16);
        int iLed =Integer.parseInt(byLed, 16);
        DrLightEntity entity=new DrLightEntity();
        entity.setName("MPU");
        if (Y15Model.isBitV1(iLed, 3))entity.setIvResource(1);else entity.setIvResource(0);
        entity.setTvSize(tv);entity.setIvSize(iv);
        list.add(entity);

        String bySta=value.substring(4, 8);
        int iSta=Integer.parseInt(bySta, 16);
        entity=new DrLightEntity();
        entity.setName("OPCL");
        if (Y15Model.isBitV1(iSta, 8)||Y15Model.isBitV1(iSta, 9))entity.setIvResource(1);else entity.setIvResource(0);
        entity.setTvSize(tv);entity.setIvSize(iv);
        list.add(entity);
        entity=new DrLightEntity();
        entity.setName("LOCAL");
        // LOCAL is the exact negation of the OPCL test, so one of the two is always lit. For
        // example, iSta 0x0100 gives OPCL 1 and LOCAL 0, while 0x0000 gives OPCL 0 and LOCAL 1.
        if (!Y15Model.isBitV1(iSta, 8)&&!Y15Model.isBitV1(iSta, 9))entity.setIvResource(1);else entity.setIvResource(0);
        entity.setTvSize(tv);entity.setIvSize(iv);
        list.add(entity);
        return list;
    }
    /**
     * Only the top four bits of the first word map to DIP1 to DIP4. For example, "F000" lights all
     * four and "1000" lights only DIP1.
     */
    public static List getDip(String value){
        String byLed=value.substring(0, 4);
        int iLed =Integer.parseInt(byLed, 16);
        List<DrLightEntity> list=new ArrayList<>();
        DrLightEntity entity=new DrLightEntity();
        entity.setName("DIP1");
        if (Y15Model.isBitV1(iLed, 12))entity.setIvResource(1);else entity.setIvResource(0);
        list.add(entity);
        entity=new DrLightEntity();
        entity.setName("DIP2");
        if (Y15Model.isBitV1(iLed, 13))entity.setIvResource(1);else entity.setIvResource(0);
        list.add(entity);
        entity=new DrLightEntity();
        entity.setName("DIP3");
        if (Y15Model.isBitV1(iLed, 14))entity.setIvResource(1);else entity.setIvResource(0);
        list.add(entity);
        entity=new DrLightEntity();
        entity.setName("DIP4");
        if (Y15Model.isBitV1(iLed, 15))entity.setIvResource(1);else entity.setIvResource(0);
        list.add(entity);
        return list;
    }
    public static List getLed(Bundle bundle){
        List<DrLightEntity> list=new ArrayList<>();
        String value=bundle.getString("value");
        String d00=bundle.getString("d00");
        String ver=bundle.getString("version");
        // Unlike the other parsers, a missing value or one shorter than eight characters returns
        // an empty list instead of throwing.
        if(value==null)return list;
        if(value.length()<8)return list;
        String byLed=value.substring(4, 8);
        // Bits 8 to 15 of this word become the eight entries OP through ORS. The low nibble, bits
        // 0 to 3, is kept for the STOP and ERROR patterns below.
        int iLed =Integer.parseInt(byLed, 16);
        DrLightEntity entity=new DrLightEntity();
        entity.setName("OP");
        if (Y15Model.isBitV1(iLed, 8))entity.setIvResource(1);else entity.setIvResource(0);
        list.add(entity);
        entity=new DrLightEntity();
        entity.setName("CL");
        if (Y15Model.isBitV1(iLed, 9))entity.setIvResource(1);else entity.setIvResource(0);
        list.add(entity);
        entity=new DrLightEntity();
        entity.setName("CUT");
        if (Y15Model.isBitV1(iLed, 10))entity.setIvResource(1);else entity.setIvResource(0);
        list.add(entity);
        entity=new DrLightEntity();
        entity.setName("XMODE");
        if (Y15Model.isBitV1(iLed, 11))entity.setIvResource(1);else entity.setIvResource(0);
        list.add(entity);
        entity=new DrLightEntity();
        entity.setName("OLS");
        if (Y15Model.isBitV1(iLed, 12))entity.setIvResource(1);else entity.setIvResource(0);
        list.add(entity);
        entity=new DrLightEntity();
        entity.setName("CLS");
        if (Y15Model.isBitV1(iLed, 13))entity.setIvResource(1);else entity.setIvResource(0);
        list.add(entity);
        entity=new DrLightEntity();
        entity.setName("DMS");
        if (Y15Model.isBitV1(iLed, 14))entity.setIvResource(1);else entity.setIvResource(0);
        list.add(entity);
        entity=new DrLightEntity();
        entity.setName("ORS");
        if (Y15Model.isBitV1(iLed, 15))entity.setIvResource(1);else entity.setIvResource(0);
        list.add(entity);
        //Stop
        if(ver!=null){
            entity=new DrLightEntity();
            entity.setName("STOP");
            // The comparison is lexicographic and ignores case. A version with the XDR or SDR
            // prefix that sorts at or after its threshold string uses the single inverted bit 4.
            if((ver.startsWith("XDR")&&"XDRSC1R06.00.0".compareToIgnoreCase(ver)<=0)||
                    (ver.startsWith("SDR")&&"SDRSA1R03.00.0".compareToIgnoreCase(ver)<=0)){
                if (Y15Model.isBitV1(iLed, 4))entity.setIvResource(0);else entity.setIvResource(1);
            }
            else{
                // Otherwise STOP needs the low nibble bits 0 to 3 to read 1, 1, 0, 1, which is
                // iLed & 0xF == 0xB.
                if (Y15Model.isBitV1(iLed, 0)&&Y15Model.isBitV1(iLed, 1)&&!Y15Model.isBitV1(iLed, 2)&&Y15Model.isBitV1(iLed, 3))
                    entity.setIvResource(1);else entity.setIvResource(0);
            }
            list.add(entity);
        }
        entity=new DrLightEntity();
        entity.setName("ERROR");
        // ERROR needs bits 0 to 3 to read 0, 0, 1, 1, which is a low nibble of 0xC. It therefore
        // can never be lit at the same time as the pattern-based STOP.
        if (!Y15Model.isBitV1(iLed, 0)&&!Y15Model.isBitV1(iLed, 1)&&Y15Model.isBitV1(iLed, 2)&&Y15Model.isBitV1(iLed, 3))
            entity.setIvResource(1);else entity.setIvResource(0);
        list.add(entity);

        // The second word is read from characters 12 to 16; a shorter value returns the entries
        // built so far.
        if(value.length()<16)return list;
        byLed=value.substring(12, 16);
        iLed =Integer.parseInt(byLed, 16);
        entity=new DrLightEntity();
        entity.setName("SW1");
        // SW1 and SW2 come from bits 4 and 5 of the second word.
        if (Y15Model.isBitV1(iLed, 4))entity.setIvResource(1);else entity.setIvResource(0);
        list.add(entity);
        entity=new DrLightEntity();
        entity.setName("SW2");
        if (Y15Model.isBitV1(iLed, 5))entity.setIvResource(1);else entity.setIvResource(0);
        list.add(entity);

        return list;
    }
    /**
     * There is no null or length check here, so value must hold at least 48 characters. Each
     * reading is a 4-character field formatted by NumberUtils with the arguments shown plus a unit
     * suffix. Characters 32 to 36 and 40 to 44 are never read.
     */
    public static List getXdrState(Context context,Bundle bundle){
        String value=bundle.getString("value");
        String d00=bundle.getString("d00");
        String ver=bundle.getString("version");

        List<DrInfoEntity> list=new ArrayList<>();

        DrInfoEntity entity=new DrInfoEntity();
        entity.setName(context.getString(R.string.dr_monitor01));
        entity.setInfo(NumberUtils.getDecimal(value.substring(8, 12),3,3)+" m/s");
        list.add(entity);
        entity=new DrInfoEntity();
        entity.setName(context.getString(R.string.dr_monitor02));
        // H2B turns the word at 12 to 16 into 16 binary digits. The last two digits are bit 1
        // followed by bit 0, so "0002" gives "10" and "0001" gives "01".
        String temp1=H2B(value.substring(12, 16)).substring(14,16);
        String way="";
        if("0003".equals(d00)){//d00为0003时开关门方向相反
            switch (temp1){
                case "00":way=context.getString(R.string.dr_stop);break;//正在停靠
                case "01":way=context.getString(R.string.dr_close);break;//关门到位
                case "10":way=context.getString(R.string.dr_open);break;//开门到位
            }
        }else {
            // When both bits are set ("11"), no case matches and the info stays an empty string.
            switch (temp1){
                case "00":way=context.getString(R.string.dr_stop);break;
                case "01":way=context.getString(R.string.dr_open);break;
                case "10":way=context.getString(R.string.dr_close);break;
            }
        }
        entity.setInfo(way);
        list.add(entity);
        entity=new DrInfoEntity();
        entity.setName(context.getString(R.string.dr_monitor03));
        entity.setInfo(NumberUtils.getDecimal(value.substring(16, 20),1,1)+" kg");
        list.add(entity);
        entity=new DrInfoEntity();
        entity.setName(context.getString(R.string.dr_monitor04));
        // This field goes through getSign instead of getDecimal and is shown in millimetres.
        entity.setInfo(NumberUtils.getSign(value.substring(20, 24))+" mm");
        list.add(entity);
        entity=new DrInfoEntity();
        entity.setName(context.getString(R.string.dr_monitor05));
        entity.setInfo(NumberUtils.getDecimal(value.substring(24, 28),2,2)+" A");
        list.add(entity);
        entity=new DrInfoEntity();
        entity.setName(context.getString(R.string.dr_monitor06));
        entity.setInfo(NumberUtils.getDecimal(value.substring(28, 32),1,1)+" V");
        list.add(entity);
        entity=new DrInfoEntity();
        entity.setName(context.getString(R.string.dr_monitor09));
        // The row from characters 44 to 48 is added before the one from 36 to 40. The list order
        // therefore differs from the field order in the string.
        entity.setInfo(NumberUtils.getDecimal(value.substring(44, 48),3,3)+" m/s");
        list.add(entity);
        entity=new DrInfoEntity();
        entity.setName(context.getString(R.string.dr_monitor10));
        entity.setInfo(NumberUtils.getDecimal(value.substring(36, 40),1,1)+" V");
        list.add(entity);
        return list;
    }
    // 十六进制字符串转二进制字符串，按每位十六进制4位补齐前导0
    public static String H2B(String hexString){
        // A null or empty input always gives sixteen zeros, whatever the length it would otherwise
        // have.
        if (hexString==null||hexString.isEmpty())
            return "0000000000000000";
        int len = 4*hexString.length();
        // The mask keeps the low 16 bits. toBinaryString drops leading zeros, so the loop pads the
        // result back to four digits per hex character. For example, "00A3" becomes 163, then
        // "10100011", then is padded to sixteen characters.
        StringBuilder BD= new StringBuilder(Integer.toBinaryString(Integer.parseInt(hexString, 16) & 0xffff));
        while (BD.length() < len){
            BD.insert(0, "0");
        }
        return BD.toString().toUpperCase();
    }
}
