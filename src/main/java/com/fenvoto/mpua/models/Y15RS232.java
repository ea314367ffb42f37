/*
 * Sends command frames to the Y15 device over the serial port from MyApplication and returns each
 * reply as an upper-case hex string. Every exchange follows the same steps: clear or drain the
 * port, write the frame, poll the port in short sleeps while the hex text builds up, find the
 * reply header, then check the trailing two-byte CRC. A reply that begins with one of the device
 * error tags is taken as a short error frame. The code resets device content through
 * Y15RW.initContent and throws a MyException carrying a localized error code. Header layout
 * depends on Y15RW.COMM_VER compared with Y15RW.START_VER, which the code reads on each call, and
 * all public methods lock on the class so only one exchange runs at a time.
 */
package com.fenvoto.mpua.models;

import java.util.concurrent.atomic.AtomicInteger;

import zaltafen.yt.R;
import zaltafen.yt.communication.ISerialPort;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.util.SerialModel;
import zaltafen.yt.util.StringUtils;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyException;
import zaltafen.yt.zaltafen.AtomicCounter;

/**
 * Every public method is static synchronized, so they all share the class lock. A long polling
 * loop in one method therefore blocks the others until it ends.
 */
public class Y15RS232 {


    private static int CNTCheckR = 10;

    private static int CNTCheckW = 3;

    /**
     * Error-reply tags, each three bytes written as six hex digits. A matched tag starts a
     * five-byte frame: the three tag bytes plus two CRC bytes, which is why EXCEPT_BYTE_CNT is 5
     * below. The array order sets exceptionIndex, which getInfo later reads back, so reordering
     * changes which tag wins when several appear.
     */
    private static final String [] exceptionHead =
            {"01C501","01C502","01C503","01C504","01C506",
                    "01C601","01C602","01C603","01C604","01C606"};

    /**
     * 字节数组排列成字符串
     * @param bytes byte数组
     * @param headIdx byte 数组起始索引
     * @param tailIdx byte 数组结束索引
     * @return null or String
     */
    private static String bytes2String(byte[] bytes,int headIdx,int tailIdx ){
        // Both bounds are inclusive. An out-of-range index, or headIdx greater than tailIdx (so
        // len <= 0), yields null. Callers skip a null chunk.
        if(headIdx < 0 || tailIdx > bytes.length-1)
            return null;
        int len=tailIdx - headIdx +1;
        if(len<=0)
            return null;
        StringBuilder readSB=new StringBuilder();
        for (int m=0;m<len;m++) {

            // Each byte becomes exactly two upper-case digits, left-padded with zero below 0x10.
            // For example, {0x0A, 0xFF} becomes "0AFF". The padding keeps character offsets at
            // twice the byte offsets, and the receive loops depend on that.
            if((bytes[headIdx+m] & 0xff) < 0x10){
                readSB.append("0");
                readSB.append(Long.toString(bytes[headIdx+m] & 0xff,16).toUpperCase());
            } else {
                readSB.append(Long.toString(bytes[headIdx+m] & 0xff,16).toUpperCase());
            }
        }
        return readSB.toString();
    }

    private static byte[] hexStr2Bytes(String data){
        if(data == null || data.isEmpty()){
            return null;
        }
        // Each pair of characters becomes one byte, so "0AFF" becomes {0x0A, (byte)0xFF}. An odd
        // trailing character is dropped, and a non-hex pair makes Integer.parseInt throw
        // NumberFormatException.
        int len = data.length() / 2;

        byte[] result = new byte[len];
        for(int i = 0; i < len; i++){
            result[i] = (byte) (Integer.parseInt(data.substring(i * 2,i * 2 + 2),16) & 0xff);
        }
        return result;

    }

    /**
     * 生成CRC校验码
     * @param S 要计算的hex数据
     * @return 低字节在前的4位hex校验码
     */
    private static String getVerifyStr(byte [] S)
    {
        if (S == null){
            return null;
        }
        // The CRC is formatted as four hex digits with the high byte first. The two halves are
        // then swapped to match the wire order, so 0x1234 becomes "3412". The receive methods
        // compare this string directly with the last four hex characters of a frame.
        int rtnInt= CRCCheck(S);
        String  rtnStr = String.format("%04x",rtnInt).toUpperCase();

        return rtnStr.substring(2,4)+rtnStr.substring(0,2);
    }

    /**
     * Computes the CRC-16 used by Modbus: start at 0xFFFF, XOR in each byte, then shift right
     * eight times, XORing 0xA001 whenever the bit shifted out is 1. The result always fits in 16
     * bits.
     */
    private static int CRCCheck(byte[] bytes){
        int length = bytes.length;
        int reg_crc = 0xffff;
        for(byte aByte : bytes) {
            reg_crc = reg_crc ^ (aByte&0xff);
            for (int j = 0; j < 8; j++) {
                if ((reg_crc & 0x01) == 1) {
                    reg_crc = reg_crc >> 1 ^ 0xa001;
                } else {
                    reg_crc = reg_crc >> 1;
                }
            }
        }
        return reg_crc;
    }


