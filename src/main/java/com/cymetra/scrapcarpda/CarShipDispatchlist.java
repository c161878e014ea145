/*
 * Lists up to 500 dispatch orders for the CarShipDispatchinput screen, which it opens either for a
 * tapped order's ID or with ID "0" for a new one. Three radio buttons pick the ship status:
 * auditflag0 keeps orders with no ShipCarNo, auditflag1 keeps those with one, and any other choice
 * adds no status filter. openSearchTypeSelect fills et_searchtype from SearchType_list, which
 * getSearchTypeList builds. queryBill reads et_searchtype to choose which column the search text
 * filters. Users without the "派车单查询全部" permission see only orders whose Maker is their user_id.
 */
package com.cymetra.scrapcarpda;

import adapter.ShipDispatchAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import data.ShipDispatch;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import util.DBUtil;
import util.Util;

public class CarShipDispatchlist extends UserBaseActive {
    private EditText edit_search;
    private int index=0;
    EditText et_searchtype;
    private List<String> SearchType_list;
    RadioButton auditflag0;
    RadioButton auditflag1;
    RadioButton auditflag2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_ship_dispatchlist);

        edit_search=findViewById(R.id.search);
        et_searchtype=findViewById(R.id.et_searchtype);
        auditflag0=findViewById(R.id.auditflag0);
        auditflag1=findViewById(R.id.auditflag1);
        auditflag2=findViewById(R.id.auditflag2);

        // Checking auditflag0 before the first query makes the initial list show only orders
        // without a ShipCarNo.
        auditflag0.setChecked(true);

        // The views bound above must exist first, because queryBill reads edit_search,
        // et_searchtype and the radio buttons.
        queryBill(getWindow().getDecorView());

        getIntent().getStringExtra("ID");

        TextView text_title=findViewById(R.id.text_title);
        text_title.setText("派车单记录");

        getSearchTypeList();
    }

    @Override
    public void clearSearch(View view) {
        edit_search.setText("");
    }

    public void selectBill(View view) {
        String billID=String.valueOf(view.getTag());
        Intent intent=new Intent(CarShipDispatchlist.this, CarShipDispatchinput.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ID",billID);
        startActivity( intent);
    }

    public void createBill(View view) {
        String.valueOf(view.getTag());
        Intent intent=new Intent(CarShipDispatchlist.this, CarShipDispatchinput.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Unlike selectBill, this sends the fixed ID "0" instead of a tag value.
        intent.putExtra("ID","0");
        startActivity( intent);
    }
    //查询类型下拉
    public void openSearchTypeSelect(View view)
    {
        final SerachSelectDialog.Builder builder= new SerachSelectDialog.Builder(this);
        builder.setListData(SearchType_list);
        builder.setTitle("请选择查询类型");

        // The chosen text is written straight into et_searchtype, so it must be one of the exact
        // strings queryBill compares against.
        builder.setSelectedListiner(new SerachSelectDialog.Builder.OnSelectedListiner() {
            @Override
            public void onSelected(String selected) {
                et_searchtype.setText(selected);
            }
        });
        final SerachSelectDialog selectdialog=builder.show();
        selectdialog.setDialogWindowAttr(0.9,0.9,this);
    }
    public void getSearchTypeList()
    {
        new Thread(() -> {
            try {

                // A new list replaces the old one on each call, and the picker uses whichever list
                // the field holds when it opens.
                SearchType_list=new ArrayList<>();
                // These six labels must match the literals in queryBill character for character;
                // otherwise the search text is silently ignored.
                SearchType_list.add("车牌号");
                SearchType_list.add("车主");
                SearchType_list.add("创建人");
                SearchType_list.add("派车人");
                SearchType_list.add("拖车司机");
                SearchType_list.add("运输车辆");


            } catch (Exception ex) {
                ex.printStackTrace();
                Util.showToast(this, ex.getMessage());
            }
        }).start();
    }
    //查询运输记录
    public boolean queryBill(View view) {
        final String strSearch = edit_search.getText().toString();

        if (!strSearch.equals("") || strSearch.equals("")) {
            new Thread(() -> {
                Connection con = null;
                PreparedStatement stmt_select = null;
                ResultSet rs_select = null;
                try {
                    con = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                    // The search-column condition is gathered separately and appended after the
                    // permission and status filters, so its placeholder comes last in the params
                    // order.
                    String tj = "";
                    // values bound to the ? placeholders, in order
                    List<String> params = new ArrayList<>();

                    String orderby=" order by sd.ID desc";

                    // "where 1=1" lets every optional filter below begin with " and" whether or
                    // not an earlier one was added.
                    String  sql_select = "select top 500 row_number() over(order by sd.ID desc) as disorder,sd.ID,"
                            +"sd.BillNo,"
                            +"sd.CarNo,"
                            +"sd.CarType,"
                            +"sd.CarOwner,"
                            +"sd.OwnerTel,"
                            +"sd.CarOwnerAddress,"
                            +"sd.PlanShipDate,"
                            +"sd.Remark,"
                            +"sd.Maker,"
                            +"sd.MakeTime,"
                            +"sd.ShipCarNo,"
                            +"sd.ShipDriver,"
                            +"sd.DispatchPerson,"
                            +"sd.DispatchTime,"
                            +"sd.CarRelOwnerAddress,"
                            +"sd.ShipTime"
                            +" from c_ShipDispatch sd with(nolock)"
                            +" left join c_RdRecordWeight cw with(nolock)"
                            +" on sd.ID=cw.sdID where 1=1";

                    // The Maker placeholder is added first, so its value must be first in params.
                    // For example, without the permission and with type 车牌号 and search "A1",
                    // params is [user_id, "%A1%"], binding ?1 and ?2.
                    if(!CheckPermission("派车单查询全部")){
                        sql_select+=" and sd.Maker=?";
                        params.add(String.valueOf(user_id));
                    }


                    // When neither auditflag0 nor auditflag1 is checked, no ShipCarNo condition is
                    // added, so both dispatched and undispatched orders appear.
                    if (auditflag0.isChecked()) {
                        sql_select+=" and isnull(sd.ShipCarNo,'')=''";
                    }
                    if (auditflag1.isChecked()) {
                        sql_select+=" and isnull(sd.ShipCarNo,'')<>''";
                    }

                    String searchselect= et_searchtype.getText().toString();
                    // The labels are distinct, so at most one condition is added. An empty or
                    // unknown type adds none, and the search text then has no effect.
                    if(searchselect.equals("车牌号")) tj+=" and sd.CarNo like ?";
                    if(searchselect.equals("车主")) tj+=" and sd.CarOwner like ?";
                    if(searchselect.equals("创建人")) tj+=" and sd.Maker like ?";
                    if(searchselect.equals("派车人")) tj+=" and sd.DispatchPerson like ?";
                    if(searchselect.equals("拖车司机")) tj+=" and sd.ShipDriver like ?";
                    if(searchselect.equals("运输车辆")) tj+=" and sd.ShipCarNo like ?";
                    // The pattern is added only when a LIKE placeholder exists, which keeps the
                    // number of params equal to the number of ? marks.
                    if(!tj.isEmpty()) params.add("%"+strSearch+"%");

                    sql_select+=tj;
                    sql_select+=orderby;
                    stmt_select = con.prepareStatement(sql_select);
                    // JDBC parameter indexes start at 1, hence i + 1.
                    for (int i = 0; i < params.size(); i++) {
                        stmt_select.setString(i + 1, params.get(i));
                    }

                    rs_select = stmt_select.executeQuery();

                    LinkedList<ShipDispatch> dispatchlist = new LinkedList<>();
                    while (rs_select.next()) {
                        ShipDispatch dispatch = new ShipDispatch();
                        dispatch.setByResultSet(rs_select);
                        dispatchlist.add(dispatch);
                    }
                    // The adapter is built on the worker thread and only attached to the ListView
                    // on the UI thread below.
                    final ShipDispatchAdapter adapter = new ShipDispatchAdapter(dispatchlist, this);
                    runOnUiThread(() -> {
                        ListView listView = findViewById(R.id.record_info_list);
                        listView.setAdapter(adapter);
                        listView.setVisibility(View.VISIBLE);
                    });

                } catch (Exception ex) {
                    ex.printStackTrace();
                    Util.showToast(this, ex.getMessage());
                } finally {
                    DBUtil.close(rs_select, stmt_select, con);
                }
            }).start();
        }
        return true;
    }
}
