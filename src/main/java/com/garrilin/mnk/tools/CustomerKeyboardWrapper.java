package com.garrilin.mnk.tools;

import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import zaltafen.yt.R;

/**
 * Binds the floor keyboard (xml/customer_key_board) to an EditText of the floor dialogs. A key
 * inserts the character of its code at the cursor; KEYCODE_DELETE removes the character before
 * the cursor; KEYCODE_DONE and KEYCODE_CANCEL close the keyboard.
 */
public class CustomerKeyboardWrapper {

    private final KeyboardView keyboardView;
    private final EditText editText;

    public CustomerKeyboardWrapper(KeyboardView keyboardView, EditText editText) {
        this.keyboardView = keyboardView;
        this.editText = editText;
        keyboardView.setKeyboard(new Keyboard(keyboardView.getContext(), R.xml.customer_key_board));
        keyboardView.setEnabled(true);
        keyboardView.setPreviewEnabled(false);
        keyboardView.setVisibility(View.GONE);
        keyboardView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            @Override
            public void onPress(int primaryCode) {
            }

            @Override
            public void onRelease(int primaryCode) {
            }

            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                handleKey(primaryCode);
            }

            @Override
            public void onText(CharSequence text) {
                Editable editable = CustomerKeyboardWrapper.this.editText.getText();
                int start = Math.max(0, CustomerKeyboardWrapper.this.editText.getSelectionStart());
                editable.insert(start, text);
            }

            @Override
            public void swipeLeft() {
            }

            @Override
            public void swipeRight() {
            }

            @Override
            public void swipeDown() {
            }

            @Override
            public void swipeUp() {
            }
        });
        // The system soft input stays closed; this keyboard is the only input.
        editText.setShowSoftInputOnFocus(false);
    }

    private void handleKey(int primaryCode) {
        Editable editable = editText.getText();
        int start = Math.max(0, editText.getSelectionStart());
        if (primaryCode == Keyboard.KEYCODE_DELETE) {
            if (start > 0) {
                editable.delete(start - 1, start);
            }
        } else if (primaryCode == Keyboard.KEYCODE_DONE || primaryCode == Keyboard.KEYCODE_CANCEL) {
            hideKeyboard();
        } else if (primaryCode > 0) {
            editable.insert(start, String.valueOf((char) primaryCode));
        }
    }

    public void showKeyboard() {
        editText.requestFocus();
        keyboardView.setVisibility(View.VISIBLE);
    }

    public void hideKeyboard() {
        keyboardView.setVisibility(View.GONE);
    }

    public boolean isKeyboardOpen() {
        return keyboardView.getVisibility() == View.VISIBLE;
    }
}