    /** 发送命令并读取21字节的应答
     *
     * @param sendData byte[]
     * @return 串口返回的结果
     * @throws Exception 通讯失败
     */
    public static synchronized String send(byte [] sendData) throws Exception{
        // Unlike the CRC methods, this one looks for no header and checks no CRC. It only collects
        // raw bytes until exactly 21 of them (42 hex characters) have arrived.
        if(sendData == null || sendData.length == 0 ){
            return null;
        }
        ISerialPort mSerialPort= MyApplication.getInstance().getSerialPort();
        // A missing or disconnected port fails at once, before any bytes are written.
        if(mSerialPort==null||!mSerialPort.getConnectionStatus()) {
            throw new Exception (MyApplication.getContext().getString(R.string.comm_error));
        }

        StringBuilder result = new StringBuilder();

        int failRetry=60;
        int waitTime = 5;
        int w = 0;
        int n;
        for(w=0;w<3;w++){
            result = new StringBuilder();

            byte [] buffer = new byte[1024];
            // A single read into a 1024-byte buffer is used to drain leftover input from the port
            // before the command goes out. Its contents are thrown away.
            mSerialPort.read(buffer);
            Thread.sleep(waitTime);
            mSerialPort.write(sendData);
            byte [] reByte = new byte[21];
            Thread.sleep(waitTime);
            // Up to 60 reads of at most 21 bytes each, with a 5 ms sleep while the text is still
            // short. The loop ends early only when the accumulated text is exactly 42 characters.
            // Text longer than 42 keeps looping without sleeping.
            for(n=0;n<failRetry;n++){
                int reData= mSerialPort.read(reByte);
                for(int m=0;m<reData;m++){
                    int DecTextM = reByte[m] & 0xff;
                    result.append(String.format("%02X",DecTextM));
                }
                LogModel.i("YT##Y15RS232","result,"+result+","+result.length());
                if(result.length() == 42){
                    break;
                }else{
                    if (result.length()<42){
                        Thread.sleep(waitTime);
                    }
                }
            }
            // Up to three full write-and-read attempts. Each attempt starts over with an empty
            // result.
            if(result.length()==42)
                break;
        }
        // Only a short reply is rejected here. A result longer than 42 characters passes this
        // check and is returned as is.
        if (result.length()<42){
            throw new Exception (MyApplication.getContext().getString(R.string.comm_error));
        }

        return result.toString().toUpperCase();
    }


