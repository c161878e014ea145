/*
 * Moves the loaded car out of stock (出库) against a chosen 领料单, or returns it (退库), keeping that
 * 领料单's ckQuantity in step. The user loads a car by scan or search and picks a 领料单 in
 * SelectCarSRQActivity. onActivityResult accepts the 领料单 only when its car type and OperateType
 * match current_car, and then stores its iId and srqID. confirm requires that choice and a checked
 * operation, then scanout or scantk runs on a worker thread. Each reads the car's c_RdRecordWeight
 * row, checks its state, adds a c_RdRecordWeightIO record, updates the row and moves ckQuantity by
 * one.
 */
package com.cymetra.scrapcarpda;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Objects;

import util.DBUtil;
import util.Util;

//车辆出库
public class CarOutboundActivity extends UserBaseActive {
    /**
     * Shows the chosen 领料单's BillNo; it is set only when a returned 领料单 matches the car.
     */
    EditText edit_car_SRQ = null;
    /**
     * iId of the chosen 领料单. It is the key whose ckQuantity is adjusted, and the value confirm
     * tests to decide whether a 领料单 is chosen.
     */
    String car_SRQ_iID = null;
    /**
     * srqID of the chosen 领料单. It is passed to JudgeCarCanOut, written to the car's srqID on 出库,
     * and compared with that column on 退库.
     */
    String car_SRQ_ID = null;
    RadioGroup pre_flag;
    RadioButton pre_flag0, pre_flag1;

