/*
 * Edits and lists scrap-car dispatch records in the c_ShipDispatch table from one Android screen.
 * onCreate binds the form, starts three background loads that fill the car-type, transport-car and
 * driver pick lists, and then loads the record whose ID arrived in the intent. That ID is kept as
 * the tag of et_billno, and dispatch and shipconfirm use it as the row key; reset sets it to "0"
 * to mean no record. confirm inserts a new record, and showTable fills car_table with the user's
 * records, keeping each ID in hidden column 1 for showcar and deldata. Every database call runs on
 * a new thread with its own JDBC connection, and view changes are posted back with runOnUiThread.
 */
package com.cymetra.scrapcarpda;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import util.DBUtil;
import util.Util;

/**
 * Screen state lives in the bound views, not in fields: a record's values are read back from the
 * EditTexts when it is inserted or updated, and the record key is the tag on et_billno.
 */
public class CarShipDispatchinput extends UserBaseActive {

    /**
     * 日期显示框
     */
    private TextView et_ddate;
    /**
     * 日历对象
     **/
    private Calendar cal;
    /**
     * 年，月，日
     **/
    private int year,month,day;
    /**
     * The text shows BillNo, but the tag holds the record ID: onCreate copies it from the intent,
     * reset sets it to "0", and dispatch and shipconfirm refuse to run while it is "0".
     */
    EditText et_billno;
    EditText et_carno;
    EditText et_cartype;
    EditText et_carowner;
    EditText et_carowneraddress;
    EditText et_ownertel;
    EditText et_remark;
    EditText et_shipcarno;
    EditText et_shipdriver;
    EditText et_carrelowneraddress;
    /**
     * showTable fills this table with a header row and one row per record; column 1 holds the ID
     * and is collapsed, so it stays hidden but can still be read.
     */
    TableLayout car_table;
    TextInputLayout select_shipcarno_block;

    /**
     * These three lists stay null until their loader thread finishes, and stay null if the query
     * returns no rows; the select dialogs pass on whatever reference is current when they open.
     */
    private List<String> CarType_list;
    private List<String> ShipCar_list;
    private List<String> ShipDriver_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or every lookup finds no
        // view.
        setContentView(R.layout.activity_car_ship_dispatchinput);
        //获取当前日期
        getDate();
        TextView textView = findViewById(R.id.text_title);
        textView.setText("派车单");
        et_ddate = findViewById(R.id.et_ddate);
        // Routes clicks on the date box to onClick, which opens the picker only for this view id.
        et_ddate.setOnClickListener(this::onClick);
        //根据日历的规则，为月份+1
        Calendar calendar = Calendar.getInstance();
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String month= String.valueOf(calendar.get(Calendar.MONTH) + 1);
        String day= String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        et_cartype=findViewById(R.id.et_cartype);
        et_carowner=findViewById(R.id.et_carowner);
        et_carowneraddress=findViewById(R.id.et_carowneraddress);
        et_ownertel=findViewById(R.id.et_ownertel);
        et_remark=findViewById(R.id.et_remark);
        et_shipcarno=findViewById(R.id.et_shipcarno);
        et_shipdriver=findViewById(R.id.et_shipdriver);
        et_carrelowneraddress=findViewById(R.id.et_carrelowneraddress);

        select_shipcarno_block=findViewById(R.id.select_shipcarno_block);
        // The three loaders only write the list fields and never touch views, so starting them
        // before the rest of the views are bound is harmless.
        getCarTypeList();
        getShipCarList();
        getShipDriverList();

