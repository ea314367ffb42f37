/*
 * Keeps a process-wide table of memory blocks as static ModeInfo entries, each with a read address
 * and length, a write address and length, or both. Every entry stays at zero and null until SetAll
 * runs, so SetAll must be called before the table is read. SetAll picks the ModeWP write address
 * from the "name" and "rule" values in H8Ver, so H8Ver must be assigned first for that check to
 * apply.
 */
package zaltafen.yt.y15info;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

public class Y15INFO {

    /**
     * Each entry is its own object. Any field that SetAll does not assign stays 0 or null.
     */
    public static ModeInfo Mode00 = new ModeInfo();
    public static ModeInfo Mode01 = new ModeInfo();
    public static ModeInfo Mode11 = new ModeInfo();
    public static ModeInfo Mode11_1 = new ModeInfo();
    public static ModeInfo Mode28 = new ModeInfo();
    public static ModeInfo Mode02 = new ModeInfo();
    public static ModeInfo Mode02_1 = new ModeInfo();
    public static ModeInfo Mode02_2 = new ModeInfo();
    public static ModeInfo Mode02_3 = new ModeInfo();
    public static ModeInfo Mode09 = new ModeInfo();
    public static ModeInfo Mode0A = new ModeInfo();
    public static ModeInfo Mode14 = new ModeInfo();
    public static ModeInfo Mode22 = new ModeInfo();
    public static ModeInfo ModeEE = new ModeInfo();
    public static ModeInfo Mode24 = new ModeInfo();
    public static ModeInfo Mode25 = new ModeInfo();
    public static ModeInfo Mode27 = new ModeInfo();
    public static ModeInfo Mode07 = new ModeInfo();
    public static ModeInfo Mode03 = new ModeInfo();
    public static ModeInfo Mode04 = new ModeInfo();
    public static ModeInfo Mode06 = new ModeInfo();
    public static ModeInfo Mode11_2 = new ModeInfo();
    public static ModeInfo Mode1A = new ModeInfo();
    public static ModeInfo Mode10 = new ModeInfo();
    public static ModeInfo Mode0F = new ModeInfo();
    public static ModeInfo Mode1B = new ModeInfo();
    public static ModeInfo Mode1D = new ModeInfo();
    public static ModeInfo ModeF9 = new ModeInfo();
    public static ModeInfo ModeFB = new ModeInfo();
    public static ModeInfo ModeFC = new ModeInfo();
    public static ModeInfo ModeFE = new ModeInfo();
    public static ModeInfo ModeINV_VER = new ModeInfo();
    public static ModeInfo ModeMPU_GB = new ModeInfo();
    public static ModeInfo Mode15 = new ModeInfo();
    public static ModeInfo Mode62 = new ModeInfo();
    public static ModeInfo ModeF4 = new ModeInfo();
    public static ModeInfo ModeF5 = new ModeInfo();
    public static ModeInfo ModeFD = new ModeInfo();
    public static ModeInfo ModeFF_1 = new ModeInfo();
    public static ModeInfo ModeFF_2 = new ModeInfo();
    public static ModeInfo ModeFF_3 = new ModeInfo();
    public static ModeInfo ModeFF_4 = new ModeInfo();
    public static ModeInfo ModeFF_INV_FLAG = new ModeInfo();
    public static ModeInfo ModeFF_INV = new ModeInfo();
    public static ModeInfo ModeFF_INV_2 = new ModeInfo();
    public static ModeInfo Mode69 = new ModeInfo();
    public static ModeInfo NMode69 = new ModeInfo();
    public static ModeInfo ModeAA = new ModeInfo();
    public static ModeInfo ModeBB = new ModeInfo();
    public static ModeInfo ModeCC = new ModeInfo();
    public static ModeInfo ModeDD = new ModeInfo();
    public static ModeInfo ModeES = new ModeInfo();
    public static ModeInfo ModeDD_1 = new ModeInfo();
    public static ModeInfo ModeDD_2 = new ModeInfo();
    public static ModeInfo ModeDD_3 = new ModeInfo();
    public static ModeInfo ModeDD_4 = new ModeInfo();
    public static ModeInfo Mode73 = new ModeInfo();
    public static ModeInfo ModeED = new ModeInfo();
    public static ModeInfo ModeEF = new ModeInfo();
    public static ModeInfo ModeWP = new ModeInfo();
    public static ModeInfo ModeH8 = new ModeInfo();

