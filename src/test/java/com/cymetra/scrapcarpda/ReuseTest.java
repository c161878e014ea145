/*
 * Walks the reuse-part screens against the test database: adding a part to a found car with a
 * photo and a label, putting it in stock, querying, deleting, taking it back, shipping it on a
 * dispatch and cancelling the shipment. Each test calls setUp itself, which fills car and base;
 * part then seeds part rows at a chosen stage, while pick, enter and confirm drive pickers, the
 * search box and dialogs. Results are checked on screen and by reading the tables back with value.
 */
package com.cymetra.scrapcarpda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import HPRTAndroidSDKA300.HPRTPrinterHelper;

/** Job 12: the reuse parts. */
public class ReuseTest extends AppTestBase {
    /**
     * The part table that every test seeds and reads back.
     */
    private static final String PARTS = "HBSCDData_001_2016.c_RdRecordPartBarcode";
    /**
     * ID of the car made by setUp; part and the barcode arithmetic depend on it, so setUp must run
     * first.
     */
    private int car;
    /**
     * Session count read at the end of setUp, later passed to closed once a screen has done its
     * work.
     */
    private int base;

    @Test
    public void reuseAddAddsAPartWithItsPhotoPrintsItsLabelAndPutsItIn() throws Exception {
        setUp();
        sql("insert into HBSCDData_001_2016.zy_WorkStation values('拆解1'),('拆解2')");
        ReuseAddActivity a = open(ReuseAddActivity.class);
        // the car panel first shows with a found car
        assertEquals(View.GONE, a.findViewById(R.id.main_content).getVisibility());
        // The panel stays hidden until a scan finds the car.
        scan(a, "B1;;监销");
        until(() -> text(a, R.id.car_car_no).equals("鄂A12345"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_content).getVisibility());
        // The same confirm button is pressed after each choice; the dialogs name the first missing
        // input, the part before the workstation.
        click(a, R.id.confirm_button);
        untilDialog("请选择配件");
        // only the reuse part is offered (the car's C001 is not one)
        pick(a, R.id.select_inventory, 101, 1);
        assertEquals("前大灯", text(a, R.id.select_inventory));
        click(a, R.id.confirm_button);
        untilDialog("请选择拆解工位");
        // Row 2 of the workstation table is 拆解2, the second one inserted, as the next check
        // confirms.
        pick(a, R.id.select_workstation, 305, 2);
        assertEquals("拆解2", text(a, R.id.select_workstation));
        photo(a);
        click(a, R.id.confirm_button);
        untilDialog("添加成功");
        closed(base);
        // New barcodes are 90000000 plus the car ID followed by a three-digit part number, so car
        // 7 gives 90000007001 for its first part.
        String barcode = (90000000 + car) + "001";
        // The row must have AddTime set and an empty InMaker, so it is added but not yet in stock,
        // and PartBarcode holds the car-derived number alone.
        assertEquals(barcode + "|" + (90000000 + car) + "|P001|鄂A12345|拆解2|u1|" + car, value("select Barcode||'|'||"
                + "PartBarcode||'|'||cInvCode||'|'||CarNo||'|'||WorkStation||'|'||AddMaker||'|'||cID from " + PARTS
                + " where AddTime is not null and InMaker=''"));
        String partId = value("select ID from " + PARTS);
        // The photo is recorded under the new part's ID as both bID and BillNo, named ID_tj1.jpg.
        assertEquals(partId + "_tj1.jpg", value("select FileName from HBSCDFile.UploadPicture where pType=91 and bID=?"
                + " and BillNo=? and Maker='u1'", partId, partId));
        assertEquals(barcode, text(a, R.id.new_part_barcode));
        assertEquals(View.VISIBLE, a.findViewById(R.id.print_button).getVisibility());

        // hprt.labels points the printer helper at a temp file; the test waits until the file has
        // content, reads it as UTF-8, and finally closes the port and clears the property so that
        // later tests do not see either.
        File labels = File.createTempFile("labels", ".txt");
        labels.deleteOnExit();
        System.setProperty("hprt.labels", labels.getPath());
        HPRTPrinterHelper.PortOpen("Bluetooth,00:11:22:33:44:55");
        try {
            click(a, R.id.print_button);
            until(() -> labels.length() > 0);
        } finally {
            HPRTPrinterHelper.PortClose();
            System.clearProperty("hprt.labels");
        }
        String label = new String(Files.readAllBytes(labels.toPath()), StandardCharsets.UTF_8);
        assertTrue(label, label.contains("TEXT 7 0 15 30 条码:" + barcode + "\n"));
        assertTrue(label, label.contains("TEXT 7 0 15 60 零部件:前大灯 左\n"));
        assertTrue(label, label.contains("TEXT 7 0 15 90 车牌:鄂A12345\n"));
        // The barcode line carries barcode, item code, name with spec, weight, plate and car kind,
        // separated by semicolons.
        assertTrue(label, label.contains(" " + barcode + ";P001;前大灯 左;0.00KG;鄂A12345;小型轿车;"));
        assertTrue(label, label.endsWith("FORM\nPRINT\n"));

        click(a, R.id.put_in_button);
        // Put-in hands the new barcode to ReusePutInActivity in the partTrueBarcode extra.
        Intent putIn = shadowOf(a).getNextStartedActivity();
        assertEquals(ReusePutInActivity.class.getName(), putIn.getComponent().getClassName());
        assertEquals(barcode, putIn.getStringExtra("partTrueBarcode"));

        // the car's next part takes the next number
        pick(a, R.id.select_inventory, 101, 1);
        pick(a, R.id.select_workstation, 305, 1);
        click(a, R.id.confirm_button);
        // The suffix moves from 001 to 002, and the car then owns two part rows.
        until(() -> text(a, R.id.new_part_barcode).equals((90000000 + car) + "002"));
        assertEquals("2", value("select count(*) from " + PARTS + " where cID=?", car));
    }

