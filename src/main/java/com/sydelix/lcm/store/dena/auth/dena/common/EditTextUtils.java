package com.sydelix.lcm.store.dena.auth.dena.common;

import android.text.InputFilter;
import android.widget.EditText;

public class EditTextUtils {

    /**
     * Replaces any input filters of the EditText with a single length limit.
     */
    public static void setMaxLength(EditText editText, int maxLength) {
        // Any filter set before this call is lost, and a later setFilters call drops this limit in
        // turn.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }
}