    /**  Y15读写数据命令
     *
     * @param send 命令帧
     * @param len 返回帧Length
     * @param flag 1-读，2-写，3-写base，4-写inv
     * @return 串口返回的应答帧
     * @throws Exception 通讯失败或设备返回异常码
     */
    public static synchronized String readCRC(byte[] send, int len, int flag) throws Exception {
        // At least 14 command bytes are needed; below that the method fails. This guarantees that
        // the indices 0 to 9 read while building the header below exist.
        if(send.length<14){
            throw new MyException (MyApplication.getContext().getString(R.string.comm_error1)+",send,"+ StringUtils.bytesToHexString(send));
        }
        if(len<=0){
            throw new MyException (MyApplication.getContext().getString(R.string.comm_error1)+",len,"+len);
        }

        ISerialPort mSerialPort= MyApplication.getInstance().getSerialPort();

        if(mSerialPort==null||!mSerialPort.getConnectionStatus()) {
            throw new MyException (MyApplication.getContext().getString(R.string.comm_error1)+"001");
        }

        byte [] rBuf;
        int byteCnt=0, n=0, m=0, w=0;
        String HEAD_STR=null,rwType="";
        // ECHO_BYTE_CNT is the full reply length in bytes, CRC included. Its legacy default of
        // len+5 covers the three-byte header and the two CRC bytes around len data bytes. For
        // example, len=8 gives 13 bytes, or 26 hex characters. retry scales the inner read loop:
        // 50 reads normally, 100 for flags 3 and 4.
        int ECHO_BYTE_CNT=len+5,VERIFY_BYTE_CNT=2,EXCEPT_BYTE_CNT=5,retry=1;

        switch (flag){
            case 1:
                // Formatting a byte with %02X gives two digits even for negative values, because
                // the formatter treats Byte values as unsigned.
                HEAD_STR="0145"+String.format("%02X",send[9]);  //应答帧帧头
                if(Y15RW.COMM_VER>=Y15RW.START_VER){
                    // In the newer protocol the reply echoes seven command bytes as its header,
                    // and the length grows to len+9. For example, len=8 gives 17 bytes, or 34 hex
                    // characters.
                    HEAD_STR=String.format("%02X%02X%02X%02X%02X%02X%02X",send[0],send[1],send[4],send[5],send[6],send[7],send[9]);
                    ECHO_BYTE_CNT=len+VERIFY_BYTE_CNT+7;  // 帧头7字节 + 数据 + 校验位2字节
                }
                rwType="read";

                break;

            case 2:

                // For the write flags, the header is "014600" plus command bytes 5 to 7. The newer
                // protocol uses six echoed bytes instead. The reply length stays at len+5 for
                // these flags.
                String addr = bytes2String(send,5,7);
                HEAD_STR="014600"+addr; //应答帧帧头
                if(Y15RW.COMM_VER>=Y15RW.START_VER){
                    HEAD_STR=String.format("%02X%02X%02X%02X%02X%02X",send[0],send[1],send[4],send[5],send[6],send[7]);
                }
                rwType="write";

                break;

            case 3:

                addr = bytes2String(send,5,7);
                HEAD_STR="014600"+addr; //应答帧帧头
                if(Y15RW.COMM_VER>=Y15RW.START_VER){
                    HEAD_STR=String.format("%02X%02X%02X%02X%02X%02X",send[0],send[1],send[4],send[5],send[6],send[7]);
                    LogModel.i("YT##Y15RS232","HEAD_STR:"+HEAD_STR);

                }
                rwType="write base";
                // Write-base and write-inv double the read budget to 100 polls of 10 ms each. The
                // other flags get 50.
                retry=2;

                break;

            case 4:

                addr = bytes2String(send,5,7);
                HEAD_STR="014600"+addr; //应答帧帧头
                if(Y15RW.COMM_VER>=Y15RW.START_VER){
                    HEAD_STR=String.format("%02X%02X%02X%02X%02X%02X",send[0],send[1],send[4],send[5],send[6],send[7]);
                    LogModel.i("YT##Y15RS232","HEAD_STR:"+HEAD_STR);

                }

                rwType="write inv";
                retry=2;
                break;

        }

        // A flag other than 1 to 4 leaves the header null and fails here, before anything is
        // written.
        if(HEAD_STR==null||HEAD_STR.isEmpty()){
            throw new MyException ("error head");
        }
        boolean isExcetpion=false,isHeadFound=false;
        String rcvFrame="";
        StringBuilder rcvStr1=new StringBuilder();
        int exceptionIndex=0;
        int rcvIdx0,startPos=0,rcvIdx1=0;
        // commQuality records the outcome: 1 means a full frame was found; 0 means nothing was
        // received; -1 means bytes arrived but no header or error tag matched; -2 means a header
        // was found but the frame is incomplete; -3 means the CRC did not match. The value left
        // after the last attempt picks the error message.
        int commQuality=0,byteToRcv=0,frameStrLen=0;
        try{
            // n、w 记录最后一次未成功结束的内、外层循环序号
            for(m=0;m<3;w=m++){
                isExcetpion=false;
                isHeadFound=false;
                commQuality=0;
                startPos=0;
                exceptionIndex=0;
                rcvFrame="";
                rcvStr1.delete(0,rcvStr1.length());
                // Both hardware buffers are purged before each write so stale bytes from an
                // earlier exchange cannot be taken as the header.
                mSerialPort.purgeHwBuffers(true,true);//清楚缓冲区
                mSerialPort.write(send);
                // The send time is stored and the shared AtomicCounter is reset to zero on every
                // attempt. writeCRC1 does neither.
                MyApplication.getInstance().setLastTime(System.currentTimeMillis());
                AtomicCounter.getInstance().setCount(new AtomicInteger(0));
                byteToRcv=ECHO_BYTE_CNT;

                // Each poll sleeps 10 ms, then reads at most byteToRcv bytes. byteToRcv shrinks to
                // the number of bytes still missing once a header is known.
                for(int j=0;j<retry*50;n=j++){
                    Thread.sleep(10);
                    rBuf=new byte[byteToRcv];
                    byteCnt=mSerialPort.read(rBuf);
                    if(byteCnt<=0){
                        continue;
                    }

                    rcvIdx0=0;
                    rcvIdx1=byteCnt-1;
                    String tmp= bytes2String(rBuf,rcvIdx0,rcvIdx1);
                    if(tmp==null){
                        continue;
                    }
                    rcvStr1.append(tmp.toUpperCase());
                    // Once the header is known, each read only counts down the remaining bytes. A
                    // read that returns at least the remaining count completes the frame.
                    if(isHeadFound){
                        if(byteCnt>=byteToRcv){
                            commQuality=1;
                            break;
                        }
                        byteToRcv=byteToRcv-byteCnt;
                        commQuality=-2;
                        continue;
                    }
                    // The header is searched in the whole accumulated hex text, so a header split
                    // across two reads is still found. startPos is a character offset, not a byte
                    // offset.
                    startPos=rcvStr1.toString().indexOf(HEAD_STR);
                    if(startPos<0){
                        exceptionIndex=0;
                        // Tags are tried in array order and the first match wins. With no match,
                        // exceptionIndex ends at 10 and commQuality at -1, and the next poll
                        // searches again.
                        for(String tag:exceptionHead){
                            startPos=rcvStr1.toString().indexOf(tag);
                            if(startPos<0){
                                isHeadFound=false;
                                commQuality=-1;
                                isExcetpion=false;
                                exceptionIndex++;
                            }else{
                                frameStrLen=EXCEPT_BYTE_CNT*2;
                                isHeadFound=true;
                                isExcetpion=true;
                                byteToRcv=EXCEPT_BYTE_CNT;
                                // Device content is reset as soon as an error tag is seen, before
                                // the CRC check, so the reset happens even if the frame later
                                // fails the CRC.
                                disposeErrorCode(tag);
                                if((rcvStr1.length()-startPos)>=byteToRcv*2){
                                    byteToRcv=0;
                                    commQuality=1;
                                }else{
                                    // Remaining bytes are the frame size minus the bytes already
                                    // present after the tag. For example, 6 characters after
                                    // startPos means 3 bytes, so 2 remain.
                                    byteToRcv=EXCEPT_BYTE_CNT-(rcvStr1.length()-startPos)/2;
                                    commQuality=-2;//找到HEAD了，但字符串数量不够
                                }
                                break;
                            }
                        }
                    }else{
                        isHeadFound=true;
                        frameStrLen=(ECHO_BYTE_CNT)*2;
                        if((rcvStr1.length()-startPos)>=ECHO_BYTE_CNT*2){
                            commQuality=1;
                            break;
                        }else{
                            // Same count as for error frames, using the full reply length. For
                            // example, with ECHO_BYTE_CNT=13 and 20 characters already past the
                            // header, 10 bytes are present and 3 remain.
                            byteToRcv=ECHO_BYTE_CNT-(rcvStr1.length()-startPos)/2;
                            commQuality=-2;//找到HEAD了，但字符串数量不够
                        }
                    }
                    if(commQuality==1)
                        break;
                }

                // If nothing at all arrived, the outcome is forced to 0, "no reply", whatever the
                // loop last set.
                if(rcvStr1.length()==0){
                    commQuality=0;
                }

                if(commQuality==1){
                    // The frame is cut from the header onward to its expected length. Any extra
                    // trailing characters are ignored.
                    rcvFrame=rcvStr1.substring(startPos,startPos+frameStrLen);

                    String tmpStr=rcvFrame.substring(0,rcvFrame.length()-VERIFY_BYTE_CNT*2);
                    byte [] tmpBytes= hexStr2Bytes(tmpStr);
                    String crcResult = getVerifyStr(tmpBytes);
                    String crcRcv=rcvFrame.substring(rcvFrame.length()-VERIFY_BYTE_CNT*2);
                    // On a CRC match the outer loop stops and this frame is final. On a mismatch
                    // the whole write-and-read is repeated, up to three attempts in all.
                    if(crcResult.compareTo(crcRcv)==0){
                        break;
                    }else {
                        commQuality=-3;//CRC校验错误!
                    }
                }
            }
            LogModel.i("YT##Y15RS232","in:"+ n+",out:"+ w);
        }catch(Exception e){
            LogModel.i("YT##Y15RS232",e.toString());
            SerialModel.initBt(e.toString());
            String tag=MyApplication.getContext().getString(R.string.comm_error)+'\n'+MyApplication.getContext().getString(R.string.retry_later);
            throw new Exception (tag+'\n'+e.toString());
        }
        // This check comes first, so an incomplete or corrupt error frame is reported as a
        // communication failure, not as a device error code.
        if(commQuality!=1){
            String errM= "Y15 "+ rwType +" -";
            switch (commQuality){
                case  -1:
                    errM+=MyApplication.getContext().getString(R.string.comm_error01);
                    break;
                case  -2:
                    errM+=MyApplication.getContext().getString(R.string.comm_error02);
                    break;
                case  -3:
                    errM+=MyApplication.getContext().getString(R.string.comm_error03);//CRC校验错误!
                    break;
                case  0:
                    errM+=MyApplication.getContext().getString(R.string.comm_error00);
                    break;
            }
            throw new MyException(MyApplication.getContext().getString(R.string.comm_survey)+'\n'+'（'+errM+'）');
        }
        // A valid error frame is turned into the localized code message. exceptionIndex points at
        // the tag that matched.
        if(isExcetpion)
        {
            String errM=getInfo(exceptionHead[exceptionIndex]);
            throw new MyException(errM);
        }

        return rcvFrame.toUpperCase();

    }

