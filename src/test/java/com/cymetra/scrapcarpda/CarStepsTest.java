/*
 * Tests the per-car steps that start from a scanned bill and barcode pair. These are
 * preprocessing, dismantling, destroying, quality check, outbound, return to stock, piece work and
 * part transfer. Each test seeds a car, opens the screen, feeds a scan and waits for the car to
 * show. It then presses buttons and checks the dialog or toast text and the rows written. The step
 * helper runs the shared refuse, do, refuse, undo cycle of the radio screens. Two tests wrap an
 * action in failing so that writes to one named table fail, then check the screen and the rows
 * afterwards.
 */
package com.cymetra.scrapcarpda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 10: the car steps after a scan. */
public class CarStepsTest extends AppTestBase {
    /**
     * Schema prefix put in front of every data table name.
     */
    static final String D = "HBSCDData_001_2016.";

    @Test
    public void preprocessesAndCancels() throws Exception {
        // Arguments are the maker and time columns, then the messages for done, already done, not
        // yet done and undone.
        step(CarPreActivity.class, "PreHandler", "PreHandleTime", "预处理成功", "该车辆已经预处理",
                "该车辆还未预处理，无法取消", "取消预处理成功");
    }

    @Test
    public void dismantlesAndCancels() throws Exception {
        step(CarDismantActivity.class, "DisMaker", "DisTime", "车辆拆解成功", "该车辆已经拆解",
                "该车辆还未拆解，无法取消", "取消拆解成功");
    }

    @Test
    public void destroysWithAPhotoInTheFileDatabase() throws Exception {
        int cid = step(CarDestroyActivity.class, "DesMaker", "DesTime", "车辆毁形成功", "该车辆已经毁形",
                "该车辆还未毁形，无法取消", "取消毁形成功");
        // Only the destroy step saves a photo. It keeps the car ID, a plate-based name with _pz1
        // and the remark 毁形, and it stays after the cancel that ends step.
        assertEquals("80/" + cid + "/鄂A12345_pz1.jpg/毁形/u1", q("select pType||'/'||bID||'/'||FileName||'/'||picRemark"
                + "||'/'||Maker from HBSCDFile.UploadPicture where Picture is not null"));
        // Exactly one photo row, so cancelling neither added nor removed one.
        assertEquals("1", q("select count(*) from HBSCDFile.UploadPicture"));
    }

    @Test
    public void aScanThatFindsNoCarIsReportedAndHidesTheShownCar() throws Exception {
        login(ALL);
        car("B001", "W001");
        CarPreActivity a = open(CarPreActivity.class);
        // A scan is the bill number and barcode joined by a semicolon.
        scan(a, "B001;W001");
        until(() -> a.findViewById(R.id.main_content).getVisibility() == View.VISIBLE);
        // An unknown pair must also hide the car shown by the previous scan.
        scan(a, "B009;W009");
        untilToast("搜索不到车辆");
        assertEquals(View.GONE, a.findViewById(R.id.main_content).getVisibility());
    }

