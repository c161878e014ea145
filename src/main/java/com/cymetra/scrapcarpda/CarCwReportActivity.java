/*
 * Builds a 产成品 stock movement report over a chosen date range. Two date text views open pickers,
 * and two picker activities return an optional inventory item and warehouse whose codes go into a
 * filter clause. query hands off to showTable, which calls sp_Rep_SFC on a worker thread. It then
 * posts to the table, on the UI thread, a header row, one row per result, a totals row and a blank
 * row. The dates, codes and names live in fields and views that onActivityResult and the date
 * listeners fill before the query runs.
 */
package com.cymetra.scrapcarpda;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import util.DBUtil;
import util.Util;

public class CarCwReportActivity extends UserBaseActive {
    TableLayout report_table;
    EditText edit_inventory;
    EditText edit_warehouse;
    /**
     * Filled from picker results: invCode and cWhCode feed the SQL filter, while the names only
     * label the text boxes.
     */
    String invCode, invName, invStd, cWhCode;
    private TextView tvddate1, tvddate2;
    /**
     * Today's date, captured once in onCreate and used as the starting point of both pickers;
     * month is zero-based, as Calendar returns it.
     */
    private int year, month, day;
    private Calendar cal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_cw_report);

        getDate();

        tvddate1 = findViewById(R.id.tvddate1);
        tvddate1.setOnClickListener(this::onClick);
        tvddate2 = findViewById(R.id.tvddate2);
        tvddate2.setOnClickListener(this::onClick);

        report_table = findViewById(R.id.report_table);

        TextView title = findViewById(R.id.text_title);
        title.setText("产物报表");

        edit_inventory = findViewById(R.id.select_inventory);
        edit_warehouse = findViewById(R.id.select_warehouse);
    }

    private void getDate() {
        cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);//获取年月日
        Log.i("wxy", "year" + year);
        month = cal.get(Calendar.MONTH);//获取到的月份是从0开始计数
        day = cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Doubles each single quote so that the value stays inside one quoted SQL literal once it is
     * put into the filter text; for example, a'b becomes a''b, and null stays null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public void openWarehouseSelect(View view) {
        Intent intent = new Intent(this, SelectWarehouseActivity.class);
        startActivityForResult(intent, SelectWarehouseActivity.ACTIVITY_WAREHOUSE);
    }

    public void openSelectInventory(View view) {
        Intent intent = new Intent(this, SelectInventoryActivity.class);
        startActivityForResult(intent, SelectInventoryActivity.ACTIVITY_INVENTORY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK answers are used; a cancelled picker leaves the earlier codes and text in
        // place.
        if (requestCode == SelectInventoryActivity.ACTIVITY_INVENTORY && resultCode == RESULT_OK) {
            invCode = Objects.requireNonNull(data.getExtras()).getString("Invcode");
            invName = Objects.requireNonNull(data.getExtras()).getString("InvName");
            invStd = Objects.requireNonNull(data.getExtras()).getString("InvStd");
            edit_inventory.setText(invName + invStd);
        } else if (requestCode == SelectWarehouseActivity.ACTIVITY_WAREHOUSE && resultCode == RESULT_OK) {
            cWhCode = Objects.requireNonNull(data.getExtras()).getString("cWhCode");
            String cWhName = Objects.requireNonNull(data.getExtras()).getString("cWhName");
            edit_warehouse.setText(cWhName);
        }
    }

    /**
     * DatePicker months are zero-based, so 1 is added: month index 2 with day 5 is shown as
     * year-3-5, with no zero padding.
     */
    DatePickerDialog.OnDateSetListener myDateListener1 = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            tvddate1.setText(year + "-" + (month + 1) + "-" + day);
        }
    };
    DatePickerDialog.OnDateSetListener myDateListener2 = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            tvddate2.setText(year + "-" + (month + 1) + "-" + day);
        }
    };

    /**
     * Each tap opens a new dialog that starts at the date captured in onCreate, not at the date
     * currently shown.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvddate1:
                DatePickerDialog dialog = new DatePickerDialog(this, -3, myDateListener1, year, month, day);
                dialog.show();
                break;
            case R.id.tvddate2:
                dialog = new DatePickerDialog(this, -3, myDateListener2, year, month, day);
                dialog.show();
                break;
        }
    }

    public void query(View view) {
        showTable(view);
    }

    public void showTable(View view) {
        // Both dates are required, while the inventory and warehouse filters are optional.
        if (tvddate1.getText().toString().equals("")) {
            Util.showToast(this, "开始日期不能为空！");
            return;
        }
        if (tvddate2.getText().toString().equals("")) {
            Util.showToast(this, "结束日期不能为空！");
            return;
        }

        hud.setLabel(null).show();
        new Thread(() -> {
            Connection con = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                String beginDate = tvddate1.getText().toString();
                String endDate = tvddate2.getText().toString();

                // Parsing and re-formatting normalise the picker text, so year-3-5 becomes
                // year-03-05. The range then runs from 00:00:00 on the first day to 23:59:59 on
                // the last day.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                Date d1 = simpleDateFormat.parse(beginDate);
                Date d2 = simpleDateFormat.parse(endDate);
                beginDate = simpleDateFormat.format(d1) + " 00:00:00";
                endDate = simpleDateFormat.format(d2) + " 23:59:59";

                String cffw_where = "";
                // A filter is added only when its box shows text, and it uses the stored code
                // rather than the displayed name. With both set, the clause reads " and
                // cInvCode='…' and cWHCode='…'".
                if (!edit_inventory.getText().toString().equals(""))
                    cffw_where += " and cInvCode='" + escapeLiteral(invCode) + "'";

                if (!edit_warehouse.getText().toString().equals(""))
                    cffw_where += " and cWHCode='" + escapeLiteral(cWhCode) + "'";

                con = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);

                // In order, the procedure gets a fixed '1', the two range ends, an extra select
                // list, the filter clause, a matching extra group-by list and the category 产成品.
                String sql = "exec sp_Rep_SFC '1',?,?,?,?,?,?";
                stmt = con.prepareStatement(sql);
                stmt.setString(1, beginDate);
                stmt.setString(2, endDate);
                // These aliases must match the column names read from each row below; parameter 5
                // repeats the same columns without aliases.
                stmt.setString(3, ",b.Invstd as 存货规格,b.InvCode as 存货编码,b.cWhName as 仓库");
                stmt.setString(4, cffw_where);
                stmt.setString(5, ",b.Invstd,b.InvCode,b.cWhName");
                stmt.setString(6, "产成品");
                rs = stmt.executeQuery();

                TableRow tableHeader = new TableRow(getApplicationContext());
                tableHeader.setBackgroundColor(Color.parseColor("#255D75"));
                tableHeader.addView(getTableTextView("存货名称"));
                tableHeader.addView(getTableTextView("存货规格"));
                tableHeader.addView(getTableTextView("存货编码"));
                tableHeader.addView(getTableTextView("仓库"));
                tableHeader.addView(getTableTextView("期初结存_数量"));
                tableHeader.addView(getTableTextView("期初结存_重量"));
                tableHeader.addView(getTableTextView("本期入库_数量"));
                tableHeader.addView(getTableTextView("本期入库_重量"));
                tableHeader.addView(getTableTextView("本期出库_数量"));
                tableHeader.addView(getTableTextView("本期出库_重量"));
                tableHeader.addView(getTableTextView("期末结存_数量"));
                tableHeader.addView(getTableTextView("期末结存_重量"));

                // The old table is cleared in the same UI task that adds the header, so a repeated
                // query never leaves earlier rows above the new header.
                runOnUiThread(() -> {
                    report_table.removeAllViews();
                    report_table.addView(tableHeader);
                });

                // Running totals of the eight numeric columns, shown in the totals row.
                double q1 = 0.0;
                double q2 = 0.0;
                double q3 = 0.0;
                double q4 = 0.0;
                double q5 = 0.0;
                double q6 = 0.0;
                double q7 = 0.0;
                double q8 = 0.0;

                while (rs.next()) {
                    TableRow tableRow = new TableRow(getApplicationContext());
                    tableRow.addView(getTableTextView(rs.getString("存货名称")));
                    tableRow.addView(getTableTextView(rs.getString("存货规格")));
                    tableRow.addView(getTableTextView(rs.getString("存货编码")));
                    tableRow.addView(getTableTextView(rs.getString("仓库")));
                    tableRow.addView(getTableTextView(rs.getString("期初结存_数量")));
                    tableRow.addView(getTableTextView(rs.getString("期初结存_重量")));
                    tableRow.addView(getTableTextView(rs.getString("本期入库_数量")));
                    tableRow.addView(getTableTextView(rs.getString("本期入库_重量")));
                    tableRow.addView(getTableTextView(rs.getString("本期出库_数量")));
                    tableRow.addView(getTableTextView(rs.getString("本期出库_重量")));
                    tableRow.addView(getTableTextView(rs.getString("期末结存_数量")));
                    tableRow.addView(getTableTextView(rs.getString("期末结存_重量")));

                    // getDouble returns 0 for SQL NULL, so empty cells add nothing; for example,
                    // weights 2.5 and 3 give q4 = 5.5.
                    q1 += rs.getDouble("期初结存_数量");
                    q2 += rs.getDouble("期初结存_重量");
                    q3 += rs.getDouble("本期入库_数量");
                    q4 += rs.getDouble("本期入库_重量");
                    q5 += rs.getDouble("本期出库_数量");
                    q6 += rs.getDouble("本期出库_重量");
                    q7 += rs.getDouble("期末结存_数量");
                    q8 += rs.getDouble("期末结存_重量");

                    // Each row is posted separately and queued behind the earlier posts, so the
                    // display order follows the result order.
                    runOnUiThread(() -> report_table.addView(tableRow));
                }

                // The first four cells are blank so the totals line up under the numeric columns;
                // String.valueOf prints whole sums with .0, such as 4.0.
                TableRow totalsRow = new TableRow(getApplicationContext());
                totalsRow.addView(getTableTextView(""));
                totalsRow.addView(getTableTextView(""));
                totalsRow.addView(getTableTextView(""));
                totalsRow.addView(getTableTextView(""));
                totalsRow.addView(getTableTextView(String.valueOf(q1)));
                totalsRow.addView(getTableTextView(String.valueOf(q2)));
                totalsRow.addView(getTableTextView(String.valueOf(q3)));
                totalsRow.addView(getTableTextView(String.valueOf(q4)));
                totalsRow.addView(getTableTextView(String.valueOf(q5)));
                totalsRow.addView(getTableTextView(String.valueOf(q6)));
                totalsRow.addView(getTableTextView(String.valueOf(q7)));
                totalsRow.addView(getTableTextView(String.valueOf(q8)));
                runOnUiThread(() -> report_table.addView(totalsRow));

                //空行
                TableRow blankRow = new TableRow(getApplicationContext());
                blankRow.addView(getTableTextView(""));
                runOnUiThread(() -> report_table.addView(blankRow));

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a date that fails to parse, is shown as an alert, and
                // rows already posted stay in the table.
                Util.showAlertDialog(this, e.getMessage());
            } finally {
                DBUtil.close(rs, stmt, con);
            }
            // Runs after both the success path and the error path, so the progress display always
            // closes.
            hud.dismiss();
        }).start();
    }
}
