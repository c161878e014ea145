/*
 * Records, or cancels, dismantling (拆解) of the car loaded by the last search, using the DisTime
 * and DisMaker columns of its c_RdRecordWeight row. confirm maps the checked radio button to
 * optype 0 (dismantle) or 1 (cancel). A worker thread then reads the row, refuses when DisMaker
 * already shows the opposite state, and otherwise runs a single update. The flow matches the
 * destruction screen, but without photos or transactions.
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

import util.DBUtil;
import util.Util;

//车辆拆解
public class CarDismantActivity extends UserBaseActive {
    RadioGroup pre_flag;
    RadioButton pre_flag0, pre_flag1;

    // 加载布局文件
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_dismant);
        ((TextView)findViewById(R.id.text_title)).setText("车辆拆解");
        // 连接扫描画面
        edit_search = findViewById(R.id.search);
        edit_search.setOnKeyListener(this::carSearch2);
        pre_flag = findViewById(R.id.pre_flag);
        pre_flag0 = findViewById(R.id.pre_flag0);
        pre_flag1 = findViewById(R.id.pre_flag1);
    }

    // 从扫描画面返回
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //视频扫描标签画面返回
        if (requestCode == 999 && resultCode == RESULT_OK) {
            String barCode = ReCodeing(data.getStringExtra("SCAN_RESULT"));
            edit_search.setText(barCode);
            // A scan result fills the search box and loads the car with carSearch(barCode, 2), the
            // same call made by the other car screens.
            carSearch(barCode,2);
        }
    }

    /**
     * When no operation is checked, it returns before the progress dialog is shown or a thread is
     * started.
     */
    public void confirm(View v) {
        int optype;
        // 检查选择的操作类型
        if (pre_flag0.isChecked()) {
            optype=0;
        } else if (pre_flag1.isChecked()) {
            optype=1;
        } else {
            Util.showAlertDialog(this, "请选择操作");
            return;
        }
        //创建线程
        hud.setLabel(null).show();
        new Thread(() -> {
            try {
                // 创建数据库连接
                Connection conn = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                // 查询车辆入库信息
                PreparedStatement pst = conn.prepareStatement("Select * from dbo.c_RdRecordWeight where ID = ?");
                pst.setInt(1, current_car.getId());
                ResultSet rs = pst.executeQuery();
                // 检查车辆是否登记
                if (!rs.next()) {
                    Util.showToast(this, "获取车辆入库信息失败");
                } else {
                    String disMaker = rs.getString("DisMaker");
                    if(optype==0) {
                        // A null or empty DisMaker means not yet dismantled; any other value
                        // blocks a repeat.
                        if (disMaker != null && !disMaker.equals("")) {
                            Util.showAlertDialog(this, "该车辆已经拆解");
                        } else {// 车辆拆解
                            // DisTime is written as server time in Convert style 120 text, and
                            // DisMaker as the logged-in user_id.
                            pst = conn.prepareStatement("Update c_RdRecordWeight set DisTime=Convert(varchar(20),GETDATE(),120),DisMaker=? where ID=?");
                            pst.setString(1, user_id);
                            pst.setInt(2, current_car.getId());
                            //修改车辆拆解信息
                            if (pst.executeUpdate() > 0) {
                                Util.showAlertDialog(this, "车辆拆解成功");
                            } else {
                                Util.showToast(this, "车辆拆解失败");
                            }
                        }
                    }else {//操作类型为取消拆解
                        if(disMaker == null || disMaker.equals("")){
                            Util.showAlertDialog(this, "该车辆还未拆解，无法取消");
                        }else{
                            // Cancelling sets DisTime to NULL and DisMaker to an empty string,
                            // which the check above reads as not dismantled.
                            pst = conn.prepareStatement("Update c_RdRecordWeight set DisTime=NULL,DisMaker='' where ID=?");
                            pst.setInt(1, current_car.getId());
                            //修改车辆拆解信息
                            if (pst.executeUpdate() > 0) {
                                Util.showAlertDialog(this, "取消拆解成功");
                            } else {
                                Util.showToast(this, "取消拆解失败");
                            }
                        }
                    }
                }
                // These closes run only when no exception was thrown; pst here is the last
                // statement prepared.
                rs.close();
                pst.close();
                conn.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any exception, including one from a car not yet loaded, ends as a toast with its
                // message, and the dialog below is still dismissed.
                Util.showToast(this, ex.getMessage());
            }
            //关闭等待画面
            hud.dismiss();
        }).start();//启动线程
    }
}
