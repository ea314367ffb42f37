/*
 * Builds the step-by-step flashing instructions as HTML fragments, and maps a label string to a
 * picture resource. getStep and getShow each build a new SharedFlag on every call and switch on
 * its language value: 1 selects Chinese text, 2 mostly English text. They then switch on the
 * numeric fdtId and, for some ids, on the chip16No string to pick one literal. getStep gives the
 * text shown before the write and getShow the text shown after it. Both return an empty string for
 * any unmatched combination, or when reading the setting throws. getImgResouce ignores the
 * language and returns a drawable id, or 0 for an unknown label.
 */
package zaltafen.yt.fdt;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedFlag;
import zaltafen.yt.util.LogModel;

/**
 * Holds only static methods and no fields; each result is rebuilt from the arguments and from the
 * language value read at call time.
 */
public class FdtInfo {
    // HTML instructions shown before flashing, in the configured language
    public static String getStep(int fdtId, String chip16No) {
        // Starts empty so that an unknown language, an unknown fdtId, an unmatched chip16No or a
        // caught exception all yield "" rather than null; callers can test isEmpty() to see that
        // no instructions exist for the combination.
        String str = "";
        try {
            // The language is read before any text is chosen, so the returned text follows
            // whatever value getLang reports at the moment of this call.
            SharedFlag flag = new SharedFlag();
            int lang = flag.getLang();
            // Logs the language value under the YT**FdtInfo tag; only getStep logs it, while
            // getShow reads the same value without logging.
            LogModel.d("YT**FdtInfo", "lang:" + lang);
            // Picks the language table. Values other than 1 and 2 match no case and leave str
            // empty; for example, lang 3 with fdtId 11 returns "".
            switch (lang) {
                case 1:
                    // Switches on the numeric id. Ids with no case here, such as 20 or 24, leave
                    // str empty. Every path ends in break, even where the break sits inside an
                    // if/else branch, so no case falls through into the next one.
                    switch (fdtId) {
                        case 11:
                            // The markup uses <br> for line breaks, <b> for bold and <font
                            // color="#E53333"> for red highlights, so the text has to be rendered
                            // as HTML; shown as plain text, the tags would appear literally.
                            str = "1)MPU板连接<br>2)(TI电梯)<font color=\"#E53333\">电梯关电</font>，分别短接H8P1引脚1、3和2、4，<font color=\"#E53333\">电梯送电</font>；<br>（Renesas电梯）<font color=\"#E53333\">电梯关电</font>，短接1、2（H8P），<font color=\"#E53333\">电梯送电</font><br>3)点击烧录按钮<br>4)烧录完成后，<font color=\"#E53333\">电梯关电</font>，拔掉短接帽，<font color=\"#E53333\">电梯送电</font>";
                            break;
                        case 12:
                            str = "1）MPU板连接<br>2）(Renesas电梯)<font color=\"#E53333\">电梯关电</font>，短接2、3(DSP)，<font color=\"#E53333\">电梯送电</font><br>3）点击烧录按钮<br>4）烧录完成后，<font color=\"#E53333\">电梯关电</font>，拔掉短接帽，<font color=\"#E53333\">电梯送电</font>";
                            break;
                        case 13:
                            // The literal is on the left of equals, so a null chip16No is simply
                            // unequal and takes this first branch instead of throwing. For
                            // example, fdtId 13 with chip16No null or "A" gets the first text, and
                            // "S" or "V" gets the second. The match is case-sensitive, so "s" also
                            // takes the first branch.
                            if (!"S".equals(chip16No) && !"V".equals(chip16No)) {
                                str = " 1）MPU板连接<br> 2）<font color=\"#E53333\">电梯关电</font>，将DIPSW 7拨ON，其余拨OFF，<font color=\"#E53333\">电梯送电</font><br> 3）点击<b>烧录</b>按钮<br> 4）烧录完成后，<font color=\"#E53333\">电梯关电</font>，将DIPSW 1拨ON，其余拨OFF，<font color=\"#E53333\">电梯送电</font>";
                                break;
                            } else {
                                str = "1）DSP板连接<br> 2）<font color=\"#E53333\">电梯关电</font>，将DSP板上DIPSW 1 2 拨ON，<font color=\"#E53333\">电梯送电</font><br> 3）点击<b>烧录</b>按钮<br> 4）烧录完成后，<font color=\"#E53333\">电梯关电</font>，将DSP板上DIPSW 1 2 拨OFF，<font color=\"#E53333\">断开DSP板连接，进行MPU板连接</font>且MPU板将DIPSW 1拨ON，其余拨OFF，<font color=\"#E53333\">电梯送电</font>";
                                break;
                            }
                        case 14:
                            // Uses the same S/V test as case 13; the two texts differ in which
                            // switch number step 2 tells the user to turn on.
                            if (!"S".equals(chip16No) && !"V".equals(chip16No)) {
                                str = "1)MPU板连接<br>2)<font color=\"#E53333\">电梯关电</font>，将DIPSW 8拨ON，其余拨OFF，<font color=\"#E53333\">电梯送电</font><br>3)点击烧录按钮<br>4)烧录完成后，<font color=\"#E53333\">电梯关电</font>，将DIPSW 1拨ON，其余拨OFF，<font color=\"#E53333\">电梯送电</font>";
                                break;
                            } else {
                                str = "1)MPU板连接<br>2)<font color=\"#E53333\">电梯关电</font>，将DIPSW 4拨ON，其余拨OFF，<font color=\"#E53333\">电梯送电</font><br>3)点击烧录按钮<br>4)烧录完成后，<font color=\"#E53333\">电梯关电</font>，将DIPSW 1拨ON，其余拨OFF，<font color=\"#E53333\">电梯送电</font>";
                                break;
                            }
                        case 15:
                            str = "1）XDR板连接<br>2）XDR板<font color=\"#E53333\">关电</font>，用短接帽短接BOOT_MODE两针脚，<font color=\"#E53333\">送电</font><br>3）点击<b>烧录</b>按钮<br>4）烧录完成后，XDR板<font color=\"#E53333\">关电</font>，拔掉短接帽，<font color=\"#E53333\">送电</font>";
                            break;
                        case 16:
                            str = "1)FT3X板连接<br>2)<font color=\"#E53333\">FT3X板关电</font>，将DIPSW 8拨ON，<font color=\"#E53333\">FT3X板送电</font><br>3)点击烧录按钮<br>4)烧录完成后，<font color=\"#E53333\">FT3X板关电</font>，将DIPSW 8拨OFF，<font color=\"#E53333\">FT3X板送电</font>";
                            break;
                        case 17:
                            str = "1）FT-2板连接<br>2) FT-2板<font color=\"#E53333\">关电</font>，将SETUP 1、4拨ON，其余拨OFF，<font color=\"#E53333\">送电</font><br>3) 点击烧录按钮<br>4) 烧录完成后，FT-2板<font color=\"#E53333\">关电</font>，将SETUP 1、4拨OFF，<font color=\"#E53333\">送电</font>";
                            break;
                        case 18:
                            str = "1)SDR板连接<br>2)<font color=\"#E53333\">SDR板关电</font>，将DIPSW 8拨ON，其余拨OFF，<font color=\"#E53333\">送电</font><br>3)点击烧录按钮<br>4)烧录完成后，<font color=\"#E53333\">SDR板关电</font>，将DIPSW 8拨OFF，<font color=\"#E53333\">送电</font>";
                            break;
                        case 19:
                            str = "1）DSP-20S板连接<br> 2）<font color=\"#E53333\">电梯关电</font>，将DSP板上DIPSW1 2拨ON，<font color=\"#E53333\">电梯送电</font><br> 3）点击<b>烧录</b>按钮<br> 4）烧录完成后，<font color=\"#E53333\">电梯关电</font>，将DSP板上DIPSW1 2拨OFF，<font color=\"#E53333\">断开DSP板连接，进行MPU板连接</font>且MPU板将DIPSW 1拨ON，其余拨OFF，<font color=\"#E53333\">电梯送电</font>";
                            break;
                        case 21:
                            str = " 1）MPU板连接,点击<font color=\"#E53333\">‘校验’</font>按钮，等待校验完毕<br> 2）<font color=\"#E53333\">电梯关电,等待MPU上的24V灯灭</font>,将DIPSW 1拨ON，<font color=\"#E53333\">电梯送电</font><br> 3）点击<b>烧录</b>按钮<br> 4）烧录完成后，<font color=\"#E53333\">电梯关电</font>，将DIPSW 1拨OFF，<font color=\"#E53333\">电梯送电</font>";
                            break;
                        case 22:
                            // For id 22 the text is chosen by an exact match of chip16No against
                            // five labels. U9 and U10 give MPU board instructions, and U1, U2 and
                            // U3 give SDC board instructions, each naming its own switch settings.
                            if ("U9".equals(chip16No)) {
                                str = " 1）MPU板连接<br> 2）<font color=\"#E53333\">电梯关电,等待MPU上的24V灯灭。</font>烧录MPUA/U9时将DIPSW 1&3&4拨ON<font color=\"#E53333\">电梯送电</font><br> 3）点击<b>烧录</b>按钮<br> 4）烧录完成后，<font color=\"#E53333\">电梯关电</font>，将DIPSW 全部拨OFF，<font color=\"#E53333\">电梯送电</font>";
                                break;
                            } else if ("U10".equals(chip16No)) {
                                str = " 1）MPU板连接<br> 2）<font color=\"#E53333\">电梯关电,等待MPU上的24V灯灭。</font>烧录MPUA/U10时将DIPSW 1&4拨ON<font color=\"#E53333\">电梯送电</font><br> 3）点击<b>烧录</b>按钮<br> 4）烧录完成后，<font color=\"#E53333\">电梯关电</font>，将DIPSW 全部拨OFF，<font color=\"#E53333\">电梯送电</font>";
                                break;
                            } else if ("U1".equals(chip16No)) {
                                str = " 1）SDC板连接<br> 2）<font color=\"#E53333\">电梯关电</font>，烧录SDC/U1时将DIPSW 1&2&3拨ON<font color=\"#E53333\">电梯送电</font><br> 3）点击<b>烧录</b>按钮<br> 4）烧录完成后，<font color=\"#E53333\">电梯关电</font>，将DIPSW 全部拨OFF，<font color=\"#E53333\">电梯送电</font>";
                                break;
                            } else if ("U2".equals(chip16No)) {
                                str = " 1）SDC板连接<br> 2）<font color=\"#E53333\">电梯关电</font>，烧录SDC/U2时将DIPSW 1&3拨ON<font color=\"#E53333\">电梯送电</font><br> 3）点击<b>烧录</b>按钮<br> 4）烧录完成后，<font color=\"#E53333\">电梯关电</font>，将DIPSW 全部拨OFF，<font color=\"#E53333\">电梯送电</font>";
                                break;
                            } else if ("U3".equals(chip16No)) {
                                str = " 1）SDC板连接<br> 2）<font color=\"#E53333\">电梯关电</font>，烧录SDC/U3时将DIPSW 1拨ON<font color=\"#E53333\">电梯送电</font><br> 3）点击<b>烧录</b>按钮<br> 4）烧录完成后，<font color=\"#E53333\">电梯关电</font>，将DIPSW 全部拨OFF，<font color=\"#E53333\">电梯送电</font>";
                                break;
                            } else {
                                // Any other chip16No, including null, leaves str empty, so
                                // getStep(22, "U4") returns "".
                                break;
                            }
                        case 23:
                            str = "1）MPU板连接<br> 2）<font color=\"#E53333\">电梯关电</font>，将MPU板上DIPSW1的 1 2 拨ON，<font color=\"#E53333\">电梯送电</font><br> 3）点击<b>烧录</b>按钮<br> 4）烧录完成后，<font color=\"#E53333\">电梯关电</font>，将MPU板上DIPSW1的 1 2 拨OFF，<font color=\"#E53333\"></font><font color=\"#E53333\">电梯送电</font>";
                            break;
                        case 31:
                            str = "1)MPU板连接<br>2)<font color=\"#E53333\">MPU板关电</font>，短接J9 MCB，<font color=\"#E53333\">送电</font><br>3)点击烧录按钮<br>4)烧录完成后，<font color=\"#E53333\">MPU板关电</font>，拔掉短接帽，<font color=\"#E53333\">送电</font>";
                            break;
                        case 32:
                            str = "1)MPU板连接<br>2)<font color=\"#E53333\">MPU板关电</font>，短接J9 DSP，<font color=\"#E53333\">送电</font><br>3)点击烧录按钮<br>4)烧录完成后，<font color=\"#E53333\">MPU板关电</font>，拔掉短接帽，<font color=\"#E53333\">送电</font>";
                            break;
                    }
                    // Ends the language-1 case; without it, control would fall into the language-2
                    // switch and overwrite str with that table's text.
                    break;
                // Reached only when lang is 2; the English texts keep the same numbered four-step
                // layout as the language-1 texts.
                case 2:
                    // The language-2 table has no case for ids 19, 23, 31 and 32, so for those ids
                    // getStep returns "" when lang is 2.
                    switch (fdtId) {
                        case 11:
                            str = "1) MPU connect ;<br>2) (TI elevator) <font color=\"#E53333\"> Power off for elevator</font> ,short circuit 1 .3 and 2 .4 ,<font color=\"#E53333\"> Power on for elevator</font>;<br>（Renesas elevator）<font color=\"#E53333\"> Power off for elevator</font>,short circuit 1 .2（H8P） ,<font color=\"#E53333\"> Power on for elevator</font>;<br>3) Click the \"Start\" button;<br>4) After firmware update , <font color=\"#E53333\"> Power off for elevator</font>,take out short circuit hat,<font color=\"#E53333\"> Power on for elevator</font>.";
                            break;
                        case 12:
                            str = "1) MPU connect ;<br>2) (Renesas elevator)<font color=\"#E53333\"> Power off for elevator</font> ,short circuit 2 .3(DSP) ,<font color=\"#E53333\"> Power on for elevator</font>;<br>3) Click the \"Start\" button;<br>4) After firmware update ,<font color=\"#E53333\"> Power off for elevator</font>, take out short circuit hat,<font color=\"#E53333\"> Power on for elevator</font>.";
                            break;
                        case 13:
                            // Uses the same null-tolerant, case-sensitive S/V test as the
                            // language-1 table.
                            if (!"S".equals(chip16No) && !"V".equals(chip16No)) {
                                str = "1) MPU connect<br>2) Power off for elevator, SW1 DIP7 turn ON, other turn OFF, Power on for elevator<br>3) Click the <b>Start</b> button<br>4) After firmware update, Power off for elevator, SW1 DIP1 turn ON, other turn OFF, Power on for elevator";
                                break;
                            } else {
                                str = "1）DSP connect<br> 2）Power off for elevator, DSP DIPSW 1 2 turn ON, Power on for elevator<br> 3）Click the <b>Start</b> button<br> 4）After firmware update, Power off for elevator, DSP DIPSW 1 2 turn OFF, Disconnect the DSP board and connect the MPU board, Power on for elevator";
                                break;
                            }
                        case 14:
                            if (!"S".equals(chip16No) && !"V".equals(chip16No)) {
                                str = "1) MPU connect ;<br>2) <font color=\"#E53333\"> Power off for elevator</font> ,SW1 DIP8 turn ON ,other turn OFF ,<font color=\"#E53333\"> Power on for elevator</font>;<br>3) Click the \"Start\" button;<br>4) After firmware update ,<font color=\"#E53333\"> Power off for elevator</font> ,SW1 DIP1 turn ON ,other turn OFF ,<font color=\"#E53333\"> Power on for elevator</font>.";
                                break;
                            } else {
                                str = "1) MPU connect ;<br>2) <font color=\"#E53333\"> Power off for elevator</font> ,SW1 DIP4 turn ON ,other turn OFF ,<font color=\"#E53333\"> Power on for elevator</font>;<br>3) Click the \"Start\" button;<br>4) After firmware update ,<font color=\"#E53333\"> Power off for elevator</font> ,SW1 DIP1 turn ON ,other turn OFF ,<font color=\"#E53333\"> Power on for elevator</font>.";
                                break;
                            }
                        case 15:
                            str = "1) XDR connect ;<br>2) <font color=\"#E53333\">Power off for XDR</font> ,short circuit BOOT_MODE,<font color=\"#E53333\"> Power on for XDR</font>;<br>3) Click the \"Start\" button;<br>4) After firmware update ,<font color=\"#E53333\"> Power off for XDR</font>,take out short circuit hat,<font color=\"#E53333\"> Power on for XDR</font>.";
                            break;
                        case 16:
                            str = "1) FT3X connect ;<br>2) <font color=\"#E53333\"> Power supply off for FT3X</font> , DIP SW8 turn ON  ,<font color=\"#E53333\"> Power supply on for FT3X</font>;<br>3) Click the \"Start\" button;<br>4) After firmware update ,<font color=\"#E53333\"> Power supply off for FT3X</font> ,DIP SW8 turn OFF ,<font color=\"#E53333\"> Power supply on for FT3X</font>.";
                            break;
                        case 17:
                            str = "1) FT-2 connect ;<br>2) <font color=\"#E53333\"> Power off for FT-2</font> ,SETUP 1、4 turn ON ,other turn OFF ,<font color=\"#E53333\"> Power on for FT-2</font>;<br>3) Click the <b>Start</b> button;<br>4) After firmware update ,FT-2 <font color=\"#E53333\"> Power off for FT-2</font> ,SETUP 1、4 turn OFF ,<font color=\"#E53333\"> Power on for FT-2</font>.";
                            break;
                        case 18:
                            str = "1) SDR connect ;<br>2) <font color=\"#E53333\"> Power supply off for SDR</font> ,SW1 DIP8 turn ON ,other turn OFF ,<font color=\"#E53333\"> Power supply on for SDR</font>;<br>3) Click the \"Start\" button;<br>4) After firmware update ,<font color=\"#E53333\"> Power supply off for SDR</font> ,SW1 DIP8 turn OFF ,<font color=\"#E53333\"> Power supply on for SDR</font>.";
                            break;
                        case 21:
                            str = " 1）MPU板连接,点击<font color=\"#E53333\">‘校验’</font>按钮，等待校验完毕<br> 2）<font color=\"#E53333\">电梯关电,等待MPU上的24V灯灭</font>，将DIPSW 1拨ON，<font color=\"#E53333\">电梯送电</font><br> 3）点击<b>烧录</b>按钮<br> 4）烧录完成后，<font color=\"#E53333\">电梯关电</font>，将DIPSW 1拨OFF，<font color=\"#E53333\">电梯送电</font>";
                            break;
                        case 22:
                            if ("U9".equals(chip16No)) {
                                str = " 1）MPU板连接<br> 2）<font color=\"#E53333\">电梯关电,等待MPU上的24V灯灭。</font>烧录MPUA/U9时将DIPSW 1&3&4拨ON<font color=\"#E53333\">电梯送电</font><br> 3）点击<b>烧录</b>按钮<br> 4）烧录完成后，<font color=\"#E53333\">电梯关电</font>，将DIPSW 全部拨OFF，<font color=\"#E53333\">电梯送电</font>";
                                break;
                            } else if ("U10".equals(chip16No)) {
                                str = " 1）MPU板连接<br> 2）<font color=\"#E53333\">电梯关电,等待MPU上的24V灯灭。</font>烧录MPUA/U10时将DIPSW 1&4拨ON<font color=\"#E53333\">电梯送电</font><br> 3）点击<b>烧录</b>按钮<br> 4）烧录完成后，<font color=\"#E53333\">电梯关电</font>，将DIPSW 全部拨OFF，<font color=\"#E53333\">电梯送电</font>";
                                break;
                            } else if ("U1".equals(chip16No)) {
                                str = " 1）SDC板连接<br> 2）<font color=\"#E53333\">电梯关电</font>，烧录SDC/U1时将DIPSW 1&2&3拨ON<font color=\"#E53333\">电梯送电</font><br> 3）点击<b>烧录</b>按钮<br> 4）烧录完成后，<font color=\"#E53333\">电梯关电</font>，将DIPSW 全部拨OFF，<font color=\"#E53333\">电梯送电</font>";
                                break;
                            } else if ("U2".equals(chip16No)) {
                                str = " 1）SDC板连接<br> 2）<font color=\"#E53333\">电梯关电</font>，烧录SDC/U2时将DIPSW 1&3拨ON<font color=\"#E53333\">电梯送电</font><br> 3）点击<b>烧录</b>按钮<br> 4）烧录完成后，<font color=\"#E53333\">电梯关电</font>，将DIPSW 全部拨OFF，<font color=\"#E53333\">电梯送电</font>";
                                break;
                            } else if ("U3".equals(chip16No)) {
                                str = " 1）SDC板连接<br> 2）<font color=\"#E53333\">电梯关电</font>，烧录SDC/U3时将DIPSW 1拨ON<font color=\"#E53333\">电梯送电</font><br> 3）点击<b>烧录</b>按钮<br> 4）烧录完成后，<font color=\"#E53333\">电梯关电</font>，将DIPSW 全部拨OFF，<font color=\"#E53333\">电梯送电</font>";
                                break;
                            } else {
                                break;
                            }
                    }
                    break;
            }
        } catch (Exception e) {
            // Only building SharedFlag, reading the language or the logging call can throw, and
            // each of these comes before any literal is assigned; in that case the exception is
            // logged and the method returns "".
            LogModel.printEx("YT**FdtInfo", e);
        }
        // Never null: str starts as "" and is only ever replaced by non-null literals.
        return str;
    }

