/*
 * Shows every production piece recorded on one chosen day, today by default, as a table of
 * barcode, car number, car type, employee, time and workshop. onCreate and openDatePicker both set
 * cur_year, cur_month and cur_day and then call getRecord. getRecord queries on a worker thread
 * and posts the header row and then each data row to the UI thread. Rows join zy_MFG_Process with
 * c_RdRecordWeight on barcode, so a piece without a matching weigh-in record is not listed.
 */
package com.cymetra.scrapcarpda;

import android.app.DatePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.util.TypedValue;

import data.ProductionRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import util.DBUtil;
import util.Util;

public class CarProductionRecordActivity extends UserBaseActive {

    EditText edit_date;
    TableLayout record_table;
    /**
     * The selected day, with cur_month kept 1-based so that January is 1. getRecord builds its
     * query bounds from these three fields.
     */
    int cur_year;
    int cur_month;
    int cur_day;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_production_record);
        edit_date = findViewById(R.id.date);
        record_table = findViewById(R.id.record_table);
        record_table.setStretchAllColumns(true);
        Calendar c = Calendar.getInstance();
        cur_year = c.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, hence the + 1. The text is not zero-padded, so month index
        // 2 with day 5 gives Y-3-5.
        cur_month = c.get(Calendar.MONTH) + 1;
        cur_day = c.get(Calendar.DAY_OF_MONTH);
        edit_date.setText(cur_year + "-" + cur_month + "-" + cur_day);
        getRecord();
    }

    public void openDatePicker(View view) {
        DatePickerDialog.OnDateSetListener listener = (picker, year, month, dayOfMonth) -> {
            cur_year = year;
            cur_month = month + 1;
            cur_day = dayOfMonth;
            edit_date.setText(cur_year + "-" + cur_month + "-" + cur_day);
            getRecord();
        };
        // DatePickerDialog also takes a zero-based month, so one is subtracted when the dialog
        // opens and added back in the listener.
        new DatePickerDialog(this,
                listener, cur_year, cur_month - 1, cur_day).show();
    }

    public void getRecord() {
        hud.setLabel(null).show();
        new Thread(() -> {
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet result = null;
            try {
                conn = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                ps = conn.prepareStatement("SELECT mp.Barcode,mp.CarNo,mp.Emp_Name,mp.MakeTime,mp.WorkShop,rw.CarType FROM zy_MFG_Process mp inner join c_RdRecordWeight rw on rw.Barcode = mp.Barcode WHERE MakeTime BETWEEN ? AND ?");
                // The bounds run from 00:00:00 to 23:59:59 of the chosen day, built in the same
                // unpadded format and passed as text for the server to compare with MakeTime.
                ps.setString(1, cur_year + "-" + cur_month + "-" + cur_day + " 00:00:00");
                ps.setString(2, cur_year + "-" + cur_month + "-" + cur_day + " 23:59:59");
                result = ps.executeQuery();

                // The header is posted before any data row. Runnables posted from this one thread
                // run in posting order, so the old table is cleared and the header stays first.
                runOnUiThread(() -> {
                    record_table.removeAllViews();
                    TableRow tableRow = new TableRow(getApplicationContext());
                    tableRow.setBackgroundColor(Color.parseColor("#255D75"));
                    TextView textView = getTableTextView();
                    textView.setText("条形码");
                    tableRow.addView(textView);
                    textView = getTableTextView();
                    textView.setText("车牌号");
                    tableRow.addView(textView);
                    textView = getTableTextView();
                    textView.setText("车型");
                    tableRow.addView(textView);
                    textView = getTableTextView();
                    textView.setText("拆解人");
                    tableRow.addView(textView);
                    textView = getTableTextView();
                    textView.setText("拆解时间");
                    tableRow.addView(textView);
                    textView = getTableTextView();
                    textView.setText("拆解车间");
                    tableRow.addView(textView);
                    record_table.addView(tableRow);
                });

                // Each iteration creates its own record and TableRow, so the posted runnable still
                // shows this row's values after the cursor has moved on.
                while (result.next()) {
                    ProductionRecord record = new ProductionRecord();
                    record.setByResultSet(result);
                    TableRow tableRow = new TableRow(getApplicationContext());
                    // getRow is 1-based, so the second, fourth and later even rows get the darker
                    // background, while odd rows get no background here.
                    if (result.getRow() % 2 == 0) {
                        tableRow.setBackgroundColor(Color.parseColor("#012846"));
                    }
                    runOnUiThread(() -> {
                        TextView textView = getTableTextView();
                        textView.setText(record.getBarcode());
                        tableRow.addView(textView);
                        textView = getTableTextView();
                        textView.setText(record.getCarNo());
                        tableRow.addView(textView);
                        textView = getTableTextView();
                        textView.setText(record.getCarType());
                        tableRow.addView(textView);
                        textView = getTableTextView();
                        textView.setText(record.getEmpName());
                        tableRow.addView(textView);
                        textView = getTableTextView();
                        textView.setText(record.getMakeTime());
                        tableRow.addView(textView);
                        textView = getTableTextView();
                        textView.setText(record.getWorkShop());
                        tableRow.addView(textView);
                        record_table.addView(tableRow);
                    });
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                Util.showToast(this, exception.getMessage());
            } finally {
                DBUtil.close(result, ps, conn);
            }
            // Reached after the finally block, whether the query succeeded or threw.
            hud.dismiss();
        }).start();
    }

    /**
     * Builds one cell: white text at 20 sp, with padding in pixels of 30 at the start, 10 at the
     * end and 5 above and below.
     */
    public TextView getTableTextView() {
        TextView textView = new TextView(getApplicationContext());
        textView.setTextColor(Color.parseColor("#FFFFFF"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        textView.setPaddingRelative(30, 5, 10, 5);
        return textView;
    }

}