    @Test
    public void reusePutInClosesItsConnectionsAfterAPhoto() throws Exception {
        setUp();
        String barcode = part(1, "", "");
        sql("insert into HBSCDData_001_2016.zy_Storage values('S1','01','A区1号')");
        ReusePutInActivity a = open(ReusePutInActivity.class, "partTrueBarcode", barcode);
        until(() -> text(a, R.id.part_barcode).equals(barcode));
        type(a, R.id.weight, "120");
        pick(a, R.id.select_warehouse, 102, 1);
        pick(a, R.id.select_storage, 103, 1);
        photo(a);
        press(a, "确认入库");
        untilDialog("入库成功");
        // closed is given the session count that setUp took, after a put-in that also uploads a
        // photo.
        closed(base);
    }

    @Test
    public void reusePutInStoresThePartOnceWithWeightWarehouseAndStorage() throws Exception {
        setUp();
        String barcode = part(1, "", "");
        // The car's remaining weight starts at 500, so putting in a part of 120 must bring it to
        // 380.
        sql("update HBSCDData_001_2016.c_RdRecordWeight set yWeight=500");
        sql("insert into HBSCDData_001_2016.zy_Warehouse(cWhCode,cWhName) values('02','回用件库')");
        // S9 belongs to warehouse 01 and S1 to 02, so the list for warehouse 02 holds only A区1号.
        sql("insert into HBSCDData_001_2016.zy_Storage values('S9','01','车辆位'),('S1','02','A区1号')");
        ReusePutInActivity a = open(ReusePutInActivity.class, "partTrueBarcode", barcode);
        until(() -> text(a, R.id.part_barcode).equals(barcode));
        assertEquals("前大灯|LFV000111|鄂A12345", text(a, R.id.part_inv_name) + "|" + text(a, R.id.part_car_frame_no)
                + "|" + text(a, R.id.part_car_no));

        // A storage cannot be chosen before a warehouse, and a toast says so.
        click(a, R.id.select_storage);
        untilToast("请先选择仓库");
        // Each confirm is refused for the first missing input, in the order weight, then
        // warehouse, then storage.
        press(a, "确认入库");
        untilDialog("请输入重量");
        type(a, R.id.weight, "120");
        press(a, "确认入库");
        untilDialog("请选择仓库");
        pick(a, R.id.select_warehouse, 102, 2);
        press(a, "确认入库");
        untilDialog("请选择货位");
        // only the storages of the chosen warehouse
        pick(a, R.id.select_storage, 103, 1);
        assertEquals("回用件库|A区1号", text(a, R.id.select_warehouse) + "|" + text(a, R.id.select_storage));
        press(a, "确认入库");
        untilDialog("入库成功");
        // iWeight and tWeight both take the typed weight, shown with two decimals.
        assertEquals("120.00|120.00|02|S1|u1", value("select iWeight||'|'||tWeight||'|'||cWhCode||'|'||StoCode||'|'||"
                + "InMaker from " + PARTS + " where InTime is not null"));
        assertEquals("380.00", value("select yWeight from HBSCDData_001_2016.c_RdRecordWeight"));
        // The weight field is emptied after a successful put-in.
        assertEquals("", text(a, R.id.weight));

        // A second put-in of the same part is refused, and neither the part's weight nor the car's
        // remaining weight changes.
        type(a, R.id.weight, "99");
        pick(a, R.id.select_warehouse, 102, 2);
        pick(a, R.id.select_storage, 103, 1);
        press(a, "确认入库");
        untilDialog("该回用件已经入库");
        assertEquals("120.00", value("select iWeight from " + PARTS));
        assertEquals("380.00", value("select yWeight from HBSCDData_001_2016.c_RdRecordWeight"));
    }

