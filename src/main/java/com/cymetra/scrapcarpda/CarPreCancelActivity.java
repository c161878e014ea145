/*
 * Clears the pre-processing mark on the weighing record of the searched car, the cancel-only
 * counterpart of CarPreActivity. A car is chosen through the inherited carSearch2 key listener or
 * a scan result run through ReCodeing and carSearch in mode 2, and confirm then works on
 * current_car's ID. It reads PreHandler first and updates only when it is non-empty, so a car that
 * was never pre-processed gets a message instead of a write.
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

import util.DBUtil;
import util.Util;

public class CarPreCancelActivity extends UserBaseActive {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_pre_cancel);

        TextView text_title = findViewById(R.id.text_title);
        text_title.setText("取消预处理");

        edit_search = findViewById(R.id.search);
        edit_search.setOnKeyListener(this::carSearch2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 999 && resultCode == RESULT_OK) {
            String contents = data.getStringExtra("SCAN_RESULT");
            contents = ReCodeing(contents);
            edit_search.setText(contents);

            carSearch(contents, 2);
        }

    }

    public void confirm(View view) {
        hud.setLabel(null).show();
        new Thread(()->{
            Connection connection = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                connection = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                // Reading first lets the update be skipped for a car whose PreHandler is already
                // empty.
                ps = connection.prepareStatement("Select * from dbo.c_RdRecordWeight where ID = ?");
                ps.setInt(1, current_car.getId());
                rs = ps.executeQuery();
                if(!rs.next()){
                    Util.showToast(this, "获取车辆入库信息失败");
                }else{
                        String PreHandler = rs.getString("PreHandler");
                        if(PreHandler != null && !PreHandler.equals("")){
                            // PreHandleTime goes to NULL and PreHandler to an empty string, the
                            // values the check above treats as unset, so tapping again reaches the
                            // not-pre-processed message.
                            ps = connection.prepareStatement("Update c_RdRecordWeight set PreHandleTime=NULL,PreHandler='' where ID=?");
                            ps.setInt(1, current_car.getId());

                            // The returned row count is zero when no row with this ID was updated.
                            if (ps.executeUpdate() > 0) {
                                Util.showAlertDialog(this, "取消预处理成功");
                            }else {
                                Util.showToast(this, "取消预处理失败");
                            }
                        }else{
                            Util.showAlertDialog(this, "该车辆还未预处理");
                        }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(this, e.getMessage());
            } finally {
                DBUtil.close(rs, ps, connection);
            }
            // hud is dismissed on the worker thread once the result set, statement and connection
            // are closed.
            hud.dismiss();
        }).start();
    }
}