    @Test
    public void qualityCheckWritesItemsAndPhotosToTheFileDatabase() throws Exception {
        login(ALL);
        int cid = car("B001", "W001");
        // Two deduction items with unit prices 50.00 and 12.50.
        sql("insert into " + D + "zy_QA values('缺电瓶',50.00),('缺轮胎',12.50)");
        CarQaActivity qa = open(CarQaActivity.class);
        scan(qa, "B001;W001");
        until(() -> "B001".equals(text(qa, R.id.car_bill_code)));
        // Submitting without a scrap type is refused first.
        press(qa, "提交");
        untilDialog("请选择报废类型");

        press(qa, "质量扣款");
        ShadowActivity.IntentForResult pick = shadowOf(qa).getNextStartedActivityForResult();
        // Request code 105 opens SelectQaActivity.
        assertEquals(105, pick.requestCode);
        SelectQaActivity sel = Robolectric.buildActivity(SelectQaActivity.class, pick.intent).setup().get();
        TableLayout items = sel.findViewById(R.id.qa_table);
        // Header plus the two items.
        until(() -> items.getChildCount() == 3);
        ((EditText) ((TableRow) items.getChildAt(1)).getChildAt(1)).setText("2");
        ((EditText) ((TableRow) items.getChildAt(2)).getChildAt(1)).setText("0");
        // Quantity 2 goes to the first item and 0 to the second; the zero item is dropped from the
        // result.
        press(sel, "确定");
        assertTrue(sel.isFinishing());
        shadowOf(qa).receiveResult(pick.intent, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        idle();
        TableLayout shown = qa.findViewById(R.id.qa_table);
        // Header plus the one item with a nonzero quantity.
        assertEquals(2, shown.getChildCount());
        // Column 3 shows the deduction 2 × 50 = 100.
        assertEquals("100", ((TextView) ((TableRow) shown.getChildAt(1)).getChildAt(3)).getText().toString());

        type(qa, R.id.remark, "前灯破损");
        // recycle_flag1 is stored as RecycleFlag 1.
        tick(qa, R.id.recycle_flag1);
        photo(qa);
        press(qa, "提交");
        untilDialog("质检成功");
        // One QA row per nonzero item, with quantity 2, unit price 50.00 and money 100.00.
        assertEquals("缺电瓶/网点缺件/2/50.00/100.00", q("select QA||'/'||QAType||'/'||bhgQuantity||'/'||kkPrice||'/'"
                + "||kkMoney from " + D + "c_RdRecordQA where cID=?", cid));
        assertEquals("1", q("select count(*) from " + D + "c_RdRecordQA"));
        // The car row gets the item summary as name:quantity, 100 in both qakkMoney and kkMoney,
        // u1 as agent and maker, the remark and a non-empty date.
        assertEquals("1/缺电瓶:2/100/100.00/100.00/u1/u1/前灯破损", q("select RecycleFlag||'/'||FactoryQA||'/'||qakkMoney||'/'"
                + "||kkMoney||'/'||FactoryQAAgent||'/'||FactoryQAMaker||'/'||FactoryQARemark from " + D
                + "c_RdRecord where ID=? and FactoryQADate<>''", cid));
        // The check photo goes to the file database with the remark 验车.
        assertEquals("验车", q("select picRemark from HBSCDFile.UploadPicture where pType=80 and bID=?", cid));
        // A second submit on the same car is refused.
        press(qa, "提交");
        untilDialog("该车辆已经质检");

        // The picture list loads by the pType and ID extras and must find the one photo.
        ShowPicturelistActivity list = open(ShowPicturelistActivity.class, "pType", "80", "ID", String.valueOf(cid));
        Dialog loading = ShadowDialog.getLatestDialog();
        until(() -> !loading.isShowing());
        assertEquals(1, list.photoList.size());
    }

    @Test
    public void qualityCheckIsUndoneWhenAPhotoFails() throws Exception {
        login(ALL);
        car("B001", "W001");
        CarQaActivity qa = open(CarQaActivity.class);
        scan(qa, "B001;W001");
        until(() -> "B001".equals(text(qa, R.id.car_bill_code)));
        tick(qa, R.id.recycle_flag0);
        photo(qa);
        // Writes to UploadPicture fail here, so the submit ends in a single toast.
        failing("HBSCDFile.UploadPicture", () -> {
            press(qa, "提交");
            until(() -> ShadowToast.shownToastCount() == 1);
        });
        // The car row was undone along with the photo, so no agent is stored.
        assertNull(q("select FactoryQAAgent from " + D + "c_RdRecord"));
        // Once writes work again the same form submits, and the one photo is stored.
        press(qa, "提交");
        untilDialog("质检成功");
        assertEquals("1", q("select count(*) from HBSCDFile.UploadPicture"));
    }

    @Test
    public void shipsACarOutOnlyOnARequisitionThatIsNotFull() throws Exception {
        login(ALL);
        car("B001", "W001");
        // The requisition allows 1 and already has 1 out, so it is full.
        requisition(1, 1);
        CarOutboundActivity out = open(CarOutboundActivity.class);
        scan(out, "B001;W001");
        until(() -> "W001".equals(text(out, R.id.car_barcode)));
        // On this screen pre_flag0 ships the car out and pre_flag1 returns it.
        tick(out, R.id.pre_flag0);
        press(out, "确定");
        untilDialog("请选择领料单");
        pickRequisition(out);
        assertEquals("LL01", text(out, R.id.select_car_SRQ));
        press(out, "确定");
        untilDialog("领料单该车型已领满");
        // The refusal wrote nothing to the weight row.
        assertNull(q("select OutMaker from " + D + "c_RdRecordWeight"));

        // Raising the allowance to 2 lets the same press succeed.
        sql("update " + D + "c_CarSRQs set Quantity=2");
        press(out, "确定");
        untilDialog("出库成功");
        // Shipping sets OutMaker and srqID and raises ckQuantity from 1 to 2.
        assertEquals("u1/1/2", q("select OutMaker||'/'||srqID||'/'||(select ckQuantity from " + D + "c_CarSRQs) from "
                + D + "c_RdRecordWeight where OutTime is not null"));
        // An IO row with opType 1 logs the ship.
        assertEquals("1/u1", q("select opType||'/'||opMaker from " + D + "c_RdRecordWeightIO where cwID=1"));
    }

    @Test
    public void returnsACarThatIsOutAndWritesItsFirstReturnRecord() throws Exception {
        login(ALL);
        car("B001", "W001");
        requisition(1, 1);
        // With this setting, a return writes an IO row.
        sql("insert into " + D + "sys_Refer values('车辆扫描退库是否生成退库记录','1')");
        // The car is already out on requisition 1, shipped by another user.
        sql("update " + D + "c_RdRecordWeight set OutMaker='u0',OutTime='2026-12-02 08:00:00',srqID=1");
        CarCancelStocksActivity a = open(CarCancelStocksActivity.class);
        scan(a, "B001;W001");
        until(() -> "W001".equals(text(a, R.id.car_barcode)));
        press(a, "退库");
        untilDialog("请选择领料单");
        pickRequisition(a);
        press(a, "退库");
        untilDialog("车辆退库成功");
        assertEquals("2/u1", q("select opType||'/'||opMaker from " + D + "c_RdRecordWeightIO where cwID=1"));
        // The return clears OutMaker and OutTime and sets tkMaker and TkTime. It resets srqID to 0
        // and lowers ckQuantity from 1 to 0.
        assertEquals("/u1/0/0", q("select OutMaker||'/'||tkMaker||'/'||srqID||'/'||(select ckQuantity from " + D
                + "c_CarSRQs) from " + D + "c_RdRecordWeight where OutTime is null and TkTime is not null"));

        // A second return finds the car not out and writes no further IO row.
        press(a, "退库");
        untilDialog("该车辆未出库");
        assertEquals("1", q("select count(*) from " + D + "c_RdRecordWeightIO"));
    }

    @Test
    public void returnsACarOnlyOnTheRequisitionItWentOutOn() throws Exception {
        login(ALL);
        car("B001", "W001");
        requisition(1, 1);
        // The car is out on requisition 2, but the picker only offers requisition 1.
        sql("update " + D + "c_RdRecordWeight set OutMaker='u0',OutTime='2026-12-02 08:00:00',srqID=2");
        String state = "select OutMaker||'/'||srqID||'/'||(select ckQuantity from " + D + "c_CarSRQs) from " + D
                + "c_RdRecordWeight";
        CarCancelStocksActivity a = open(CarCancelStocksActivity.class);
        scan(a, "B001;W001");
        until(() -> "W001".equals(text(a, R.id.car_barcode)));
        pickRequisition(a);
        press(a, "退库");
        untilDialog("领料单与车辆出库领料单不一致");
        // Clears the recorded alert dialogs, so the next wait sees only new ones.
        ShadowAlertDialog.reset();
        CarOutboundActivity out = open(CarOutboundActivity.class);
        scan(out, "B001;W001");
        until(() -> "W001".equals(text(out, R.id.car_barcode)));
        pickRequisition(out);
        // pre_flag1 on the outbound screen is a return and needs the same requisition match.
        tick(out, R.id.pre_flag1);
        press(out, "确定");
        untilDialog("领料单与车辆出库领料单不一致");
        // Both refusals left the car out on 2 with ckQuantity still 1.
        assertEquals("u0/2/1", q(state));
        // With a matching srqID the same press goes through.
        sql("update " + D + "c_RdRecordWeight set srqID=1");
        press(out, "确定");
        untilDialog("车辆退库成功");
        // OutMaker is empty, srqID is 0 and ckQuantity is down to 0.
        assertEquals("/0/0", q(state));
    }

    @Test
    public void recordsPieceWorkOfAnEmployeeWithoutPositionAndListsIt() throws Exception {
        login(ALL);
        car("B001", "W001");
        // The employee has a NULL position, so the picker entry ends in an empty third part and
        // the record stores an empty Position.
        sql("insert into " + D + "zy_Employee values('E07','张三',NULL)");
        sql("insert into " + D + "zy_WorkShop values('拆解车间')");
        CarProductionPieceActivity p = open(CarProductionPieceActivity.class);
        scan(p, "B001;W001");
        until(() -> "W001".equals(text(p, R.id.car_barcode)));
        press(p, "提交");
        untilDialog("请选择拆解人");
        choose(p, R.id.select_employee, "E07--张三--");
        choose(p, R.id.select_work_shop, "拆解车间");
        press(p, "提交");
        untilDialog("添加成功");
        // Stored with mType 1, quantity 1, an empty position and the car's plate.
        assertEquals("1/E07/张三//拆解车间/鄂A12345/1", q("select mType||'/'||Emp_ID||'/'||Emp_Name||'/'||Position||'/'"
                + "||WorkShop||'/'||CarNo||'/'||Quantity from " + D + "zy_MFG_Process where Barcode='W001' and MakeTime is not null"));
        press(p, "提交");
        // The same barcode again is refused by toast, and only one row remains.
        untilToast("记录已存在！");
        assertEquals("1", q("select count(*) from " + D + "zy_MFG_Process"));

        click(p, R.id.production_record);
        Intent next = shadowOf(p).getNextStartedActivity();
        CarProductionRecordActivity r = Robolectric.buildActivity(CarProductionRecordActivity.class, next).setup().get();
        TableLayout t = r.findViewById(R.id.record_table);
        // Waits for both the row and all six of its cells.
        until(() -> t.getChildCount() == 2 && ((TableRow) t.getChildAt(1)).getChildCount() == 6);
        TableRow row = (TableRow) t.getChildAt(1);
        // Columns 0, 1, 3 and 5 hold barcode, plate, name and workshop.
        assertEquals("W001/鄂A12345/张三/拆解车间", cell(row, 0) + "/" + cell(row, 1) + "/" + cell(row, 3) + "/" + cell(row, 5));
    }

    @Test
    public void transfersTheCarsNextPartToItsWorkstation() throws Exception {
        login(ALL);
        int cid = car("B001", "W001");
        // Two parts on the car at different workstations; P1 is shown first.
        sql("insert into " + D + "c_RdRecordPartBarcode(cID,Barcode,cInvCode,WorkStation) values(?,'P1','C001','工位1'),"
                + "(?,'P2','C001','工位2')", cid, cid);
        CargowhereActivity g = open(CargowhereActivity.class);
        scan(g, "B001;W001");
        until(() -> "W001".equals(text(g, R.id.car_barcode)));
        press(g, "明细");
        until(() -> "工位1".equals(text(g, R.id.workstation)));
        assertEquals("P1", text(g, R.id.partbarcode));
        // Header plus the two part rows.
        assertEquals(3, ((TableLayout) g.findViewById(R.id.part_table)).getChildCount());
        press(g, "确认转运");
        untilDialog("转运完成");
        // The transfer sets TransMaker and ArrTime only on the part shown.
        until(() -> USER.equals(q("select TransMaker from " + D + "c_RdRecordPartBarcode where Barcode='P1' and ArrTime is not null")));
        assertNull(q("select TransMaker from " + D + "c_RdRecordPartBarcode where Barcode='P2'"));
        // Scanning again brings up the next part, P2 at its own workstation.
        scan(g, "B001;W001");
        until(() -> g.findViewById(R.id.main_content).getVisibility() == View.VISIBLE);
        press(g, "明细");
        until(() -> "工位2".equals(text(g, R.id.workstation)));
    }

    @Test
    public void aTransferThatFailsKeepsThePartShown() throws Exception {
        login(ALL);
        int cid = car("B001", "W001");
        sql("insert into " + D + "c_RdRecordPartBarcode(cID,Barcode,cInvCode,WorkStation) values(?,'P1','C001','工位1')", cid);
        // Session count taken before the screen opens, passed to closed once the loads are done.
        int before = sessions();
        CargowhereActivity g = open(CargowhereActivity.class);
        scan(g, "B001;W001");
        until(() -> "W001".equals(text(g, R.id.car_barcode)));
        press(g, "明细");
        until(() -> "工位1".equals(text(g, R.id.workstation)));
        closed(before);
        // Keeps the last alert so the wait below accepts only a new one that is not the success
        // message.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        failing(D + "c_RdRecordPartBarcode", () -> {
            press(g, "确认转运");
            until(() -> {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                return d != shown && !"转运完成".equals(String.valueOf(shadowOf(d).getMessage()));
            });
        });
        // After the failed transfer the part and car stay on screen.
        assertEquals("工位1", text(g, R.id.workstation));
        assertEquals(View.VISIBLE, g.findViewById(R.id.main_content).getVisibility());
    }

    /** A radio step (do / cancel) on a fresh car; the maker column holds who did it, the time column when. */
    private int step(Class<? extends UserBaseActive> screen, String maker, String time, String done, String already,
            String notDone, String undone) throws Exception {
        login(ALL);
        int cid = car("B001", "W001");
        UserBaseActive a = open(screen);
        scan(a, "B001;W001");
        until(() -> "W001".equals(text(a, R.id.car_barcode)));
        // The order is: no choice is refused, cancel before done is refused, do, do again is
        // refused, then cancel. The car ID is returned for further checks.
        press(a, "确定");
        untilDialog("请选择操作");
        // pre_flag1 is cancel and pre_flag0 is do.
        tick(a, R.id.pre_flag1);
        press(a, "确定");
        untilDialog(notDone);
        tick(a, R.id.pre_flag0);
        // The destroy step needs a photo before it can be done.
        if (a instanceof CarDestroyActivity) {
            photo(a);
        }
        press(a, "确定");
        untilDialog(done);
        // Query on the maker column, finished with "null" or "not null" for the time column.
        String weight = "select " + maker + " from " + D + "c_RdRecordWeight where " + time + " is ";
        assertEquals(USER, q(weight + "not null"));
        press(a, "确定");
        untilDialog(already);
        tick(a, R.id.pre_flag1);
        press(a, "确定");
        untilDialog(undone);
        // After cancelling, the time is null and the maker reads as an empty string.
        assertEquals("", q(weight + "null"));
        return cid;
    }

    /** An audited requisition (ID 1, bill LL01) for the car's inventory name and operate type. */
    private static void requisition(int quantity, int out) throws Exception {
        sql("insert into " + D + "c_CarSRQ(BillNo,WorkShop,Auditor) values('LL01','一车间','boss')");
        // Quantity is the allowance and ckQuantity the count already out; the outbound screen
        // compares the two.
        sql("insert into " + D + "c_CarSRQs(ID,cInvName,OperateType,Quantity,ckQuantity) values(1,'小型轿车','监销',?,?)",
                quantity, out);
    }

    /** Opens SelectCarSRQActivity from the screen (request 100), taps its only row and hands the result back. */
    private static void pickRequisition(UserBaseActive a) {
        click(a, R.id.select_car_SRQ);
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(100, req.requestCode);
        SelectCarSRQActivity sel = Robolectric.buildActivity(SelectCarSRQActivity.class, req.intent).setup().get();
        TableLayout t = sel.findViewById(R.id.car_SQR_table);
        // Header plus the one requisition.
        until(() -> t.getChildCount() == 2);
        assertTrue(t.getChildAt(1).performClick());
        shadowOf(a).receiveResult(req.intent, shadowOf(sel).getResultCode(), shadowOf(sel).getResultIntent());
        idle();
    }

    /** Taps the field's picker (SerachSelectDialog) once its list has loaded, and picks its first item. */
    private static void choose(Activity a, int field, String item) {
        until(() -> {
            click(a, field);
            Dialog d = ShadowDialog.getLatestDialog();
            // Waits for the list to load; an empty dialog is dismissed and reopened.
            if (((ListView) d.findViewById(R.id.dialog_list)).getCount() > 0) {
                return true;
            }
            d.dismiss();
            return false;
        });
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        // The first entry must equal the expected text; employee entries join code, name and
        // position with --.
        assertEquals(item, list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);
        assertEquals(item, text(a, field));
    }

    /** Checks a radio button as a tap does (a RadioButton has no click listener to report). */
    private static void tick(Activity a, int id) {
        RadioButton r = a.findViewById(id);
        r.performClick();
        assertTrue(r.isChecked());
    }

    private static String cell(TableRow row, int i) {
        return ((TextView) row.getChildAt(i)).getText().toString();
    }

    /**
     * Wraps value in an unchecked exception, so it can be called inside lambdas.
     */
    private static String q(String sql, Object... args) {
        try {
            return value(sql, args);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