    @Test
    public void reuseQueryFindsAPartByItsLabelOrTheCarsPartsByPlate() throws Exception {
        setUp();
        // A second reuse item, so that the second part can be told apart by its name.
        sql("insert into HBSCDData_001_2016.zy_Inventory(InvCode,InvName,InvStd,isReuseFlag) values('P002','发动机','',1)");
        // The first part is in stock, the second only added; the second is then switched to P002.
        String first = part(1, "u0", "");
        String second = part(2, "", "");
        sql("update " + PARTS + " set cInvCode='P002' where Barcode=?", second);
        ReuseQueryActivity a = open(ReuseQueryActivity.class);
        // the part panel first shows with a found part
        assertEquals(View.GONE, a.findViewById(R.id.main_content).getVisibility());
        // The scanned label carries more fields after the barcode; the name, plate, frame number
        // and weight shown on screen are checked.
        scan(a, first + ";P001;前大灯 左;30.00KG");
        until(() -> text(a, R.id.part_barcode).equals(first));
        assertEquals("前大灯|鄂A12345|LFV000111|30.00", text(a, R.id.part_inv_name) + "|" + text(a, R.id.part_car_no)
                + "|" + text(a, R.id.part_car_frame_no) + "|" + text(a, R.id.part_weight));

        // Searching by plate lists the car's two parts and hides the part panel until a row is
        // clicked.
        enter(a, "鄂A12345");
        ListView list = a.findViewById(R.id.part_info_list);
        until(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 2);
        assertEquals(View.GONE, a.findViewById(R.id.main_content).getVisibility());
        // Clicking row 1 loads the second part, recognised by its name 发动机, and shows the panel
        // again.
        assertTrue(list.getChildAt(1).performClick());
        until(() -> text(a, R.id.part_barcode).equals(second));
        assertEquals("发动机", text(a, R.id.part_inv_name));
        assertEquals(View.VISIBLE, a.findViewById(R.id.main_content).getVisibility());

        // A plate with no parts gives a toast and hides both the list and the panel.
        enter(a, "粤B99999");
        untilToast("搜索不到回用件");
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.main_content).getVisibility());
    }

    @Test
    public void reuseQueryDeletesAPartOnlyWithTheDeletePermission() throws Exception {
        setUp();
        String barcode = part(1, "", "");
        ReuseQueryActivity a = open(ReuseQueryActivity.class);
        scan(a, barcode + ";P001");
        until(() -> text(a, R.id.part_barcode).equals(barcode));
        // Without the 回用件删除 permission, a confirmed delete is refused and the row stays.
        press(a, "删除");
        confirm();
        untilToast("没有删除回用件权限");
        assertEquals("1", value("select count(*) from " + PARTS));
        // The permission is added in the database without logging in again, and the next delete
        // then succeeds.
        sql("update HBSCDSystem.sys_User set PDAPermission=PDAPermission||',回用件删除'");
        press(a, "删除");
        confirm();
        untilToast("删除成功！");
        assertEquals("0", value("select count(*) from " + PARTS));
        // After the delete, the part panel is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.main_content).getVisibility());
    }

    @Test
    public void reuseBackTakesAStoredPartOutOfStockButNotOneThatIsNotIn() throws Exception {
        setUp();
        String barcode = part(1, "u0", "");
        sql("update HBSCDData_001_2016.c_RdRecordWeight set yWeight=500");
        ReuseBackActivity a = open(ReuseBackActivity.class);
        scan(a, barcode + ";P001");
        until(() -> text(a, R.id.part_barcode).equals(barcode));
        // Taking back the in-stock part of 30 clears both weights to 0.00, InMaker, warehouse,
        // storage and InTime, and adds the 30 back to the car's 500, giving 530.
        press(a, "退回");
        untilDialog("退回成功");
        assertEquals("0.00|0.00||1", value("select iWeight||'|'||tWeight||'|'||InMaker||'|'||count(*) from " + PARTS
                + " where cWhCode is null and StoCode is null and InTime is null group by iWeight,tWeight,InMaker"));
        assertEquals("530.00", value("select yWeight from HBSCDData_001_2016.c_RdRecordWeight"));
        // A second take-back finds the part not in stock and leaves the 530 unchanged.
        press(a, "退回");
        untilDialog("该回用件未入库");
        assertEquals("530.00", value("select yWeight from HBSCDData_001_2016.c_RdRecordWeight"));
    }

    @Test
    public void reuseBackKeepsThePartInStockWhenTheCarsWeightCannotBeUpdated() throws Exception {
        setUp();
        String barcode = part(1, "u0", "");
        ReuseBackActivity a = open(ReuseBackActivity.class);
        scan(a, barcode + ";P001");
        until(() -> text(a, R.id.part_barcode).equals(barcode));
        // While failing is in effect for the weight table, the take-back is pressed and the test
        // waits for any toast; the part must still be in stock with InMaker u0 and weight 30.00
        // afterwards.
        failing("HBSCDData_001_2016.c_RdRecordWeight", () -> {
            press(a, "退回");
            until(() -> ShadowToast.shownToastCount() > 0);
        });
        assertEquals("u0|30.00", value("select InMaker||'|'||iWeight from " + PARTS));
    }

    @Test
    public void reuseOutboundShipsAStoredPartOnADispatchUpToItsQuantity() throws Exception {
        setUp();
        sql("insert into HBSCDData_001_2016.zy_Customer values('K01','客户甲')");
        // FH01 asks for 5 of C001 and FH02 for 1 of P001, so only FH02 is offered for a P001 part,
        // and it allows a single shipment.
        sql("insert into HBSCDData_001_2016.zy_Dispatchlist(DispatchNO,cCusCode) values('FH01','K01'),('FH02','K01')");
        sql("insert into HBSCDData_001_2016.zy_Dispatchlists(MainID,cInvCode,dpQuantity) values(1,'C001',5),(2,'P001',1)");
        String first = part(1, "u0", "");
        String second = part(2, "u0", "");
        String notIn = part(3, "", "");
        ReuseOutboundActivity a = open(ReuseOutboundActivity.class);
        scan(a, first + ";P001");
        until(() -> text(a, R.id.part_barcode).equals(first));
        press(a, "出库");
        untilDialog("请选择发货单");
        // only the dispatch that asks for this part
        pick(a, R.id.select_dispatch, 104, 1);
        assertEquals("FH02", text(a, R.id.select_dispatch));
        press(a, "出库");
        untilDialog("出库成功");
        // Shipping stamps OutMaker u1, dispatch ID 2 and customer K01; a second press is then
        // refused because the part is already out.
        assertEquals("u1|2|K01", value("select OutMaker||'|'||dpID||'|'||cCusCode from " + PARTS
                + " where OutTime is not null and Barcode=?", first));
        press(a, "出库");
        untilDialog("该回用件已出库");

        // The second in-stock part is refused because FH02's single unit is already shipped, and
        // the part that is not in stock is refused for that reason; only one row ends up shipped.
        scan(a, second + ";P001");
        until(() -> text(a, R.id.part_barcode).equals(second));
        pick(a, R.id.select_dispatch, 104, 1);
        press(a, "出库");
        untilToast("出库数量已达到发货数量");
        scan(a, notIn + ";P001");
        until(() -> text(a, R.id.part_barcode).equals(notIn));
        pick(a, R.id.select_dispatch, 104, 1);
        press(a, "出库");
        untilDialog("该回用件未入库");
        assertEquals("1", value("select count(*) from " + PARTS + " where OutMaker<>''"));
    }

    @Test
    public void reuseCancelStocksBringsAShippedPartBackButNotOneThatIsNotOut() throws Exception {
        setUp();
        String barcode = part(1, "u0", "u0");
        ReuseCancelStocksActivity a = open(ReuseCancelStocksActivity.class);
        scan(a, barcode + ";P001");
        until(() -> text(a, R.id.part_barcode).equals(barcode));
        press(a, "退库");
        untilDialog("退库成功");
        // Cancelling clears OutMaker, OutTime, dispatch and customer but keeps InMaker, so the
        // part is back in stock; a second cancel is refused as not out.
        assertEquals("|u0|1", value("select OutMaker||'|'||InMaker||'|'||count(*) from " + PARTS + " where OutTime is null"
                + " and dpID is null and cCusCode is null group by OutMaker,InMaker"));
        press(a, "退库");
        untilDialog("该回用件未出库");
    }

    @Test
    public void storagePickerListsTheStoragesOfAnyWarehouseWhenNoneIsGiven() throws Exception {
        setUp();
        sql("insert into HBSCDData_001_2016.zy_Storage values('S1','02','A区1号')");
        SelectStorageActivity storages = open(SelectStorageActivity.class);
        // Opened without a warehouse extra, the table must reach two rows after the storage of
        // warehouse 02 is added.
        until(() -> storages.storage_table.getChildCount() == 2);
    }

    /** A logged-in user, a car (C001) in stock and the reuse part P001 前大灯 左; base: the server's sessions then. */
    private void setUp() throws Exception {
        login(ALL);
        car = car("B1", "CB1");
        sql("insert into HBSCDData_001_2016.zy_Inventory(InvCode,InvName,InvStd,isReuseFlag) values('P001','前大灯','左',1)");
        base = sessions();
    }

    /** Part n (P001) of the car, put in stock by inMaker and shipped (dispatch 1) by outMaker when not empty. */
    private String part(int n, String inMaker, String outMaker) throws Exception {
        // For car 7 and n 1 this gives 90000007001; an n above 9 would give a four-digit suffix.
        String barcode = (90000000 + car) + "00" + n;
        // An empty maker means that stage was not reached: an empty inMaker leaves the weights 0
        // and warehouse, storage and InTime null, and an empty outMaker leaves OutTime, dispatch
        // and customer null.
        boolean in = !inMaker.isEmpty();
        boolean out = !outMaker.isEmpty();
        sql("insert into " + PARTS + "(cID,PartBarcode,Barcode,cInvCode,CarNo,iWeight,tWeight,AddTime,InMaker,InTime,"
                + "cWhCode,StoCode,OutMaker,OutTime,dpID,cCusCode) values(?,?,?,'P001','鄂A12345',?,?,'2026-12-02 09:00:00',"
                + "?,?,?,?,?,?,?,?)", car, String.valueOf(90000000 + car), barcode, in ? 30 : 0, in ? 30 : 0, inMaker,
                in ? "2026-12-02 10:00:00" : null, in ? "02" : null, in ? "S1" : null, outMaker,
                out ? "2026-12-03 10:00:00" : null, out ? 1 : null, out ? "K01" : null);
        return barcode;
    }

    /** Opens a picker from the field (its request code checked), taps a row there and hands the result back. */
    private static void pick(UserBaseActive a, int field, int requestCode, int row) {
        click(a, field);
        // The click must have started a picker for result; its request code is checked before the
        // picker is built from that same intent.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        UserBaseActive picker = Robolectric.buildActivity(pickerClass(started.intent), started.intent).setup().get();
        // The picker's rows are the first TableLayout found in its window.
        TableLayout table = (TableLayout) find(picker.getWindow().getDecorView(), TableLayout.class, null);
        // Rows can arrive after setup, so the test waits until index row exists.
        until(() -> table.getChildCount() > row);
        assertTrue(table.getChildAt(row).performClick());
        assertTrue(picker.isFinishing());
        // The picker's own result code and intent are fed back to a, and idle then lets a handle
        // them.
        shadowOf(a).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    private static Class<? extends UserBaseActive> pickerClass(Intent intent) {
        try {
            // The class comes from the intent's component name; a missing class fails the test,
            // and a class outside UserBaseActive throws from asSubclass.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(UserBaseActive.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Types into the search box and presses Enter. */
    private static void enter(UserBaseActive a, String text) {
        type(a, R.id.search, text);
        // Only an Enter key-up is sent, so the search box has to act on key-up.
        a.findViewById(R.id.search).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    private static void confirm() {
        // Clicks the positive button of the latest alert dialog, then idles so the screen can
        // react.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first search returning the first view of the type whose text equals label, or the
     * first of that type when label is null; a non-null label needs a TextView type because the
     * view is cast. Returns null when nothing matches.
     */
    private static View find(View v, Class<?> type, String label) {
        if (type.isInstance(v) && (label == null || label.contentEquals(((android.widget.TextView) v).getText()))) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), type, label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
