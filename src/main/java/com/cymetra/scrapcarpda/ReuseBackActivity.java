/*
 * Returns a stocked reusable part to the not-stocked state. The user finds the part by scan or by
 * typing, and the inherited partBarcodeSearch fills current_part_barcode. confirm then re-reads
 * the part's row and requires a non-empty InMaker. In one transaction it clears the weight,
 * warehouse, storage and in-stock fields and adds the part's former weight back to yWeight in
 * c_RdRecordWeight.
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

public class ReuseBackActivity extends UserBaseActive {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置当前布局
        setContentView(R.layout.activity_reuse_back);

        TextView text_title = findViewById(R.id.text_title);
        text_title.setText("回用件退回");

        //设置当前搜索
        edit_search=findViewById(R.id.search);
        edit_search.setHint("扫描二维码，或输入车牌号搜索");
        // Typing in the search box triggers the inherited part search, which loads
        // current_part_barcode for confirm.
        edit_search.setOnKeyListener(this::partBarcodeSearch);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        //接收到扫一扫页面返回回来的数据
        if(requestCode==999 && resultCode==RESULT_OK) {
            String result = data.getStringExtra("SCAN_RESULT");
            result = ReCodeing(result);
            //获取回用件数据
            edit_search.setText(result);
            partBarcodeSearch(result);
        }
    }

    //点击回用件退回按钮
    public void confirm(View view) {
        hud.setLabel(null).show();

        //连接数据库开始退回
        new Thread(() -> {
            Connection conn=null;
            PreparedStatement pstmt=null;
            ResultSet rs=null;
            try {
                // The row is read again from the database rather than trusted from the earlier
                // search, so the stock check sees its latest state.
                conn= DBUtil.getSQLConnection(ReuseBackActivity.this,DBUtil.DATA_DB);

                String sql="Select * from c_RdRecordPartBarcode where ID = ?";
                pstmt = conn.prepareStatement(sql);
                pstmt.setInt(1, current_part_barcode.getIiID());

                rs=pstmt.executeQuery();
                if(!rs.next())
                    Util.showToast(this,"获取回用件最新信息失败");
                else {
                    String inMaker=rs.getString("InMaker");
                    // A part counts as in stock only when InMaker is non-null and non-empty;
                    // otherwise there is nothing to return.
                    if(inMaker==null || inMaker.equals(""))
                        Util.showAlertDialog(this,"该回用件未入库");
                    else {
                        //取得重量
                        String iWeight=rs.getString("iWeight");

                        sql="Update c_RdRecordPartBarcode set iWeight=0,tWeight=0,cWhCode=null,"+
                                "StoCode=null,InTime=null,InMaker='' where ID=?";
                        // Autocommit is turned off so the part reset and the weight update below
                        // commit together or roll back together.
                        conn.setAutoCommit(false);
                        pstmt.close();
                        pstmt=conn.prepareStatement(sql);
                        pstmt.setInt(1,current_part_barcode.getIiID());
                        if(pstmt.executeUpdate()>0) {
                            // isnull treats a missing yWeight as 0, e.g. null plus an old weight
                            // of 12.5 gives 12.5; the row is matched by
                            // current_part_barcode.getId().
                            sql="Update c_RdRecordWeight set yWeight=isnull(yWeight,0)+? where cID=?";
                            pstmt.close();
                            pstmt=conn.prepareStatement(sql);
                            pstmt.setString(1,iWeight);
                            pstmt.setInt(2,current_part_barcode.getId());
                            pstmt.executeUpdate();
                            // Commit happens only after both statements run; an exception in
                            // either reaches the rollback below.
                            conn.commit();

                            Util.showAlertDialog(ReuseBackActivity.this,"退回成功");
                        }
                        else
                            Util.showToast(this,"退回失败");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    // conn is null when the connection itself failed, so there is nothing to roll
                    // back.
                    if (conn != null) conn.rollback();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                Util.showToast(this,e.getMessage());
            } finally {
                DBUtil.close(rs, pstmt, conn);
            }
            hud.dismiss();
        }).start();
    }
}
