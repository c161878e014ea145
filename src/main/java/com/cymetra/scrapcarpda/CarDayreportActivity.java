/*
 * Shows a daily car report for one date. The date text starts at today and can be changed with a
 * picker. query then runs the table function Get_CarDayReport with that text on a worker thread,
 * posts one row per result to the table on the UI thread, and ends with a blank row. Rows named as
 * the daily, monthly or yearly intake or dismantling totals, or as the car stock, get the header
 * background colour.
 */
package com.cymetra.scrapcarpda;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import util.DBUtil;
import util.Util;

public class CarDayreportActivity extends UserBaseActive {
    TableLayout report_table;
    private TextView tvddate;
    private int year, month, day;
    private Calendar cal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_dayreport);

        getDate();
        tvddate = findViewById(R.id.tvddate);
        tvddate.setOnClickListener(this::onClick);

        // The first text is built the same way as in the picker listener, with month plus one and
        // no zero padding, so both paths give the query the same format.
        Calendar cal = Calendar.getInstance();//获取年月日
        String yearText = String.valueOf(cal.get(Calendar.YEAR));
        String monthText = String.valueOf(cal.get(Calendar.MONTH) + 1);
        String dayText = String.valueOf(cal.get(Calendar.DATE));
        tvddate.setText(yearText + "-" + monthText + "-" + dayText);

        report_table = findViewById(R.id.report_table);

        TextView title = findViewById(R.id.text_title);
        title.setText("车辆日报");
    }

    private void getDate() {
        cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);//获取年月日
        Log.i("wxy", "year" + year);
        month = cal.get(Calendar.MONTH);//获取到的月份是从0开始计数
        day = cal.get(Calendar.DAY_OF_MONTH);
    }

    DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            tvddate.setText(year + "-" + (month + 1) + "-" + day);
        }
    };

    /**
     * The picker always opens at the date captured in onCreate, not at the date shown.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.tvddate) {
            DatePickerDialog dialog = new DatePickerDialog(this, -3, myDateListener, year, month, day);
            dialog.show();
        }
    }

    public void query(View view) {
        showTable(view);
    }

    public void showTable(View view) {
        hud.setLabel(null).show();
        new Thread(() -> {
            Connection con = null;
            PreparedStatement stmt = null;
            ResultSet rs = null;
            try {
                String beginDate = tvddate.getText().toString();
                con = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                String sql = "select InvName,InvStd,Quantity,iWeight from Get_CarDayReport(?)";
                stmt = con.prepareStatement(sql);
                // The date goes in exactly as displayed, such as year-3-5, with no parsing or
                // padding, unlike the range report.
                stmt.setString(1, beginDate);
                rs = stmt.executeQuery();

                // The clear is posted before any row, so the queued UI tasks run in order: clear,
                // the result rows, then the blank row.
                runOnUiThread(() -> report_table.removeAllViews());
                while (rs.next()) {
                    TableRow tableRow = new TableRow(getApplicationContext());

                    String invName = rs.getString("InvName");
                    String invStd = rs.getString("InvStd");
                    String quantity = rs.getString("Quantity");
                    String iWeight = rs.getString("iWeight");

                    tableRow.addView(getTableTextView(invName));
                    tableRow.addView(getTableTextView(invStd));
                    tableRow.addView(getTableTextView(quantity));
                    tableRow.addView(getTableTextView(iWeight));

                    // InvName is compared directly, so a NULL name throws; the exception ends the
                    // loop in the catch block and is shown as an alert.
                    if (invName.equals("日入库量") || invName.equals("月入库量") ||
                            invName.equals("年入库量") || invName.equals("日拆解量") ||
                            invName.equals("月拆解量") || invName.equals("年拆解量") ||
                            invName.equals("车辆库存")) {
                        tableRow.setBackgroundColor(Color.parseColor("#255D75"));
                    }

                    if (invName.equals("合计")) {

                    }

                    runOnUiThread(() -> report_table.addView(tableRow));
                }
                //添加空行
                TableRow tableRow = new TableRow(getApplicationContext());
                tableRow.addView(getTableTextView(""));
                runOnUiThread(() -> report_table.addView(tableRow));

            } catch (Exception e) {
                e.printStackTrace();
                // Errors appear as an alert, and hud is still dismissed after the finally block
                // closes the resources.
                Util.showAlertDialog(this, e.getMessage());
            } finally {
                DBUtil.close(rs, stmt, con);
            }
            hud.dismiss();
        }).start();
    }
}
