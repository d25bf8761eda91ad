package com.sydelix.lcm.store.dena.auth.dena.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.sydelix.lcm.socialprovider.cellphone.SPResource;

/**
 * Small spinner on a transparent dialog, shown while a login or settings request is running.
 * The user cannot dismiss it; the caller dismisses it when the request ends.
 */
public class ProgressDialog extends Dialog {

    public ProgressDialog(Context context) {
        // The style is looked up by name at run time, so it must exist in the host's resources.
        super(context, SPResource.getInstance(context).getStyle("Dena_Store_TW_TransparentDialog"));
        setCancelable(false);
        // A bare ProgressBar is the whole content, so with the transparent style only the spinner
        // shows.
        setContentView(new ProgressBar(context));
    }
}
