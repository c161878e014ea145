/*
 * Shows a dashboard of recovered-vehicle counts per status and opens the matching record list when
 * a status is tapped. showData fetches rows of ItemName and Quantity from the database function
 * Get_CarMapData on a background thread, with the hud shown until it finishes. It routes each
 * quantity to the TextView for that item name. goCarList passes the tapped view's tag as the
 * "carstatus" extra to CarRdlistActivity.
 */
package com.cymetra.scrapcarpda;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import util.DBUtil;
import util.Util;

public class CarStatusmap extends UserBaseActive {
    private TextView tv_totalqty;
    private TextView tv_noauditqty;
    private TextView tv_goodqty;
    private TextView tv_badqty;
    private TextView tv_commqty;
    private TextView tv_cancelqty;
    private TextView tv_JXqty;
    private TextView tv_FJXqty;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_statusmap);

        TextView text_title=findViewById(R.id.text_title);
        text_title.setText("回收记录");

        tv_totalqty=findViewById(R.id.tv_totalqty);
        tv_noauditqty=findViewById(R.id.tv_noauditqty);
        tv_goodqty=findViewById(R.id.tv_goodqty);
        tv_badqty=findViewById(R.id.tv_badqty);
        tv_commqty=findViewById(R.id.tv_commqty);
        tv_cancelqty=findViewById(R.id.tv_cancelqty);
        tv_JXqty=findViewById(R.id.tv_JXqty);
        tv_FJXqty=findViewById(R.id.tv_FJXqty);

        showData();
    }

    public void showData() {
        // The hud is shown on the UI thread before the worker starts and is dismissed at the end
        // of the worker.
        hud.setLabel(null).show();
        new Thread(() -> {
            Connection con = null;
            PreparedStatement stmt = null;
            ResultSet rs_select = null;
            try {

                String Sql = "select * from Get_CarMapData('1')";
                con = DBUtil.getSQLConnection(CarStatusmap.this,DBUtil.DATA_DB);
                stmt = con.prepareStatement(Sql);
                rs_select = stmt.executeQuery();
                while (rs_select.next()) {
                    String key = rs_select.getString("ItemName");
                    final String value = rs_select.getString("Quantity");
                    // Item names that match no case are skipped. A null ItemName throws
                    // NullPointerException in the switch and ends up in the catch.
                    switch (key){
                        case "回收总数量":
                            // Each row posts its own UI update, capturing that row's final value,
                            // because TextViews can only be changed on the UI thread.
                            runOnUiThread(() -> tv_totalqty.setText(value));
                            break;
                        case "车辆总库":
                            runOnUiThread(() -> tv_noauditqty.setText(value));
                            break;
                        case "合格车辆库":
                            runOnUiThread(() -> tv_goodqty.setText(value));
                            break;
                        case "不合格车辆库":
                            runOnUiThread(() -> tv_badqty.setText(value));
                            break;
                        case "商务网站登记库":
                            runOnUiThread(() -> tv_commqty.setText(value));
                            break;
                        case "监销车辆库":
                            runOnUiThread(() -> tv_JXqty.setText(value));
                            break;
                        case "非监销车辆库":
                            runOnUiThread(() -> tv_FJXqty.setText(value));
                            break;
                        case "已注销库":
                            runOnUiThread(() -> tv_cancelqty.setText(value));
                            break;
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                Util.showAlertDialog(CarStatusmap.this, ex.getMessage());
            } finally {
                DBUtil.close(rs_select, stmt, con);
            }
            // This sits after the try/finally, so it runs after both success and a caught
            // exception.
            hud.dismiss();
        }).start();
    }

    //展示车辆
    public void goCarList(View view) {
        //车辆状态
        String carstatus=(String)view.getTag();
        // The tag is cast to String, so a view whose tag is not a String throws
        // ClassCastException, while a missing tag passes null on as the extra.
        Intent intent=new Intent(CarStatusmap.this, CarRdlistActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("carstatus",carstatus);
        startActivity( intent);
    }
}