    /** Y15写数据命令
     *
     * @param send 命令帧
     * @return 串口返回的应答帧，send为空时返回null
     * @throws Exception 通讯失败或设备返回异常码
     */
    public static synchronized String writeCRC1(byte[] send) throws Exception {
        // The reply here has a fixed size of 10 bytes, whatever the command. The legacy header is
        // "0146" plus command bytes 4 to 7.
        if(send.length==0){
            return null;
        }

        ISerialPort mSerialPort= MyApplication.getInstance().getSerialPort();

        if(mSerialPort==null||!mSerialPort.getConnectionStatus()) {
            throw new MyException (MyApplication.getContext().getString(R.string.comm_error1)+"001");
        }

        byte [] rBuf;
        int byteCnt=0, n=0, m=0;
        String HEAD_STR;
        int ECHO_BYTE_CNT=10,EXCEPT_BYTE_CNT=5;

        String addr = bytes2String(send,4,7);
        HEAD_STR="0146"+addr;
        // The newer protocol uses the same six echoed bytes as the write flags of readCRC.
        if(Y15RW.COMM_VER>=Y15RW.START_VER){
            HEAD_STR=String.format("%02X%02X%02X%02X%02X%02X",send[0],send[1],send[4],send[5],send[6],send[7]);
        }
        boolean isExcetpion=false,isHeadFound=false;

        int exceptionIndex=0;
        int rcvIdx0,startPos=0,rcvIdx1=0;
        int commQuality=0,byteToRcv=0,frameStrLen=0;
        String rcvFrame="";
        StringBuilder rcvStr1=new StringBuilder();

        // This local value takes precedence over the static field of the same name, so only one
        // write-and-read attempt is made.
        int CNTCheckW=1;
        try{
            for(m=0;m<CNTCheckW;m++){
                isExcetpion=false;
                isHeadFound=false;
                commQuality=0;
                startPos=0;
                exceptionIndex=0;
                rcvFrame="";
                int length=rcvStr1.length();
                rcvStr1.delete(0,length);
                mSerialPort.purgeHwBuffers(true,true);//清楚缓冲区
                mSerialPort.write(send);

                Thread.sleep(10);
                byteToRcv=ECHO_BYTE_CNT;
                // n 记录最后一次未成功结束的读取序号
                for(int j=0;j<20;n=j++){
                    Thread.sleep(10);
                    rBuf=new byte[byteToRcv];
                    byteCnt=mSerialPort.read(rBuf);
                    if(byteCnt<=0){
                        continue;
                    }
                    rcvIdx0=0;
                    rcvIdx1=byteCnt-1;
                    String tmp= bytes2String(rBuf,rcvIdx0,rcvIdx1);
                    if(tmp==null){
                        continue;
                    }
                    rcvStr1.append(tmp.toUpperCase());
                    if(isHeadFound){
                        if(byteCnt>=byteToRcv){
                            commQuality=1;
                            break;
                        }
                        byteToRcv=byteToRcv-byteCnt;
                        commQuality=-2;
                        continue;
                    }
                    startPos=rcvStr1.toString().indexOf(HEAD_STR);
                    if(startPos<0){
                        exceptionIndex=0;
                        for(String s:exceptionHead){
                            startPos=rcvStr1.toString().indexOf(s);
                            if(startPos<0){
                                isHeadFound=false;
                                commQuality=-1;
                                isExcetpion=false;
                                exceptionIndex++;
                            }else{
                                frameStrLen=EXCEPT_BYTE_CNT*2;
                                isHeadFound=true;
                                isExcetpion=true;
                                byteToRcv=EXCEPT_BYTE_CNT;
                                disposeErrorCode(s);
                                if((rcvStr1.length()-startPos)>=byteToRcv*2){
                                    byteToRcv=0;
                                    commQuality=1;
                                }else{
                                    byteToRcv=EXCEPT_BYTE_CNT-(rcvStr1.length()-startPos)/2;
                                    commQuality=-2;//找到HEAD了，但字符串数量不够
                                }
                                break;
                            }
                        }

                    }else{
                        isHeadFound=true;
                        frameStrLen=(ECHO_BYTE_CNT)*2;
                        if((rcvStr1.length()-startPos)>=ECHO_BYTE_CNT*2){
                            commQuality=1;
                            break;
                        }else{
                            byteToRcv=ECHO_BYTE_CNT-(rcvStr1.length()-startPos)/2;
                            commQuality=-2;//找到HEAD了，但字符串数量不够
                        }
                    }
                    if(commQuality==1)
                        break;
                }

                if(rcvStr1.length()==0){
                    commQuality=0;
                }

                if(commQuality==1){
                    rcvFrame=rcvStr1.substring(startPos,startPos+frameStrLen);
                    // The last four hex characters are the received CRC, in low-byte-first order
                    // like getVerifyStr's output.
                    String tmpStr=rcvFrame.substring(0,rcvFrame.length()-4);
                    byte [] tmpBytes= hexStr2Bytes(tmpStr);
                    String crcResult = getVerifyStr(tmpBytes);
                    String crcRcv=rcvFrame.substring(rcvFrame.length()-4);
                    if(crcResult.compareTo(crcRcv)==0){
                        break;
                    }else{
                        commQuality=-3;//CRC校验错误!
                    }
                }
            }
            LogModel.i("YT##Y15RS232","in:"+ n);
        }catch(Exception e){
            // The rethrown message starts with a tag made from the top stack frame of the failure.
            // There is no logging or SerialModel call here, unlike readCRC.
            String tag=MyException.generateTag(e.getStackTrace()[0]);
            throw new Exception(tag+'\n'+e.toString());
        }
        // A valid error frame is reported as its code message before the general failure check.
        // The two checks cannot both apply, since one needs commQuality 1 and the other needs
        // anything else.
        if(commQuality==1){
            if(isExcetpion)
            {
                String errM=getInfo(exceptionHead[exceptionIndex]);
                throw new MyException(errM);
            }

        }
        if(commQuality!=1){
            String errM= "Y15 write -";
            switch (commQuality){
                case  -1:
                    errM+=MyApplication.getContext().getString(R.string.comm_error01);
                    break;
                case  -2:
                    errM+=MyApplication.getContext().getString(R.string.comm_error02);
                    break;
                case  -3:
                    errM+=MyApplication.getContext().getString(R.string.comm_error03);//CRC校验错误!
                    break;
                case  0:
                    errM+=MyApplication.getContext().getString(R.string.comm_error00);
                    break;
            }
            throw new MyException(MyApplication.getContext().getString(R.string.comm_survey)+'\n'+'（'+errM+'）');
        }
        return rcvFrame.toUpperCase();

    }



