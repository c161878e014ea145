/*
 * Serves as a base screen for logged-in users. On each start it shows the saved user id, hides the
 * back controls when the menu screen is on top, and tries to open the saved Bluetooth printer; a
 * receiver closes the port and retries when a Bluetooth link drops. Car and reused-part lookups
 * run on worker threads against the data database: an exact query first, then a LIKE search of up
 * to 100 rows that fills a list, and tapping a list row reloads one record by the tapped view's
 * tag. Results land in current_car or current_part_barcode and are painted on the UI thread by
 * showCarInfo and showPartBarcode.
 */
package com.cymetra.scrapcarpda;

import HPRTAndroidSDKA300.HPRTPrinterHelper;

import adapter.CarAdapter;
import adapter.PartBarcodeAdpter;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cymetra.scrapcarpda.zxing.activity.CaptureActivity;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.runtime.Permission;

import data.Car;
import data.PartBarcode;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import util.DBUtil;
import util.Util;

public class UserBaseActive extends BaseActive {
    TextView text_user_id;
    TextView text_user_pwd;
    TextView text_connect_state;
    TextView text_goback;
    TextView text_title;
    ImageView img_connect_state;
    ImageView goback_img;
    EditText edit_search;
    /**
     * Shared by the search and select workers, which overwrite it in place through setByResultSet
     * before handing it to showCarInfo.
     */
    Car current_car = new Car();
    /**
     * Filled the same way as current_car, by partBarcodeSearch and selectPartBarcode, then passed
     * to showPartBarcode.
     */
    PartBarcode current_part_barcode = new PartBarcode();

    /**
     * Both are reloaded from the "user" preferences on every onStart; user_permission is a
     * comma-separated list read by CheckPermission.
     */
    String user_id = "";
    String user_permission = "";
    /**
     * Holds the last value getReferByName read and keeps it across calls.
     */
    String ReferValue="";

