/*
 * Sets or clears the pre-processing mark on the weighing record of the car found by a search. The
 * car is chosen either through the inherited carSearch2 key listener on the search box or through
 * a scan result run through ReCodeing and carSearch in mode 2, and either way current_car must be
 * set before confirm. confirm reads the record's PreHandler, treats null or empty as not yet
 * pre-processed, and writes only when the requested change would alter that state.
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

public class CarPreActivity extends UserBaseActive {
    /**
     * confirm reads pre_flag0 and pre_flag1 directly: the first asks to set the mark, the second
     * to clear it.
     */
    RadioGroup pre_flag;
    RadioButton pre_flag0;
    RadioButton pre_flag1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_pre);

        TextView text_title = findViewById(R.id.text_title);
        text_title.setText("预处理");

        edit_search = findViewById(R.id.search);
        edit_search.setOnKeyListener(this::carSearch2);

        pre_flag = findViewById(R.id.pre_flag);
        pre_flag0 = findViewById(R.id.pre_flag0);
        pre_flag1 = findViewById(R.id.pre_flag1);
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
        // -1 stands for no choice; in that case the alert is shown and nothing is queried.
        int Pre_flag = -1;
        if(pre_flag0.isChecked())
            Pre_flag = 0;
        else if (pre_flag1.isChecked()) {
            Pre_flag = 1;
        } else{
            Util.showAlertDialog(this, "请选择操作");
            return;
        }

        // The result is copied because the worker lambda can only capture effectively final
        // locals.
        int finalPre_flag = Pre_flag;
        hud.setLabel(null).show();
        new Thread(()->{
            Connection connection = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                connection = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                // The record is read first, by current_car's ID, so the action can be refused when
                // it would change nothing.
                ps = connection.prepareStatement("Select * from dbo.c_RdRecordWeight where ID = ?");
                ps.setInt(1, current_car.getId());
                rs = ps.executeQuery();
                if(!rs.next()){
                    Util.showToast(this, "获取车辆入库信息失败");
                }else{
                    String PreHandler = rs.getString("PreHandler");
                    if(finalPre_flag == 0){
                        if(PreHandler != null && !PreHandler.equals("")){
                            Util.showAlertDialog(this, "该车辆已经预处理");
                        }else{
                            // Convert style 120 stores the time as text in the form yyyy-mm-dd
                            // hh:mi:ss, and PreHandler gets the inherited user_id.
                            ps = connection.prepareStatement("Update c_RdRecordWeight set PreHandleTime=Convert(varchar(20),GETDATE(),120),PreHandler=? where ID=?");
                            ps.setString(1, user_id);
                            ps.setInt(2, current_car.getId());

                            // executeUpdate returns the number of changed rows, so zero means no
                            // row matched the ID.
                            if (ps.executeUpdate() > 0) {
                                Util.showAlertDialog(this, "预处理成功");
                            }else {
                                Util.showToast(this, "预处理失败");
                            }
                        }
                    }else{
                        if(PreHandler == null || PreHandler.equals("")){
                            Util.showAlertDialog(this, "该车辆还未预处理，无法取消");
                        }else {
                            // Clearing sets the time to NULL but PreHandler to an empty string;
                            // the checks above treat both null and empty as unset.
                            ps = connection.prepareStatement("Update c_RdRecordWeight set PreHandleTime=NULL,PreHandler='' where ID=?");
                            ps.setInt(1, current_car.getId());

                            if (ps.executeUpdate() > 0) {
                                Util.showAlertDialog(this, "取消预处理成功");
                            }else {
                                Util.showToast(this, "取消预处理失败");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(this, e.getMessage());
            } finally {
                DBUtil.close(rs, ps, connection);
            }
            // hud is dismissed on the worker thread after the result set, statement and connection
            // are closed.
            hud.dismiss();
        }).start();
    }
}