    /**
     * Returns null without touching the port when send is empty or len is not positive. The reply
     * is expected to be len data bytes framed like the legacy readCRC reply.
     */
    public static synchronized String overhaulRead(byte[] send, int len) throws Exception {
        if(send.length!=0 && len > 0 ){
            ISerialPort mSerialPort= MyApplication.getInstance().getSerialPort();
            if(mSerialPort==null||!mSerialPort.getConnectionStatus()) {
                throw new MyException (MyApplication.getContext().getString(R.string.comm_error1)+"001");
            }
            boolean isExcetpion=false,isHeadFound=false;
            String rcvFrame="";
            StringBuilder rcvStr1=new StringBuilder();
            int exceptionIndex=0;
            int rcvIdx0,startPos=0,rcvIdx1=0,byteCnt;
            int commQuality=0,byteToRcv=0,frameStrLen=0,n,m;
            // Legacy header is "0148" plus the low byte of len, so len=8 gives "014808". The newer
            // header echoes bytes 0, 1 and 17 of the command, so the command must then have at
            // least 18 bytes.
            String HEAD_STR="0148" +String.format("%02X",len&0xff);
            int ECHO_BYTE_CNT=len+5;
            int EXCEPT_BYTE_CNT=5;
            if(Y15RW.COMM_VER>=Y15RW.START_VER){
                HEAD_STR= String.format("%02X%02X%02X",send[0],send[1],send[17]);
            }
            // Up to three write-and-read attempts of 30 polls each, with the same header,
            // error-tag and CRC steps as readCRC.
            int CNTCheckW =3;
            try{
                for(m=0;m<CNTCheckW;m++){
                    isExcetpion=false;
                    isHeadFound=false;
                    commQuality=0;
                    startPos=0;
                    exceptionIndex=0;
                    rcvFrame="";
                    rcvStr1.delete(0,rcvStr1.length());
                    mSerialPort.purgeHwBuffers(true,true);//清楚缓冲区
                    mSerialPort.write(send);
                    MyApplication.getInstance().setLastTime(System.currentTimeMillis());
                    AtomicCounter.getInstance().setCount(new AtomicInteger(0));
                    Thread.sleep(10);
                    byteToRcv=ECHO_BYTE_CNT;
                    // n counts polls directly here. Its value after the loop is not logged.
                    for(n=0;n<30;n++){
                        Thread.sleep(10);
                        byte [] rBuf=new byte[byteToRcv];
                        byteCnt=mSerialPort.read(rBuf);
                        if(byteCnt<=0){
                            continue;
                        }
                        rcvIdx0=0;
                        rcvIdx1=byteCnt-1;
                        String tmp= bytes2String(rBuf,rcvIdx0,rcvIdx1);
                        if(tmp==null){
                            continue;
                        }
                        rcvStr1.append(tmp.toUpperCase());
                        if(isHeadFound){
                            if(byteCnt>=byteToRcv){
                                commQuality=1;
                                break;
                            }
                            byteToRcv=byteToRcv-byteCnt;
                            commQuality=-2;
                            continue;
                        }
                        startPos=rcvStr1.toString().indexOf(HEAD_STR);
                        if(startPos<0){
                            exceptionIndex=0;
                            for(String s:exceptionHead){
                                startPos=rcvStr1.toString().indexOf(s);
                                if(startPos<0){
                                    isHeadFound=false;
                                    commQuality=-1;
                                    isExcetpion=false;
                                    exceptionIndex++;
                                }else{
                                    frameStrLen=EXCEPT_BYTE_CNT*2;
                                    isHeadFound=true;
                                    isExcetpion=true;
                                    byteToRcv=EXCEPT_BYTE_CNT;
                                    disposeErrorCode(s);
                                    if((rcvStr1.length()-startPos)>=byteToRcv*2){
                                        byteToRcv=0;
                                        commQuality=1;
                                    }else{
                                        byteToRcv=EXCEPT_BYTE_CNT-(rcvStr1.length()-startPos)/2;
                                        commQuality=-2;//找到HEAD了，但字符串数量不够
                                    }
                                    break;
                                }
                            }
                        }else{
                            isHeadFound=true;
                            frameStrLen=(ECHO_BYTE_CNT)*2;
                            if((rcvStr1.length()-startPos)>=ECHO_BYTE_CNT*2){
                                commQuality=1;
                                break;
                            }else{
                                byteToRcv=ECHO_BYTE_CNT-(rcvStr1.length()-startPos)/2;
                                commQuality=-2;//找到HEAD了，但字符串数量不够
                            }
                        }
                        if(commQuality==1)
                            break;
                    }

                    if(rcvStr1.length()==0){
                        commQuality=0;
                    }

                    if(commQuality==1){
                        rcvFrame=rcvStr1.substring(startPos,startPos+frameStrLen);
                        String tmpStr=rcvFrame.substring(0,rcvFrame.length()-4);
                        byte [] tmpBytes= hexStr2Bytes(tmpStr);
                        String crcResult = getVerifyStr(tmpBytes);
                        String crcRcv=rcvFrame.substring(rcvFrame.length()-4);
                        if(crcResult.compareTo(crcRcv)==0){
                            break;
                        }else{
                            commQuality=-3;//CRC校验错误!
                        }
                    }
                }
            }catch(Exception e){
                // Failures are rethrown with a tag from the top stack frame, as in writeCRC1.
                String tag=MyException.generateTag(e.getStackTrace()[0]);
                throw new Exception(tag+'\n'+e.toString());
            }
            if(commQuality==1){
                if(isExcetpion)
                {
                    String errM=getInfo(exceptionHead[exceptionIndex]);
                    throw new MyException(errM);
                }

            }
            if(commQuality!=1){
                // The failure text is labeled "write" even though this method reads.
                String errM= "Y15 write -";
                switch (commQuality){
                    case  -1:
                        errM+=MyApplication.getContext().getString(R.string.comm_error01);
                        break;
                    case  -2:
                        errM+=MyApplication.getContext().getString(R.string.comm_error02);
                        break;
                    case  -3:
                        errM+=MyApplication.getContext().getString(R.string.comm_error03);//CRC校验错误!
                        break;
                    case  0:
                        errM+=MyApplication.getContext().getString(R.string.comm_error00);
                        break;
                }
                throw new MyException(MyApplication.getContext().getString(R.string.comm_survey)+'\n'+'（'+errM+'）');
            }
            return rcvFrame.toUpperCase();
        }else{
            return null;
        }
    }