    // HTML instructions shown after flashing, in the configured language
    public static String getShow(int fdtId, String chip16No) {
        // Uses the same structure as getStep: an empty start value, a language switch, an id
        // switch and chip16No tests. The texts here tell the user how to put the board's switches
        // or jumpers back after the write. Most language-1 texts also say not to leave the page
        // until success is reported.
        String str = "";
        try {
            SharedFlag flag = new SharedFlag();
            int lang = flag.getLang();
            switch (lang) {
                case 1:
                    // The language-1 table has no case for id 17, so getShow(17, x) returns ""
                    // under language 1, although getStep has instructions for that id.
                    switch (fdtId) {
                        // Stacked labels share one text: ids 11 and 12 get the same message, as do
                        // 31 and 32 further down.
                        case 11:
                        case 12:
                            str = "请<font color=\"#E53333\">电梯关电</font>，拔掉短接帽，<font color=\"#E53333\">电梯送电</font>。<br><br><font color=\"#E53333\">请勿退出此页面，直至提醒烧录成功</font>";
                            break;
                        case 13:
                            if (!"S".equals(chip16No) && !"V".equals(chip16No)) {
                                str = "请<font color=\"#E53333\">电梯关电</font>，将DIPSW1 1拨ON，其余拨OFF，<font color=\"#E53333\">电梯送电</font><br><br><font color=\"#E53333\">请勿退出此页面，直至提醒烧录成功</font>";
                                break;
                            } else {
                                str = "请<font color=\"#E53333\">电梯关电</font>，将DSP板上DIPSW1 2拨OFF，<font color=\"#E53333\">断开DSP板连接，进行MPU板连接</font>且MPU板将DIPSW 1拨ON，其余拨OFF，<font color=\"#E53333\">电梯送电</font><br><br><font color=\"#E53333\">请勿退出此页面，直至提醒烧录成功</font>";
                                break;
                            }
                        // Unlike getStep, id 14 does not test chip16No here; S, V and every other
                        // value get the same text.
                        case 14:
                            str = "请<font color=\"#E53333\">电梯关电</font>，将DIPSW 1拨ON，其余拨OFF，<font color=\"#E53333\">电梯送电</font><br><br><font color=\"#E53333\">请勿退出此页面，直至提醒烧录成功</font>";
                            break;
                        case 15:
                            str = "请XDR板<font color=\"#E53333\">关电</font>，拔掉短接帽，<font color=\"#E53333\">送电</font>。<br><br><font color=\"#E53333\">请勿退出此页面，直至提醒烧录成功</font><br>门机板烧录成功，请再到门机磁极、行程页面确认门机运行正常";
                            break;
                        case 16:
                            str = "请<font color=\"#E53333\">电梯关电</font>，将DIPSW 1拨ON，其余拨OFF，<font color=\"#E53333\">电梯送电</font><br><br>FT3X群控板烧录成功，请至FT_3X群控页面，点击MPU连接";
                            break;
                        case 18:
                            str = "请<font color=\"#E53333\">SDR关电</font>，将DIPSW 8拨OFF，<font color=\"#E53333\">送电</font>。<br><br><font color=\"#E53333\">请勿退出此页面，直至提醒烧录成功</font><br>门机板烧录成功，请再到门机磁极、行程页面确认门机运行正常";
                            break;
                        case 19:
                            str = "请<font color=\"#E53333\">电梯关电</font>，将DSP板上DIPSW1 2拨OFF，<font color=\"#E53333\">断开DSP板连接，进行MPU板连接</font>且MPU板将DIPSW 1拨ON，其余拨OFF，<font color=\"#E53333\">电梯送电</font><br><br><font color=\"#E53333\">请勿退出此页面，直至提醒烧录成功</font>";
                            break;
                        case 21:
                            str = "请<font color=\"#E53333\">电梯关电,等MPU上的24V灯灭</font>，将DIPSW1全部拨OFF，<font color=\"#E53333\">电梯送电</font><br><br><font color=\"#E53333\">请勿退出此页面，直至提醒烧录成功</font>";
                            break;
                        case 22:
                            // Here the id-22 labels are grouped: U9 or U10 give one text, U1 or U2
                            // another, and U3 a third. The U3 text differs from the U1/U2 text
                            // only in what step 3 says to power back on. Unmatched labels,
                            // including null, leave str empty.
                            if ("U9".equals(chip16No) || "U10".equals(chip16No)) {
                                str = "请<font color=\"#E53333\">电梯关电,等24VB灯灭</font>，将MPU-20V的DIPSW1全部拨OFF，<font color=\"#E53333\">电梯送电</font><br><br><font color=\"#E53333\">请勿退出此页面，直至提醒烧录成功</font>";
                                break;
                            } else if ("U1".equals(chip16No) || "U2".equals(chip16No)) {
                                str = "请<font color=\"#E53333\">SDC-20V板关电</font>，将DIPSW全部拨OFF，<font color=\"#E53333\">电梯送电</font><br><br><font color=\"#E53333\">请勿退出此页面，直至提醒烧录成功</font>";
                                break;
                            } else if ("U3".equals(chip16No)) {
                                str = "请<font color=\"#E53333\">SDC-20V板关电</font>，将DIPSW全部拨OFF，<font color=\"#E53333\">SDC送电</font><br><br><font color=\"#E53333\">请勿退出此页面，直至提醒烧录成功</font>";
                                break;
                            } else {
                                break;
                            }
                        case 23:
                            str = "请<font color=\"#E53333\">电梯关电</font>，将DIPSW1的 1&2拨OFF<font color=\"#E53333\">电梯送电</font><br><br><font color=\"#E53333\">请勿退出此页面，直至提醒烧录成功</font>";
                            break;
                        case 31:
                        case 32:
                            str = "请<font color=\"#E53333\">MPU板关电</font>，拔掉短接帽，<font color=\"#E53333\">送电</font><br><br><font color=\"#E53333\">请勿退出此页面，直至提醒烧录成功</font>";
                            break;
                    }
                    break;
                case 2:
                    // The language-2 table has cases only for ids 11 to 15, 18, 21 and 22; ids 16,
                    // 17, 19, 23, 31 and 32 return "" under language 2.
                    switch (fdtId) {
                        case 11:
                            str = "<font color=\"#E53333\"> Power off for elevator</font>,take out short circuit hat,<font color=\"#E53333\"> Power on for elevator</font>.";
                            break;
                        case 12:
                            str = " <font color=\"#E53333\"> Power off for elevator</font>,take out short circuit hat,<font color=\"#E53333\"> Power on for elevator</font>.";
                            break;
                        case 13:
                            // Uses the same S/V split as getStep's id 13, with the literal on the
                            // left so that a null chip16No takes the first branch.
                            if (!"S".equals(chip16No) && !"V".equals(chip16No)) {
                                str = "Power off for elevator, SW1 DIP1 turn ON, other turn OFF, Power on for elevator";
                                break;
                            } else {
                                str = "Power off for elevator，DSP DIPSW 1 2 turn OFF，Disconnect the DSP board and connect the MPU board, Power on for elevator";
                                break;
                            }
                        case 14:
                            str = "<font color=\"#E53333\"> Power off for elevator</font> ,SW1 DIP1 turn ON , other turn OFF ,<font color=\"#E53333\"> Power on for elevator</font>.";
                            break;
                        case 15:
                            str = "<font color=\"#E53333\"> Power off for XDR</font>,take out short circuit hat,<font color=\"#E53333\"> Power on for elevator</font>.";
                            break;
                        case 18:
                            str = "<font color=\"#E53333\"> Power off for SDR</font> ,SW1 DIP8 turn OFF ,<font color=\"#E53333\"> Power on for SDR</font>.";
                            break;
                        case 21:
                            str = "请<font color=\"#E53333\">电梯关电</font>，将DIPSW1全部拨OFF，<font color=\"#E53333\">电梯送电</font><br><br><font color=\"#E53333\">请勿退出此页面，直至提醒烧录成功</font>";
                            break;
                        case 22:
                            if ("U9".equals(chip16No) || "U10".equals(chip16No)) {
                                str = "请<font color=\"#E53333\">电梯关电,等24VB灯灭。</font>，将MPU-20V的DIPSW1全部拨OFF，<font color=\"#E53333\">电梯送电</font><br><br><font color=\"#E53333\">请勿退出此页面，直至提醒烧录成功</font>";
                                break;
                            } else if ("U1".equals(chip16No) || "U2".equals(chip16No)) {
                                str = "请<font color=\"#E53333\">SDC-20V板关电。</font>，将DIPSW全部拨OFF，<font color=\"#E53333\">电梯送电</font><br><br><font color=\"#E53333\">请勿退出此页面，直至提醒烧录成功</font>";
                                break;
                            } else if ("U3".equals(chip16No)) {
                                str = "请<font color=\"#E53333\">SDC-20V板关电。</font>，将DIPSW全部拨OFF，<font color=\"#E53333\">SDC送电</font><br><br><font color=\"#E53333\">请勿退出此页面，直至提醒烧录成功</font>";
                                break;
                            } else {
                                break;
                            }
                    }
                    break;
            }
        } catch (Exception e) {
            // Exceptions are handled as in getStep: they are logged under the same tag and "" is
            // returned.
            LogModel.printEx("YT**FdtInfo", e);
        }
        return str;
    }

    /**
     * Maps one of six exact, case-sensitive label strings, such as "MPUA/U9", to a drawable
     * resource id. The parameter is named fdtId but takes a label string, not the numeric id used
     * by the two text methods.
     */
    public static int getImgResouce(String fdtId) {
        // A switch on a String calls hashCode on the argument, so a null label throws
        // NullPointerException; there is no try/catch here, so the exception reaches the caller.
        switch (fdtId) {
            // The part after the slash uses the same U-labels that the text methods test for id 22
            // (U9, U10, U1, U2, U3); U8 appears only in this method.
            case "MPUA/U8":
                return R.drawable.mpudip1;
            case "MPUA/U9":
                return R.drawable.mpudip134;
            case "MPUA/U10":
                return R.drawable.mpudip14;
            case "SDC/U1":
                return R.drawable.sdcdip123;
            case "SDC/U2":
                return R.drawable.sdcdip13;
            case "SDC/U3":
                return R.drawable.sdcdip1;
            // Any other label returns 0, which Android never assigns as a resource id, so callers
            // need to check for 0 before loading the image.
            default:
                return 0;
        }
    }
}
