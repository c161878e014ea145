/*
 * Drives the ship-dispatch order screens under Robolectric, with orders put straight into
 * c_ShipDispatch: the entry screen's save, 派车 and 拖车确认 buttons with their checks and permission
 * gates, the order list's state filters, search and row click, and the 我的派车单 table with its
 * delete. bill() seeds an order and returns its ID, and row() reads back the four fields that
 * dispatch and tow confirm write. expect() and pick() act on a screen and then wait for its answer
 * before the test goes on. user() replaces the stored user id and permissions in the middle of a
 * test without a new login.
 */
package com.cymetra.scrapcarpda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** 派车单: create, dispatch, tow-confirm, the list and delete. */
public class ShipDispatchTest extends AppTestBase {
    static final String T = "HBSCDData_001_2016.c_ShipDispatch";

    /** An order as the app leaves it ('' in what is not done yet); dispatched by u9 when it has a ship car. */
    static int bill(String carNo, String maker, String shipCar, String driver) throws Exception {
        // Every order gets the same BillNo, so input() can wait for that number whichever order it
        // opens. DispatchPerson is u9 exactly when a ship car is given: bill(p, USER, "", "") is
        // an undispatched order of the test's user, and bill(p, "u9", "鄂A99999", USER) is an order
        // already dispatched to that user as driver.
        sql("insert into " + T + "(BillNo,CarNo,CarType,CarOwner,OwnerTel,CarOwnerAddress,PlanShipDate,Remark,Maker,"
                + "MakeTime,ShipCarNo,ShipDriver,DispatchPerson,DispatchTime,CarRelOwnerAddress,ShipTime) values("
                + "'PC202612010001',?,'小型轿车','王五','138','武昌','','',?,'2026-12-01 08:00:00',?,?,?,'','','')",
                carNo, maker, shipCar, driver, shipCar.isEmpty() ? "" : "u9");
        // max(ID) is the row just inserted as long as IDs only grow; tests keep it to address that
        // order later.
        return Integer.parseInt(value("select max(ID) from " + T));
    }

    static String row(int id) throws Exception {
        // The four columns joined by '|' so that one string comparison checks them all: an
        // untouched order reads "|||" and a dispatched one reads "鄂A99999|张三|u1|".
        return value("select ShipCarNo||'|'||ShipDriver||'|'||DispatchPerson||'|'||CarRelOwnerAddress from " + T
                + " where ID=?", id);
    }

    static void expect(Activity a, String button, String message) {
        // Forgets the dialogs already shown, so that after this the latest alert dialog can only
        // come from this press.
        ShadowAlertDialog.reset();
        press(a, button);
        untilDialog(message);
    }

    /** Opens a SerachSelectDialog field and taps item (retried until the screen's list has loaded). */
    static void pick(Activity a, int field, String item) {
        // Each attempt opens the selection dialog afresh. When the wanted item is not in its list
        // yet, the dialog is dismissed, so the next click shows a new one holding whatever has
        // loaded since, and getLatestDialog() then points at that one.
        until(() -> {
            click(a, field);
            ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
            for (int i = 0; i < list.getCount(); i++) {
                if (item.equals(list.getItemAtPosition(i))) {
                    list.performItemClick(null, i, i);
                    return true;
                }
            }
            ShadowDialog.getLatestDialog().dismiss();
            return false;
        });
        idle();
    }

    void user(String id, String permissions) {
        // commit(), unlike apply(), has finished writing when it returns, so a screen opened next
        // sees the new id and permissions.
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("user_id", id)
                .putString("user_permission", permissions).commit();
    }

    CarShipDispatchinput input(int id) {
        CarShipDispatchinput in = open(CarShipDispatchinput.class, "ID", String.valueOf(id));
        // id 0 opens a blank form and returns at once. For a stored order, the bill number
        // appearing shows that its fields have loaded, since every order from bill() carries
        // PC202612010001.
        if (id > 0) until(() -> text(in, R.id.et_billno).equals("PC202612010001"));
        return in;
    }

    @Test
    public void createsANumberedOrder() throws Exception {
        login(ALL);
        // Seeds the single car type that the et_cartype picker is then expected to offer.
        sql("insert into HBSCDData_001_2016.BaseData(bdClass) values('车辆类型')");
        sql("insert into HBSCDData_001_2016.BaseDatas(ID,bdName,DisplayOrder) values(1,'小型轿车',1)");
        CarShipDispatchinput in = input(0);
        click(in, R.id.et_carno);
        Intent plate = shadowOf(in).getNextStartedActivityForResult().intent;
        assertEquals(CarnoInputActivity.class.getName(), plate.getComponent().getClassName());
        // receiveResult hands the screen the plate as if CarnoInputActivity had returned it with
        // RESULT_OK.
        shadowOf(in).receiveResult(plate, Activity.RESULT_OK, new Intent().putExtra("CarNo", "鄂A12345"));
        pick(in, R.id.et_cartype, "小型轿车");
        type(in, R.id.et_carowner, "王五");
        type(in, R.id.et_ownertel, "138");
        type(in, R.id.et_carowneraddress, "武昌");
        expect(in, "保存", "添加成功");
        // The bill number is PC, then today's date as yyyyMMdd, then 0001, the table holding no
        // order before this one. DispatchPerson and ShipTime stay empty until dispatch and tow
        // confirm.
        assertEquals("PC" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "0001|小型轿车|王五|138|武昌||",
                value("select BillNo||'|'||CarType||'|'||CarOwner||'|'||OwnerTel||'|'||CarOwnerAddress||'|'"
                        + "||DispatchPerson||'|'||ShipTime from " + T + " where CarNo='鄂A12345' and Maker=?", USER));
        // A cleared plate field shows that the form was reset for the next order after saving.
        assertEquals("", text(in, R.id.et_carno));
    }

