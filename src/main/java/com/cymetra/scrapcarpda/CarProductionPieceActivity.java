/*
 * Lets a worker record one production piece for the car held in current_car, which is inherited
 * from UserBaseActive and reached by a typed search or a barcode scan. Background threads started
 * in onCreate load the employee and workshop choices from the database, and the user picks one of
 * each in searchable dialogs. confirm checks the car and inserts a single zy_MFG_Process row,
 * splitting the chosen employee text back into the parts that getEmployeeList joined. A button
 * opens CarProductionRecordActivity to list the day's records.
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
import java.util.ArrayList;
import java.util.List;

import util.DBUtil;
import util.Util;

public class CarProductionPieceActivity extends UserBaseActive {

    /**
     * Hold the chosen employee and workshop text; confirm reads both and emptyData clears both.
     */
    EditText edit_employee = null;
    EditText edit_workshop = null;

    /**
     * Filled by the threads started in onCreate, and each load assigns a new list. Each list stays
     * null until its query returns at least one row. Employee entries have the form
     * id--name--position, with null columns turned into empty strings.
     */
    private List<String> employee_list;
    private List<String> work_shop_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_production_piece);
        TextView title = findViewById(R.id.text_title);
        title.setText("生产计件");

        edit_search = findViewById(R.id.search);
        // Typed searches go through the inherited carSearch2 key handler; scanned codes arrive
        // through onActivityResult.
        edit_search.setOnKeyListener(this::carSearch2);
        edit_employee = findViewById(R.id.select_employee);
        edit_workshop = findViewById(R.id.select_work_shop);
        // Both loads run on their own threads, so the lists can still be null right after onCreate
        // returns.
        getEmployeeList();
        getWorkShopList();
        findViewById(R.id.production_record).setOnClickListener(v -> {
            Intent intent = new Intent(this, CarProductionRecordActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 999 carries a scan result in the SCAN_RESULT extra. It is passed through
        // the inherited ReCodeing, shown in the search box and searched with mode 2.
        if (requestCode == 999 && resultCode == RESULT_OK) {
            String barCode = ReCodeing(data.getStringExtra("SCAN_RESULT"));
            edit_search.setText(barCode);
            carSearch(barCode, 2);
        }
    }

    public void getEmployeeList() {
        new Thread(() -> {
            try {
                Connection conn = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                // A scroll-sensitive result set is requested so previous() can step back after
                // next() has been used to test for an empty result.
                PreparedStatement ps = conn.prepareStatement("Select Emp_Id,Emp_Name,Position from dbo.zy_Employee", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                ResultSet result = ps.executeQuery();
                if (!result.next()) {
                    // With no rows a toast is shown, and employee_list keeps its earlier value,
                    // which is null on the first load.
                    Util.showToast(this, "获取员工信息失败");
                } else {
                    // Steps back before the first row so the while loop reads that row too.
                    result.previous();
                    employee_list = new ArrayList<>();
                    while (result.next()) {
                        String emp_id = result.getString("Emp_Id");
                        if (emp_id == null) {
                            emp_id = "";
                        }
                        String emp_name = result.getString("Emp_Name");
                        if (emp_name == null) {
                            emp_name = "";
                        }
                        String position = result.getString("Position");
                        if (position == null) {
                            position = "";
                        }
                        // Example: id E01, name N1 and a null position give "E01--N1--".
                        employee_list.add(emp_id + "--" + emp_name + "--" + position);
                    }
                }
                result.close();
                ps.close();
                conn.close();
            } catch (Exception exception) {
                exception.printStackTrace();
                Util.showToast(this, exception.getMessage());
            }
        }).start();
    }

    public void getWorkShopList() {

        new Thread(() -> {
            try {
                Connection conn = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                // Same peek-then-rewind pattern as getEmployeeList, with one column per entry.
                PreparedStatement ps = conn.prepareStatement("Select WorkShop from dbo.zy_WorkShop", ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
                ResultSet result = ps.executeQuery();
                if (!result.next()) {
                    Util.showToast(this, "获取车间信息失败");
                } else {
                    result.previous();
                    work_shop_list = new ArrayList<>();
                    while (result.next()) {
                        String workshop = result.getString("WorkShop");
                        if (workshop == null) {
                            workshop = "";
                        }
                        work_shop_list.add(workshop);
                    }
                }
                result.close();
                ps.close();
                conn.close();
            } catch (Exception exception) {
                exception.printStackTrace();
                Util.showToast(this, exception.getMessage());
            }
        }).start();
    }

    public void openSelectEmployee(View view) {
        SerachSelectDialog.Builder builder = new SerachSelectDialog.Builder(this);
        // The dialog gets whatever employee_list holds at the moment of the tap. A pick writes the
        // whole id--name--position text into edit_employee.
        builder.setListData(employee_list);
        builder.setTitle("请选择拆解人");
        builder.setSelectedListiner(new SerachSelectDialog.Builder.OnSelectedListiner() {
            @Override
            public void onSelected(String selected_item) {
                edit_employee.setText(selected_item);
            }
        });
        SerachSelectDialog dialog = builder.show();
        dialog.setDialogWindowAttr(0.9, 0.9, CarProductionPieceActivity.this);

    }


    public void openSelectWorkShop(View view) {
        SerachSelectDialog.Builder builder = new SerachSelectDialog.Builder(this);
        builder.setListData(work_shop_list);
        builder.setTitle("请选择车间");
        builder.setSelectedListiner(new SerachSelectDialog.Builder.OnSelectedListiner() {
            @Override
            public void onSelected(String selected_item) {
                edit_workshop.setText(selected_item);
            }
        });
        SerachSelectDialog dialog = builder.show();
        dialog.setDialogWindowAttr(0.9, 0.9, CarProductionPieceActivity.this);
    }

    public void confirm(View view) {

        String employee = edit_employee.getText().toString();
        // Both fields must be non-empty before any database work, and the checks stop at the first
        // empty one.
        if (employee.equals("")) {
            Util.showAlertDialog(this, "请选择拆解人");
            return;
        }

        String workshop = edit_workshop.getText().toString();
        if (workshop.equals("")) {
            Util.showAlertDialog(this, "请选择车间");
            return;
        }

        // The progress HUD stays up until the worker thread dismisses it, either on the early
        // return or after the finally block.
        hud.setLabel(null).show();

        new Thread(() -> {
            Connection conn = null;
            PreparedStatement ps = null;
            ResultSet result = null;
            try {
                conn = DBUtil.getSQLConnection(this, DBUtil.DATA_DB);
                // Confirms the car's weigh-in record exists by its numeric ID before anything is
                // written.
                ps = conn.prepareStatement("Select * from dbo.c_RdRecordWeight where ID = ?");
                ps.setInt(1, current_car.getId());
                result = ps.executeQuery();
                if (!result.next()) {
                    Util.showToast(this, "获取车辆入库信息失败");
                    hud.dismiss();
                    return;
                }
                // A barcode is recorded only once: an existing zy_MFG_Process row with the same
                // barcode stops the insert.
                ps = conn.prepareStatement("Select Barcode from dbo.zy_MFG_Process where Barcode = ?");
                ps.setString(1, current_car.getBarcode());
                result = ps.executeQuery();
                if (result.next()) {
                    Util.showToast(this, "记录已存在！");
                } else {
                    // Splits the employee text back into id, name and position. The -1 limit keeps an
                    // empty trailing position as the third part.
                    String employee_parts[] = employee.split("--", -1);
                    // mType 1, an empty cInvCode, Quantity 1 and the server time from GETDATE()
                    // are fixed. The six placeholders take barcode, employee id, name, workshop,
                    // position and car number, in that order.
                    ps = conn.prepareStatement("insert into zy_MFG_Process(mType,Barcode,Emp_ID,Emp_Name,cInvCode,Quantity,MakeTime,WorkShop,Position,CarNo) values(1,?,?,?,'',1,GETDATE(),?,?,?)");
                    ps.setString(1, current_car.getBarcode());
                    // For "E01--N1--" the parts are E01, N1 and an empty position. Text with fewer
                    // than two separators throws ArrayIndexOutOfBoundsException, which the catch
                    // below shows as a toast.
                    ps.setString(2, employee_parts[0]);
                    ps.setString(3, employee_parts[1]);
                    ps.setString(4, workshop);
                    ps.setString(5, employee_parts[2]);
                    ps.setString(6, current_car.getCarNo());
                    if (ps.executeUpdate() > 0) {
                        Util.showAlertDialog(this, "添加成功");
                    } else {
                        Util.showToast(this, "添加失败");
                    }

                }
            } catch (Exception exception) {
                exception.printStackTrace();
                Util.showToast(this, exception.getMessage());
            } finally {
                // Closes the last result set, statement and connection through DBUtil.close; the
                // early return above also passes through here.
                DBUtil.close(result, ps, conn);
            }
            hud.dismiss();
        }).start();
    }

    @Override
    public void emptyData() {
        edit_employee.setText("");
        edit_workshop.setText("");
    }
}