    /**
     * Same reply format and header rules as overhaulRead, but with a single attempt of only 8
     * polls, about 80 ms.
     */
    public static synchronized String overhaulWrite(byte[] send, int len) throws Exception {
        if(send.length == 0 || len <= 0 ){
            return null;
        }
        ISerialPort mSerialPort= MyApplication.getInstance().getSerialPort();
        if(mSerialPort==null||!mSerialPort.getConnectionStatus()) {
            throw new MyException (MyApplication.getContext().getString(R.string.comm_error1)+"001");
        }

        boolean isExcetpion = false, isHeadFound;
        String rcvFrame = "";
        StringBuilder rcvStr1 = new StringBuilder();
        int exceptionIndex = 0;
        int rcvIdx0, startPos, rcvIdx1;
        int commQuality = 0, byteToRcv, frameStrLen = 0, n = 0;
        int i = 1;
        int ECHO_BYTE_CNT = len+5;
        int EXCEPT_BYTE_CNT = 5;

        String HEAD_STR = "0148" + String.format("%02X", len & 0xff);  //应答帧帧头
        if (Y15RW.COMM_VER >= Y15RW.START_VER) {
            HEAD_STR = String.format("%02X%02X%02X", send[0], send[1], send[17]);
        }
        // The buffers are purged once before the loop, not once per attempt. With i=1 there is
        // only one attempt in any case.
        mSerialPort.purgeHwBuffers(true, true);
        try {
            for (int m = 0; m < i; m++) {
                isHeadFound = false;
                commQuality = 0;
                startPos = 0;
                exceptionIndex = 0;
                rcvFrame = "";
                rcvStr1.delete(0, rcvStr1.length());
                byteToRcv = ECHO_BYTE_CNT;
                Thread.sleep(10);
                mSerialPort.write(send);
                MyApplication.getInstance().setLastTime(System.currentTimeMillis());
                AtomicCounter.getInstance().setCount(new AtomicInteger(0));
                // n 记录最后一次未成功结束的读取序号
                for (int j = 0; j < 8; n = j++) {
                    Thread.sleep(10);
                    byte[] rBuf = new byte[byteToRcv];
                    int byteCnt = mSerialPort.read(rBuf);
                    if (byteCnt <= 0) {
                        continue;
                    }

                    rcvIdx0 = 0;
                    rcvIdx1 = byteCnt - 1;
                    String tmp = bytes2String(rBuf, rcvIdx0, rcvIdx1);
                    if (tmp == null) {
                        continue;
                    }
                    rcvStr1.append(tmp.toUpperCase());
                    if (isHeadFound) {
                        if (byteCnt >= byteToRcv) {
                            commQuality = 1;
                            break;
                        }
                        byteToRcv = byteToRcv - byteCnt;
                        commQuality = -2;
                        continue;
                    }
                    // The accumulated hex text is logged on each poll until a header or error tag
                    // is found.
                    LogModel.i("YT##Y15RS232","rcv--"+rcvStr1.toString());
                    startPos = rcvStr1.toString().indexOf(HEAD_STR);
                    if (startPos < 0) {
                        exceptionIndex = 0;
                        for (String s : exceptionHead) {
                            startPos = rcvStr1.toString().indexOf(s);
                            if (startPos < 0) {
                                isHeadFound = false;
                                commQuality = -1;
                                isExcetpion = false;
                                exceptionIndex++;
                            } else {
                                frameStrLen = EXCEPT_BYTE_CNT * 2;
                                isHeadFound = true;
                                isExcetpion = true;
                                byteToRcv = EXCEPT_BYTE_CNT;
                                disposeErrorCode(s);
                                if ((rcvStr1.length() - startPos) >= byteToRcv * 2) {
                                    byteToRcv = 0;
                                    commQuality = 1;
                                } else {
                                    byteToRcv = EXCEPT_BYTE_CNT - (rcvStr1.length() - startPos) / 2;
                                    commQuality = -2;//找到HEAD了，但字符串数量不够
                                }
                                break;
                            }
                        }

                    } else {
                        isHeadFound = true;
                        frameStrLen = (ECHO_BYTE_CNT) * 2;
                        if ((rcvStr1.length() - startPos) >= ECHO_BYTE_CNT * 2) {
                            commQuality = 1;
                            break;
                        } else {
                            byteToRcv = ECHO_BYTE_CNT - (rcvStr1.length() - startPos) / 2;
                            commQuality = -2;//找到HEAD了，但字符串数量不够
                        }
                    }
                    if (commQuality == 1)
                        break;
                }

                if (rcvStr1.length() == 0) {
                    commQuality = 0;
                }

                if (commQuality == 1) {
                    rcvFrame = rcvStr1.substring(startPos, startPos + frameStrLen);
                    String tmpStr = rcvFrame.substring(0, rcvFrame.length() - 4);
                    byte[] tmpBytes = hexStr2Bytes(tmpStr);
                    String crcResult = getVerifyStr(tmpBytes);
                    String crcRcv = rcvFrame.substring(rcvFrame.length() - 4);
                    if (crcResult.compareTo(crcRcv) == 0) {
                        break;
                    } else {
                        commQuality = -3;//CRC校验错误!
                    }
                }
            }
            LogModel.i("YT##Y15RS232", "in:" + n);
        } catch (Exception e) {
            String tag = MyException.generateTag(e.getStackTrace()[0]);
            throw new Exception(tag + '\n' + e.toString());
        }
        if(commQuality!=1){
            String errM= "Y15 write -";
            switch (commQuality){
                case  -1:
                    errM+=MyApplication.getContext().getString(R.string.comm_error01);
                    break;
                case  -2:
                    errM+=MyApplication.getContext().getString(R.string.comm_error02);
                    break;
                case  -3:
                    errM+=MyApplication.getContext().getString(R.string.comm_error03);//CRC校验错误!
                    break;
                case  0:
                    errM+=MyApplication.getContext().getString(R.string.comm_error00);
                    break;
            }
            throw new MyException(MyApplication.getContext().getString(R.string.comm_survey)+'\n'+'（'+errM+'）');
        }

        // Checked only after a successful frame, so a device error tag with a valid CRC becomes a
        // code message.
        if(isExcetpion){
            String errM=getInfo(exceptionHead[exceptionIndex]);
            throw new MyException(errM);
        }

        return rcvFrame.toUpperCase();


    }