        et_billno=findViewById(R.id.et_billno);
        et_carno=findViewById(R.id.et_carno);
        car_table=findViewById(R.id.car_table);
        Intent intent  = getIntent();
        // The ID extra selects which c_ShipDispatch row ShowRD loads, and it is kept as the tag so
        // later updates use the same key.
        String id=intent.getStringExtra("ID");
        et_billno.setTag(id);
        ShowRD(id);
    }

    /**
     * 显示派车单
     */
    public void ShowRD(String carrdID){
        // Runs the query on a worker thread so the blocking JDBC call stays off the UI thread.
        new Thread( () -> {
            try {
                Connection con = DBUtil.getSQLConnection(this,DBUtil.DATA_DB);
                PreparedStatement pst=con.prepareStatement(
                        "select " +
                                "BillNo," +
                                "CarNo," +
                                "CarType," +
                                "CarOwner," +
                                "OwnerTel," +
                                "CarOwnerAddress," +
                                "PlanShipDate," +
                                "Remark," +
                                "Maker," +
                                "MakeTime," +
                                "ShipCarNo," +
                                "ShipDriver," +
                                "DispatchPerson," +
                                "DispatchTime," +
                                "CarRelOwnerAddress," +
                                "ShipTime from c_ShipDispatch where ID=?");
                pst.setString(1, carrdID);
                ResultSet rs = pst.executeQuery();
                // Only the first matching row is used; if there is none, the form keeps whatever
                // it already showed.
                if(rs.next()) {
                    String billno=rs.getString("BillNo");
                    String carno=rs.getString("CarNo");
                    String cartype=rs.getString("CarType");
                    String carowner=rs.getString("CarOwner");
                    String ownertel=rs.getString("OwnerTel");
                    String carowneradress=rs.getString("CarOwnerAddress");
                    String plansdate=rs.getString("PlanShipDate");
                    String remark=rs.getString("Remark");
                    String shipcarno=rs.getString("ShipCarNo");
                    String shipdriver=rs.getString("ShipDriver");
                    String carreladdress=rs.getString("CarRelOwnerAddress");
                    // Column values are copied into locals first, so the result set can be closed
                    // without waiting for the posted UI update to run.
                    runOnUiThread(() -> {
                        et_billno.setText(billno);
                        et_carno.setText(carno);
                        et_cartype.setText(cartype);
                        et_carowner.setText(carowner);
                        et_ownertel.setText(ownertel);
                        et_carowneraddress.setText(carowneradress);
                        et_ddate.setText(plansdate);
                        et_remark.setText(remark);
                        et_shipcarno.setText(shipcarno);
                        et_shipdriver.setText(shipdriver);
                        et_carrelowneraddress.setText(carreladdress);
                    });
                }
                rs.close();
                pst.close();
                con.close();
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(this,e.getMessage());
            }
        }).start();
    }

    /**
     * 获取当前日期
     */
    private void getDate(){
        cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        Log.i("wxy","year"+year);
        // Calendar months are zero-based, and DatePickerDialog expects the same, so the value is
        // stored unchanged; March is stored as 2.
        month = cal.get(Calendar.MONTH);
        day= cal.get(Calendar.DATE);
    }

    public void onClick (View view){
        if (view.getId() == R.id.et_ddate) {
            //点击组件后，出现一个日期选择框
            DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    //将控件值显示成如：2020-3-2样式
                    et_ddate.setText(year + "-" + (month + 1) + "-" + dayOfMonth);

                }
            };
            // The initial selection is always the date captured by getDate at creation, not the
            // date already typed in et_ddate.
            DatePickerDialog dialog = new DatePickerDialog(CarShipDispatchinput.this, -3, onDateSetListener, year, month, day);
            dialog.show();
        }

    }

    /**
     * 打开车辆识别
     * @param view
     */
    public void SelectCarNo(View view) {
        Intent intent = new Intent(CarShipDispatchinput.this, CarnoInputActivity.class);
        // Passes the current plate text, as a CharSequence, to the plate entry screen; the chosen
        // plate comes back through onActivityResult under the ACTIVITY_CARNO request code.
        intent.putExtra("CarNo", et_carno.getText());
        startActivityForResult(intent,CarnoInputActivity.ACTIVITY_CARNO);
    }




    /**
     * 选择车辆类型
     * @param view
     */
    public void openCarTypeSelect(View view) {
        // Builds a searchable pick dialog over CarType_list; choosing an item only overwrites the
        // car-type text.
        SerachSelectDialog.Builder builder = new SerachSelectDialog.Builder(CarShipDispatchinput.this);
        builder.setListData(CarType_list);
        builder.setTitle("请选择车辆类型");
        builder.setSelectedListiner(new SerachSelectDialog.Builder.OnSelectedListiner() {
            @Override
            public void onSelected(String item) {
                //选择物品回调,更新界面
                et_cartype.setText(item);
            }
        });
        SerachSelectDialog dialog = builder.show();

        //调整dialog的宽高
        dialog.setDialogWindowAttr(0.9,0.9,this);
    }

    /** 获取车辆类型 */
    public void getCarTypeList(){
        new Thread( () -> {
            try {
                Connection con = DBUtil.getSQLConnection(this,DBUtil.DATA_DB);
                // A scrollable result set is requested because the code below first probes with
                // next() and then steps back with previous(); a forward-only set would reject that
                // step.
                PreparedStatement pst=con.prepareStatement(
                        "select bs.bdName as bdName from BaseDatas bs inner join BaseData b on bs.ID=b.ID where b.bdClass='车辆类型' order by bs.DisplayOrder",
                        ResultSet.TYPE_SCROLL_SENSITIVE,
                        ResultSet.CONCUR_UPDATABLE);
                ResultSet rs = pst.executeQuery();
                // When there are no rows, only a toast is shown and CarType_list is not created.
                if(!rs.next()) {
                    Util.showToast(CarShipDispatchinput.this,"获取车辆类型信息失败");
                }
                else {
                    // Steps back before the first row, so the loop's first next() reads that row
                    // again and the first type is not lost.
                    rs.previous();
                    // Each call builds a fresh list and replaces the field, so reloading never
                    // duplicates entries.
                    CarType_list = new ArrayList<>();
                    while (rs.next()){
                        String cartype = rs.getString("bdName");
                        // A null name becomes "", so the list never holds null entries.
                        if (cartype == null) {
                            cartype = "";
                        }
                        CarType_list.add(cartype);
                    }
                }
                rs.close();
                pst.close();
                con.close();
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(CarShipDispatchinput.this,e.getMessage());
            }
        }).start();
    }

    /**
     * 选择运输车辆
     * @param view
     */
    public void openShipCarSelect(View view) {
        SerachSelectDialog.Builder builder = new SerachSelectDialog.Builder(CarShipDispatchinput.this);
        builder.setListData(ShipCar_list);
        builder.setTitle("请选择运输车辆");
        builder.setSelectedListiner(new SerachSelectDialog.Builder.OnSelectedListiner() {
            @Override
            public void onSelected(String item) {
                //选择物品回调,更新界面
                et_shipcarno.setText(item);
            }
        });
        SerachSelectDialog dialog = builder.show();

        //调整dialog的宽高
        dialog.setDialogWindowAttr(0.9,0.9,this);
    }

    public void getShipCarList(){
        new Thread( () -> {
            try {
                Connection con = DBUtil.getSQLConnection(this,DBUtil.DATA_DB);
                // Loads the CarID values with SelfFlag=1 in ascending order, using the same
                // probe-and-step-back scheme as getCarTypeList.
                PreparedStatement pst=con.prepareStatement(
                                "select CarID from zy_Car where SelfFlag=1" +
                                " order by CarID",
                        ResultSet.TYPE_SCROLL_SENSITIVE,
                        ResultSet.CONCUR_UPDATABLE);
                ResultSet rs = pst.executeQuery();
                if(!rs.next()) {
                    Util.showToast(CarShipDispatchinput.this,"获取车辆");
                }
                else {
                    rs.previous();
                    ShipCar_list = new ArrayList<>();
                    while (rs.next()){
                        String carno = rs.getString("CarID");
                        if (carno == null) {
                            carno = "";
                        }
                        ShipCar_list.add(carno);
                    }
                }
                rs.close();
                pst.close();
                con.close();
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(CarShipDispatchinput.this,e.getMessage());
            }
        }).start();
    }

    /**
     * 选择司机
     * @param view
     */
    public void openShipDriverSelect(View view) {
        SerachSelectDialog.Builder builder = new SerachSelectDialog.Builder(CarShipDispatchinput.this);
        builder.setListData(ShipDriver_list);
        builder.setTitle("请选择司机");
        builder.setSelectedListiner(new SerachSelectDialog.Builder.OnSelectedListiner() {
            @Override
            public void onSelected(String item) {
                //选择物品回调,更新界面
                et_shipdriver.setText(item);
            }
        });
        SerachSelectDialog dialog = builder.show();

        //调整dialog的宽高
        dialog.setDialogWindowAttr(0.9,0.9,this);
    }

    public void getShipDriverList(){
        new Thread( () -> {
            try {
                Connection con = DBUtil.getSQLConnection(this,DBUtil.DATA_DB);
                // Loads the names of employees whose Position marks them as drivers, in name
                // order, using the same probe-and-step-back scheme.
                PreparedStatement pst=con.prepareStatement(
                        "select Emp_Name from zy_Employee where Position='司机'" +
                                " order by Emp_Name",
                        ResultSet.TYPE_SCROLL_SENSITIVE,
                        ResultSet.CONCUR_UPDATABLE);
                ResultSet rs = pst.executeQuery();
                if(!rs.next()) {
                    Util.showToast(CarShipDispatchinput.this,"获取车辆");
                }
                else {
                    rs.previous();
                    ShipDriver_list = new ArrayList<>();
                    while (rs.next()){
                        String shipdriver = rs.getString("Emp_Name");
                        if (shipdriver == null) {
                            shipdriver = "";
                        }
                        ShipDriver_list.add(shipdriver);
                    }
                }
                rs.close();
                pst.close();
                con.close();
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(CarShipDispatchinput.this,e.getMessage());
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode ==CarnoInputActivity.ACTIVITY_CARNO && resultCode ==RESULT_OK){
            //carno即为回传的车牌号
            String  carno = Objects.requireNonNull(data.getExtras()).getString("CarNo");
            et_carno.setText(carno);
        } else if (requestCode ==10 && resultCode ==RESULT_OK) {
            String[] photo_columns = new String[] { "_id", "orientation", "_data"};
        }
    }

    /**
     * 重置
     * @param view
     */
    public void reset(View view) {
        // Clears every form field and sets the tag to "0", so dispatch and shipconfirm have no
        // record to act on until another one is loaded.
        et_ddate.setText("");
        et_billno.setText("");
        et_billno.setTag("0");
        et_carno.setText("");
        et_cartype.setText("");
        et_carowner.setText("");
        et_carowneraddress.setText("");
        et_ownertel.setText("");
        et_remark.setText("");
        et_shipcarno.setText("");
        et_shipdriver.setText("");
        et_carrelowneraddress.setText("");
    }

    /**
     * 派车
     * @param view
     */
    public void dispatch(View view) {
        String function="派车单派车";
        // CheckPermission is given the function name, and if it returns false the method returns
        // before any input is checked or any thread starts.
        if(!CheckPermission(function)) return;

        SharedPreferences shared = getSharedPreferences("user", MODE_PRIVATE);
        // The logged-in user's id is read from the "user" preferences file, with "" as the
        // default; it is stored as DispatchPerson.
        String user_id = shared.getString("user_id","");

        // Checks run in order and only the first failure is reported: first that a record is
        // selected, then that a transport car is chosen.
        if (et_billno.getTag().toString().equals("0")){
            Util.showAlertDialog(this,"请选择车辆派车");
            return;}
        else if (et_shipcarno.getText().toString().equals("")){
            Util.showAlertDialog(this,"请选择车辆");
            return;}
        new Thread( () -> {
            try {
                Connection con = DBUtil.getSQLConnection(this,DBUtil.DATA_DB);
                // Updates only while ShipTime is still '', so a record that has already been
                // tow-confirmed cannot be dispatched again. The server stamps DispatchTime with
                // style 120 text (yyyy-mm-dd hh:mi:ss), whose 19 characters fit varchar(20).
                PreparedStatement pst=con.prepareStatement(
                        "update c_ShipDispatch set " +
                                "ShipCarNo=?," +
                                "ShipDriver=?," +
                                "DispatchPerson=?," +
                                "DispatchTime=convert(varchar(20),getdate(),120)" +
                                " where ShipTime='' and ID=?");
                pst.setString(1,et_shipcarno.getText().toString());
                pst.setString(2, et_shipdriver.getText().toString());
                pst.setString(3,user_id);
                pst.setString(4,et_billno.getTag().toString());
                // Zero rows affected means either no row has that ID or its ShipTime is already
                // set; both cases show the same failure message.
                if(pst.executeUpdate()>0){
                    Util.showAlertDialog(this,"派车成功");
                }
                else {
                    Util.showAlertDialog(this, "派车失败，拖车确认");
                }
                pst.close();
                con.close();
            } catch (Exception e) {
                e.printStackTrace();
                Util.showAlertDialog(this,e.getMessage());
            }
            hud.dismiss();
        }).start();
    }

    /**
     * 拖车确认
     * @param view
     */
    public void shipconfirm(View view) {
        String function="派车单拖车确认";
        if(!CheckPermission(function)) return;

        SharedPreferences shared = getSharedPreferences("user", MODE_PRIVATE);
        String user_id = shared.getString("user_id","");

        if (et_billno.getTag().toString().equals("0")){
            Util.showAlertDialog(this,"请选择车辆");
            return;}
        new Thread( () -> {
            try {
                Connection con = DBUtil.getSQLConnection(this,DBUtil.DATA_DB);
                // Records the actual pickup address and stamps ShipTime, but only on the row whose
                // ShipDriver equals user_id.
                PreparedStatement pst=con.prepareStatement(
                        "update c_ShipDispatch set " +
                                "CarRelOwnerAddress=?," +
                                "ShipTime=convert(varchar(20),getdate(),120)" +
                                " where ShipDriver=? and ID=?");
                pst.setString(1,et_carrelowneraddress.getText().toString());
                // ShipDriver is compared with the user id from preferences, so when no row
                // matches, the failure message tells the user the car is not assigned to them.
                pst.setString(2,user_id);
                pst.setString(3,et_billno.getTag().toString());
                if(pst.executeUpdate()>0){
                    Util.showAlertDialog(this,"拖车成功");
                }
                else {
                    Util.showAlertDialog(this, "非派给您的车");
                }
                pst.close();
                con.close();
            } catch (Exception e) {
                e.printStackTrace();
                Util.showAlertDialog(this,e.getMessage());
            }
            hud.dismiss();
        }).start();
    }

    /**
     * 确认一张派车单
     * @param view
     */
    public void confirm(View view) {
        // Creates a new record from the form; the checks below run in order and stop at the first
        // empty required field.
        SharedPreferences shared = getSharedPreferences("user", MODE_PRIVATE);
        String user_id = shared.getString("user_id","");

        // An empty tag returns at once with no message; the tag "0" set by reset does not stop a
        // new insert.
        if (et_billno.getTag().toString().equals("")){
            return;}
        else if (et_carno.getText().toString().equals("")){
            Util.showAlertDialog(this,"请输入车牌号");
            return;}
        else if (et_cartype.getText().toString().equals("")){
            Util.showAlertDialog(this,"请选择车辆型号");
            return;}
        else if (et_carowner.getText().toString().equals("")){
            Util.showAlertDialog(this,"请输入车主");
            return;}
        else if (et_ownertel.getText().toString().equals("")){
            Util.showAlertDialog(this,"请输入车主电话");
            return;}
        else if (et_carowneraddress.getText().toString().equals("")){
            Util.showAlertDialog(this,"请输入车主地址");
            return;}
        // The progress indicator is shown before the thread starts, and the thread dismisses it at
        // its end on every path, including after exceptions.
        hud.setLabel(null).show();
        new Thread( () -> {
            try {
                Connection con = DBUtil.getSQLConnection(this,DBUtil.DATA_DB);
                // Any existing row with exactly this plate blocks the insert, whatever state that
                // record is in.
                PreparedStatement pst=con.prepareStatement("select top 1 CarNo from c_ShipDispatch where CarNo=?");
                pst.setString(1, et_carno.getText().toString());
                ResultSet rs = pst.executeQuery();
                if(rs.next()){
                    Util.showAlertDialog(CarShipDispatchinput.this,"该车辆已经派过车！");
                } else {
                    // BillNo comes from the database function and MakeTime from server time.
                    // ShipCarNo, ShipDriver, DispatchPerson, DispatchTime and ShipTime start as
                    // '', the state that dispatch (ShipTime='') and deldata (DispatchPerson='')
                    // test for.
                    pst=con.prepareStatement("Insert into c_ShipDispatch" +
                            "(BillNo," +
                            "CarNo," +
                            "CarType," +
                            "CarOwner," +
                            "OwnerTel," +
                            "CarOwnerAddress," +
                            "PlanShipDate," +
                            "Remark," +
                            "Maker," +
                            "MakeTime," +
                            "ShipCarNo," +
                            "ShipDriver," +
                            "DispatchPerson," +
                            "DispatchTime," +
                            "CarRelOwnerAddress," +
                            "ShipTime" +
                            ") values" +
                            "(dbo.GetCarShipBillNo(),?,?,?,?,?,?,?,?," +
                            "convert(varchar(20),getdate(),120)" +
                            ",'','','','',?,'')");
                    // Nine placeholders are bound in column order; the ninth fills
                    // CarRelOwnerAddress, so it starts out equal to the owner's address.
                    pst.setString(1,et_carno.getText().toString());
                    pst.setString(2,et_cartype.getText().toString());
                    pst.setString(3,et_carowner.getText().toString());
                    pst.setString(4,et_ownertel.getText().toString());
                    pst.setString(5,et_carowneraddress.getText().toString());
                    pst.setString(6,et_ddate.getText().toString());
                    pst.setString(7,et_remark.getText().toString());
                    pst.setString(8,user_id);
                    pst.setString(9,et_carowneraddress.getText().toString());
                    if(pst.executeUpdate()>0){
                        Util.showAlertDialog(this,"添加成功");
                        // reset changes views, so it is posted to the UI thread; after a
                        // successful insert the form is cleared and the tag becomes "0".
                        runOnUiThread(() -> reset(view));
                    }
                    else {
                        Util.showAlertDialog(this, "添加失败");
                    }

                }
                rs.close();
                pst.close();
                con.close();
            } catch (Exception e) {
                e.printStackTrace();
                Util.showAlertDialog(this,e.getMessage());
            }

            hud.dismiss();
        }).start();
    }

    /**
     * 显示派车单
     * @param view
     */
    public void showTable(View view) {
        // Lists up to 100 of the user's records into car_table, filtered by the plate, owner and
        // phone texts when they are not empty.
        hud.setLabel(null).show();
        new Thread( () -> {
            try {
                Connection con = DBUtil.getSQLConnection(this,DBUtil.DATA_DB);
                // 查询条件的参数，按占位符顺序
                List<String> params = new ArrayList<>();
                // row_number uses the same ID-descending order as the final ORDER BY, so 1 is the
                // newest record.
                String sql = "select top 100 row_number() over(order by ID desc) as row_number," +
                        "ID," +
                        "BillNo," +
                        "CarNo," +
                        "CarType," +
                        "CarOwner," +
                        "OwnerTel," +
                        "CarOwnerAddress," +
                        "PlanShipDate," +
                        "Remark," +
                        "Maker," +
                        "MakeTime," +
                        "ShipCarNo," +
                        "ShipDriver," +
                        "DispatchPerson," +
                        "DispatchTime," +
                        "CarRelOwnerAddress," +
                        "ShipTime" +
                        " from c_ShipDispatch where Maker=?";
                // The Maker value is always the first parameter, matching the first placeholder.
                params.add(String.valueOf(user_id));

                String carno = et_carno.getText().toString();
                // Each filter appends its clause and its parameter together, so placeholders and
                // values stay in the same order. With plate "A1" and phone "138", params become
                // [user_id, "%A1%", "%138%"] and are bound to placeholders 1 to 3.
                if(!carno.equals("")){
                    sql += " and CarNo like ?";
                    params.add("%"+carno+"%");
                }
                String carowner = et_carowner.getText().toString();
                if(!carowner.equals("")){
                    sql += " and CarOwner like ?";
                    params.add("%"+carowner+"%");
                }
                String ownertel = et_ownertel.getText().toString();
                if(!ownertel.equals("")){
                    sql += " and OwnerTel like ?";
                    params.add("%"+ownertel+"%");
                }
                PreparedStatement pst=con.prepareStatement(sql+" order by ID desc");
                // JDBC placeholders count from 1, so list index i is bound to position i + 1.
                for (int i = 0; i < params.size(); i++) {
                    pst.setString(i + 1, params.get(i));
                }

                ResultSet rs = pst.executeQuery();
                // The header is built on the worker thread but added to the table only through
                // runOnUiThread; its column order must match the data rows below.
                TableRow tr=new TableRow(this.getApplicationContext());
                tr.setBackgroundColor(Color.parseColor("#255D75"));
                tr.addView(getTableTextView("序号"));
                tr.addView(getTableTextView("ID"));
                tr.addView(getTableTextView("编号"));
                tr.addView(getTableTextView("牌照号"));
                tr.addView(getTableTextView("车辆型号"));
                tr.addView(getTableTextView("车主"));
                tr.addView(getTableTextView("车主电话"));
                tr.addView(getTableTextView("车主地址"));
                tr.addView(getTableTextView("计划收运日期"));
                tr.addView(getTableTextView("备注"));
                tr.addView(getTableTextView("派车时间"));
                tr.addView(getTableTextView("运输车辆"));
                tr.addView(getTableTextView("拖车时间"));
                // Clearing the table before adding the header drops the previous search's rows;
                // column 1 (ID) is collapsed so it is hidden but still readable.
                runOnUiThread(() -> { car_table.removeAllViews();
                    car_table.addView(tr);
                    car_table.setColumnCollapsed(1,true);});

                while (rs.next()){
                    TableRow row=new TableRow(this.getApplicationContext());
                    // getRow is 1 for the first row, so every even row (2, 4, and so on) gets the
                    // darker shade and odd rows keep the default.
                    if (rs.getRow() % 2 == 0) {
                        row.setBackgroundColor(Color.parseColor("#012846"));
                    }
                    String row_number=rs.getString("row_number");
                    String id = rs.getString("ID");
                    String billno=rs.getString("BillNo");
                    String carno1=rs.getString("CarNo");
                    String cartype=rs.getString("CarType");
                    String carowner1=rs.getString("CarOwner");
                    String caraddress=rs.getString("CarOwnerAddress");
                    String ownertel1=rs.getString("OwnerTel");
                    String plansdate=rs.getString("PlanShipDate");
                    String remark=rs.getString("Remark");
                    String dispatchTime=rs.getString("DispatchTime");
                    String shipcarno=rs.getString("ShipCarNo");
                    String shipTime=rs.getString("ShipTime");
                    // Cells are added in header order; index 1 must stay the ID because showcar
                    // and deldata read getChildAt(1).
                    row.addView(getTableTextView(row_number));
                    row.addView(getTableTextView(id));
                    row.addView(getTableTextView(billno));
                    row.addView(getTableTextView(carno1));
                    row.addView(getTableTextView(cartype));
                    row.addView(getTableTextView(carowner1));
                    row.addView(getTableTextView(ownertel1));
                    row.addView(getTableTextView(caraddress));
                    row.addView(getTableTextView(plansdate));
                    row.addView(getTableTextView(remark));
                    row.addView(getTableTextView(dispatchTime));
                    row.addView(getTableTextView(shipcarno));
                    row.addView(getTableTextView(shipTime));
                    // Each row ends with its own delete button, whose parent is the row, which is
                    // how deldata finds the ID.
                    Button btn_del = new Button(this);
                    btn_del.setText("删除");
                    row.addView(btn_del);
                    btn_del.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deldata(v);
                        }
                    });
                    // Each row is posted to the UI thread as soon as it is read, and the collapse
                    // is applied again so the ID column stays hidden.
                    runOnUiThread(() -> {
                        car_table.addView(row);
                        car_table.setColumnCollapsed(1,true);
                    });
                }
                rs.close();
                pst.close();
                con.close();
            } catch (Exception e) {
                e.printStackTrace();
                Util.showAlertDialog(this,e.getMessage());
            }
            hud.dismiss();
        }).start();
    }

    /**
     * Expects the clicked view to sit directly in a row built by showTable, then opens the detail
     * screen for the ID read from that row's column 1.
     */
    public void showcar(View view){
        TableRow tableRow = (TableRow) view.getParent();
        TextView textView = (TextView) tableRow.getChildAt(1);
        String carrd_id = textView.getText().toString();
        Intent intent = new Intent(CarShipDispatchinput.this, CarRddetailActivity.class);
        // The flag starts the detail screen in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ID", carrd_id);
        startActivity(intent);
    }

    /**
     * Asks for confirmation first; only the positive button reads the ID and runs the delete.
     */
    public void deldata(View v){
        new AlertDialog.Builder(this).setTitle("确定删除吗？")
                .setMessage("删除后不可恢复,请谨慎操作！点击“确定”删除，点击“取消”返回！")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();

                                // v is the row's delete button, so its parent is the TableRow and
                                // child 1 is the hidden ID cell.
                                TableRow tableRow = (TableRow) v.getParent();
                                TextView textView = (TextView) tableRow.getChildAt(1);
                                String id = textView.getText().toString();
                                new Thread( () -> {
                                    Connection con = null;
                                    PreparedStatement pst = null;
                                    try {
                                        con = DBUtil.getSQLConnection(CarShipDispatchinput.this, DBUtil.DATA_DB);
                                        pst = con.prepareStatement(
                                                "Delete from c_ShipDispatch where ID=? and Maker=? and DispatchPerson=''");
                                        pst.setString(1, id);
                                        pst.setString(2,user_id);
                                        if(pst.executeUpdate()>0){
                                            // On success only this row is removed from the table;
                                            // the row_number values shown in the other rows are
                                            // not renumbered.
                                            CarShipDispatchinput.this.runOnUiThread(() -> car_table.removeView(tableRow));
                                        }
                                        else {
                                            Util.showAlertDialog(CarShipDispatchinput.this, "删除失败");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Util.showAlertDialog(CarShipDispatchinput.this,e.getMessage());
                                    } finally {
                                        // The statement and connection are closed in the finally
                                        // block, so they are released whether the delete succeeds,
                                        // fails or throws.
                                        DBUtil.close(pst, con);
                                    }
                                }).start();
                            }
                        }
                )
                .setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancel only closes the dialog; nothing is deleted.
                                dialog.dismiss();
                            }
                        }).show();
    }
}
