/*
 * Shows every quality-deduction reason from zy_QA with its price and an editable quantity,
 * pre-filled from the list the caller passes in, and returns the reasons given a positive
 * quantity. onCreate turns the incoming "select_qa_list" extra into qa_quantity. getQaList then
 * loads the table on a worker thread, keeping each reason, its price and its EditText in qa_list.
 * confirm reads those EditTexts and builds a list with the same "QA" and "quantity" keys the
 * incoming extra uses, so the result can be passed back in to reopen with the same quantities.
 */
package com.cymetra.scrapcarpda;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import util.DBUtil;
import util.Util;

public class SelectQaActivity extends UserBaseActive {
    /**
     * Public code for this selector, distinct from 101 to 104 used by the other selectors here.
     */
    public static final int ACTIVITY_QA = 105;

    TableLayout qa_table;

    /**
     * Maps a reason name to its previously chosen quantity and is used only to pre-fill the
     * inputs; a reason repeated in the extra keeps its last quantity.
     */
    Map<String, Integer> qa_quantity;
    /**
     * One map per loaded reason with keys "QA", "kkPrice" and "editText"; getQaList fills it and
     * confirm reads it.
     */
    List<Map<String, Object>> qa_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ADJUST_PAN pans the window so the focused quantity field stays visible above the soft
        // keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_qa);

        qa_table = findViewById(R.id.qa_table);

        //获取现有的扣款项目
        Intent intent = getIntent();
        List<Map<String, Object>> extra_list = (List<Map<String, Object>>) intent.getSerializableExtra("select_qa_list");
        qa_quantity = new HashMap<>();
        if(extra_list != null) {
            // Each entry must hold a String "QA" and an Integer "quantity"; a missing key throws
            // NullPointerException from requireNonNull, and any other type throws
            // ClassCastException.
            for(Map<String, Object> qa: extra_list) {
                qa_quantity.put((String) Objects.requireNonNull(qa.get("QA")), (Integer) Objects.requireNonNull(qa.get("quantity")));
            }
        }

        getQaList();
    }

    public void getQaList() {
        hud.setLabel(null).show();

        new Thread(() -> {
            try {
                Connection conn = DBUtil.getSQLConnection(SelectQaActivity.this, DBUtil.DATA_DB);
                // There is no search here; every reason is loaded each time.
                PreparedStatement ps = conn.prepareStatement("Select QA,kkPrice from zy_QA");
                ResultSet rs = ps.executeQuery();

                TableRow fixedRow = new TableRow(getApplicationContext());
                fixedRow.setBackgroundColor(Color.parseColor("#255D75"));

                fixedRow.addView(getTableTextView("质量扣款原因"));
                fixedRow.addView(getTableTextView("扣款数量"));
                fixedRow.addView(getTableTextView("扣款价格"));

                runOnUiThread(() -> {
                    qa_table.removeAllViews();
                    qa_table.addView(fixedRow);
                });

                qa_list = new ArrayList<>();
                while(rs.next()) {
                    TableRow row = new TableRow(getApplicationContext());
                    String cQA = rs.getString("QA");
                    BigDecimal cKkPrice = rs.getBigDecimal("kkPrice");

                    if(rs.getRow() % 2 == 0) {
                        row.setBackgroundColor(Color.parseColor("#012846"));
                    }

                    row.addView(getTableTextView(cQA));
                    // The field accepts digits only, and IME_ACTION_DONE gives the keyboard a Done
                    // action.
                    EditText qa_quantity_et = new EditText(getApplicationContext());
                    qa_quantity_et.setInputType(InputType.TYPE_CLASS_NUMBER);
                    qa_quantity_et.setWidth(100);
                    qa_quantity_et.setPaddingRelative(30,20,20,20);
                    qa_quantity_et.setTextColor(Color.parseColor("#FFFFFF"));
                    qa_quantity_et.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    // Only reasons chosen before are pre-filled; all others start empty.
                    if(qa_quantity.get(cQA) != null) {
                        qa_quantity_et.setText(String.valueOf(qa_quantity.get(cQA)));
                    }
                    row.addView(qa_quantity_et);
                    // stripTrailingZeros then toPlainString drops padding without scientific
                    // notation, so 12.500 shows as "12.5" and 100.00 as "100" rather than "1E+2".
                    row.addView(getTableTextView(cKkPrice.stripTrailingZeros().toPlainString()));

                    Map<String, Object> qa = new HashMap<>();
                    qa.put("QA", cQA);
                    qa.put("kkPrice", cKkPrice);
                    // The EditText is kept so confirm can read what the user typed for this
                    // reason.
                    qa.put("editText", qa_quantity_et);
                    qa_list.add(qa);
                    runOnUiThread(() -> qa_table.addView(row));
                }

                rs.close();
                ps.close();
                conn.close();
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(SelectQaActivity.this, e.getMessage());
            }

            hud.dismiss();
        }).start();
    }

    /**
     * The View parameter is not used.
     */
    public void confirm(View view) {
        List<Map<String, Object>> select_qa_list = new ArrayList<>();

        // Empty fields are skipped, and a parsed 0 is dropped by the quantity > 0 test; for
        // example, fields "3", "" and "0" give a result holding only the first reason.
        for(Map<String, Object> qa: qa_list) {
            EditText qa_quantity_ed = (EditText) qa.get("editText");
            if(!qa_quantity_ed.getText().toString().equals("")) {
                int quantity = Integer.parseInt(qa_quantity_ed.getText().toString());
                if(quantity > 0) {
                    // The EditText is not copied into the result; only the String, BigDecimal and
                    // Integer values go in, all of which are Serializable for the extra below.
                    Map<String, Object> qa_data = new HashMap<>();
                    qa_data.put("QA", Objects.requireNonNull(qa.get("QA")));
                    qa_data.put("kkPrice", Objects.requireNonNull(qa.get("kkPrice")));
                    qa_data.put("quantity", quantity);
                    select_qa_list.add(qa_data);
                }
            }
        }

        Intent intent = new Intent();
        // An empty list still returns RESULT_OK, so clearing every field sends back an empty
        // selection rather than a cancel.
        intent.putExtra("select_qa_list", (Serializable) select_qa_list);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