    /**
     * The receiver registered here is unregistered in onStop, so it listens only while the screen
     * is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        registerReceiver(mReceiver, intentFilter);

        text_user_id = findViewById(R.id.user_id);
        text_user_pwd = findViewById(R.id.user_pwd);
        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
        user_id = sp.getString("user_id", "");
        user_permission = sp.getString("user_permission", "");
        text_user_id.setText("用户:"+user_id);
        text_user_pwd.setText(" 密码修改");

        text_connect_state = findViewById(R.id.connect_state);
        img_connect_state = findViewById(R.id.connect_state_img);
        text_goback = findViewById(R.id.text_goback);
        goback_img = findViewById(R.id.goback_img);
        text_title = findViewById(R.id.text_title);
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for the single top task; when its top activity's short class name is
        // ".MenuActivity", the back arrow, back text and title are hidden.
        RunningTaskInfo topTask = am.getRunningTasks(1).get(0);
        if (topTask.topActivity.getShortClassName().equals(".MenuActivity")){
            text_goback.setVisibility(View.GONE);
            goback_img.setVisibility(View.GONE);
            text_title.setVisibility(View.GONE);
        }
        // Runs on every start, so returning to the screen refreshes the printer indicator and
        // retries a closed port.
        tryConnectPrinter();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering a receiver that is not registered throws IllegalArgumentException; the
        // catch keeps onStop from failing in that case.
        try {
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("action", action);
            // On a dropped Bluetooth link the printer port is closed and the indicator set offline
            // before tryConnectPrinter tries to reopen it.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                try {
                    HPRTPrinterHelper.PortClose();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                text_connect_state.setText("未连接");
                img_connect_state.setImageResource(R.drawable.printer_offline);
                tryConnectPrinter();
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                text_connect_state.setText("已连接");
                img_connect_state.setImageResource(R.drawable.printer_online);
            }
        }
    };
    /**
     * Sets the indicator from HPRTPrinterHelper.IsOpened(); when the port is closed it shows
     * offline at once and opens the port off the UI thread, since PortOpen blocks.
     */
    public void tryConnectPrinter() {
        if (HPRTPrinterHelper.IsOpened()) {
            runOnUiThread(() -> {
                text_connect_state.setText("已连接");
                img_connect_state.setImageResource(R.drawable.printer_online);
            });
        } else {
            runOnUiThread(()->{
                text_connect_state.setText("未连接");
                img_connect_state.setImageResource(R.drawable.printer_offline);
            });
            new Thread(()->{
                try {
                    // With no saved address under "bluetooth", nothing is attempted and the
                    // indicator stays offline.
                    SharedPreferences sp = getSharedPreferences("bluetooth", MODE_PRIVATE);
                    String btAddress = sp.getString("bluetooth", null);
                    if (btAddress != null){
                        new HPRTPrinterHelper(getApplicationContext(), HPRTPrinterHelper.PRINT_NAME_A300);
                        // The port string is "Bluetooth," followed by the saved address; a status
                        // of 0 counts as opened, and any other status leaves the indicator
                        // offline.
                        int status = HPRTPrinterHelper.PortOpen("Bluetooth," + btAddress);
                        if (status == 0) {
                            runOnUiThread(() -> {
                                text_connect_state.setText("已连接");
                                img_connect_state.setImageResource(R.drawable.printer_online);
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Same top-task check as onStart: on the menu screen the call does nothing, elsewhere it
     * closes this screen.
     */
    public void goback(View v) {
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        RunningTaskInfo topTask = am.getRunningTasks(1).get(0);
        if (!topTask.topActivity.getShortClassName().equals(".MenuActivity")) {
            this.finish();
        }
    }

    /**
     * Removes username, password and user_id from the "user" preferences; user_permission is left
     * in place.
     */
    public void logout(View v){
        SharedPreferences sp = getSharedPreferences("user", MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.remove("username");
        edit.remove("password");
        edit.remove("user_id");
        edit.apply();
        finish();
        Intent intent = new Intent(this,MainActivity.class);
        // NEW_TASK with CLEAR_TASK drops every activity in the task, so Back from MainActivity
        // cannot return to a logged-in screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Exact, case-sensitive match against the comma-split list: with user_permission "a,b", "b"
     * gives true, but with "a, b" the entry is " b" and "b" gives false. An empty list yields
     * [""], so any non-empty permission is false.
     */
    public boolean CheckPermission(String permission){
        List<String> permissionList = Arrays.asList(user_permission.split(","));
        boolean contains = permissionList.contains(permission);
        if (!contains){
            return false;
        }else{
            return true;
        }
    }

    /**
     * edit_search is not assigned in this class, so it must be set before clearSearch, the key
     * handlers or the show methods run, or they throw NullPointerException.
     */
    public void clearSearch(View v){
        edit_search.setText("");
    }

    public void connectPrinter(View v) {
        Util.connectBlueTooth(UserBaseActive.this);
    }

    /**
     * Asks for the storage and camera groups first; only when both are granted does the scanner
     * start, and its result returns under request code 999.
     */
    public void ScanBarcode(View view) {
        AndPermission.with(this).runtime().permission(
                Permission.Group.STORAGE,
                Permission.Group.CAMERA
        ).onGranted(permissions -> {
            Intent openCameraIntent = new Intent(UserBaseActive.this, CaptureActivity.class);
            startActivityForResult(openCameraIntent, 999);
        }).onDenied(permissions -> {
            Util.showToast(UserBaseActive.this, "没有权限无法拍照");
        }).start();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result with request and result codes both 3 is handled here; is_connected 0 means
        // the printer opened, any other value is shown in the failure toast.
        if (requestCode == 3 && resultCode == 3) {
            int is_connected = Objects.requireNonNull(data.getExtras()).getInt("is_connected");
            if (is_connected == 0) {
                text_connect_state.setText("已连接");
                img_connect_state.setImageResource(R.drawable.printer_online);
                Util.showToast(this, "打印机连接成功");
            } else {
                text_connect_state.setText("未连接");
                img_connect_state.setImageResource(R.drawable.printer_offline);
                Util.showToast(this, "打印机连接失败" + is_connected);
            }
        }
    }

    public void updatepwd(View v){
        Intent intent = new Intent(this, UpdatePwdActivity.class);
        startActivity(intent);
    }

    /**
     * Acts only on Enter key-up, so the key-down half of the press does not start a second search.
     * An empty box consumes the event without searching; other keys return false for default
     * handling. carSearch2 differs only in passing scan type 2.
     */
    public boolean carSearch1(View v,int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
            String search_text = edit_search.getText().toString();
            if(search_text.equals("")){
                return true;
            }
            return carSearch(search_text,1);
        }
        return false;
    }

    public boolean carSearch2(View v,int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
            String search_text = edit_search.getText().toString();
            if(search_text.equals("")){
                return true;
            }
            return carSearch(search_text,2);
        }
        return false;
    }


    /**
     * Empty here; showCarInfo and showPartBarcode call it after each load, so a subclass can
     * override it to reset its own fields.
     */
    public void emptyData() {

    }

    /**
     * Returns true at once, before the query finishes; results arrive later on the UI thread. Scan
     * type 1 matches the bill number, any other type matches the weight-record barcode.
     */
    public boolean carSearch(String search_text,int scan_type_id) {
        // The -1 limit keeps trailing empty parts: "B1;P2" gives ["B1","P2"], "B1;" gives
        // ["B1",""], and "B1" gives ["B1"].
        String[] scan_list = search_text.split(";", -1);
        // hud is shown before the worker starts and dismissed after it ends, including after a
        // caught exception.
        hud.setLabel(null).show();
        new Thread(() -> {
            try {
                Connection conn = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                PreparedStatement pstmt;
                String sql;
                // Type 1 starts from c_RdRecord with a left join, so a bill without weight rows
                // still matches and its row ID becomes 0 via isnull; the active filter is on
                // cr.thFlag.
                if (scan_type_id == 1){
                    sql = "Select TOP 100 isnull(r.ID,0) as ID,cr.ID as cID,r.Barcode,cr.BillNo" +
                            " as BillCode,cr.OperateType,cr.CarNo,cr.CarNoColor,cr.CarBrand,cr.CarFrameNo,cr.CarEngineNo,cr.CarColor,cr.CarType" +
                            ",i.InvName,w.cWhName from dbo.c_RdRecord cr left join dbo.c_RdRecordWeight r on cr.ID=r.cID" +
                            " left join zy_Inventory i on r.cInvCode=i.Invcode " +
                            "left join zy_Warehouse w on r.cWhCode=w.cWhCode " +
                            "where cr.thFlag=0";
                    pstmt = conn.prepareStatement(sql + " and cr.BillNo = ?");
                    // For type 1 only the part before the first ";" is bound: "B1;P2" looks up
                    // bill B1.
                    pstmt.setString(1,scan_list[0]);
                }else{
                    // Type 2 starts from the weight records, filters on r.thFlag and binds the
                    // part after the first ";": "B1;P2" looks up barcode P2, while "B1" with no
                    // ";" binds an empty string.
                    sql = "Select TOP 100 r.ID,cr.ID as cID,r.Barcode,cr.BillNo" +
                            " as BillCode,cr.OperateType,cr.CarNo,cr.CarNoColor,cr.CarBrand,cr.CarFrameNo,cr.CarEngineNo,cr.CarColor,cr.CarType" +
                            ",i.InvName,w.cWhName from dbo.c_RdRecordWeight r left join dbo.c_RdRecord cr on cr.ID=r.cID" +
                            " left join zy_Inventory i on r.cInvCode=i.Invcode " +
                            "left join zy_Warehouse w on r.cWhCode=w.cWhCode " +
                            "where r.thFlag=0";

                    pstmt = conn.prepareStatement(sql + " and r.barcode = ?");
                    if (scan_list.length == 1){
                        pstmt.setString(1,"");
                    }else{
                        pstmt.setString(1,scan_list[1]);
                    }

                }
                ResultSet rs = pstmt.executeQuery();
                // Only the first row of the exact query is used; it fills current_car and is shown
                // directly.
                if (rs.next()) {
                    current_car.setByResultSet(rs);
                    showCarInfo(current_car);
                } else {
                    // Before the fuzzy search the detail panel is hidden, so the screen shows
                    // either the list or the not-found toast.
                    runOnUiThread(() ->  findViewById(R.id.main_content).setVisibility(View.GONE));
                    // The fuzzy search reuses the same base query, so the same thFlag filter and
                    // TOP 100 limit apply, and it matches the whole search text, semicolons
                    // included, inside car number, bill number or frame number. It asks for a
                    // scrollable result set so the probe row can be stepped back over.
                    pstmt = conn.prepareStatement(sql + " and (cr.CarNo LIKE ? OR cr.BillNo LIKE ? OR cr.CarFrameNo LIKE ?)", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                    pstmt.setString(1, "%" + search_text + "%");
                    pstmt.setString(2, "%" + search_text + "%");
                    pstmt.setString(3, "%" + search_text + "%");
                    rs = pstmt.executeQuery();
                    if (rs.next()) {
                        // next() has already moved onto the first row to test for results;
                        // previous() puts the cursor back before it, so the while loop reads every
                        // row, the first included.
                        rs.previous();
                        LinkedList<Car> car_list = new LinkedList<>();
                        while (rs.next()) {
                            Car car = new Car();
                            car.setByResultSet(rs);
                            car_list.add(car);
                        }
                        // The adapter is built on the worker thread; only attaching it and showing
                        // the list run on the UI thread.
                        CarAdapter car_adapter = new CarAdapter(car_list, this);
                        runOnUiThread(()->{
                            ListView car_list_view = findViewById(R.id.car_info_list);
                            car_list_view.setAdapter(car_adapter);
                            car_list_view.setVisibility(View.VISIBLE);
                        });
                    } else {
                        Util.showToast(this, "搜索不到车辆");
                    }

                }
                rs.close();
                pstmt.close();
                conn.close();

            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(this, e.getMessage());
            }
            hud.dismiss();
        }).start();
        return true;
    }

    /**
     * The tapped view's tag must hold the bill number as a String; the cast runs on the UI thread
     * before the worker starts.
     */
    public void selectCar(View v) {
        String billCode = (String) v.getTag();
        hud.setLabel(null).show();
        new Thread(() -> {
            try {
                Connection conn = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                // Unlike carSearch, this query also selects InTime, OutTime and TkTime. isnull on
                // thFlag keeps bills that have no weight row, where r.thFlag would be null.
                String sql = "Select TOP 100 r.ID,cr.ID as cID,r.Barcode,cr.BillNo" +
                        " as BillCode,cr.OperateType,cr.CarNo,cr.CarNoColor,cr.CarBrand,cr.CarFrameNo,cr.CarEngineNo,cr.CarColor,cr.CarType" +
                        ",i.InvName,r.InTime,r.OutTime,r.TkTime,w.cWhName from dbo.c_RdRecord cr left join dbo.c_RdRecordWeight r on cr.ID=r.cID" +
                        " left join zy_Inventory i on r.cInvCode=i.Invcode " +
                        "left join zy_Warehouse w on r.cWhCode=w.cWhCode " +
                        "where isnull(r.thFlag,0)=0";
                sql = sql + " and cr.BillNo = ?";
                PreparedStatement pstmt = conn.prepareStatement(sql);
                pstmt.setString(1,billCode);
                ResultSet rs = pstmt.executeQuery();
                // Only the first matching row is shown even when a bill has several weight rows.
                if (rs.next()) {
                    current_car.setByResultSet(rs);
                    showCarInfo(current_car);
                } else {
                    Util.showToast(this, "车辆获取失败");
                }
                rs.close();
                pstmt.close();
                conn.close();

            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(this, e.getMessage());
            }
            hud.dismiss();
        }).start();
    }


    /**
     * Passes the text unchanged to Util.toGB2312 and returns its result.
     */
    public String ReCodeing(String strs) {
        return Util.toGB2312(strs);
    }

    /**
     * Same Enter key-up and empty-text handling as carSearch1, but it runs the part search.
     */
    public boolean partBarcodeSearch(View v,int keyCode, KeyEvent event){
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP){
            String search_text = edit_search.getText().toString();
            if(search_text.equals("")){
                return true;
            }
            return partBarcodeSearch(search_text);
        }
        return false;
    }

    /** Runs on the caller's worker thread, so it answers with the value it has just read. */
    public boolean getReferByName(String ReferName){
        {
            // The query runs on the calling thread, so this must not be called on the UI thread.
            try {
                Connection conn = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                PreparedStatement pstmt;
                String sql="select TOP 1 ReferValue from sys_Refer with(nolock) where  ReferName=?";
                pstmt = conn.prepareStatement(sql);
                pstmt.setString(1, ReferName);
                ResultSet rs = pstmt.executeQuery();
                // When no row matches or the query fails, ReferValue keeps its earlier value, and
                // the result is based on that value.
                if (rs.next()) {
                    ReferValue = rs.getString("ReferValue");
                }

                rs.close();
                pstmt.close();
                conn.close();
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(this, e.getMessage());
            }
        }
        // Only the exact string "1" gives true; with the field's initial "" it is false.
        if (ReferValue.equals("1")){
            return true;
        }else {
            return false;
        }
    }
    /**
     * Returns true before the query finishes, like carSearch. An exact barcode match is tried
     * first with the text before the first ";", then a fuzzy search over the whole text.
     */
    public boolean partBarcodeSearch(String search_text) {
        // Without a limit, trailing empty parts are dropped, so text of only semicolons gives an
        // empty array and skips the exact lookup.
        String[] scan_list = search_text.split(";");
        hud.setLabel(null).show();
        new Thread(() -> {
            try {
                if (scan_list.length != 0) {
                    Connection conn = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                    PreparedStatement pstmt;
                    String sql;
                    // The inner joins mean a barcode matches only when its part has a weight
                    // record, a car record and an inventory row.
                    sql = "select TOP 1 b.*,i.InvName,i.InvStd,w.CarFrameNo,w.cVenName,r.RecyclingMakeTime from c_RdRecordPartBarcode b inner join zy_Inventory i ON b.cInvCode = i.Invcode INNER JOIN c_RdRecordWeight w ON w.cID = b.cID INNER JOIN c_RdRecord r ON r.ID = b.cID WHERE b.Barcode = ?";
                    pstmt = conn.prepareStatement(sql);
                    pstmt.setString(1, scan_list[0]);
                    ResultSet rs = pstmt.executeQuery();
                    if (rs.next()) {
                        current_part_barcode.setByResultSet(rs);
                        showPartBarcode(current_part_barcode);
                        // On an exact hit any earlier result list is hidden; the early return
                        // still passes through finally, so hud is dismissed.
                        runOnUiThread(() ->  findViewById(R.id.part_info_list).setVisibility(View.GONE));
                        rs.close();
                        pstmt.close();
                        conn.close();
                        return;
                    }
                    rs.close();
                    pstmt.close();
                    conn.close();
                }
                runOnUiThread(() ->  findViewById(R.id.main_content).setVisibility(View.GONE));
                Connection conn = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                PreparedStatement pstmt;
                String sql;
                // The fuzzy search matches car number or inventory name, up to 100 rows, without
                // the weight and record joins, so frame number, vendor name and recycling time are
                // not selected here.
                sql = "select TOP 100 b.*,i.InvName,i.InvStd from c_RdRecordPartBarcode b inner join zy_Inventory i ON b.cInvCode = i.Invcode WHERE b.CarNo like ? or i.InvName like ?";
                // Scrollable for the same reason as in carSearch: the first next() is a probe that
                // previous() undoes before the loop.
                pstmt = conn.prepareStatement(sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                pstmt.setString(1, "%" + search_text + "%");
                pstmt.setString(2, "%" + search_text + "%");
                ResultSet rs = pstmt.executeQuery();
                if (rs.next()) {
                    rs.previous();
                    LinkedList<PartBarcode> part_barcode_list = new LinkedList<>();
                    while (rs.next()) {
                        PartBarcode part_barcode = new PartBarcode();
                        part_barcode.setByResultSet(rs);
                        part_barcode_list.add(part_barcode);
                    }
                    PartBarcodeAdpter part_barcode_adapter = new PartBarcodeAdpter(part_barcode_list, this);
                    runOnUiThread(()->{
                        ListView part_list_view = findViewById(R.id.part_info_list);
                        part_list_view.setAdapter(part_barcode_adapter);
                        // The list is set to the full height of its rows, so it does not scroll on
                        // its own.
                        setListViewHeightBasedOnChildren(part_list_view);
                        part_list_view.setVisibility(View.VISIBLE);
                    });
                } else {
                    // With no match the list is hidden as well as the detail panel, so no stale
                    // rows stay on screen.
                    runOnUiThread(()->{
                        ListView part_list_view = findViewById(R.id.part_info_list);
                        part_list_view.setVisibility(View.GONE);
                    });
                    Util.showToast(this, "搜索不到回用件");
                }

                rs.close();
                pstmt.close();
                conn.close();
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(this, e.getMessage());
            } finally {
                // Dismissing in finally covers the early return, a failed query and the normal
                // path.
                hud.dismiss();
            }
        }).start();
        return true;
    }

    /**
     * Safe to call from the worker threads because all view work is posted to the UI thread. The
     * bill-code and car-number views carry the record's cId as their tag.
     */
    public void showCarInfo(Car car) {
        runOnUiThread(() -> {
            try {
                ((TextView) findViewById(R.id.car_barcode)).setText(car.getBarcode());
                ((TextView) findViewById(R.id.car_bill_code)).setText(car.getBillCode());
                ((TextView) findViewById(R.id.car_bill_code)).setTag(car.getcId());
                ((TextView) findViewById(R.id.car_operate_type)).setText(car.getOperateType());
                ((TextView) findViewById(R.id.car_car_no)).setText(car.getCarNo());
                ((TextView) findViewById(R.id.car_car_no)).setTag(car.getcId());
                ((TextView) findViewById(R.id.car_carnocolor)).setText(car.getCarNoColor());
                ((TextView) findViewById(R.id.car_car_brand)).setText(car.getCarBrand());
                ((TextView) findViewById(R.id.car_car_frame_no)).setText(car.getCarFrameNo());
                ((TextView) findViewById(R.id.car_car_engine_no)).setText(car.getCarEngineNo());
                ((TextView) findViewById(R.id.car_car_color)).setText(car.getCarColor());
                ((TextView) findViewById(R.id.car_car_type)).setText(car.getCarType());
                ((TextView) findViewById(R.id.car_car_intime)).setText(car.getInTime());
                ((TextView) findViewById(R.id.car_car_outtime)).setText(car.getOutTime());
                ((TextView) findViewById(R.id.car_car_tktime)).setText(car.getTkTime());
                ((TextView) findViewById(R.id.car_car_cwhname)).setText(car.getcWhName());
                // Hides the result list and shows the detail panel, so selecting a row from the
                // list swaps one for the other.
                ListView car_list_view = findViewById(R.id.car_info_list);
                car_list_view.setVisibility(View.GONE);
                findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                emptyData();
                // Clearing the box after each load leaves it ready for the next scan.
                edit_search.setText("");
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(this, e.getMessage());
            }
        });
    }

    /**
     * Posts to the UI thread like showCarInfo. The barcode view is tagged with getIiID and the
     * car-number view with getId. The first four fields must exist in the layout; the rest are
     * null-checked so layouts without them still work.
     */
    public void showPartBarcode(PartBarcode part_barcode) {
        runOnUiThread(() -> {
            try {
                ((TextView) findViewById(R.id.part_barcode)).setText(part_barcode.getPartTrueBarcode());
                ((TextView) findViewById(R.id.part_barcode)).setTag(part_barcode.getIiID());
                ((TextView) findViewById(R.id.part_car_no)).setText(part_barcode.getCarNo());
                ((TextView) findViewById(R.id.part_car_no)).setTag(part_barcode.getId());
                ((TextView) findViewById(R.id.part_car_frame_no)).setText(part_barcode.getCarFrameNo());
                ((TextView) findViewById(R.id.part_inv_name)).setText(part_barcode.getInvName());
                TextView tvInvStd = findViewById(R.id.part_inv_std);
                if (tvInvStd != null) {
                    tvInvStd.setText(part_barcode.getInvStd());
                }
                TextView tvWeight = findViewById(R.id.part_weight);
                if (tvWeight != null) {
                    tvWeight.setText(part_barcode.getiWeight());
                }
                TextView tvAddTime = findViewById(R.id.part_add_time);
                if (tvAddTime != null) {
                    tvAddTime.setText(part_barcode.getAddTime());
                }
                TextView tvDisTime = findViewById(R.id.part_dis_time);
                if (tvDisTime != null) {
                    tvDisTime.setText(part_barcode.getDisTime());
                }
                TextView tvInTime = findViewById(R.id.part_in_time);
                if (tvInTime != null) {
                    tvInTime.setText(part_barcode.getInTime());
                }
                TextView tvOutTime = findViewById(R.id.part_out_time);
                if (tvOutTime != null) {
                    tvOutTime.setText(part_barcode.getOutTime());
                }
                TextView tvRecyclingMakeTime = findViewById(R.id.part_recycling_make_time);
                if (tvRecyclingMakeTime != null) {
                    tvRecyclingMakeTime.setText(part_barcode.getRecyclingMakeTime());
                }
                TextView tvVenName = findViewById(R.id.part_ven_name);
                if (tvVenName != null) {
                    tvVenName.setText(part_barcode.getcVenName());
                }
                // The result list is not hidden here; partBarcodeSearch hides it on an exact hit,
                // and selectPartBarcode leaves it showing.
                findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                emptyData();
                edit_search.setText("");
            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(this, e.getMessage());
            }
        });
    }

    public void selectPartBarcode(View v) {
        // The tag must be an Integer part ID; any other type throws ClassCastException on the UI
        // thread before the worker starts.
        int partBarcodeId = (int) v.getTag();
        hud.setLabel(null).show();
        new Thread(() -> {
            try {
                Connection conn = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                // Same query shape as the exact barcode lookup in partBarcodeSearch, but keyed on
                // the row ID, so the inner joins apply here too.
                String sql = "select TOP 1 b.*,i.InvName,i.InvStd,w.CarFrameNo,w.cVenName,r.RecyclingMakeTime from c_RdRecordPartBarcode b inner join zy_Inventory i ON b.cInvCode = i.Invcode INNER JOIN c_RdRecordWeight w ON w.cID = b.cID INNER JOIN c_RdRecord r ON r.ID = b.cID WHERE b.ID = ?";
                PreparedStatement pstmt = conn.prepareStatement(sql);
                pstmt.setInt(1, partBarcodeId);
                ResultSet rs = pstmt.executeQuery();
                if (rs.next()) {
                    current_part_barcode.setByResultSet(rs);
                    showPartBarcode(current_part_barcode);
                } else {
                    Util.showToast(this, "回用件获取失败");
                }
                rs.close();
                pstmt.close();
                conn.close();

            } catch (Exception e) {
                e.printStackTrace();
                Util.showToast(this, e.getMessage());
            }
            hud.dismiss();
        }).start();
    }

    /**
     * Fixes a list's height to the sum of its rows so it can sit inside a scrolling parent. With
     * no adapter the height is left unchanged.
     */
    public void setListViewHeightBasedOnChildren(ListView listView){
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Each row is built fresh with no recycled view and measured with both specs 0, which
            // is UNSPECIFIED, so it reports its natural height.
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows, then 5 more: three 60px rows with a 2px
        // divider give 180 + 4 + 5 = 189. With no rows the result is 5 minus one divider height.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        params.height += 5;// if without this statement,the listview will be a little short // 监听底部留白不够的情况
        listView.setLayoutParams(params);
    }

    /**
     * Builds a table cell with white 20dip text, start padding 30 and 10 on the other sides.
     */
    public TextView getTableTextView(String text){
        TextView Item = new TextView(getApplicationContext());
        Item.setTextColor(Color.parseColor("#FFFFFF"));
        Item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        Item.setPaddingRelative(30, 10, 10, 10);
        Item.setText(text);
        return Item;
    }
    /**
     * Reads the named column and builds a cell with the same style but padding 20 on the other
     * sides. A failed read or an SQL NULL shows as an empty cell, so one bad column does not stop
     * the table being built.
     */
    public TextView getTableTextView(ResultSet rs,String text_value){
        String filed_value = null;
        try {
            filed_value = rs.getString(text_value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (filed_value == null){
            filed_value = "";
        }
        TextView Item = new TextView(getApplicationContext());
        Item.setTextColor(Color.parseColor("#FFFFFF"));
        Item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        Item.setPaddingRelative(30, 20, 20, 20);
        Item.setText(filed_value);
        return Item;
    }

    /**
     * Only calls the superclass; the receiver is released in onStop, not here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
