/*
 * Lets the user pick a part from zy_Inventory whose isReuseFlag is 1, searched by code or name,
 * and returns its code, name and spec to the caller. onCreate wires Enter in the search box to
 * getInventory and loads once with an empty search. getInventory runs the query on a worker thread
 * and posts a header row, then one row per result, to the UI thread. Tapping a row sets RESULT_OK
 * and finishes.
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

public class SelectInventoryActivity extends UserBaseActive {
    public static final int ACTIVITY_INVENTORY = 101;

    TableLayout inventory_table;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_inventory);

        ((TextView) findViewById(R.id.text_title)).setText("选择配件");

        edit_search = findViewById(R.id.search);
        edit_search.setHint("搜索配件");
        edit_search.setOnKeyListener((view, keyCode, event) -> {
            if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                getInventory();
                return true;
            }
            return false;
        });

        ((ImageView) findViewById(R.id.search_icon)).setImageResource(R.drawable.search);

        inventory_table = findViewById(R.id.inventory_table);

        getInventory();
    }

    public void getInventory() {
        // Read before the worker starts, so typing during a load does not change the running
        // query.
        String get_str = edit_search.getText().toString();

        hud.setLabel(null).show();

        new Thread(() -> {
            // Declared outside the try so the finally block can close them; any of them may still
            // be null if the failure came before it was assigned.
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                conn = DBUtil.getSQLConnection(SelectInventoryActivity.this, DBUtil.DATA_DB);
                if(get_str.equals("")) {
                    // TOP 100 caps both branches at 100 parts, so a broad search shows only the
                    // first 100 rows the server returns.
                    ps = conn.prepareStatement("SELECT TOP 100 ID,Invcode,InvName,InvStd FROM zy_Inventory WHERE isReuseFlag=1;");
                } else {
                    // The parentheses keep isReuseFlag=1 applied to both LIKE tests; the text
                    // becomes %text%, so a % or _ typed by the user also acts as a wildcard.
                    ps = conn.prepareStatement("SELECT TOP 100 ID,Invcode,InvName,InvStd FROM zy_Inventory WHERE isReuseFlag=1 and (Invcode like ? or InvName like ?);");
                    ps.setString(1, "%" + get_str + "%");
                    ps.setString(2, "%" + get_str + "%");
                }

                rs = ps.executeQuery();

                TableRow fixedRow = new TableRow(getApplicationContext());
                fixedRow.setBackgroundColor(Color.parseColor("#255D75"));

                fixedRow.addView(getTableTextView("编码"));
                fixedRow.addView(getTableTextView("名称"));
                fixedRow.addView(getTableTextView("规格"));

                // The clear and header are posted ahead of the data rows, so re-searching replaces
                // the table rather than appending.
                runOnUiThread(() -> {
                    inventory_table.removeAllViews();
                    inventory_table.addView(fixedRow);
                });

                while (rs.next()) {
                    TableRow row = new TableRow(getApplicationContext());
                    // Locals hold this row's values for the click listener, which runs after the
                    // loop has moved past the row.
                    String cInvCode = rs.getString("Invcode");
                    String cInvName = rs.getString("InvName");
                    String cInvStd = rs.getString("InvStd");

                    row.setOnClickListener(view -> {
                        Intent intent = new Intent();
                        intent.putExtra("Invcode", cInvCode);
                        intent.putExtra("InvName", cInvName);
                        intent.putExtra("InvStd", cInvStd);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    });

                    // Even row numbers (2, 4, ...) get the darker background; odd rows keep the
                    // default.
                    if (rs.getRow() % 2 == 0) {
                        row.setBackgroundColor(Color.parseColor("#012846"));
                    }

                    row.addView(getTableTextView(cInvCode));
                    row.addView(getTableTextView(cInvName));
                    row.addView(getTableTextView(cInvStd));

                    runOnUiThread(() -> inventory_table.addView(row));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(SelectInventoryActivity.this, e.getMessage());
            } finally {
                // Runs on both success and failure, so the statement and connection are handed
                // back even when the query throws.
                DBUtil.close(rs, ps, conn);
            }

            hud.dismiss();
        }).start();
    }
}
