/*
 * Lists storage locations from zy_Storage, optionally limited to the warehouse code in the
 * "cWhCode" extra and to the typed search, and returns the tapped location's warehouse code,
 * location code and name. onCreate reads the warehouse code, wires Enter in the search box to
 * getStorage and loads once. getStorage picks one of four queries from those two inputs and reads
 * the results on a worker thread. It posts a header and then each row to the UI thread, and
 * tapping a row sets RESULT_OK and finishes.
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
import java.util.Objects;

import util.DBUtil;
import util.Util;

public class SelectStorageActivity extends UserBaseActive {
    public static final int ACTIVITY_STORAGE = 103;

    TableLayout storage_table;
    /**
     * Warehouse filter; "" means locations of every warehouse are listed.
     */
    String cWhCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_storage);

        ((TextView) findViewById(R.id.text_title)).setText("选择货位");

        edit_search = findViewById(R.id.search);
        edit_search.setHint("搜索货位");
        edit_search.setOnKeyListener((view, keyCode, event) -> {
            // Acting only on the key-up of Enter keeps one press to one query; true consumes the
            // key.
            if(keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                getStorage();
                return true;
            }
            return false;
        });

        ((ImageView) findViewById(R.id.search_icon)).setImageResource(R.drawable.search);

        storage_table = findViewById(R.id.storage_table);

        Intent intent = getIntent();
        // Objects.toString turns a missing extra into "", so the equals checks in getStorage never
        // see null and an absent code means no warehouse filter.
        cWhCode = Objects.toString(intent.getStringExtra("cWhCode"), "");

        getStorage();
    }

    public void getStorage() {
        // Captured before the thread starts so the worker queries with a fixed search string.
        String get_str = edit_search.getText().toString();

        hud.setLabel(null).show();

        new Thread(() -> {
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                conn = DBUtil.getSQLConnection(SelectStorageActivity.this, DBUtil.DATA_DB);
                // Four cases: no search and no warehouse lists all rows, no search with a
                // warehouse lists that warehouse, a search alone matches code or name, and both
                // apply both filters.
                if(get_str.equals("")) {
                    if(cWhCode.equals("")) {
                        ps = conn.prepareStatement("SELECT * FROM zy_Storage;");
                    } else {
                        ps = conn.prepareStatement("SELECT * FROM zy_Storage where cWhCode=?");
                        ps.setString(1, cWhCode);
                    }
                } else {
                    if(cWhCode.equals("")) {
                        ps = conn.prepareStatement("SELECT * FROM zy_Storage where StoCode like ? or StoName like ?;");
                        ps.setString(1, "%" + get_str + "%");
                        ps.setString(2, "%" + get_str + "%");
                    } else {
                        // With cWhCode "W01" and search "A", W01 binds to 1 and "%A%" to 2 and 3;
                        // the parentheses make the warehouse test apply to both LIKE matches, not
                        // only the first.
                        ps = conn.prepareStatement("SELECT * FROM zy_Storage where cWhCode=? and (StoCode like ? or StoName like ?)");
                        ps.setString(1, cWhCode);
                        ps.setString(2, "%" + get_str + "%");
                        ps.setString(3, "%" + get_str + "%");
                    }
                }

                rs = ps.executeQuery();

                TableRow fixedRow = new TableRow(getApplicationContext());
                fixedRow.setBackgroundColor(Color.parseColor("#255D75"));

                fixedRow.addView(getTableTextView("仓库编码"));
                fixedRow.addView(getTableTextView("货位编码"));
                fixedRow.addView(getTableTextView("货位名称"));

                // Posted before any data row, so the old rows are cleared first and the header
                // stays on top.
                runOnUiThread(() -> {
                    storage_table.removeAllViews();
                    storage_table.addView(fixedRow);
                });

                while (rs.next()) {
                    TableRow row = new TableRow(getApplicationContext());
                    // Of the columns SELECT * returns, only these three are read; the locals
                    // outlive the cursor for the click listener.
                    String warehouse_code = rs.getString("cWhCode");
                    String storage_code = rs.getString("StoCode");
                    String storage_name = rs.getString("StoName");

                    row.setOnClickListener(view -> {
                        Intent intent = new Intent();
                        intent.putExtra("cWhCode", warehouse_code);
                        intent.putExtra("StoCode", storage_code);
                        intent.putExtra("StoName", storage_name);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    });

                    // Rows 2, 4, 6 and so on are darkened to stripe the table.
                    if (rs.getRow() % 2 == 0) {
                        row.setBackgroundColor(Color.parseColor("#012846"));
                    }

                    row.addView(getTableTextView(warehouse_code));
                    row.addView(getTableTextView(storage_code));
                    row.addView(getTableTextView(storage_name));

                    runOnUiThread(() -> storage_table.addView(row));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(SelectStorageActivity.this, e.getMessage());
            } finally {
                // Closes the result set, statement and connection on both paths; any of them may
                // be null if an earlier step failed.
                DBUtil.close(rs, ps, conn);
            }

            hud.dismiss();
        }).start();
    }
}