    /**
     * Only SetAll reads this. When it is null, the version check is skipped and ModeWP keeps the
     * high write address.
     */
    public static Bundle H8Ver;

    /**
     * SetAll changes this only when H8Ver holds a name of eight or more characters. Otherwise it
     * keeps whatever value an earlier call left.
     */
    public static boolean isNewVer = true;

    /**
     * These are raw lists created once at class load and shared by all callers. SetAll neither
     * clears nor fills them.
     */
    public static ArrayList dtMFC = new ArrayList();
    public static ArrayList dtACD = new ArrayList();
    public static ArrayList dtMFCDetails = new ArrayList();
    public static ArrayList dtTCD = new ArrayList();

    /**
     * These are zero until SetAll sets FloCnt to 12, SdsCnt to 2 and HOption to 0.
     */
    public static int FloCnt = 0;
    public static int SdsCnt = 0;
    public static int HOption= 0;

    /**
     * Overwrites every listed address and length with fixed constants each time it runs, so any
     * value changed in between is lost. Running it again after H8Ver changes redoes the version
     * choice.
     */
    public static void SetAll()
    {
        FloCnt = 12;
        SdsCnt = 2;
        HOption= 0;

        ModeWP.AddrW = 0x4078F0L;//目前高版本地址
        if(H8Ver != null){
	        String nameTemp = H8Ver.getString("name");
	        // TextUtils.isEmpty covers both null and the empty string. A name shorter than eight
	        // characters skips the check and keeps the high address.
	        if(!TextUtils.isEmpty(nameTemp) && nameTemp.length() >= 8){
	    	    // Compares the first eight characters lexicographically; a positive result means
	    	    // the prefix sorts before "MPASF2R8". For example, "MPASF1A0" differs at index 5,
	    	    // where '1' is below '2', so it takes 0x4075C0. "MPASF2R8" gives 0 and "MPASF3A0"
	    	    // gives a negative value, so both go to the else branch.
	    	    if ("MPASF2R8".compareTo(nameTemp.substring(0, 8)) > 0){
	    	    	ModeWP.AddrW = 0x4075C0L;//必须是低版本地址 如果不是则使用高版本地址   
	                isNewVer = false;
	                // The prefix "MPASF0" also sorts below the threshold, so it first enters this
	                // branch. It is then put back to the high address with isNewVer set to true.
	                if("MPASF0".equals(nameTemp.substring(0, 6))){//如果版本是MPASF0一定是高版本
	                	isNewVer = true;
	                	ModeWP.AddrW = 0x4078F0L;//目前高版本地址
	                }
	                
	                // Bundle.getBoolean yields false when the key is absent, so only an explicit
	                // true forces the high address here.
	                boolean rule = H8Ver.getBoolean("rule");
	                if(rule){
	                	isNewVer = true;
	                	ModeWP.AddrW = 0x4078F0L;
	                }
	    	    }else{
	    	    	isNewVer = true;
	    	    	ModeWP.AddrW = 0x4078F0L;
	    	    }
	        }
        }
     
        // ModeWP's length and Para2 are set on every path. Para2 is twelve hex characters, which
        // is six two-character pairs, the same count as LenW.
        ModeWP.LenW = 0x06;
        ModeWP.Para2 = "8000AA55A000";
        ModeH8.AddrR = 0x4076E0L;
        ModeH8.LenR = 0x08;
        Mode00.AddrR = 0x407120L;
        Mode00.LenR = 0x2A;
        Mode00.AddrW = 0x407540L;
        Mode00.LenW = 0x0A;
        Mode01.AddrR = 0x407150L;
        Mode01.LenR = 0x36;
        Mode01.AddrW = 0x407190L;
        Mode01.LenW = 0x0A;
        Mode11.AddrR = 0x402000L;
        Mode11.LenR = 0x20;
        Mode11_1.AddrR = 0x402208L;
        Mode11_1.LenR = 64;
        // Mode28 and ModeES get the same read address and length, and ModeEE and ModeAA likewise
        // share one write block.
        Mode28.AddrR = 0x407530L;
        Mode28.LenR = 0x0A;
        ModeES.AddrR = 0x407530L;
        ModeES.LenR = 0x0A;
        Mode02.AddrR = 0x200900L;
        Mode02.LenR = 0x20;
        Mode09.AddrR = 0x201000L;
        Mode09.LenR = 0xA0;
        Mode0A.AddrR = 0x200C00L;
        Mode0A.LenR = 0x40;
        // An entry's write address often sits 0x10 after its read address, as here. This does not
        // always hold: Mode22 writes 0x30 after its read address.
        Mode14.AddrR = 0x4072F0L;
        Mode14.LenR = 0x06;
        Mode14.AddrW = 0x407300L;
        Mode14.LenW = 0x02;
        Mode15.AddrR = 0x407A40L;
        Mode15.LenR = 0x06;
        Mode15.AddrW = 0x407A50L;
        Mode15.LenW = 0x02;
        Mode22.AddrR = 0x407390L;
        Mode22.LenR = 0x30;
        Mode22.AddrW = 0x4073C0L;
        Mode22.LenW = 0x22;
        ModeEE.AddrW = 0x407560L;
        ModeEE.LenW = 0x06;
        Mode24.AddrR = 0x4073F0L;
        Mode24.LenR = 0x80;
        Mode25.AddrR = 0x4074B0L;
        Mode25.LenR = 0x28;
        Mode27.AddrR = 0x4074E0L;
        Mode27.LenR = 0xEE;
        Mode07.AddrR = 0x407270L;
        Mode07.LenR = 0x08;
        Mode07.AddrW = 0x407280L;
        Mode07.LenW = 0x04;
        Mode03.AddrR = 0x4071B0L;
        Mode03.LenR = 0x12;
        Mode03.AddrW = 0x4071D0L;
        Mode03.LenW = 0x04;
        Mode04.AddrR = 0x4071E0L;
        Mode04.LenR = 0x2A;
        Mode04.AddrW = 0x407230L;
        Mode04.LenW = 0x04;
        Mode06.AddrR = 0x407250L;
        Mode06.LenR = 0x04;
        Mode06.AddrW = 0x407260L;
        Mode06.LenW = 0x04;
        Mode11_2.AddrR = 0x4072D0L;
        Mode11_2.LenR = 0x20;
        Mode11_2.AddrW = 0x4072E0L;
        Mode11_2.LenW = 0x04;
        Mode1A.AddrR = 0x407310L;
        Mode1A.LenR = 0x04;
        Mode1A.AddrW = 0x407320L;
        Mode1A.LenW = 0x04;
        Mode10.AddrR = 0x4072B0L;
        Mode10.LenR = 0x0A;
        Mode10.AddrW = 0x4072C0L;
        Mode10.LenW = 0x02;
        Mode0F.AddrR = 0x407290L;
        Mode0F.LenR = 0x06;
        Mode0F.AddrW = 0x4072A0L;
        Mode0F.LenW = 0x04;
        Mode1B.AddrR = 0x407340L;
        Mode1B.LenR = 0x08;
        Mode1B.AddrW = 0x407350L;
        Mode1B.LenW = 0x04;
        Mode1D.AddrR = 0x407370L;
        Mode1D.LenR = 0x04;
        Mode1D.AddrW = 0x407380L;
        Mode1D.LenW = 0x04;
        NMode69.AddrR = 0x407900L;
        NMode69.LenR = 0x0A;
        NMode69.AddrW = 0x407910L;
        NMode69.LenW = 0x04;
        ModeF9.AddrR = 0x4075D0L;
        ModeF9.LenR = 0x2A;
        ModeFB.AddrR = 0x407600L;
        ModeFB.LenR = 0x22;
        ModeFB.AddrW = 0x407630L;
        ModeFB.LenW = 0x02;
        ModeFC.AddrR = 0x407640L;
        ModeFC.LenR = 0x14;
        ModeFC.AddrW = 0x407660L;
        ModeFC.LenW = 0x02;
        ModeFE.AddrR = 0x4076B0L;
        ModeFE.LenR = 0xC0;
        // Mode62 writes the same address as Mode00, 0x407540, with the same length, since 10 is
        // 0x0A.
        Mode62.AddrR = 0x407132L;

        Mode62.LenR = 8;
        Mode62.AddrW = 0x407540L;
        Mode62.LenW = 10;
        ModeF4.AddrR = 0x407580L;
        ModeF4.LenR = 0x10;
        ModeF4.AddrW = 0x407590L;
        ModeF4.LenW = 0x12;
        ModeF5.AddrR = 0x4075B0L;
        ModeF5.LenR = 0x08;
        // This write address, 0x4075C0, equals the low ModeWP address chosen above for names below
        // the threshold.
        ModeF5.AddrW = 0x4075C0L;
        ModeF5.LenW = 0x0A;
        ModeFD.AddrR = 0x407670L;
        ModeFD.LenR = 0x0C;
        ModeFD.AddrW = 0x4076A0L;
        ModeFD.LenW = 0x02;
        Mode69.AddrW = 0x40C3E0L;
        Mode69.LenW = 0x02;
        ModeAA.AddrW = 0x407560L;
        ModeAA.LenW = 0x06;
        ModeBB.AddrR = 0x407B00L;
        ModeBB.LenR = 0x07;
        ModeCC.AddrR = 0x407108L;
        ModeCC.LenR = 0x02;
        ModeDD.AddrR = 0x407A60L;
        ModeDD.LenR = 0x02;
        // ModeDD_1 and ModeDD_4 write the same address, 0x407A70, with lengths 0x04 and 0x0E.
        ModeDD_1.AddrW = 0x407A70L;
        ModeDD_1.LenW = 0x04;
        ModeDD_2.AddrR = 0x407A64L;
        ModeDD_2.LenR = 0x01;
        ModeDD_3.AddrW = 0x407106L;
        ModeDD_3.LenW = 0x02;
        ModeDD_4.AddrW = 0x407A70L;
        ModeDD_4.LenW = 0x0E;
        Mode73.AddrR = 0x407A80L;
        Mode73.LenR = 0x60;
        // ModeFF_1 and ModeFF_4 lie outside the 0x40xxxx area that most entries use. ModeFF_4
        // reads and writes the same 0x80-long block.
        ModeFF_1.AddrR = 0x00800000L;
        ModeFF_1.LenR = 0x80;
        ModeFF_2.AddrW = 0x408000L;
        ModeFF_2.LenW = 0x80;
        ModeFF_3.AddrW = 0x407830L;
        ModeFF_3.LenW =  14;
        ModeFF_4.AddrR = 0x00200000L;
        ModeFF_4.LenR = 0x80;
        ModeFF_4.AddrW = 0x00200000L;
        ModeFF_4.LenW = 0x80;
        ModeFF_INV_FLAG.AddrW = 0x4078E0L;
        ModeFF_INV_FLAG.LenW = 0x02;
        ModeFF_INV.AddrR = 0x407940L;
        ModeFF_INV.LenR = 0x80;
        ModeFF_INV_2.AddrR = 0x4078D0L;
        ModeFF_INV_2.LenR = 0x04;
        ModeINV_VER.AddrR = 0x407770L;
        ModeINV_VER.LenR = 0x08;
        ModeINV_VER.AddrW = 0x407082L;
        ModeINV_VER.LenW = 0x02;
        ModeMPU_GB.AddrR = 0x4077A0L;
        ModeMPU_GB.LenR = 0x05;
        ModeMPU_GB.AddrW = 0x4073B0L;
        ModeMPU_GB.LenW = 0x07;
        ModeED.AddrW = 0x407840L;
        ModeED.LenW = 2;
        ModeEF.AddrW = 0x801500L;
        ModeEF.LenW = 2;
    }
    /**
     * A plain holder with no behaviour. An entry that is only read, or only written, leaves the
     * other address and length at 0.
     */
    public static class ModeInfo
    {
        /*字节地址*/
        public long AddrR;
        /*读取的字长度*/
        public int LenR;
        /*字节地址*/
        public long AddrW;
        /*写的字长度*/
        public int LenW;
        /**
         * SetAll assigns Para2 only for ModeWP, so every other entry keeps null.
         */
        public String Para2;
    }
}
