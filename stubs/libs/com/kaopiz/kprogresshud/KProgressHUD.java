/*
 * Stand-in for KProgressHUD (com.kaopiz.kprogresshud), which no registry serves: a small modal
 * progress dialog with an optional label. show() and dismiss() may be called from any thread.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {
    private final Dialog dialog;
    private final TextView label;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private KProgressHUD(Context context) {
        dialog = new Dialog(context);
        dialog.setCancelable(false);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(40, 40, 40, 40);
        box.addView(new ProgressBar(context));
        label = new TextView(context);
        box.addView(label);
        dialog.setContentView(box);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /** null shows no label. */
    public KProgressHUD setLabel(String text) {
        runOnMain(() -> {
            label.setText(text);
            label.setVisibility(text == null ? View.GONE : View.VISIBLE);
        });
        return this;
    }

    public KProgressHUD show() {
        runOnMain(dialog::show);
        return this;
    }

    public void dismiss() {
        runOnMain(dialog::dismiss);
    }

    private void runOnMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            // Off the main thread the action runs later, after show() or dismiss() has returned;
            // KProgressHUD itself calls the dialog on the caller's thread.
            mainHandler.post(action);
        }
    }
}
