package com.garrilin.step.ttoperator.view;

import android.content.Context;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogBuilder;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogView;

import zaltafen.yt.R;

/**
 * Asks for a floor display text (up to 3 characters) to key into the operator panel. Common
 * labels are offered as prompts; tapping one fills the field.
 */
public class FloorPromptDialog extends QMUIDialogBuilder<FloorPromptDialog> {

    /** The characters the panel cycles through with Up/Down: printable ASCII, space first. */
    private static final String CHARS;

    static {
        StringBuilder sb = new StringBuilder();
        for (char c = 0x20; c <= 0x7E; c++) {
            sb.append(c);
        }
        CHARS = sb.toString();
    }

    private static final String[] PROMPTS = {"B3", "B2", "B1", "G", "M", "P", "L", "-1", "-2", "-3"};

    private final Context context;
    private EditText editDisplay;

    public FloorPromptDialog(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Position of the character in the panel's 95-character cycle, or -1 when it is not in it.
     */
    public static int getIndex(String ch) {
        if (ch == null || ch.length() != 1) {
            return -1;
        }
        return CHARS.indexOf(ch.charAt(0));
    }

    /**
     * The text typed or picked, upper-cased and trimmed.
     */
    public String getFloorDisplay() {
        return editDisplay == null ? "" : editDisplay.getText().toString().trim().toUpperCase();
    }

    @Nullable
    @Override
    protected View onCreateContent(@NonNull QMUIDialog dialog, @NonNull QMUIDialogView dialogView,
                                   @NonNull Context ctx) {
        View view = LayoutInflater.from(context).inflate(R.layout.floor_prompt, dialogView, false);
        editDisplay = view.findViewById(R.id.edit_display);
        editDisplay.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        RecyclerView recycler = view.findViewById(R.id.recycler);
        recycler.setLayoutManager(new GridLayoutManager(context, 5));
        FloorPromptAdapter adapter = new FloorPromptAdapter(PROMPTS, context);
        adapter.setItemClick(floor -> {
            editDisplay.setText(floor);
            editDisplay.setSelection(floor.length());
        });
        recycler.setAdapter(adapter);
        return view;
    }
}
