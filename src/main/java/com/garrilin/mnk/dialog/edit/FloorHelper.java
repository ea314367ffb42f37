/*
 * Static helpers that convert between an integer floor code and its display text, using the
 * Charrepo list of the global parameter table as a value-to-text map, and that attach a custom
 * keyboard view to a dialog window. A code is split into a hundreds part and a remainder, each
 * looked up on its own and the results joined; parse does the reverse lookup on trimmed display
 * text. Lookups return "--" or null when no parameter table or no Charrepo entries are loaded.
 */
package com.garrilin.mnk.dialog.edit;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.blankj.utilcode.util.StringUtils;
import com.garrilin.mnk.model.parameter.Charrepo;
import com.garrilin.mnk.model.parameter.ParameterTable;
import com.garrilin.mnk.tools.CustomerKeyboardWrapper;
import com.garrilin.mnk.tools.DebugContext;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import zaltafen.yt.R;

public class FloorHelper {

    public static String human(int index) {
        ParameterTable parameterTable = DebugContext.getGlobalContext().parameterTable;
        if (parameterTable == null) {
            return "--";
        }
        List<Charrepo> charreps = parameterTable.getResource().getCharrepo();
        if (charreps == null || charreps.isEmpty()) {
            return "--";
        }
        // Example: 1205 splits into 12 and 5; each is matched against the entry values, the last
        // matching display wins, and an unmatched part adds an empty string.
        int hight = index / 100;
        int low = index % 100;

        String hightDisplay = "", lowDisplay = "";
        for (Charrepo repo : charreps) {
            if (repo.getValue() == hight
                    && repo.getDisplay() != null) {
                hightDisplay = repo.getDisplay();
            }
            if (repo.getValue() == low && repo.getDisplay() != null) {
                lowDisplay = repo.getDisplay();
            }
        }

        return hightDisplay + lowDisplay;
    }

    public static Integer parse(String floor) {
        // Only strings of up to three characters get past this check; the last character is the
        // low part and the rest the high part, so "AB3" looks up "AB" and "3", and an empty string
        // looks up "" for both.
        if (floor == null || floor.length() >= 4) return null;
        ParameterTable parameterTable = DebugContext.getGlobalContext().parameterTable;
        if (parameterTable == null) return null;
        List<Charrepo> charreps = parameterTable.getResource().getCharrepo();
        if (charreps == null || charreps.isEmpty()) return null;
        String hightDisplay, lowDisplay;
        if (TextUtils.isEmpty(floor)) {
            hightDisplay = lowDisplay = "";
        } else {
            hightDisplay = floor.substring(0, floor.length() - 1);
            lowDisplay = floor.substring(floor.length() - 1);
        }
        Integer hightValue = null, lowValue = null;
        for (Charrepo repo : charreps) {
            String display = repo.getDisplay();
            if (display == null) continue;
            if (display.trim().equals(hightDisplay)) {
                hightValue = (int) repo.getValue();
            }
            if (display.trim().equals(lowDisplay)) {
                lowValue = (int) repo.getValue();
            }
        }
        if (hightValue == null || lowValue == null) return null;
        // Example: if the high display maps to 7 and the low one to 2, the result is 702; a
        // missing match for either part gives null.
        return hightValue * 100 + lowValue;
    }

    public static String highLevel(int floor) {
        // Integer division drops the remainder, so 1205 gives "12".
        return (floor / 100) + "";
    }

    public static String format(int rawValue) {
        // Zero-pads to four digits, so 5 becomes "0005".
        return StringUtils.format("%04d", rawValue);
    }

    public static String highDisplay(int floor) {
        ParameterTable parameterTable = DebugContext.getGlobalContext().parameterTable;
        if (parameterTable == null) {
            return "--";
        }
        List<Charrepo> charreps = parameterTable.getResource().getCharrepo();
        if (charreps == null || charreps.isEmpty()) {
            return "--";
        }
        // The lookup key is the remainder after dividing by 100, so 1205 looks up the entry with
        // value 5.
        int hight = floor % 100;

        String hightDisplay = "";
        for (Charrepo repo : charreps) {
            if (repo.getValue() == hight
                    && repo.getDisplay() != null) {
                hightDisplay = repo.getDisplay();
            }
        }

        return hightDisplay;
    }

    /**
     * Accepts an empty or one-character string and returns the first entry whose display equals
     * it, raw or trimmed, or null.
     */
    public static Integer highParse(String hightDisplay) {
        if (hightDisplay == null || hightDisplay.length() > 1) return null;
        ParameterTable parameterTable = DebugContext.getGlobalContext().parameterTable;
        if (parameterTable == null) return null;
        List<Charrepo> charreps = parameterTable.getResource().getCharrepo();
        if (charreps == null || charreps.isEmpty()) return null;
        for (Charrepo repo : charreps) {
            String display = repo.getDisplay();
            if (display == null) continue;
            if (hightDisplay.equals(display)
                    || hightDisplay.equals(display.trim())) {
                return (int) repo.getValue();
            }
        }
        return null;
    }

    /**
     * The window must contain a keyboard_wrap container; the new KeyboardView is appended there
     * and paired with the EditText in the returned wrapper.
     */
    public static CustomerKeyboardWrapper setKeyboard(Context context, Window window, EditText editText) {
        XmlPullParser xrp = context.getResources().getLayout(R.layout.keyboard_view);
        AttributeSet attrs = Xml.asAttributeSet(xrp);
        try {
            int eventType;
            // advance to the first start tag so the attributes can be read
            do {
                eventType = xrp.next();
            } while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT);
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            attrs = null;
        }
        // If parsing the layout failed, attrs is null and the view is built without those
        // attributes.
        KeyboardView keyboardView = new KeyboardView(context, attrs);
        LinearLayout keyboardContainer = window.findViewById(R.id.keyboard_wrap);
        keyboardContainer.addView(keyboardView);
        return new CustomerKeyboardWrapper(keyboardView, editText);
    }
}
