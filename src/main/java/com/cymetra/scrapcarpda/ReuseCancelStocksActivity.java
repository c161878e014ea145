/*
 * Cancels the outbound of a reusable part. The user finds the part by scan or by typing, and the
 * inherited partBarcodeSearch fills current_part_barcode. confirm re-reads the row and requires a
 * non-empty OutMaker. It then clears OutTime, OutMaker, the dispatch id and the customer code,
 * which leaves the part in stock again for ReuseOutboundActivity to ship.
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

public class ReuseCancelStocksActivity extends UserBaseActive {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置当前布局
        setContentView(R.layout.activity_reuse_cancel_stocks);

        TextView text_title = findViewById(R.id.text_title);
        text_title.setText("回用件退库");

        //设置当前搜索
        edit_search=findViewById(R.id.search);
        edit_search.setHint("扫描二维码，或输入车牌号搜索");
        edit_search.setOnKeyListener(this::partBarcodeSearch);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        //接收到扫一扫页面返回回来的数据
        if(requestCode==999 && resultCode==RESULT_OK) {
            String result = data.getStringExtra("SCAN_RESULT");
            // The scan result goes through ReCodeing before it is used for the part search.
            result = ReCodeing(result);
            //获取回用件数据
            edit_search.setText(result);
            partBarcodeSearch(result);
        }
    }

    //点击回用件退库按钮
    public void confirm(View view) {
        hud.setLabel(null).show();

        //连接数据库开始退库
        new Thread(() -> {
            Connection conn=null;
            PreparedStatement pstmt=null;
            ResultSet rs=null;
            try {
                conn= DBUtil.getSQLConnection(ReuseCancelStocksActivity.this,DBUtil.DATA_DB);

                // Re-reads the part by its ID so the out-of-stock check uses the current database
                // state, not the search result.
                String sql="Select * from c_RdRecordPartBarcode where ID = ?";
                pstmt = conn.prepareStatement(sql);
                pstmt.setInt(1, current_part_barcode.getIiID());

                rs=pstmt.executeQuery();
                if(!rs.next())
                    Util.showToast(this,"获取回用件最新信息失败");
                else {
                    String outMaker=rs.getString("OutMaker");
                    // A null or empty OutMaker means the part was never shipped, so there is
                    // nothing to cancel.
                    if(outMaker==null || outMaker.equals(""))
                        Util.showAlertDialog(this,"该回用件未出库");
                    else {
                        // The in-stock fields are left untouched, so after this the part is in
                        // stock and can be shipped again.
                        sql="Update c_RdRecordPartBarcode set OutTime=null,OutMaker='',dpID=null,cCusCode=null where ID=?";
                        pstmt=conn.prepareStatement(sql);
                        pstmt.setInt(1,current_part_barcode.getIiID());
                        if(pstmt.executeUpdate()>0)
                            Util.showAlertDialog(ReuseCancelStocksActivity.this,"退库成功");
                        else
                            Util.showToast(this,"退库失败");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(this,e.getMessage());
            } finally {
                // Runs on both success and failure; the spinner is dismissed only after the
                // resources are closed.
                DBUtil.close(rs, pstmt, conn);
            }
            hud.dismiss();
        }).start();
    }
}
