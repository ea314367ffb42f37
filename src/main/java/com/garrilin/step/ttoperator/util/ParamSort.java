package com.garrilin.step.ttoperator.util;

import android.text.TextUtils;

import com.garrilin.step.model.bean.MenuBean;
import com.garrilin.step.ttoperator.bean.ParameterBean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The STEP parameter dictionary: numbering (positions 0..349 are F0..F349, 350..356 are M0..M6),
 * the value conversion between the board's 16-bit word and the text shown, the edit level of each
 * parameter, the bit lists of the input-type parameters, the port function names and the menu of
 * the parameter screens.
 * <p>
 * Values are shown as the board stores them (no scaling and no unit), so getShowValue and
 * getRealValue are each other's inverse for every word 0..65535.
 */
public class ParamSort {

    /** Positions 0..356: F0..F349 then M0..M6. */
    public static final int PARAM_COUNT = 357;
    /** First M parameter position. */
    public static final int M_START = 350;
    /** F parameter holding the number of floors, read by BaseActivity.readMaxFloor. */
    public static final int P_MAX_FLOOR = 6;
    /** F parameter holding the board address of the lowest floor, read by BaseActivity.readBias. */
    public static final int P_FLOOR_BIAS = 11;
    /** Edit level of a parameter that the server's tb_param_step does not list: level 1 only. */
    public static final int DEFAULT_LEVEL = 1;

    /**
     * Edit level per parameter, filled by TTOperateActivity from tb_param_step (address upper-cased,
     * e.g. "F25" or "M3"). A lower level means more rights.
     */
    public static Map<String, Integer> parameterLevelMap = new HashMap<>();

    /** Functions an input port X can be redefined to, by value (PortXActivity's list). */
    private static final String[][] INPUT_DESC = {
            {"应急平层", "Emergency leveling"}, {"地震", "Earthquake"}, {"后备电源", "Backup power"},
            {"超载", "Overload"}, {"满载", "Full load"}, {"轻载", "Light load"},
            {"消防员", "Fireman"}, {"锁梯", "Lift lock"}, {"自学习", "Self learning"},
            {"封星检测", "Star-seal check"}, {"门锁继电器", "Door lock relay"}, {"消防返回1", "Fire return 1"},
            {"上行减速3", "Up slowdown 3"}, {"下行减速3", "Down slowdown 3"}, {"上行减速4", "Up slowdown 4"},
            {"下行减速4", "Down slowdown 4"}, {"上限位", "Up limit"}, {"下限位", "Down limit"},
            {"上行减速2", "Up slowdown 2"}, {"下行减速2", "Down slowdown 2"}, {"备用", "Spare"},
            {"备用", "Spare"}, {"备用", "Spare"}, {"备用", "Spare"},
            {"AFE故障", "AFE fault"}, {"消防返回2", "Fire return 2"}, {"抱闸检测2", "Brake check 2"},
            {"电机过热", "Motor overheat"}, {"抱闸故障检测", "Brake fault check"}, {"底坑进水", "Pit flooding"}};

    /** Functions an output port Y can be redefined to, by value (PortYActivity's list). */
    private static final String[][] OUTPUT_DESC = {
            {"低速输出", "Low speed"}, {"风扇输出", "Fan"}, {"上行", "Up"}, {"下行", "Down"},
            {"门锁", "Door lock"}, {"门区", "Door zone"}, {"前门开门", "Front door open"},
            {"前门关门", "Front door close"}, {"后门开门", "Rear door open"}, {"后门关门", "Rear door close"},
            {"非门区停车", "Stop out of zone"}, {"故障", "Fault"}, {"运行", "Running"},
            {"应急平层", "Emergency leveling"}, {"应急平层完成", "Emergency leveling done"},
            {"消防运转完成", "Fire run done"}, {"电磁门刀", "Door vane"}, {"备用", "Spare"},
            {"封星接触器", "Star-seal contactor"}, {"电动松闸", "Electric brake release"},
            {"第二抱闸", "Second brake"}, {"备用", "Spare"}, {"备用", "Spare"}, {"备用", "Spare"},
            {"报警过滤允许", "Alarm filter enable"}, {"喷淋允许", "Sprinkler enable"},
            {"速度指示", "Speed indication"}, {"消防运转中", "Fire run"}};

    /** Menu tag of the screen listing F0..F349. */
    public static final String TAG_F = "f_parameter";
    /** Menu tag of the screen listing M0..M6. */
    public static final String TAG_M = "m_parameter";

    /**
     * "F12" for 12, "M3" for 353.
     */
    public static String getParameterNo(int position) {
        return position < M_START ? "F" + position : "M" + (position - M_START);
    }

    /**
     * The text shown for the board's word: the word itself in decimal.
     */
    public String getShowValue(int position, int value) {
        return String.valueOf(value & 0xFFFF);
    }

