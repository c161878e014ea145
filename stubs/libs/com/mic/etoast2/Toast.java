/*
 * Stand-in for EToast2 (com.mic.etoast2), which no registry serves: only the members the app calls,
 * handing on to Android's own Toast.
 */
package com.mic.etoast2;

import android.content.Context;

public class Toast {
    private final android.widget.Toast toast;

    private Toast(android.widget.Toast toast) {
        this.toast = toast;
    }

    /** duration as Android's Toast: 0 short, 1 long. */
    public static Toast makeText(Context context, CharSequence text, int duration) {
        return new Toast(android.widget.Toast.makeText(context, text, duration));
    }

    public void show() {
        toast.show();
    }
}
