/*
 * Lists up to 100 purchase settlement bills whose bill number or vendor name contains the search
 * text, filtered by the pending or audited radio button and by the user's audit permissions.
 * queryBill builds the SQL from those choices on a worker thread, maps each row to an OPA and
 * shows the list through an OpaAdapter on the UI thread. Tapping an item sends its view tag as the
 * "ID" extra to OpaDetailActivity.
 */
package com.cymetra.scrapcarpda;

import adapter.OpaAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import data.OPA;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;

import util.DBUtil;
import util.Util;

// 采购结算单列表
public class OpalistActivity extends UserBaseActive {

    private EditText edit_search;
    RadioButton auditflag0;
    RadioButton auditflag1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opalist);
        edit_search = findViewById(R.id.search);
        auditflag0 = findViewById(R.id.auditflag0);
        auditflag1 = findViewById(R.id.auditflag1);

        auditflag0.setChecked( true );// 默认查询待审核的结算单

        // queryBill never reads its View argument, so any view serves here.
        queryBill( getWindow().getDecorView() );

        TextView titleTV = findViewById(R.id.text_title);
        titleTV.setText("采购结算单");
    }

    @Override
    public void clearSearch( View view )
    {
        // Only empties the box; the list keeps its rows until queryBill runs again.
        edit_search.setText("");
    }

    // 点击结算单后查看详情
    public void selectBill( View view )
    {
        // The tag goes out as a string that OpaDetailActivity parses with parseInt; a null tag
        // becomes "null" here and fails there.
        String id = String.valueOf( view.getTag() );

        startActivity( new Intent( this, OpaDetailActivity.class ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK )
                .putExtra("ID", id) );
    }

    // 查询采购结算单信息
    public boolean queryBill( View v )
    {
        String searchstr = edit_search.getText().toString();
        if( searchstr.equals("") && !searchstr.equals("") )
        {
            return false;
        }

        new Thread(() -> {
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet rs = null;
            try {
                conn = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);

                String sql = "select top 100 row_number() over(order by BillNo) as disorder,ID,BillNo,left(dDate,10) as dDate,cVenCode,cVenName,tQuantity,tMoney,ReduceMoney,pMoney,Maker,Auditor1,Auditor2,AuditTime2 from c_OPAccount where (BillNo like ? or cVenName like ?)";
                // For pending bills, first-level-only users see Auditor1 empty, second-level-only
                // users see bills awaiting the second level, and users with both see either level
                // empty; with neither permission, no filter is added.
                if( auditflag0.isChecked() )	// 待审核的结算单
                {
                    if( CheckPermission("采购结算单一审") && !CheckPermission("采购结算单二审") ) {
                        sql += " and (Auditor1='')";
                    }
                    else if( !CheckPermission("采购结算单一审") && CheckPermission("采购结算单二审") ) {
                        sql += " and (Auditor1<>'' and Auditor2='')";
                    }
                    else if( CheckPermission("采购结算单一审") && CheckPermission("采购结算单二审") ) {
                        sql += " and (Auditor1='' or Auditor2='')";
                    }

                    sql += " order by BillNo asc";
                }
                else if( auditflag1.isChecked() )// 已审核的结算单
                {
                    if( !CheckPermission("采购结算单一审") || CheckPermission("采购结算单二审") ) {	// 只有一审权限的用户也要看到待二审的结算单
                        sql += " and Auditor2<>''";
                    }
                    // For a first-level-only user the test above is false, so only Auditor1<>'' is
                    // added; for a user with both, the clauses combine as Auditor2<>'' and
                    // (Auditor1<>'' or Auditor2='').
                    if( CheckPermission("采购结算单一审") && !CheckPermission("采购结算单二审") ) {
                        sql += " and (Auditor1<>'')";
                    }
                    else if( !CheckPermission("采购结算单一审") && CheckPermission("采购结算单二审") ) {
                        sql += " and (Auditor2<>'')";
                    }
                    else if( CheckPermission("采购结算单一审") && CheckPermission("采购结算单二审") ) {
                        sql += " and (Auditor1<>'' or Auditor2='')";
                    }

                    // Audited bills are listed highest bill number first, pending ones lowest
                    // first.
                    sql += " order by BillNo desc";
                }
                else {
                    sql += " order by BillNo asc";
                }

                ps = conn.prepareStatement(sql);
                // The same %text% pattern is bound to both LIKE parameters; an empty search
                // matches every non-NULL bill number or vendor name.
                ps.setString(1, "%" + searchstr + "%");
                ps.setString(2, "%" + searchstr + "%");
                rs = ps.executeQuery();
                LinkedList<OPA> data = new LinkedList<>();

                while (rs.next()) {
                    OPA opa = new OPA();
                    opa.setByResultSet(rs);
                    data.add(opa);
                }
                // The adapter is built on the worker thread and attached on the UI thread,
                // replacing the whole list on each query.
                OpaAdapter adapter = new OpaAdapter(data, this);
                runOnUiThread(() -> {
                    ListView opa_info_list = findViewById(R.id.opa_info_list);
                    opa_info_list.setAdapter(adapter);
                    opa_info_list.setVisibility(View.VISIBLE);
                });
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(this, e.getMessage());
            } finally {
                DBUtil.close(rs, ps, conn);
            }
        }).start();

        // Returns true once the thread has started, before any result is known.
        return true;
    }

}
