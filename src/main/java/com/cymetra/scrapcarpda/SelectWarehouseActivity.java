/*
 * Lists warehouses from zy_Warehouse, filtered by a search on code or name, and returns the tapped
 * warehouse's code, name and type name. onCreate wires Enter in the search box to getWarehouse and
 * loads once with an empty search. getWarehouse queries on a worker thread and posts a header and
 * one row per warehouse to the UI thread. A tap sets RESULT_OK with the three values and finishes.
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

public class SelectWarehouseActivity extends UserBaseActive {
    /**
     * Public code for this selector, distinct from the 101, 103, 104 and 105 of the other
     * selectors.
     */
    public static final int ACTIVITY_WAREHOUSE = 102;

    TableLayout warehouse_table;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_warehouse);

        ((TextView) findViewById(R.id.text_title)).setText("选择仓库");

        edit_search = findViewById(R.id.search);
        edit_search.setHint("搜索仓库");
        edit_search.setOnKeyListener((view, keyCode, event) -> {
            // Only the key-up of Enter searches, so each press runs one query.
            if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                getWarehouse();
                return true;
            }
            return false;
        });

        ((ImageView) findViewById(R.id.search_icon)).setImageResource(R.drawable.search);

        warehouse_table = findViewById(R.id.warehouse_table);

        getWarehouse();
    }

    public void getWarehouse() {
        // The text is read on the calling thread before the worker starts.
        String get_str = edit_search.getText().toString();

        hud.setLabel(null).show();

        new Thread(() -> {
            // Declared outside the try so finally can reach them; any may still be null if an
            // earlier step threw.
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                conn = DBUtil.getSQLConnection(SelectWarehouseActivity.this, DBUtil.DATA_DB);
                if(get_str.equals("")) {
                    ps = conn.prepareStatement("SELECT * FROM zy_Warehouse;");
                } else {
                    // Only code and name are searched, not the type name; the text becomes %text%,
                    // so "01" matches any code or name containing 01.
                    ps = conn.prepareStatement("SELECT * FROM zy_Warehouse where cWhCode like ? or cWhName like ?;");
                    ps.setString(1, "%" + get_str + "%");
                    ps.setString(2, "%" + get_str + "%");
                }

                rs = ps.executeQuery();

                TableRow fixedRow = new TableRow(getApplicationContext());
                fixedRow.setBackgroundColor(Color.parseColor("#255D75"));

                fixedRow.addView(getTableTextView("仓库编码"));
                fixedRow.addView(getTableTextView("仓库名称"));
                fixedRow.addView(getTableTextView("仓库类型"));

                // Clearing and adding the header run before the posted data rows, so a new search
                // replaces the table.
                runOnUiThread(() -> {
                    warehouse_table.removeAllViews();
                    warehouse_table.addView(fixedRow);
                });

                while (rs.next()) {
                    TableRow row = new TableRow(getApplicationContext());
                    // Copied into locals so the click listener, which runs later, keeps this row's
                    // values.
                    String cWhCode = rs.getString("cWhCode");
                    String cWhName = rs.getString("cWhName");
                    String cWhTypeName = rs.getString("cWhTypeName");

                    row.setOnClickListener(view -> {
                        Intent intent = new Intent();
                        intent.putExtra("cWhCode", cWhCode);
                        intent.putExtra("cWhName", cWhName);
                        intent.putExtra("cWhTypeName", cWhTypeName);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    });

                    // getRow() starts at 1, so the second, fourth and later even rows are
                    // darkened.
                    if (rs.getRow() % 2 == 0) {
                        row.setBackgroundColor(Color.parseColor("#012846"));
                    }

                    row.addView(getTableTextView(cWhCode));
                    row.addView(getTableTextView(cWhName));
                    row.addView(getTableTextView(cWhTypeName));

                    runOnUiThread(() -> warehouse_table.addView(row));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(SelectWarehouseActivity.this, e.getMessage());
            } finally {
                DBUtil.close(rs, ps, conn);
            }

            // Reached after both success and failure, so the hud never stays up after a load ends.
            hud.dismiss();
        }).start();

    }
}
