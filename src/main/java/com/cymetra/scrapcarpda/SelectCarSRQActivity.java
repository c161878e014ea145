/*
 * Lists the audited material requisition lines that are not yet finished as a table built on a
 * worker thread. Rows are posted to the UI thread one at a time. Tapping a row returns that
 * requisition's ID, line ID, model, supervision type and bill number to the caller via setResult
 * and closes the screen.
 */
package com.cymetra.scrapcarpda;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import util.DBUtil;
import util.Util;

public class SelectCarSRQActivity extends UserBaseActive {

    /**
     * Callers use this request code to recognise the result of this screen.
     */
    public static final int ACTIVITY_CAR_SRQ = 100;
    TableLayout car_SQR_table;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_car_srq);
        car_SQR_table = findViewById(R.id.car_SQR_table);
        getCarSRQ();
    }

    public void getCarSRQ() {
        hud.setLabel(null).show();
        new Thread(() -> {
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                conn = DBUtil.getSQLConnection(SelectCarSRQActivity.this, DBUtil.DATA_DB);
                // Header and line tables are joined, keeping only lines with an empty or null
                // finishman whose header has a non-empty Auditor.
                ps = conn.prepareStatement("select sr.ID,iID,BillNo,WorkShop,cInvName,OperateType,Quantity,ckQuantity" +
                        " from c_CarSRQ sr inner join c_CarSRQs srs on sr.ID=srs.ID where isnull(finishman,'')='' and sr.Auditor<>'';");
                rs = ps.executeQuery();

                // The header row is built off the UI thread, but it is attached on the UI thread
                // after removeAllViews, so a reload does not duplicate rows.
                TableRow tabs_rows = new TableRow(getApplicationContext());
                tabs_rows.setBackgroundColor(Color.parseColor("#255D75"));
                tabs_rows.addView(getTableTextView("领料单号"));
                tabs_rows.addView(getTableTextView("车间"));
                tabs_rows.addView(getTableTextView("车型"));
                tabs_rows.addView(getTableTextView("是否监销"));
                tabs_rows.addView(getTableTextView("计划数量"));
                tabs_rows.addView(getTableTextView("实际领料数量"));
                runOnUiThread(() -> {
                    car_SQR_table.removeAllViews();
                    car_SQR_table.addView(tabs_rows);
                });

                while (rs.next()) {
                    TableRow tab_row = new TableRow(getApplicationContext());
                    // The values are copied into locals because the ResultSet has moved on by the
                    // time a row is tapped.
                    String srqID = rs.getString("ID");
                    String iID = rs.getString("iID");
                    String cInvName = rs.getString("cInvName");
                    String OperateType = rs.getString("OperateType");
                    String BillNo = rs.getString("BillNo");
                    tab_row.setOnClickListener(view -> {
                        Intent intent = new Intent();
                        intent.putExtra("srqID", srqID);
                        intent.putExtra("iId", iID);
                        intent.putExtra("cInvName", cInvName);	//车型
                        intent.putExtra("OperateType", OperateType);	//监销
                        intent.putExtra("BillNo", BillNo);
                        setResult(RESULT_OK, intent);
                        finish();
                    });
                    // getRow is 1-based, so the 2nd, 4th and later even rows get the darker
                    // background.
                    if (rs.getRow() % 2 == 0) {
                        tab_row.setBackgroundColor(Color.parseColor("#012846"));
                    }
                    tab_row.addView(getTableTextView(rs,"BillNo"));
                    tab_row.addView(getTableTextView(rs,"WorkShop"));
                    tab_row.addView(getTableTextView(rs,"cInvName"));
                    tab_row.addView(getTableTextView(rs,"OperateType"));
                    tab_row.addView(getTableTextView(rs,"Quantity"));
                    tab_row.addView(getTableTextView(rs,"ckQuantity"));
                    runOnUiThread(() -> car_SQR_table.addView(tab_row));
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(SelectCarSRQActivity.this, e.getMessage());
            } finally {
                DBUtil.close(rs, ps, conn);
            }
            // The hud is dismissed whether the query succeeded or failed.
            hud.dismiss();
        }).start();
    }
}
