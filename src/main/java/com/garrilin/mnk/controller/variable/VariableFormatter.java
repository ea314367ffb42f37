/*
 * Turns a Variable's raw register value into display text, choosing the layout by edit type: type
 * 1 gets precision, masking and unit, type 3 a 16-bit binary string, type 10 four-digit padding,
 * and any other type the plain decimal number.
 */
package com.garrilin.mnk.controller.variable;

import android.text.TextUtils;

import com.blankj.utilcode.util.StringUtils;
import com.garrilin.mnk.constants.ShowType;
import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.mnk.tools.NormalUtils;

public class VariableFormatter {
    public static String human(Variable variable) {
        long editType = variable.getEditType();
        // numeric value with precision and unit
        if (editType == 1L) {
            String valueText = NormalUtils.getPrecisionString(variable.getRawValue(),
                    variable.getPrecision());
            // An unread type-1 value shows as --, but the password check below still replaces it
            // with asterisks.
            if (!variable.isRead()) {
                valueText = "--";
            }
            if (variable.getShowType() == ShowType.password.getType()) {
                valueText = "******";
            }
            String unit = variable.getUnit();
            if (TextUtils.isEmpty(unit)) {
                return valueText;
            }
            return StringUtils.format("%s %s", valueText, unit);
        }
        // For every type other than 1, an unread value returns -- before any formatting.
        if (!variable.isRead()) {
            return "--";
        }
        // 16-bit binary display
        if (editType == 3L) {
            return NormalUtils.intToBinary16(variable.getRawValue());
        }
        // zero-padded four-digit display
        if (editType == 10L) {
            // Pads to at least four digits, e.g. raw 7 gives 0007 while 12345 stays 12345.
            return StringUtils.format("%04d",variable.getRawValue());
        }
        return String.valueOf(variable.getRawValue());
    }
}
