/*
 * Searchable pick list: Builder collects the data, title and listener, and show() builds the
 * dialog, binds a list adapter to a copy of the data and wires the search box to refill that copy
 * from the full data on every edit. A tap passes the adapter's item at that position, so
 * selections follow the filtered list, then dismisses.
 */
package com.cymetra.scrapcarpda;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of strings with a search box above it; typing keeps the items that contain the text, and
 * a tap reports the item to the listener and closes the dialog.
 */
public class SerachSelectDialog extends Dialog {

    /**
     * Private, so dialogs are made only through Builder.show().
     */
    private SerachSelectDialog(Context context) {
        super(context);
    }

    /** Sizes the dialog to the given fractions of the screen width and height; call after show(). */
    public void setDialogWindowAttr(double width, double height, Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // E.g. 0.8 of a 1080-pixel-wide screen gives 864 pixels; fractions are truncated to whole
        // pixels.
        lp.width = (int) (dm.widthPixels * width);
        lp.height = (int) (dm.heightPixels * height);
        getWindow().setAttributes(lp);
    }

    public static class Builder {
        public interface OnSelectedListiner {
            void onSelected(String value);
        }

        private Context context;
        private List<String> listData = new ArrayList<>();
        private String title = "";
        private OnSelectedListiner listiner;

        public Builder(Context context) {
            this.context = context;
        }

        /** null gives an empty list. */
        public void setListData(List<String> listData) {
            // The list is kept by reference, and the search filter of a shown dialog reads it, so
            // later changes to it show up on the next edit.
            this.listData = listData == null ? new ArrayList<>() : listData;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setSelectedListiner(OnSelectedListiner listiner) {
            this.listiner = listiner;
        }

        public SerachSelectDialog show() {
            SerachSelectDialog dialog = new SerachSelectDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_serach_select);
            ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
            // The adapter holds its own copy, so filtering never changes the caller's list.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>(listData));
            ListView listView = dialog.findViewById(R.id.dialog_list);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, view, position, id) -> {
                if (listiner != null) {
                    // getItem reads the filtered adapter, so the reported value is the row tapped
                    // after a search.
                    listiner.onSelected(adapter.getItem(position));
                }
                dialog.dismiss();
            });
            ((EditText) dialog.findViewById(R.id.dialog_search)).addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit rebuilds from the full listData: an empty search keeps every
                    // non-null item, and matching is a case-sensitive substring test, e.g. "A1"
                    // keeps "XA12" but not "a1".
                    adapter.clear();
                    for (String item : listData) {
                        if (item != null && item.contains(s.toString())) {
                            adapter.add(item);
                        }
                    }
                }
            });
            // Shown before returning so the caller can size it with setDialogWindowAttr.
            dialog.show();
            return dialog;
        }
    }
}
