/*
 * Lists up to 200 scrap-car recovery records for the status category passed in the "carstatus"
 * intent extra, and opens a detail screen for a tapped record. onCreate binds the search box and
 * immediately calls queryBill. queryBill reads the search text on the UI thread, then on a
 * background thread runs a parameterized query with a status-specific filter. It builds a CarRD
 * for each row and posts a CarRDAdapter to the list on the UI thread. selectBill forwards the
 * tapped view's tag as the "ID" extra to CarRddetailActivity, and clearSearch only empties the box
 * without requerying.
 */
package com.cymetra.scrapcarpda;

import adapter.CarRDAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import data.CarRD;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedList;

import util.DBUtil;
import util.Util;

public class CarRdlistActivity extends UserBaseActive {
    private EditText edit_search;
    private int index=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_rdlist);

        // This must be assigned before queryBill runs, because queryBill reads the search text
        // from it.
        edit_search=findViewById(R.id.search);

        // queryBill ignores its View argument, so the decor view only satisfies the signature used
        // by layout click handlers.
        queryBill(getWindow().getDecorView());

        String carstatus= getIntent().getStringExtra("carstatus");

        TextView text_title=findViewById(R.id.text_title);
        // Java string concatenation shows "null" in the title when the extra is missing.
        text_title.setText("回收记录("+carstatus+")");
    }

    @Override
    public void clearSearch(View view) {
        edit_search.setText("");
    }

    public void selectBill(View view) {
        // String.valueOf turns a missing tag into the text "null" rather than throwing.
        String billID=String.valueOf(view.getTag());
        Intent intent=new Intent(CarRdlistActivity.this, CarRddetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ID",billID);
        startActivity( intent);
    }
    //查询回收单资料
    public boolean queryBill(View view) {
        // The search text is read here on the UI thread and held in a final local so the
        // background lambda can capture it.
        final String strSearch = edit_search.getText().toString();

        if (!strSearch.equals("") || strSearch.equals("")) {
            new Thread(() -> {
                Connection con = null;
                PreparedStatement stmt_select = null;
                ResultSet rs_select = null;
                try {
                    con = DBUtil.getSQLConnection(this,DBUtil.DATA_DB);
                    // A missing extra leaves this null, and switching on a null String throws
                    // NullPointerException, which lands in the catch below.
                    String carstatus= getIntent().getStringExtra("carstatus");

                    // All four ? placeholders get the same pattern, so a row matches when any of
                    // BillNo, CarNo, CarFrameNo or cVenName contains the text. For example, "A12"
                    // matches a plate "XA123". disorder numbers the rows 1, 2, 3… in descending ID
                    // order, and iWeight falls back to 0 when no weight row joins.
                    String  sql_select = "select top 200 row_number() over(order by cr.ID desc) as disorder,(case when cr.PayFlag=1 then '是' else '否' end) as PayFlag2,Convert(varchar(20),cr.dDate,23) as dDate2,cr.*,isnull(cw.iWeight,0) as iWeight from c_RdRecord cr with(nolock) left join c_RdRecordWeight cw with(nolock) on cr.ID=cw.cID where (cr.BillNo like ? or cr.CarNo like ? or cr.CarFrameNo like ? or cr.cVenName like ?)";

                    // Every named status keeps only rows with thFlag null or 0; an unrecognised
                    // status falls to default and adds no filter at all.
                    switch (carstatus){
                        case "回收总数量":
                            sql_select+=" and isnull(cr.thFlag,0)=0";
                            break;
                        case "待审核":
                            sql_select+=" and isnull(cr.thFlag,0)=0 and cr.Audit='待审核'";
                            break;
                        case "合格":
                            sql_select+=" and isnull(cr.thFlag,0)=0 and Audit='合格' and CommSubmit='否'";
                            break;
                        case "不合格":
                            sql_select+=" and isnull(cr.thFlag,0)=0 and cr.Audit='不合格'";
                            break;
                        case "商务网站已登记":
                            sql_select+=" and isnull(cr.thFlag,0)=0 and Cancellation='未注销' and CommSubmit='是'";
                            break;
                        case "监销":
                            sql_select+=" and isnull(cr.thFlag,0)=0 and cr.CommSubmit='是' and cr.OperateType='监销' and Cancellation='未注销'";
                            break;
                        case "非监销":
                            sql_select+=" and isnull(cr.thFlag,0)=0 and cr.CommSubmit='是' and cr.OperateType='非监销' and Cancellation='未注销'";
                            break;
                        case "已注销":
                            sql_select+=" and isnull(cr.thFlag,0)=0 and cr.Cancellation='已注销'";
                            break;
                        default:
                            break;
                    }
                    

                    // The ORDER BY is appended only after the status filter, because those
                    // conditions must stay inside the WHERE clause.
                    sql_select+=" order by cr.ID desc";

                    stmt_select = con.prepareStatement(sql_select);

                    stmt_select.setString(1, "%" + strSearch + "%");
                    stmt_select.setString(2, "%" + strSearch + "%");
                    stmt_select.setString(3, "%" + strSearch + "%");
                    stmt_select.setString(4, "%" + strSearch + "%");
                    rs_select = stmt_select.executeQuery();

                    LinkedList<CarRD> carrdlist = new LinkedList<>();
                    while (rs_select.next()) {
                        CarRD carrd = new CarRD();
                        carrd.setByResultSet(rs_select);
                        carrdlist.add(carrd);
                    }
                    final CarRDAdapter adapter = new CarRDAdapter(carrdlist, this);
                    // The ListView may only be touched on the UI thread, so the adapter is built
                    // here and only attached inside runOnUiThread.
                    runOnUiThread(() -> {
                        ListView mListView = findViewById(R.id.carrd_info_list);
                        mListView.setAdapter(adapter);
                        mListView.setVisibility(View.VISIBLE);
                    });

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Util.showToast(this, ex.getMessage());
                } finally {
                    // Closing in finally releases the result set, statement and connection whether
                    // the query succeeds or throws.
                    DBUtil.close(rs_select, stmt_select, con);
                }
            }).start();
        }
        return true;
    }
}