    @Test
    public void refusesIncompleteOrRepeatedOrders() throws Exception {
        login(ALL + ",派车单派车,派车单拖车确认");
        // Another maker's (u9's) order for the same plate, so that the last save is refused on the
        // plate alone.
        bill("鄂A12345", "u9", "", "");
        CarShipDispatchinput in = input(0);
        // Each of these three presses comes before the fields it needs are filled, so each meets
        // the first check of its button.
        expect(in, "保存", "请输入车牌号");
        expect(in, "派车", "请选择车辆派车");
        expect(in, "拖车确认", "请选择车辆");
        type(in, R.id.et_carno, "鄂A12345");
        type(in, R.id.et_cartype, "小型轿车");
        type(in, R.id.et_carowner, "王五");
        expect(in, "保存", "请输入车主电话");
        type(in, R.id.et_ownertel, "138");
        type(in, R.id.et_carowneraddress, "武昌");
        expect(in, "保存", "该车辆已经派过车！");
        // One row: the refused save added nothing.
        assertEquals("1", value("select count(*) from " + T));
    }

    @Test
    public void dispatchesASelfOwnedCarAndDriver() throws Exception {
        login("派车单查询,派车单派车");
        int id = bill("鄂A12345", USER, "", "");
        // One car and one employee, which the ship car and driver pickers are expected to list.
        sql("insert into HBSCDData_001_2016.zy_Car values('鄂A99999',1)");
        sql("insert into HBSCDData_001_2016.zy_Employee values('E1','张三','司机')");
        CarShipDispatchinput in = input(id);
        expect(in, "派车", "请选择车辆");
        pick(in, R.id.et_shipcarno, "鄂A99999");
        pick(in, R.id.et_shipdriver, "张三");
        expect(in, "派车", "派车成功");
        // ShipDriver holds the picked name and DispatchPerson holds the logged-in user (USER, read
        // back as u1). CarRelOwnerAddress stays empty until tow confirm.
        assertEquals("鄂A99999|张三|u1|", row(id));
        assertTrue(value("select DispatchTime from " + T).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void towConfirmIsTheAssignedDriversAndEndsDispatching() throws Exception {
        login("派车单派车,派车单拖车确认");
        // Both orders were dispatched by u9 with the same car: mine has the test's user as driver,
        // other has 李四.
        int mine = bill("鄂A12345", "u9", "鄂A99999", USER);
        int other = bill("鄂A54321", "u9", "鄂A99999", "李四");
        CarShipDispatchinput in = input(mine);
        type(in, R.id.et_carrelowneraddress, "汉口");
        expect(in, "拖车确认", "拖车成功");
        // Tow confirm keeps the car, driver and dispatcher, and stores the address typed on the
        // screen (汉口 here).
        assertEquals("鄂A99999|u1|u9|汉口", row(mine));
        assertTrue(value("select ShipTime from " + T + " where ID=?", mine).matches("\\d{4}-.+"));
        // Once towed, a second 派车 is refused and leaves the row unchanged.
        expect(in, "派车", "派车失败，拖车确认");
        assertEquals("鄂A99999|u1|u9|汉口", row(mine));
        // The same user confirming another driver's order is refused.
        expect(input(other), "拖车确认", "非派给您的车");
        // Without the two permissions both buttons do nothing.
        user(USER, "派车单查询");
        int open = bill("鄂A11111", "u9", "", "");
        in = input(open);
        type(in, R.id.et_shipcarno, "鄂A99999");
        // Cleared so that the assertNull below would catch a dialog raised by either press.
        ShadowAlertDialog.reset();
        press(in, "派车");
        press(in, "拖车确认");
        input(open); // a later round trip, by which a wrongly started worker would have answered
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Neither the typed ship car nor anything else was written.
        assertEquals("|||", row(open));
    }

    /** The ListView's rows after a fresh query (waiting out the one onCreate started). */
    static List<String> query(CarShipDispatchlist l) {
        ListView lv = l.findViewById(R.id.record_info_list);
        // Waiting for the first adapter lets the query started in onCreate finish first, so its
        // rows can't be taken for this query's answer.
        until(() -> lv.getAdapter() != null);
        ListAdapter old = lv.getAdapter();
        press(l, "查询");
        // The query counts as answered once the list holds a different adapter object, so this
        // wait relies on each query setting a new adapter.
        until(() -> lv.getAdapter() != old);
        List<String> plates = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) {
            // Each row is built through the adapter's getView and its item_carno text is read,
            // giving the plates in list order.
            plates.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.item_carno)).getText() + "");
        }
        return plates;
    }

    @Test
    public void listsOrdersByShipStateSearchAndOwner() throws Exception {
        login("派车单查询");
        bill("鄂A00001", USER, "", "");
        int sent = bill("鄂A00002", USER, "鄂A99999", "张三");
        bill("鄂A00003", "u9", "", "");
        CarShipDispatchlist l = open(CarShipDispatchlist.class);
        // The default filter shows the user's own undispatched orders only: neither the dispatched
        // 鄂A00002 nor u9's 鄂A00003.
        assertEquals("[鄂A00001]", query(l).toString());
        l.findViewById(R.id.auditflag1).performClick();
        assertEquals("[鄂A00002]", query(l).toString());
        l.findViewById(R.id.auditflag2).performClick();
        // Both states are shown, the later-inserted order first.
        assertEquals("[鄂A00002, 鄂A00001]", query(l).toString());
        pick(l, R.id.et_searchtype, "车牌号");
        type(l, R.id.search, "0001");
        assertEquals("[鄂A00001]", query(l).toString());
        type(l, R.id.search, "0003");
        // 0003 matches only u9's order, which this user's list leaves out.
        assertEquals("[]", query(l).toString());
        type(l, R.id.search, "");
        query(l);
        ListView lv = l.findViewById(R.id.record_info_list);
        // Both states are still shown, so the first row is 鄂A00002 and its click must open the
        // entry screen with that order's ID.
        assertTrue(lv.getAdapter().getView(0, null, lv).performClick());
        Intent next = shadowOf(l).getNextStartedActivity();
        assertEquals(CarShipDispatchinput.class.getName(), next.getComponent().getClassName());
        assertEquals(String.valueOf(sent), next.getStringExtra("ID"));

        user(USER, "派车单查询,派车单查询全部");
        // A newly opened list is back on the default filter, and with 派车单查询全部 it also shows u9's
        // undispatched order, the later one first.
        assertEquals("[鄂A00003, 鄂A00001]", query(open(CarShipDispatchlist.class)).toString());
    }

    @Test
    public void myOrdersTableLinesUpAndDeletesOnlyUndispatched() throws Exception {
        login("派车单查询");
        int undispatched = bill("鄂A00001", USER, "", "");
        int sent = bill("鄂A00002", USER, "鄂A99999", "张三");
        bill("鄂A00003", "u9", "", "");
        CarShipDispatchinput in = input(0);
        press(in, "我的派车单");
        TableLayout t = in.findViewById(R.id.car_table);
        // Only the user's two orders come in, so three rows mean the table is complete: the
        // titles, then 鄂A00002 (dispatched), then 鄂A00001.
        until(() -> t.getChildCount() == 3);
        TableRow head = (TableRow) t.getChildAt(0), first = (TableRow) t.getChildAt(1), second = (TableRow) t.getChildAt(2);
        // Every title sits over its value; the data row adds only the 删除 button after them.
        assertEquals(head.getChildCount() + 1, second.getChildCount());
        // Pairs of a column title and the value expected under it in the undispatched row. Each
        // title is found by its text, so the check holds whatever the column order.
        String[] expected = {"编号", "PC202612010001", "牌照号", "鄂A00001", "车主地址", "武昌", "运输车辆", ""};
        for (int i = 0; i < expected.length; i += 2) {
            View title = find(head, expected[i]);
            assertEquals(expected[i + 1], ((TextView) second.getChildAt(head.indexOfChild(title))).getText() + "");
        }
        // The dispatched order's row shows its ship car under the same title.
        assertEquals("鄂A99999", ((TextView) first.getChildAt(head.indexOfChild(find(head, "运输车辆")))).getText() + "");

        // The 删除 button sits at the index just past the last title, as the child count check
        // shows.
        second.getChildAt(head.getChildCount()).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The row leaving the table shows that the delete has come back.
        until(() -> second.getParent() == null);
        assertNull(value("select ID from " + T + " where ID=?", undispatched));

        // A dispatched order stays, and so does its row, with the failure shown.
        first.getChildAt(head.getChildCount()).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Ends on either outcome, the row removed or a new dialog replacing the confirmation, so a
        // refused delete can't leave this waiting.
        until(() -> first.getParent() == null || ShadowAlertDialog.getLatestAlertDialog() != confirm);
        // The row is still in the table.
        assertEquals(t, first.getParent());
        untilDialog("删除失败");
        assertEquals(String.valueOf(sent), value("select ID from " + T + " where ID=?", sent));
    }
}
