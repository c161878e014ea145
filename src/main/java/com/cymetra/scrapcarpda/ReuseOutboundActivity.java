/*
 * Ships a stocked reusable part against a dispatch order. A part barcode search fills the
 * inherited current_part_barcode. openSelectDispatch lists dispatch orders for that part's
 * inventory code, and the result stores the order's ID, customer code and quantity. confirm
 * re-reads the part, requires it to be in stock and not yet shipped, and refuses when the order
 * already has dpQuantity parts. Otherwise it stamps the out time, the user, the dispatch id and
 * the customer on the part.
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

public class ReuseOutboundActivity extends UserBaseActive {

    EditText edit_dispatch;
    /**
     * Dispatch ID, customer code and ordered quantity from SelectDispatchActivity; confirm relies
     * on them.
     */
    String dpID;
    String cCusCode;
    int dpQuantity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置当前布局
        setContentView(R.layout.activity_reuse_outbound);

        TextView text_title = findViewById(R.id.text_title);
        text_title.setText("回用件出库");

        //设置当前搜索
        edit_search=findViewById(R.id.search);
        edit_search.setHint("扫描二维码，或输入车牌号搜索");
        edit_search.setOnKeyListener(this::partBarcodeSearch);

        //设置发货单
        edit_dispatch=findViewById(R.id.select_dispatch);
    }

    //打开选择发货单
    public void openSelectDispatch(View view) {
        Intent intent= new Intent(this,SelectDispatchActivity.class);
        // The part's inventory code is passed so the selection screen can match orders to it; a
        // part must be loaded first.
        intent.putExtra("cInvCode",current_part_barcode.getcInvCode());
        startActivityForResult(intent, SelectDispatchActivity.ACTIVITY_DISPATCH);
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
        //选择发货单页面返回
        else if(requestCode==SelectDispatchActivity.ACTIVITY_DISPATCH && resultCode==RESULT_OK) {
            dpID=Objects.requireNonNull(data.getExtras()).getString("ID");
            String dispatchNo=Objects.requireNonNull(data.getExtras()).getString("DispatchNO");
            cCusCode=Objects.requireNonNull(data.getExtras()).getString("cCusCode");
            // getInt returns 0 when the key is missing, and with a quantity of 0 the count check
            // in confirm refuses every part.
            dpQuantity=Objects.requireNonNull(data.getExtras()).getInt("dpQuantity");
            edit_dispatch.setText(dispatchNo);
        }
    }

    //点击回用件出库按钮
    public void confirm(View view) {
        // The text box is the check that a dispatch was chosen; dpID itself is not tested.
        if(edit_dispatch.getText().toString().equals("")) {
            Util.showAlertDialog(this,"请选择发货单");
            return;
        }

        hud.setLabel(null).show();

        //连接数据库开始出库
        new Thread(() -> {
            Connection conn=null;
            PreparedStatement pstmt=null;
            ResultSet rs=null;
            try {
                conn= DBUtil.getSQLConnection(ReuseOutboundActivity.this,DBUtil.DATA_DB);

                String sql="Select * from c_RdRecordPartBarcode where ID = ?";
                pstmt = conn.prepareStatement(sql);
                pstmt.setInt(1, current_part_barcode.getIiID());

                rs=pstmt.executeQuery();
                if(!rs.next())
                    Util.showToast(this,"获取回用件最新信息失败");
                else {
                    String outMaker=rs.getString("OutMaker");
                    String inMaker=rs.getString("InMaker");

                    // Shipping needs a stocked part (non-empty InMaker) that has not already
                    // shipped (empty OutMaker); the in-stock test comes first.
                    if(inMaker==null || inMaker.equals(""))
                        Util.showAlertDialog(this,"该回用件未入库");
                    else if(outMaker!=null && !outMaker.equals(""))
                        Util.showAlertDialog(this,"该回用件已出库");
                    else {
                        // Counts parts already linked to this dispatch, which is the quantity
                        // shipped on the order so far.
                        sql="SELECT TOP 1 count(*) as count FROM c_RdRecordPartBarcode WHERE dpID=?";
                        rs.close();
                        pstmt.close();
                        pstmt=conn.prepareStatement(sql);
                        pstmt.setString(1,dpID);
                        rs=pstmt.executeQuery();
                        if(!rs.next())
                            Util.showToast(this,"获取回用件统计失败");
                        else if(rs.getInt("count")>=dpQuantity)
                            Util.showToast(this,"出库数量已达到发货数量");
                        else {
                            // user_id is the inherited logged-in user and is recorded as OutMaker;
                            // OutTime uses the server clock.
                            sql="Update c_RdRecordPartBarcode set OutTime=GETDATE(),OutMaker=?,dpID=?,cCusCode=?  where ID=?";
                            pstmt.close();
                            pstmt= conn.prepareStatement(sql);
                            pstmt.setString(1,user_id);
                            pstmt.setString(2,dpID);
                            pstmt.setString(3,cCusCode);
                            pstmt.setInt(4,current_part_barcode.getIiID());
                            if(pstmt.executeUpdate()>0)
                                Util.showAlertDialog(ReuseOutboundActivity.this,"出库成功");
                            else
                                Util.showToast(this,"出库失败");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(this,e.getMessage());
            } finally {
                DBUtil.close(rs, pstmt, conn);
            }
            hud.dismiss();
        }).start();
    }

    //清除当前数据
    @Override
    public void emptyData () {
        // Only the dispatch text is cleared; dpID, cCusCode and dpQuantity keep their last values
        // until a new order is selected.
        edit_dispatch.setText("");
    }
}
