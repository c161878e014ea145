/*
 * Lists dispatch documents whose detail lines carry the part code from the "cInvCode" extra, and
 * returns the one the user taps to the caller. onCreate wires the search box and runs
 * getDispatchList once, and pressing Enter in the box runs it again with the typed text.
 * getDispatchList queries on a worker thread, joining the dispatch header, detail and customer
 * tables. It posts the header row and then each data row to the UI thread. Tapping a row sets
 * RESULT_OK with the dispatch ID, number, customer code and quantity, then finishes the activity.
 */
package com.cymetra.scrapcarpda;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import util.DBUtil;
import util.Util;

public class SelectDispatchActivity extends UserBaseActive {
    /**
     * Public code for this selector; the other selectors in this package use 101, 102, 103 and
     * 105.
     */
    public static final int ACTIVITY_DISPATCH = 104;

    TableLayout dispatch_list_table;
    /**
     * Part code that limits every query; it is read from the launching intent before the first
     * load.
     */
    String cInvCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_dispatch);

        ((TextView) findViewById(R.id.text_title)).setText("选择发货单");

        edit_search = findViewById(R.id.search);
        edit_search.setHint("搜索发货单");
        edit_search.setOnKeyListener((view, keyCode, event) -> {
            // Only the key-up of Enter starts a search, so one press runs one query rather than
            // one for the down event and one for the up; returning true consumes the event.
            if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                getDispatchList();
                return true;
            }
            return false;
        });

        ((ImageView) findViewById(R.id.search_icon)).setImageResource(R.drawable.search);

        dispatch_list_table = findViewById(R.id.dispatch_list_table);

        Intent intent = getIntent();
        cInvCode = intent.getStringExtra("cInvCode");

        getDispatchList();
    }

    public void getDispatchList() {
        // The search text is read here on the calling thread, so the worker uses the text as it
        // was when the search started.
        String get_str = edit_search.getText().toString();

        hud.setLabel(null).show();

        new Thread(() -> {
            try {
               Connection conn = DBUtil.getSQLConnection(SelectDispatchActivity.this, DBUtil.DATA_DB);
               PreparedStatement ps;
               // An empty search filters only by part code; otherwise the text is wrapped as
               // %text% and matched anywhere in the dispatch number, customer code or customer
               // name, so "17" matches a number such as "FH1703".
               if(get_str.equals("")) {
                   ps = conn.prepareStatement("select d.ID,d.DispatchNO,d.cCusCode,ds.cInvCode,dpQuantity,cu.cCusName from zy_Dispatchlist d inner join zy_Dispatchlists ds on d.ID=ds.MainID " +
                           "inner join zy_Customer cu on cu.cCusCode = d.cCusCode" +
                           " where ds.cInvCode = ?;");
                   ps.setString(1, cInvCode);
               } else {
                   ps = conn.prepareStatement("select d.ID,d.DispatchNO,d.cCusCode,ds.cInvCode,dpQuantity,cu.cCusName from zy_Dispatchlist d inner join zy_Dispatchlists ds on d.ID=ds.MainID " +
                           "inner join zy_Customer cu on cu.cCusCode = d.cCusCode" +
                           " where ds.cInvCode = ? and (d.DispatchNO like ? or d.cCusCode like ? or cu.cCusName like ?);");
                   ps.setString(1, cInvCode);
                   ps.setString(2, "%" + get_str + "%");
                   ps.setString(3, "%" + get_str + "%");
                   ps.setString(4, "%" + get_str + "%");
               }

               ResultSet rs = ps.executeQuery();

                TableRow fixedRow = new TableRow(getApplicationContext());
                fixedRow.setBackgroundColor(Color.parseColor("#255D75"));

                fixedRow.addView(getTableTextView("ID"));
                fixedRow.addView(getTableTextView("发货单号"));
                fixedRow.addView(getTableTextView("客户名称"));
                fixedRow.addView(getTableTextView("客户编号"));
                fixedRow.addView(getTableTextView("发货数量"));

                // Clearing the table and adding the header are posted before any data row, and
                // posted runnables run in order on the UI thread, so a new search replaces the old
                // rows instead of adding to them.
                runOnUiThread(() -> {
                    dispatch_list_table.removeAllViews();
                    dispatch_list_table.addView(fixedRow);
                });

                while (rs.next()) {
                    TableRow row = new TableRow(getApplicationContext());
                    // Column values are copied into locals because the click listener runs later,
                    // after the cursor has moved on.
                    String id = rs.getString("ID");
                    String dispatch_no = rs.getString("DispatchNO");
                    String cCusCode = rs.getString("cCusCode");
                    String cCusName = rs.getString("cCusName");
                    int dpQuantity = rs.getInt("dpQuantity");

                    row.setOnClickListener(view -> {
                        Intent intent = new Intent();
                        intent.putExtra("ID", id);
                        intent.putExtra("DispatchNO", dispatch_no);
                        intent.putExtra("cCusCode", cCusCode);
                        // The quantity goes back as an int extra; the customer name is shown in
                        // the row but is not returned.
                        intent.putExtra("dpQuantity", dpQuantity);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    });

                    // getRow() counts from 1, so rows 2, 4, 6 get the darker background while row
                    // 3 (3 % 2 = 1) keeps the default, giving alternating stripes.
                    if (rs.getRow() % 2 == 0) {
                        row.setBackgroundColor(Color.parseColor("#012846"));
                    }

                    row.addView(getTableTextView(id));
                    row.addView(getTableTextView(dispatch_no));
                    row.addView(getTableTextView(cCusName));
                    row.addView(getTableTextView(cCusCode));
                    row.addView(getTableTextView(String.valueOf(dpQuantity)));

                    runOnUiThread(() -> dispatch_list_table.addView(row));
                }

                rs.close();
               ps.close();
               conn.close();
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(SelectDispatchActivity.this, e.getMessage());
            }

            // Placed after the try/catch, so the hud is dismissed after both a successful load and
            // a failure.
            hud.dismiss();
        }).start();
    }
}
