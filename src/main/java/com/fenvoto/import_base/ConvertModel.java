/*
 * Reorders hex strings and raw byte buffers from big-endian to little-endian, field by field,
 * using JSON memory maps read through YTModel.getJsonStr under a gd32/ path. getMapFromFile picks
 * the map file for a group code, and getGD32MeneryList pulls one array out of it. convertBase
 * walks the "00" map over a whole hex image. findStartAddress turns an address into an offset and
 * size within a map entry, and ConvertBig2LittleByAddress reverses each field of a response buffer
 * in place. Field widths come from SIZE codes, handled by convertBig2Little for strings and
 * GetAddrDataLen for bytes, and all methods share the static isLog flag.
 */
package com.fenvoto.import_base;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.zaltafen.YTModel;

public class ConvertModel {
    /**
     * Gates the detailed logging in convertBig2Little and convertBase. It starts true, and this
     * code only ever sets it to false, so after convertBase has run it stays off for the rest of
     * the process.
     */
    private static boolean isLog=true;

    /**
     * Reverses the order of two-character hex pairs: length 4 swaps two pairs ("1234" gives
     * "3412") and length 8 reverses four ("AABBCCDD" gives "DDCCBBAA"). Length 9 keeps the first
     * four characters, swaps the next two pairs and drops the last character, so "1234abcdX" gives
     * "1234cdab". Any other length comes back unchanged.
     */
    public static String convertBig2Little(String data)
    {
        String re =data;
        switch (data.length()){
            case 4:
                re=data.substring(2,4)+data.substring(0,2); //W
                break;
            case 8:
                re=data.substring(6,8)+data.substring(4,6)+data.substring(2,4)+data.substring(0,2);
                break;
            case 9:
                re=data.substring(0,4)+data.substring(6,8)+data.substring(4,6);
                break;
            default:
                break;
        }

        if (isLog) LogModel.i("YT**ConvertModel",data+","+re);
        return re;
    }

    /**
     * Rebuilds a hex image with every mapped field made little-endian, using the GD32 array of
     * memory_map.json. oldLen is the character offset up to which output is already written, so
     * entries must come in ascending address order. Errors are logged, and whatever was built so
     * far is returned.
     */
    public static String convertBase(Context mActivity,String base)
    {
        // Being static, this also silences convertBig2Little for every later caller, not just this
        // call.
        isLog=false;
        StringBuilder sb = new StringBuilder();
        try {
            JSONArray jsonArray = getGD32MeneryList(mActivity,"00","00");
            int oldLen=0;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String GD32Name, Size;
                GD32Name = jsonObject.getString("GD32");
                Size = jsonObject.getString("SIZE");
                // One byte is two hex characters, so the byte address is doubled into a character
                // offset into base: a GD32 value whose characters 4 to 8 are "0010" gives byte 16
                // and offset 32.
                int addrGD32 = Integer.parseInt(GD32Name.substring(4,8),16);
                addrGD32*=2;

                //连续的设备
                if (addrGD32==oldLen)
                {
                    // L takes 8 characters (4 bytes) and W takes 4, both reordered; B takes 2,
                    // copied as is; oldLen then moves past the field. An unknown SIZE appends
                    // nothing and leaves oldLen where it is, so the next entry goes through the
                    // gap branch.
                    switch (Size) {
                        case "L":
                            oldLen = addrGD32+8;
                            String lTemp = ConvertModel.convertBig2Little(base.substring(addrGD32, oldLen));
                            if (isLog) LogModel.i("YT**ConvertModel",GD32Name+","+lTemp);
                            sb.append(lTemp);
                            break;
                        case "W":
                            oldLen = addrGD32+4;
                            String wTemp = ConvertModel.convertBig2Little(base.substring(addrGD32, oldLen));
                            if (isLog) LogModel.i("YT**ConvertModel",GD32Name+","+wTemp);
                            sb.append(wTemp);
                            break;
                        case "B":
                            oldLen = addrGD32+2;
                            String bTemp = base.substring(addrGD32, oldLen);
                            if (isLog) LogModel.i("YT**ConvertModel",GD32Name+","+bTemp);
                            sb.append(bTemp);
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    //中间的数据原样复制
                    if (isLog) LogModel.i("YT**ConvertModel",GD32Name+","+Size);
                    // Copies the unmapped gap verbatim: with oldLen 28 and an entry at 32,
                    // characters 28 to 31 are copied. Then i-- makes the loop revisit the same
                    // entry, which now starts at oldLen and is converted. An entry lying behind
                    // oldLen makes substring throw, which ends the walk in the catch.
                    sb.append(base.substring(oldLen, addrGD32));
                    oldLen=addrGD32;
                    i--;
                }

            }
        }
        catch (Exception e)
        {
            LogModel.i("YT**ConvertModel",e.toString());
        }

        return sb.toString();
    }