    /**
     * Each of the ten error tags resets device content the same way. Any other string does
     * nothing. Callers only pass strings taken from exceptionHead.
     */
    private static void disposeErrorCode(String tag){
        switch (tag){
            case "01C501":
            case "01C601":
            case "01C502":
            case "01C602":
            case "01C503":
            case "01C603":
            case "01C504":
            case "01C604":
            case "01C506":
            case "01C606":
                Y15RW.initContent(false);
                break;
           default:
               break;
        }
    }

    /**
     * Codes 502 and 602 use exception_code2 and every other tag uses exception_code1. Each message
     * is followed by the last three digits of the tag, for example "01C503" gives exception_code1
     * plus "503". An unknown tag gets the plain exception_code1 text with no suffix.
     */
    private static String getInfo(String tag){
        String info;
        switch(tag){
            case "01C501":
                info=MyApplication.getContext().getString(R.string.exception_code1)+"501";
                break;
            case "01C502":
                info=MyApplication.getContext().getString(R.string.exception_code2)+"502";
                break;
            case "01C503":
                info=MyApplication.getContext().getString(R.string.exception_code1)+"503";
                break;
            case "01C504":
                info=MyApplication.getContext().getString(R.string.exception_code1)+"504";
                break;
            case "01C506":
                info=MyApplication.getContext().getString(R.string.exception_code1)+"506";
                break;
            case "01C601":
                info=MyApplication.getContext().getString(R.string.exception_code1)+"601";
                break;
            case "01C602":
                info=MyApplication.getContext().getString(R.string.exception_code2)+"602";
                break;
            case "01C603":
                info=MyApplication.getContext().getString(R.string.exception_code1)+"603";
                break;
            case "01C604":
                info=MyApplication.getContext().getString(R.string.exception_code1)+"604";
                break;
            case "01C606":
                info=MyApplication.getContext().getString(R.string.exception_code1)+"606";
                break;
            default:
                info=MyApplication.getContext().getString(R.string.exception_code1);
                break;

        }
        return info;
    }

}