    /**
     * The word to send for the typed text, or null when the text is not a whole number in
     * 0..65535 ("12", "12.0" and " 12 " are accepted; "12.5", "-1", "70000" and "a" are not).
     */
    public Integer getRealValue(int position, String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            BigDecimal value = new BigDecimal(text.trim());
            if (value.signum() < 0 || value.compareTo(BigDecimal.valueOf(65535)) > 0) {
                return null;
            }
            return value.intValueExact();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Units are not part of the dictionary, so every parameter shows a bare number.
     */
    public String getUnits(int position) {
        return "";
    }

    /**
     * Edit level of the parameter from parameterLevelMap, looked up as "F25"/"M3" and then as the
     * plain position "25"; DEFAULT_LEVEL when the server table does not list it.
     */
    public int getParameterLevel(int position) {
        Integer level = parameterLevelMap.get(getParameterNo(position));
        if (level == null) {
            level = parameterLevelMap.get(String.valueOf(position));
        }
        return level == null ? DEFAULT_LEVEL : level;
    }

    /**
     * Bit names of the bit-mapped parameters, or null for a plain value. F25 holds one bit per input
     * X0..X15 (bit n = Xn), F26 one bit per input X16..X31 (bit n = X(16+n)). A new list is built on
     * every call, because callers rename its entries.
     */
    public List<Lang> getParameterBits(int position) {
        int first;
        if (position == 25) {
            first = 0;
        } else if (position == 26) {
            first = 16;
        } else {
            return null;
        }
        List<Lang> bits = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            String name = "X" + (first + i);
            bits.add(new Lang(name, name));
        }
        return bits;
    }

    /**
     * Name of an input function value; "备用"/"Spare" for an unnamed value and "无重定义"/"Not
     * redefined" for 99 and up.
     */
    public Lang getInputDesc(int value) {
        return describe(INPUT_DESC, value);
    }

    public Lang getInputDesc(Integer value) {
        return getInputDesc(value == null ? 99 : value.intValue());
    }

    /**
     * "X5-超载" style text of a port: no is the port name ("X5" or "Y3"), value its function.
     */
    public String getPortDesc(String no, int value) {
        String[][] table = no != null && no.toUpperCase().startsWith("Y") ? OUTPUT_DESC : INPUT_DESC;
        return no + "-" + describe(table, value).get();
    }

    private static Lang describe(String[][] table, int value) {
        if (value >= 99) {
            return new Lang("无重定义", "Not redefined");
        }
        if (value < 0 || value >= table.length) {
            return new Lang("备用", "Spare");
        }
        return new Lang(table[value][0], table[value][1]);
    }

    /**
     * Dictionary entry of one parameter, or null outside 0..356.
     */
    public ParameterBean getParamsItem(int position) {
        if (position < 0 || position >= PARAM_COUNT) {
            return null;
        }
        String no = getParameterNo(position);
        ParameterBean bean = new ParameterBean(new Lang("参数" + no, "Parameter " + no), "0-65535", "");
        bean.setParameterNo(position);
        return bean;
    }

    /**
     * Parameters of one menu group that the user's level may see (level <= parameter level).
     */
    public List<ParameterBean> getSort(int level, String tag) {
        int from;
        int to;
        if (TAG_M.equals(tag)) {
            from = M_START;
            to = PARAM_COUNT;
        } else {
            from = 0;
            to = M_START;
        }
        List<ParameterBean> beans = new ArrayList<>();
        for (int i = from; i < to; i++) {
            if (level <= getParameterLevel(i)) {
                beans.add(getParamsItem(i));
            }
        }
        return beans;
    }

    /**
     * The parameter menu: title rows (null tag) and entries. Export and import are for level 1 only,
     * as on the search screen.
     */
    public List<MenuBean> getParameterSort(int level) {
        List<MenuBean> menus = new ArrayList<>();
        menus.add(new MenuBean(new Lang("参数", "Parameters"), null));
        menus.add(new MenuBean(new Lang("F参数", "F parameters"), TAG_F));
        menus.add(new MenuBean(new Lang("M参数", "M parameters"), TAG_M));
        menus.add(new MenuBean(new Lang("主板设置", "Board settings"), null));
        menus.add(new MenuBean(new Lang("电梯编号", "Lift number"), "ele_no"));
        menus.add(new MenuBean(new Lang("主板时间", "Board time"), "board_time"));
        menus.add(new MenuBean(new Lang("主板有效期", "Board validity"), "board_expiration_date"));
        menus.add(new MenuBean(new Lang("风扇照明", "Fan and light"), "fan_light"));
        menus.add(new MenuBean(new Lang("楼层设置", "Floors"), null));
        menus.add(new MenuBean(new Lang("楼层显示", "Floor display"), "floor_display"));
        menus.add(new MenuBean(new Lang("服务层", "Service floors"), "service_layer"));
        menus.add(new MenuBean(new Lang("平层微调", "Level fine adjust"), "level_fine"));
        menus.add(new MenuBean(new Lang("端口重定义", "Port redefinition"), null));
        menus.add(new MenuBean(new Lang("主板输入重定义", "Board input redefinition"), "mb_in_redefined"));
        menus.add(new MenuBean(new Lang("主板输出重定义", "Board output redefinition"), "mb_out_redefined"));
        if (level == 1) {
            menus.add(new MenuBean(new Lang("批量参数", "Parameter set"), null));
            menus.add(new MenuBean(new Lang("导出", "Export"), "export"));
            menus.add(new MenuBean(new Lang("导入", "Import"), "import"));
        }
        return menus;
    }
}
