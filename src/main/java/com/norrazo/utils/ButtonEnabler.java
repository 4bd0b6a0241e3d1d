package com.norrazo.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

/**
 * Enables/disables a button when a text input is empty/not empty.
 */

public class ButtonEnabler implements TextWatcher {
    private final Button button;

    public ButtonEnabler(Button button) {
        this.button = button;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String text = s.toString().trim();
        if (!text.isEmpty())
            this.button.setEnabled(true);
        else
            this.button.setEnabled(false);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