    /*
     * Function: 搜索匹配的信息
     *
     * Param: 地址
     * Return: 相对偏移#数据大小
     * */
    public static String  findStartAddress(String addr,Context mActivity)
    {

        // iSearch classifies the top four hex digits of the address. addrIndex becomes an
        // eight-digit key in the 2002 or 2003 space used by the map files, or stays empty for an
        // unknown prefix.
        int iSearch=-1;
        String addrIndex="";
        String group;
        String addrGroup;
        // Normalises addr to eight uppercase hex digits, so "20030a" becomes "0020030A" with
        // prefix "0020". This parse is outside the try, so a non-hex addr, or one above 7FFFFFFF,
        // throws NumberFormatException to the caller.
        String ad = String.format("%08X", Integer.parseInt(addr,16));

        String sAd=ad.substring(0,4);
        switch (sAd)
        {
            case "0600":
                iSearch=1;
                break;
            case "0020":
                iSearch=2;
                break;
            case "0040":
                iSearch=3;
                break;
            case "0003":
                iSearch=4;
                break;
            case "2002":
                iSearch=5;
                break;
            case "0080":
                iSearch=6;
                break;
            case "0010":
                iSearch=7;
                break;
            case "2003":
                iSearch=8;
                break;
            default:break;
        }
        // Cases 1, 2 and 8 keep the low four digits under 2003, so "0020030A" gives "2003030A".
        // Cases 3 to 5 use 2002. Cases 6 and 7 put the low three digits under 20028 or 20029
        // according to the fifth digit; any other fifth digit leaves addrIndex empty, and the
        // method returns 0#B.
        switch (iSearch){
            case 1 ://0x0600...
            case 2 ://0x002...
            case 8 ://0x2003...
                addrIndex = "2003"+ad.substring(4,8);
                break;
            case 3 ://0x040...
            case 4 ://0x003...
            case 5 ://0x2002.........
                if (ad.startsWith("00407")||ad.startsWith("00037"))
                {
                    addrIndex = "2001C"+ad.substring(5,8);
                }
                addrIndex = "2002"+ad.substring(4,8);
                break;
            case 6 ://0x0080...
            case 7 ://0x0010...
                if (ad.startsWith("00800")||ad.startsWith("00100"))
                {
                    addrIndex = "20028"+ad.substring(5,8);
                }
                if (ad.startsWith("00801")||ad.startsWith("00101"))
                {
                    addrIndex = "20029"+ad.substring(5,8);
                }
                break;
            default:break;
        }

        // group names the map file (20 for memory_map40.json, 60 for memory_map60.json), and
        // addrGroup is the array key inside that file, built from the fifth digit: "2003030A"
        // gives group 60 and key "30".
        if (addrIndex.startsWith("2002"))
        {
            group="20";
            if (addrIndex.startsWith("20028"))
            {
                addrIndex="20028"+addrIndex.substring(5,8);
                addrGroup="28";
            }
            else if (addrIndex.startsWith("20029"))
            {
                addrIndex="20029"+addrIndex.substring(5,8);
                addrGroup="29";
            }
            else {
                addrGroup="2"+addrIndex.charAt(4);
            }

        }
        else if (addrIndex.startsWith("2003"))
        {
            group="60";
            addrGroup="3"+addrIndex.charAt(4);
        }
        else
        {
            return "0#B";
        }
        try {
            JSONArray jsonArray = getGD32MeneryList(mActivity,group,addrGroup);
            // An empty array means the map or the key was missing or unreadable.
            if (jsonArray.length() == 0)  return "0#B";
            // Entries must be in ascending ADDR order. An exact match returns offset 0 with that
            // entry's size. Otherwise, the first entry past the target means the target lies
            // inside the previous entry, so the decimal distance from that entry's ADDR is
            // returned with its size: target 2003030A after an entry 20030308 of size L gives
            // "2#L".
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String Size,Addr,AddrNext=null,SizeNext = null;
                JSONObject jsonObjectNext=new JSONObject();
                Addr = jsonObject.getString("ADDR");
                Size = jsonObject.getString("SIZE");

                if (Addr.equals(addrIndex))
                {
                    return "0#"+Size;
                }
                else if (Integer.parseInt(addrIndex,16)<Integer.parseInt(Addr,16))
                {
                    jsonObjectNext = jsonArray.getJSONObject(i-1);
                    AddrNext = jsonObjectNext.getString("ADDR");
                    SizeNext = jsonObjectNext.getString("SIZE");
                    return (Integer.parseInt(addrIndex,16)-Integer.parseInt(AddrNext,16))+"#"+SizeNext;
                }
            }
        }
        catch (Exception e)
        {
            // Parse failures end up here, as does a target below the first entry, where
            // getJSONObject(-1) throws; the caller then gets the original address with size B.
            return addr+"#B";
        }
        // Reached only when the target lies above every entry.
        return null;
    }

    /**
     * Reverses, in place, each field of a response frame whose payload starts at index 3 and whose
     * length is the unsigned byte at index 2. Field widths come from the map entries starting at
     * addr. The returned array is recvData itself; on any failure it is returned as it stands,
     * possibly already partly reordered.
     */
    public static byte[] ConvertBig2LittleByAddress(Context mActivity,byte[] recvData,String addr)
    {
        byte[] returnData;
        JSONArray jsonArray ; String group; String addrGroup;
       try {
           // returnData is an untouched snapshot to read from while recvData is being overwritten.
           returnData= new byte[recvData.length];
           System.arraycopy(recvData,0,returnData,0,recvData.length);

           // Prefixes 080F0 and 080F1 are treated as 20028 and 20029 and rewritten to that form so
           // they can match ADDR values; addr needs at least eight characters, or the substring
           // throws into the catch.
           if (addr.startsWith("2002")||addr.startsWith("080F")) {
               group = "20";
               if (addr.startsWith("20028") || addr.startsWith("080F0")) {
                   addrGroup = "28";
                   addr = "20028" + addr.substring(5, 8);
               } else if (addr.startsWith("20029") || addr.startsWith("080F1")) {

                   addrGroup = "29";
                   addr = "20029" + addr.substring(5, 8);
               } else {
                   addrGroup = "2" + addr.charAt(4);
               }
           } else if (addr.startsWith("2003")) {
               group = "60";
               addrGroup = "3" + addr.charAt(4);
           } else {
               return recvData;
           }
           jsonArray = getGD32MeneryList(mActivity, group, addrGroup);
           if (jsonArray.length() == 0) return recvData;
       }
    catch (Exception e)
    {
        LogModel.i("YT**ConvertModel",e.getMessage());
        return recvData;
    }
        try {

            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String Addr,Size;
                Addr = jsonObject.getString("ADDR");
                Size = jsonObject.getString("SIZE");
                if (Addr.equals(addr))
                {
                    // Starting at the entry for addr, each field's bytes are written back in
                    // reverse. With recvData[2] = 6 and entries L then W, bytes 3 to 6 are
                    // reversed, bytes 7 and 8 are swapped, and end 9 stops the loop. A size of
                    // width 0 consumes no bytes and just moves on to the next entry.
                    int i_recvDataIndex=3;
                    int end=(recvData[2]&0xFF)+3;
                    do {
                        int iSize = GetAddrDataLen(Size);
                        for(int n=0;n<iSize;n++)
                        {
                            // Byte n of the field goes to position iSize-n-1. It is read from the
                            // snapshot, so earlier writes never feed later ones.
                            recvData[i_recvDataIndex+iSize-n-1]=returnData[i_recvDataIndex+n];
                        }
                        i_recvDataIndex+=iSize;

                        // Moves on to the next map entry; running out of entries ends the frame
                        // even if payload bytes remain.
                        i++;
                        if (i>jsonArray.length()-1) break;
                        jsonObject = jsonArray.getJSONObject(i);
                        Addr = jsonObject.getString("ADDR");
                        Size = jsonObject.getString("SIZE");
                    }
                   while (i_recvDataIndex<end) ;
                }
            }
            return recvData;
        }
        catch (Exception e)
        {
            LogModel.i("YT**ConvertModel",e.getMessage());
            return recvData;
        }
    }

    /*
     * Function:得到Json的数据
     *
     * Param:string group
     * Return:json
     * */
    private static JSONArray getGD32MeneryList(Context mActivity,String group,String addrGroup) {
        // An empty string from the file reader yields an empty array, as does any parse error, so
        // callers only need to check the length.
        String strJson = getMapFromFile(mActivity,group);
        JSONArray reArray =new JSONArray();
        if(!"".equals(strJson)) {
            try {
                JSONObject jsonObject = new JSONObject(strJson);
                // The 00 map nests its list under Data.GD32, while the others hold one array per
                // addrGroup key, such as 28 or 30.
                if (group.equals("00")) {
                    jsonObject=jsonObject.getJSONObject("Data");
                    reArray = jsonObject.getJSONArray("GD32");
                } else {
                    reArray = jsonObject.getJSONArray(addrGroup);
                }

            } catch (Exception e) {
                LogModel.i("YT**ConvertModel",e.toString());
            }
        }
        return reArray;
    }

    /*
     * Function: 读取内存映射文件
     *
     * Param:string group
     * Return:json字符串
     * */
    private static String getMapFromFile(Context mActivity,String group)
    {
        String strPath;
        // Group 20 and any unrecognised code both read memory_map40.json.
        switch (group){
            case "00":
                strPath="memory_map.json";
                break;
            case "60":
                strPath="memory_map60.json";
                break;
            case "20":
            default:
                strPath="memory_map40.json";
                break;
        }
        String strJson = YTModel.getJsonStr("gd32/"+strPath,mActivity);
        if ("".equals(strJson)) {
            return "";
        }
        return strJson;
    }

    private static int GetAddrDataLen(String size)
    {
        // Returns the width in bytes of a SIZE code; unknown codes give 0, which
        // ConvertBig2LittleByAddress treats as a field with no bytes.
        switch (size) {
            case "L": //需要翻译
            case "4L":
            case "softT":
                return 4;
            case "W": //需要翻译
                return 2;
            case "B": //不用翻译
                return 1;
            default:
                return 0;
        }
    }
}
