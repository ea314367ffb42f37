/*
 * Builds the rows for editing a Variable's options, pairing each Option with a flag saying whether
 * the variable's current raw value selects it. The static factory picks the matching rule from the
 * edit type, and the setters let callers change either part afterwards.
 */
package com.garrilin.mnk.model.edit;

import com.garrilin.mnk.model.parameter.Option;
import com.garrilin.mnk.model.parameter.Variable;

import java.util.ArrayList;
import java.util.List;

public class EditSelectItem {

    private Option option;
    private boolean isSelected;

    public EditSelectItem(Option option, boolean isSelected) {
        this.option = option;
        this.isSelected = isSelected;
    }

    public Option getOption() {
        return option;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setOption(Option option) {
        this.option = option;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    /**
     * Rows follow the option list's order; a null or empty list falls through to the generated
     * rows below.
     */
    public static List<EditSelectItem> getEditSelectItems(Variable variable) {
        List<EditSelectItem> items = new ArrayList<>();
        if (variable.getOptions() != null) {
            for (Option option : variable.getOptions()) {
                if (variable.getEditType() == 13L) {
                    // Edit type 13 selects an option when the raw value equals either its value or
                    // its value2.
                    items.add(new EditSelectItem(option, variable.getRawValue() == option.getValue() || variable.getRawValue() == option.getValue2()));
                } else if (variable.getEditType() == 3L) {
                    // each option's value is a bit position within the raw value
                    int bit = variable.getRawValue() >> option.getValue() & 0x01;
                    // Shift binds tighter than the mask, so this is (raw >> value) & 1: raw 5
                    // (binary 101) selects values 0 and 2 but not 1.
                    items.add(new EditSelectItem(option, bit == 1));
                } else {
                    // Every other edit type selects an option only on an exact match with value.
                    items.add(new EditSelectItem(option, variable.getRawValue() == option.getValue()));
                }
            }
        }
        // With no rows, twenty options i = 0..19 are generated, with value and value2 both i and
        // label "value" plus i, and the even ones selected.
        if (items.isEmpty()) {
            for (int i = 0; i < 20; i++) {
                Option option = new Option(i, i, "value" + i);
                items.add(new EditSelectItem(option, i % 2 == 0));
            }
        }
        return items;
    }
}
