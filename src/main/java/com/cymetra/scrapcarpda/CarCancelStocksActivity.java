/*
 * Returns a scrapped car that has already gone out of stock. The car is looked up from the search
 * box or from a scan through the base class's carSearch methods, which set current_car. A
 * requisition is then chosen in SelectCarSRQActivity and kept only if it matches that car. confirm
 * then checks, on a worker thread, that the car's weight record went out on that same requisition.
 * It clears the record's out-of-stock fields, can log an IO record, and takes one off the
 * requisition line's ckQuantity.
 */
package com.cymetra.scrapcarpda;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Objects;

import util.DBUtil;
import util.Util;

/**
 * 报废车辆退库
 */
public class CarCancelStocksActivity extends UserBaseActive {
    /**
     * Holds the iID and ID of the chosen requisition. They are set only when the requisition's model
     * and OperateType match the loaded car, and emptyData clears the iID.
     */
    EditText edit_car_SRQ = null;
    String car_SRQ_iID = null;
    String car_SRQ_ID = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_cancel_stocks);
        TextView title = findViewById(R.id.text_title);
        title.setText("报废汽车退库");

        edit_search = findViewById(R.id.search);
        edit_search.setOnKeyListener(this::carSearch2);

        edit_car_SRQ = findViewById(R.id.select_car_SRQ);
    }

    /**
     * Starts the requisition picker; its answer arrives in onActivityResult under
     * SelectCarSRQActivity.ACTIVITY_CAR_SRQ.
     */
    public void openSelectCarSRQ(View view) {
        Intent intent = new Intent(this, SelectCarSRQActivity.class);
        startActivityForResult(intent, SelectCarSRQActivity.ACTIVITY_CAR_SRQ);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 999 brings back a scan in SCAN_RESULT. It is passed through ReCodeing,
        // shown in the search box and looked up with carSearch mode 2.
        if (requestCode == 999 && resultCode == RESULT_OK) {
            String scanResult = data.getStringExtra("SCAN_RESULT"); // 获得解析结果
            String barcode = ReCodeing(scanResult);
            edit_search.setText(barcode);
            carSearch(barcode,2);

        } else if (requestCode == SelectCarSRQActivity.ACTIVITY_CAR_SRQ && resultCode == RESULT_OK) {
            String iID = Objects.requireNonNull(data.getExtras()).getString("iId");
            String srqID = Objects.requireNonNull(data.getExtras()).getString("srqID");
            String invName = Objects.requireNonNull(data.getExtras()).getString("cInvName");
            String OperateType = Objects.requireNonNull(data.getExtras()).getString("OperateType");
            String BillNo = Objects.requireNonNull(data.getExtras()).getString("BillNo");

            // Both checks compare against current_car, so a car must be loaded before a
            // requisition is picked. On a mismatch the dialog shows and any earlier selection
            // stays unchanged.
            if (invName == null || !invName.equals(current_car.getInvName())) {
                Util.showAlertDialog(this, "领料单车型与车辆不一致");
                return;
            }
            if (OperateType == null || !OperateType.equals(current_car.getOperateType())) {
                Util.showAlertDialog(this, "领料单监销状态与车辆不一致");
                return;
            }

            car_SRQ_iID = iID;
            car_SRQ_ID = srqID;
            edit_car_SRQ.setText(BillNo);
        }
    }

    public void confirm(View view) {
        // A null or empty iID stops confirm, which covers both a fresh screen and one reset by
        // emptyData.
        if (car_SRQ_iID == null || car_SRQ_iID.equals("")) {
            Util.showAlertDialog(this, "请选择领料单");
            return;
        }
        hud.setLabel(null).show();
        new Thread(() -> {
            Connection con = null;
            PreparedStatement stmt = null, stmt2 = null;
            ResultSet rs = null;
            try {
                // Every step uses this one connection off the UI thread, and outcomes are reported
                // through Util dialogs and toasts.
                con = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                stmt = con.prepareStatement("Select * from dbo.c_RdRecordWeight where ID = ?");
                stmt.setInt(1,current_car.getId());
                rs = stmt.executeQuery();
                // The weight record is found by the car's ID; if there is no row, only a toast is
                // shown and nothing is written.
                if (!rs.next()) {
                    Util.showToast(this, "获取车辆入库信息失败");
                } else {
                    String OutMaker = rs.getString("OutMaker");
                    if (OutMaker == null || OutMaker.equals("")) {
                        Util.showAlertDialog(this, "该车辆未出库");
                    } else if (!car_SRQ_ID.equals(rs.getString("srqID"))) {
                        // Only the requisition the car went out on gets its count back.
                        Util.showAlertDialog(this, "领料单与车辆出库领料单不一致");
                    } else {
                        // The IO row (opType 2, server time in style 120) is written only when the
                        // named setting returns true, and it goes in before the weight record is
                        // reset.
                        if(getReferByName("车辆扫描退库是否生成退库记录")){
                            String sql = "insert into c_RdRecordWeightIO(cwID,opType,opTime,opMaker) values("
                                    +"?,2,Convert(varchar(20),getdate(),120),?)";
                            stmt2 = con.prepareStatement(sql);
                            stmt2.setInt(1,current_car.getId());
                            stmt2.setString(2,user_id);
                            stmt2.executeUpdate();
                        }

                        // The first statement is closed before the variable is reused, because
                        // finally closes only what stmt points to last.
                        stmt.close();
                        // Clears the out time, out maker, requisition and out weight, and records
                        // who returned the car and when.
                        stmt = con.prepareStatement("Update c_RdRecordWeight set OutTime=NULL,OutMaker='',tkMaker=?"
                                +",tkTime=getdate(),srqID=0,ckWeight=0 where ID=?");
                        stmt.setString(1,user_id);
                        stmt.setInt(2,current_car.getId());
                        // The requisition count drops only when the weight record really changed;
                        // for example, ckQuantity 5 becomes 4 for the chosen iID.
                        if(stmt.executeUpdate() > 0){
                            stmt.close();
                            stmt = con.prepareStatement("Update c_CarSRQs set ckQuantity=ckQuantity-1 where iID=?");
                            stmt.setString(1,car_SRQ_iID);
                            stmt.executeUpdate();
                            Util.showAlertDialog(this, "车辆退库成功");
                        }else
                            Util.showToast(this, "车辆退库失败");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(this, e.getMessage());
            } finally {
                DBUtil.close(rs, stmt2, stmt, con);
            }
            hud.dismiss();
        }).start();
    }

    /**
     * Resets the requisition box and iID, so the next car needs a new selection before confirm
     * will pass.
     */
    @Override
    public void emptyData(){
        edit_car_SRQ.setText("");
        car_SRQ_iID = null;
    }
}