    // 加载布局文件
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_outbound);
        ((TextView) findViewById(R.id.text_title)).setText("车辆出库");
        // 连接扫描画面
        edit_search = findViewById(R.id.search);
        edit_search.setOnKeyListener(this::carSearch2);
        edit_car_SRQ = findViewById(R.id.select_car_SRQ);
        pre_flag = findViewById(R.id.pre_flag);
        pre_flag0 = findViewById(R.id.pre_flag0);
        pre_flag1 = findViewById(R.id.pre_flag1);
    }

    //启动车辆领料单选择画面
    public void openSelectCarSRQ(View view) {
        Intent intent = new Intent(this, SelectCarSRQActivity.class);
        // The chosen 领料单 comes back in onActivityResult under the same ACTIVITY_CAR_SRQ request
        // code.
        startActivityForResult(intent, SelectCarSRQActivity.ACTIVITY_CAR_SRQ);
    }

    // 从扫描画面或领料单选择画面返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //视频扫描标签画面返回
        if (requestCode == 999 && resultCode == RESULT_OK) {
            String barCode = ReCodeing(data.getStringExtra("SCAN_RESULT"));
            edit_search.setText(barCode);
            carSearch(barCode,2);
        } else if (requestCode == SelectCarSRQActivity.ACTIVITY_CAR_SRQ && resultCode == RESULT_OK) {
            // requireNonNull throws if the result has no extras; each getString below still
            // returns null for a missing key.
            String iId = Objects.requireNonNull(data.getExtras()).getString("iId");
            String srqID = Objects.requireNonNull(data.getExtras()).getString("srqID");
            String cInvName = Objects.requireNonNull(data.getExtras()).getString("cInvName");
            String OperateType = Objects.requireNonNull(data.getExtras()).getString("OperateType");
            String BillNo = Objects.requireNonNull(data.getExtras()).getString("BillNo");
            // Both checks compare against current_car, so a car has to be loaded before a 领料单 is
            // picked. A mismatch leaves any earlier choice in place.
            if (cInvName != null && cInvName.equals(current_car.getInvName())) {
                if(OperateType!=null && OperateType.equals(current_car.getOperateType())) {
                    car_SRQ_iID = iId;
                    car_SRQ_ID = srqID;
                    edit_car_SRQ.setText(BillNo);
                }else{
                    Util.showAlertDialog(this, "领料单监销状态与车辆不一致");
                }
            } else {
                Util.showAlertDialog(this, "领料单车型与车辆不一致");
            }
        }
    }

    /**
     * An unchosen 领料单 is reported before a missing operation, because the 领料单 is checked first.
     */
    public void confirm(View v) {
        // 检查是否已选择领料单
        if (car_SRQ_iID != null && !car_SRQ_iID.equals("")) {
            if (pre_flag0.isChecked()) {
                scanout();
            } else if (pre_flag1.isChecked()) {
                scantk();
            } else {
                Util.showAlertDialog(this, "请选择操作");
            }
        } else {
            Util.showAlertDialog(this, "请选择领料单");
        }
    }

    //车辆出库操作
    public void scanout() {
        //创建线程
        new Thread(() -> {
            // These are declared outside the try so the finally can close them. pst is reused for
            // four statements and rs for two queries, so only the last of each reaches close.
            Connection conn = null;
            PreparedStatement pst = null, pst2 = null;
            ResultSet rs = null;
            try {
                // 创建数据库连接
                conn = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                // 查询车辆入库信息
                pst = conn.prepareStatement("Select * from dbo.c_RdRecordWeight where ID = ?");
                pst.setInt(1, current_car.getId());
                rs = pst.executeQuery();
                // 检查车辆是否登记
                if (!rs.next()) {
                    Util.showToast(this, "获取车辆入库信息失败");
                } else {
                    String outMaker = rs.getString("OutMaker");
                    // A non-empty OutMaker means the car is already out, so it is neither checked
                    // nor moved again.
                    if (outMaker != null && !outMaker.equals("")) {
                        Util.showAlertDialog(this, "该车辆已经出库");
                    } else {
                        //判断车辆是否可出库
                        pst = conn.prepareStatement("select dbo.JudgeCarCanOut(1,?,?) as reErr");
                        pst.setString(1, car_SRQ_ID);
                        pst.setInt(2, current_car.getcId());
                        rs = pst.executeQuery();
                        if (!rs.next()) {
                            Util.showToast(this, "获取车辆最新信息失败");
                        } else {
                            String reMsg = rs.getString("reErr");
                            if (!reMsg.equals("")) {
                                Util.showAlertDialog(this, reMsg);
                                // Returning here still runs the finally block, which closes the
                                // connection.
                                return;
                            }
                            //增加出入库记录
                            pst2 = conn.prepareStatement("insert into c_RdRecordWeightIO(cwID,opType,opTime,opMaker) values(?,1,Convert(varchar(20),getdate(),120),?)");
                            pst2.setInt(1, current_car.getId());
                            pst2.setString(2, user_id);
                            pst2.executeUpdate();
                            // 修改车辆出库信息
                            pst = conn.prepareStatement("Update c_RdRecordWeight set OutTime=GETDATE(),OutMaker=?,tkMaker='',ckWeight=yWeight,tkTime=NULL,srqID=? where ID=?");
                            pst.setString(1, user_id);
                            pst.setString(2, car_SRQ_ID);
                            pst.setInt(3, current_car.getId());
                            if (pst.executeUpdate() > 0) {
                                //出库成功后更新领料单出库数量
                                pst = conn.prepareStatement("Update c_CarSRQs set ckQuantity=ckQuantity+1 where iID=?");
                                pst.setString(1, car_SRQ_iID);
                                pst.executeUpdate();
                                Util.showAlertDialog(this, "出库成功");
                            } else {
                                Util.showToast(this, "出库失败");
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Util.showToast(this, ex.getMessage());
            } finally {
                // pst2 is still null when the flow stopped before the IO insert; it is handed to
                // DBUtil.close either way.
                DBUtil.close(rs, pst2, pst, conn);
            }
        }).start();//启动线程
    }

    //车辆退库操作
    public void scantk() {
        //创建线程
        new Thread(() -> {
            Connection conn = null;
            PreparedStatement pst = null, pst2 = null;
            ResultSet rs = null;
            try {
                // 创建数据库连接
                conn = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                // 查询车辆入库信息
                pst = conn.prepareStatement("Select OutMaker,isnull(DisMaker,'') as DisMaker,srqID from dbo.c_RdRecordWeight where ID = ?");
                pst.setInt(1, current_car.getId());
                rs = pst.executeQuery();
                // 检查车辆是否登记
                if (!rs.next()) {
                    Util.showToast(this, "获取车辆入库信息失败");
                } else {
                    String outMaker = rs.getString("OutMaker");
                    String disMaker = rs.getString("DisMaker");
                    // A dismantled car cannot be returned, whatever its out state.
                    if (!disMaker.equals("")) {
                        Util.showAlertDialog(this, "该车辆已经拆解不能退库");
                        return;
                    }
                    if (outMaker != null && !outMaker.equals("")) {
                        // Only the requisition the car went out on gets its count back.
                        if (!car_SRQ_ID.equals(rs.getString("srqID"))) {
                            Util.showAlertDialog(this, "领料单与车辆出库领料单不一致");
                            return;
                        }
                        //增加出入库记录
                        pst2 = conn.prepareStatement("insert into c_RdRecordWeightIO(cwID,opType,opTime,opMaker) values(?,2,Convert(varchar(20),getdate(),120),?)");
                        pst2.setInt(1, current_car.getId());
                        pst2.setString(2, user_id);
                        pst2.executeUpdate();
                        // 修改车辆出库信息
                        pst = conn.prepareStatement("Update c_RdRecordWeight set OutTime=NULL,OutMaker='',tkMaker=?,tkTime=getdate(),srqID=0,ckWeight=0 where ID=?");
                        pst.setString(1, user_id);
                        pst.setInt(2, current_car.getId());
                        if (pst.executeUpdate() > 0) {
                            //退库成功后更新领料单出库数量
                            pst = conn.prepareStatement("Update c_CarSRQs set ckQuantity=ckQuantity-1 where iID=?");
                            pst.setString(1, car_SRQ_iID);
                            pst.executeUpdate();
                            Util.showAlertDialog(this, "车辆退库成功");
                        } else {
                            Util.showToast(this, "车辆退库失败");
                        }
                    } else {
                        Util.showAlertDialog(this, "该车辆未出库");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Util.showToast(this, ex.getMessage());
            } finally {
                // Dismissing in the finally block also covers the early returns above.
                DBUtil.close(rs, pst2, pst, conn);
                //关闭等待画面
                hud.dismiss();
            }
        }).start();//启动线程
    }

    /**
     * Clears the BillNo text and car_SRQ_iID. confirm tests only car_SRQ_iID, so this alone forces
     * a new choice, while car_SRQ_ID keeps its old value until another 领料单 is picked.
     */
    @Override
    public void emptyData() {
        edit_car_SRQ.setText("");
        car_SRQ_iID = null;
    }
}
