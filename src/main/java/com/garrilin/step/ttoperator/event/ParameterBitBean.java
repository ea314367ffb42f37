/*
 * Label and checked flag for one bit of a parameter value.
 */
package com.garrilin.step.ttoperator.event;

public class ParameterBitBean {

    /**
     * 名称
     */
    private String bitText;
    /**
     * 是否选中
     */
    private boolean isChecked;

    public ParameterBitBean(String bitText, boolean isChecked) {
        this.bitText = bitText;
        this.isChecked = isChecked;
    }

    public String getBitText() {
        return bitText;
    }

    public void setBitText(String bitText) {
        this.bitText = bitText;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void calculateCheck(int curValue, int bitPos) {
        // Tests one bit: curValue 5 (binary 101) gives true for bitPos 0 and 2, and false for
        // bitPos 1.
        isChecked = (curValue & (1 << bitPos)) != 0;
    }
}
