/*
 * Lists up to 100 sales settlement bills from zy_SOAccount, filtered by a search text on bill
 * number or customer name and by which audit radio button is checked. onCreate wires the views,
 * checks auditflag0 and runs queryBill once, so the list appears when the screen opens. queryBill
 * builds the SQL on a worker thread and narrows rows by the user's first- and second-review
 * permissions through CheckPermission. It then fills SOA objects from the result set and hands a
 * SoaAdapter to the ListView on the UI thread. Tapping a row calls selectBill, which opens
 * SoaDetailActivity with the bill ID taken from the row view's tag.
 */
package com.cymetra.scrapcarpda;

import adapter.SoaAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import data.SOA;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;

import util.DBUtil;
import util.Util;

public class SoalistActivity extends UserBaseActive {

    private EditText edit_search;
    RadioButton auditflag0;
    RadioButton auditflag1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soalist);
        edit_search = findViewById(R.id.search);
        auditflag0 = findViewById(R.id.auditflag0);
        auditflag1 = findViewById(R.id.auditflag1);
        // Checking auditflag0 before the first queryBill makes the initial list the pending-audit
        // bills, because queryBill reads the radio state to choose its filter.
        auditflag0.setChecked(true);

        // The decor view is passed only because queryBill has the View signature of a click
        // handler; the argument is never read.
        queryBill(getWindow().getDecorView());
        TextView text_title=findViewById(R.id.text_title);
        text_title.setText("销售结算单");
    }

    @Override
    public void clearSearch(View v){
        edit_search.setText("");
    }
    /**
     * Row views are expected to carry the bill ID as their tag; String.valueOf turns a missing tag
     * into the text "null" rather than throwing.
     */
    public void selectBill(View v){
        String id = String.valueOf(v.getTag());
        Intent intent = new Intent(SoalistActivity.this,SoaDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ID",id);
        startActivity(intent);

    }

    /**
     * Returns true at once, while the rows arrive later on the UI thread, so the return value says
     * nothing about whether the load worked.
     */
    public boolean queryBill(View v){
        // The same captured text fills both LIKE parameters, so an empty search becomes the
        // pattern %% and matches every bill.
        final String search_BillNo = edit_search.getText().toString();
        // Every search text, including empty, passes this test, so the query always runs.
        if(!search_BillNo.equals("") || (search_BillNo.equals(""))){
            new Thread(()->{
                Connection connection = null;
                PreparedStatement ps = null;
                ResultSet rs = null;
                try {
                    connection= DBUtil.getSQLConnection(SoalistActivity.this, DBUtil.DATA_DB);
                    // row_number over BillNo gives each row a display number called disorder, and
                    // top 100 caps the list; isnull and left(dDate,10) give SOA an empty AccType
                    // instead of null and a date-only string.
                    String str_order =  "select top 100 row_number() over(order by BillNo) as disorder,ID,BillNo,isnull(AccType,'') as AccType,left(dDate,10) as dDate" +
                            ",cCusCode,cCusName,tQuantity,tWeight,tMoney,ReduceMoney,pMoney,Maker" +
                            ",Auditor1,Auditor2,AuditTime2" +
                            " from zy_SOAccount where (BillNo like ? or cCusName like ?)";
                    // In the pending view the audit filter depends on which review permissions the
                    // user holds; a user with neither permission gets no audit filter, only the
                    // ordering.
                    if (auditflag0.isChecked()){
                        if(CheckPermission("销售结算单一审") && !CheckPermission("销售结算单二审")){ //只有一审权限的用户
                            str_order += " and (Auditor1='')";
                        }else if(!CheckPermission("销售结算单一审") && CheckPermission("销售结算单二审")){ //只有二审权限的用户
                            str_order += " and (Auditor1<>'' and Auditor2='')";
                        }else if(CheckPermission("销售结算单一审") && CheckPermission("销售结算单二审")){ //既有一审又有二审权限的用户
                            str_order += " and (Auditor1='' or Auditor2='')";
                        }
                        // Pending bills list in ascending bill number order, while the audited
                        // branch below sorts descending so the latest bills come first.
                        str_order  += " order by BillNo asc";
                    }else if(auditflag1.isChecked()){
                        // This clause is added before the permission branches below, so it is
                        // ANDed with theirs; e.g. a user with both permissions gets Auditor2<>''
                        // and (Auditor1<>'' or Auditor2='').
                        if(!CheckPermission("销售结算单一审") || CheckPermission("销售结算单二审")){ //只有一审权限用户也要看到待二审的结算单
                            str_order +=  " and Auditor2<>''";
                        }
                        if(CheckPermission("销售结算单一审") && !CheckPermission("销售结算单二审")){ //只有一审权限用户
                            str_order +=  " and (Auditor1<>'')";
                        }else if(!CheckPermission("销售结算单一审") && CheckPermission("销售结算单二审")){ //只有二审权限用户
                            str_order +=  " and (Auditor2<>'')";
                        }else if(CheckPermission("销售结算单一审") && CheckPermission("销售结算单二审")){ //既有一审又有二审权限用户
                            str_order +=  " and (Auditor1<>'' or Auditor2='')";
                        }
                        str_order  += " order by BillNo desc";
                    }else{
                        // With neither radio button checked, no audit filter is applied.
                        str_order +=  " order by BillNo asc";
                    }
                    ps =connection.prepareStatement(str_order);
                    ps.setString(1, "%" + search_BillNo + "%");
                    ps.setString(2, "%" + search_BillNo + "%");
                    rs = ps.executeQuery();
                    LinkedList<SOA> lst_soa = new LinkedList<>();
                    while (rs.next()){
                        SOA soa = new SOA();
                        soa.setByResultSet(rs);
                        lst_soa.add(soa);
                    }
                    // The adapter is built on the worker thread, and only setAdapter and the
                    // visibility change run on the UI thread.
                    final SoaAdapter adapter = new SoaAdapter(lst_soa, this);
                    runOnUiThread(()->{
                        ListView lv_soa = findViewById(R.id.soa_info_list);
                        lv_soa.setAdapter(adapter);
                        lv_soa.setVisibility(View.VISIBLE);
                    });
                } catch (Exception e) {
                    // Any failure, from connecting to mapping rows, ends the load with a toast of
                    // the exception message and leaves the list as it was.
                    e.printStackTrace();
                    Util.showToast(SoalistActivity.this, e.getMessage());
                } finally {
                    // Closes the result set, statement and connection whether or not the query
                    // succeeded.
                    DBUtil.close(rs, ps, connection);
                }
            }).start();

        }
        return true;
    }

}
