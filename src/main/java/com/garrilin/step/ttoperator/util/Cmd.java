/*
 * A command identified by a name string, carrying up to two string parameters, a boolean or an
 * int. The string constants are the known names. Each constructor sets only the fields it takes
 * and leaves the rest at null, false or 0, so a consumer must read the field that matches the
 * constructor used for that name.
 */
package com.garrilin.step.ttoperator.util;

public class Cmd {
    public static final String CMD_VERSION = "cmd.version";
    public static final String CMD_TIME = "cmd.time";
    public static final String CMD_STATE = "cmd.state";
    public static final String CMD_COUNT = "cmd.count";
    public static final String CMD_SPEED = "cmd.speed";
    public static final String CMD_HEARTBEAT = "cmd.heartbeat";
    public static final String CMD_KEY = "cmd.key";
    public static final String CMD_PREPARE_PARAM = "cmd.param.prepare";
    public static final String CMD_EX_MODE = "cmd.ex.mode";
    public static final String CMD_EX_TIME = "cmd.ex.time";
    public static final String CMD_SET_DATE = "cmd.set.date";
    public static final String CMD_PWD_LEVEL = "cmd.pwd.level";
    public static final String CMD_SET_EX_MODE = "cmd.set.ex.mode";
    public static final String CMD_SET_EX_DATE = "cmd.set.ex.date";
    public static final String CMD_FILE_READ = "cmd.file.read";
    public static final String CMD_READ_PARA = "cmd.read.para";
    public static final String CMD_WRITE_PARA = "cmd.write.para";
    public static final String CMD_LOGIN = "cmd.login";
    public static final String CMD_LOGOUT = "cmd.logout";
    public static final String CMD_INITIAL = "cmd.initial";
    public static final String CMD_FLASH_r = "cmd.flash.r";
    public static final String CMD_RESET_PARA = "cmd.reset.para";

    public static final String CMD_FLASH_Write = "cmd.write.ttm";
    public static final String CMD_FLASH_Read = "cmd.read.mtt";

    /**
     * These fields are public and mutable, so any holder of the command can change its name or
     * parameters after construction.
     */
    public String name;
    public String strPara1, strPara2;
    public boolean boolPara;
    public int intPara;

    public Cmd(String name) {
        this.name = name;
    }

    public Cmd(String name, boolean boolPara) {
        this.name = name;
        this.boolPara = boolPara;
    }

    public Cmd(String name, int intPara) {
        this.name = name;
        this.intPara = intPara;
    }

    /**
     * A single string always goes into strPara1; strPara2 is set only by the three-argument
     * constructor.
     */
    public Cmd(String name, String strPara) {
        this.name = name;
        this.strPara1 = strPara;
    }

    public Cmd(String name, String strPara1, String strPara2) {
        this.name = name;
        this.strPara1 = strPara1;
        this.strPara2 = strPara2;
    }
}
