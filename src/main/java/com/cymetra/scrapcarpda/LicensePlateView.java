/*
 * Plate entry widget: a row of eight cells and a keyboard built into a container the caller hands
 * over. Taps go to onKey, which fills or clears cells from the left with length as the count
 * filled, tells the listener of deletions and of a full plate, and rebuilds the keys when the
 * plate turns empty or non-empty. setKeyboardContainerLayout must run before any key exists.
 */
package com.cymetra.scrapcarpda;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The plate's character cells in a row, filled from an on-screen keyboard shown in a container:
 * province abbreviations for the first cell, then letters and digits. The eighth cell (new-energy
 * plates) is shown or hidden by the caller.
 */
public class LicensePlateView extends LinearLayout {

    public interface InputListener {
        void deleteContent();

        void inputComplete(String content);
    }

    private static final String PROVINCES = "京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼";
    private static final String LETTERS = "1234567890QWERTYUPASDFGHJKLZXCVBNM";

    private final TextView[] cells = new TextView[8];
    private LinearLayout keyboard;
    private InputListener inputListener;
    private final int dp;
    /** Number of cells filled. */
    private int length = 0;

    public LicensePlateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Pixels per dp rounded to a whole number, e.g. a density of 2.75 gives 3, so all paddings
        // and margins below are whole multiples of it.
        dp = Math.round(context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < cells.length; i++) {
            cells[i] = new TextView(context);
            cells[i].setGravity(Gravity.CENTER);
            cells[i].setTextSize(22);
            cells[i].setPadding(0, 10 * dp, 0, 10 * dp);
            cells[i].setBackgroundColor(Color.parseColor("#E0E0E0"));
            // Equal weights split the width among the visible cells; a GONE eighth cell takes no
            // share.
            LayoutParams lp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins(2 * dp, 2 * dp, 2 * dp, 2 * dp);
            addView(cells[i], lp);
        }
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    /** Adds the keyboard to the container. */
    public void setKeyboardContainerLayout(RelativeLayout container) {
        keyboard = new LinearLayout(getContext());
        keyboard.setOrientation(VERTICAL);
        keyboard.setBackgroundColor(Color.parseColor("#BDBDBD"));
        container.addView(keyboard, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        showKeys();
    }

    /** Ten keys a row, with 删除 last; the keys depend on whether the first cell is filled. */
    private void showKeys() {
        keyboard.removeAllViews();
        // The first cell takes a province key, every later cell a letter or digit.
        String keys = length == 0 ? PROVINCES : LETTERS;
        LinearLayout row = null;
        // Counting one past the end adds the delete key: 31 provinces give rows of 10, 10, 10 and
        // 2 keys, 34 letters and digits give rows of 10, 10, 10 and 5.
        for (int i = 0; i <= keys.length(); i++) {
            if (i % 10 == 0) {
                row = new LinearLayout(getContext());
                row.setWeightSum(10);
                keyboard.addView(row);
            }
            TextView key = new TextView(getContext());
            key.setText(i < keys.length() ? String.valueOf(keys.charAt(i)) : "删除");
            key.setGravity(Gravity.CENTER);
            key.setTextSize(18);
            key.setTextColor(Color.BLACK);
            key.setPadding(0, 8 * dp, 0, 8 * dp);
            key.setBackgroundColor(Color.WHITE);
            key.setOnClickListener(v -> onKey(((TextView) v).getText().toString()));
            // The delete key weighs 2 against 1 for the others, out of a row sum of 10.
            LayoutParams lp = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, i < keys.length() ? 1 : 2);
            lp.setMargins(dp, dp, dp, dp);
            row.addView(key, lp);
        }
    }

    private void onKey(String key) {
        int before = length;
        if (key.equals("删除")) {
            if (length > 0) {
                cells[--length].setText("");
            }
            // The listener hears of a delete even when the plate was already empty.
            if (inputListener != null) {
                inputListener.deleteContent();
            }
        } else if (length < maxLength()) {
            cells[length++].setText(key);
            // inputComplete fires once, on the key that fills the last visible cell; e.g. with the
            // eighth cell hidden, the seventh character sends the seven-character plate.
            if (length == maxLength() && inputListener != null) {
                inputListener.inputComplete(getEditContent());
            }
        }
        // The keyboard is rebuilt only when length moves between 0 and 1, e.g. typing the province
        // swaps in letters and deleting it brings the provinces back.
        if ((before == 0) != (length == 0)) {
            showKeys();
        }
    }

    private int maxLength() {
        return cells[7].getVisibility() == VISIBLE ? 8 : 7;
    }

    public void showLastView() {
        cells[7].setVisibility(VISIBLE);
    }

    /** Hides the eighth cell and drops what it held. */
    public void hideLastView() {
        cells[7].setVisibility(GONE);
        // A shorter plate needs no change, and the listener is not told of this removal.
        if (length == 8) {
            cells[--length].setText("");
        }
    }

    public void onSetTextColor(int colorResId) {
        for (TextView cell : cells) {
            cell.setTextColor(ContextCompat.getColor(getContext(), colorResId));
        }
    }

    public String getEditContent() {
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < length; i++) {
            content.append(cells[i].getText());
        }
        return content.toString();
    }
}
