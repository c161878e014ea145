/*
 * Drives the car records screens against the test database. Each test seeds rows with SQL, opens
 * activities, and taps views found by id or visible text. It waits for background work, then
 * checks both the screen contents and the stored rows. Car input covers the bill number preview,
 * the order of validation messages, duplicates, saving with a photo, and the my-records list. That
 * list has print, detail and delete actions, and delete refusals depend on audit, collector and
 * weighing rows. The status map, day report and product report tests check counts and sums worked
 * out from the seeded data.
 */
package com.cymetra.scrapcarpda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import HPRTAndroidSDKA300.HPRTPrinterHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Jobs 7 (车辆建档), 8 (车辆回收记录) and 9 (车辆日报, 产物报表). */
public class CarRecordsTest extends AppTestBase {
    /**
     * Schema prefix put in front of every data table name; the file tables use their own HBSCDFile
     * prefix instead.
     */
    static final String D = "HBSCDData_001_2016.";

    // ---- 7. 车辆建档 ----

    @Test
    public void carInputPreviewsTheBillNoAndSavesTheCarWithItsPhoto() throws Exception {
        login(ALL);
        // Bill numbers are today's date as yyyyMMdd plus a four-digit serial; with serial 0007
        // already stored, the preview must offer 0008.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Stored under another maker, so it still counts toward the serial.
        rd(day + "0007", "鄂A00001", "u0", "待审核");
        // Vendor named after the login user; the saved row must carry its code V01 as cVenCode.
        sql("insert into " + D + "zy_Vendor(vCode,vName) values('V01',?)", USER);
        lists();
        CarInputActivity a = open(CarInputActivity.class);
        // The second operate type makes the saved row read 非监销.
        a.findViewById(R.id.rb_operatetype1).performClick();
        press(a, "获取编号", 0);
        until(() -> text(a, R.id.et_billno).equals(day + "0008"));
        choose(a, R.id.et_scraptype, "事故", "事故报废");
        choose(a, R.id.et_carnocolor, "黄", "黄色");
        choose(a, R.id.et_cartype, "货车", "大型货车");
        plate(a, "鄂B66666");
        type(a, R.id.et_carframeno, "LVIN123");
        type(a, R.id.et_carowner, "张三");
        photo(a);
        press(a, "保存", 0);
        untilDialog("添加成功");
        String id = value("select ID from " + D + "c_RdRecord where CarNo='鄂B66666'");
        // Checks every chosen value in one concatenated string: today's date, u1 as
        // RecyclingMaker, the vendor code, and the new record's initial audit state.
        assertEquals(day + "0008|" + LocalDate.now() + "|非监销|事故报废|黄色|大型货车|LVIN123|张三|u1|V01|待审核",
                value("select concat_ws('|',BillNo,cast(dDate as date),OperateType,ScrapType,CarNoColor,CarType,"
                        + "CarFrameNo,CarOwner,RecyclingMaker,cVenCode,Audit) from " + D + "c_RdRecord where ID=?", id));
        // The photo goes to the file database under pType 80 and the record ID. It is named after
        // the plate with a _jd1 suffix and must hold bytes.
        assertEquals("鄂B66666_jd1.jpg", value("select FileName from HBSCDFile.UploadPicture where pType=80 and bID=?"
                + " and octet_length(Picture)>0", id));
        // After a save the form clears, so the plate field goes empty.
        until(() -> text(a, R.id.et_carno).isEmpty());
    }

    @Test
    public void carInputListsMyRecordsPrintsOpensAndDeletesOne() throws Exception {
        login(ALL);
        // Two records by the login user and one by another; only the first two may appear in my
        // records.
        rd("B1", "鄂A11111", USER, "待审核");
        rd("B2", "鄂A22222", USER, "待审核");
        rd("B3", "鄂A33333", "u0", "待审核");
        // Gives records 1 and 2 a one-byte picture, so deleting record 2 can be shown to remove
        // its picture too.
        for (int bID = 1; bID <= 2; bID++) {
            sql("insert into HBSCDFile.UploadPicture(pType,bID,Picture) values(80,?,X'FF')", bID);
        }
        CarInputActivity a = open(CarInputActivity.class);
        List<ViewGroup> rows = myRecords(a, 2);
        // Rows come newest first, ID 2 before ID 1; columns 1, 3 and 6 hold ID, bill number and
        // plate.
        assertEquals("2|B2|鄂A22222", cells(rows.get(0), 1, 3, 6));
        assertEquals("1|B1|鄂A11111", cells(rows.get(1), 1, 3, 6));

        File labels = File.createTempFile("labels", ".txt");
        labels.deleteOnExit();
        // The printer helper writes its label commands to the file named by this property, so the
        // test can read what was sent.
        System.setProperty("hprt.labels", labels.getPath());
        HPRTPrinterHelper.PortOpen("Bluetooth,00:11:22:33:44:55");
        try {
            // Child 19 of a row is the print action, 18 opens the detail and 17 deletes.
            rows.get(0).getChildAt(19).performClick();
            // The label is complete once a PRINT command has been written.
            until(() -> read(labels).contains("PRINT"));
        } finally {
            HPRTPrinterHelper.PortClose();
            System.clearProperty("hprt.labels");
        }
        String label = read(labels);
        assertTrue(label, label.contains("TEXT 7 0 15 30 编号:B2\n") && label.contains(" 车牌:鄂A22222\n"));
        // The QR payload is the record's fields joined by semicolons with an empty second field,
        // ending with today's date; this is the layout CaptureTest decodes.
        assertTrue(label, label.contains(" B2;;监销;鄂A22222;蓝色;小型轿车;白色;LFV;EN;" + LocalDate.now()));

        rows.get(0).getChildAt(18).performClick();
        CarRddetailActivity detail = next(a, CarRddetailActivity.class);
        assertEquals("2", detail.getIntent().getStringExtra("ID"));
        done();
        assertEquals("B2", field(detail, "单据号"));
        assertEquals("鄂A22222", field(detail, "车牌号"));
        assertEquals("正常报废", field(detail, "报废类型"));

        rows.get(0).getChildAt(17).performClick();
        // Confirms the delete prompt.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Header plus the one remaining row of this user.
        until(() -> a.car_table.getChildCount() == 2);
        // Record 3 belongs to another maker and stays, so the remaining IDs join as 1,3.
        assertEquals("1,3", value("select listagg(ID,',') within group(order by ID) from " + D + "c_RdRecord"));
        // Deleting record 2 also removed its picture, leaving only bID 1.
        assertEquals("1", value("select listagg(bID,',') from HBSCDFile.UploadPicture"));
    }

    @Test
    public void carInputRefusesIncompleteAndDuplicateCars() throws Exception {
        login(ALL);
        // A stored record with the same plate makes the final save a duplicate.
        rd("B1", "鄂B66666", "u0", "待审核");
        lists();
        CarInputActivity a = open(CarInputActivity.class);
        // Each save stops at the first missing field, in a fixed order: operate type radio, scrap
        // type, plate colour, plate, car type. Filling one field moves the message on to the next.
        press(a, "保存", 0);
        untilDialog("请选择车辆类型");
        a.findViewById(R.id.rb_operatetype0).performClick();
        press(a, "保存", 0);
        untilDialog("请选择报废类型");
        choose(a, R.id.et_scraptype, "正常", "正常报废");
        press(a, "保存", 0);
        untilDialog("请选择号牌颜色");
        choose(a, R.id.et_carnocolor, "蓝", "蓝色");
        press(a, "保存", 0);
        untilDialog("请输入车牌号");
        plate(a, "鄂B66666");
        press(a, "保存", 0);
        untilDialog("请选择车辆型号");
        choose(a, R.id.et_cartype, "轿车", "小型轿车");
        press(a, "保存", 0);
        untilDialog("该车牌号码或是编号已经存在！");
        // The duplicate was refused, so only the seeded record exists.
        assertEquals("1", value("select count(*) from " + D + "c_RdRecord"));
    }

    @Test
    public void carInputRefusesToDeleteRecordsAlreadyInHand() throws Exception {
        login(ALL);
        // Three records already in hand: B1 audited 合格, B2 collected by another user, and B3
        // weighed in by another user below.
        rd("B1", "鄂A11111", USER, "合格");
        rd("B2", "鄂A22222", USER, "待审核");
        sql("update " + D + "c_RdRecord set CarinfoCollector='u0' where ID=2");
        rd("B3", "鄂A33333", USER, "待审核");
        sql("insert into " + D + "c_RdRecordWeight(cID,InMaker) values(3,'u0')");
        CarInputActivity a = open(CarInputActivity.class);
        List<ViewGroup> rows = myRecords(a, 3);
        // Rows are newest first, so the refusals apply in order to B3 (weighing row), B2
        // (collector) and B1 (audit).
        String[] refusals = {"该车辆已经入库,不能删除！", "该车辆已经在办理手续！不能删除！", "记录已经审核！不能删除！"};
        for (int i = 0; i < 3; i++) {
            rows.get(i).getChildAt(17).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            untilDialog(refusals[i]);
        }
        assertEquals("3", value("select count(*) from " + D + "c_RdRecord"));
        // Header plus three rows, so the table lost nothing either.
        assertEquals(4, a.car_table.getChildCount());
    }

    // ---- 8. 车辆回收记录 ----

    @Test
    public void statusMapCountsTheRecordsAndEachTileListsThem() throws Exception {
        login(ALL);
        // Each row holds Audit, CommSubmit, Cancellation and OperateType. The ninth gets thFlag 1
        // and must be left out of every count.
        String[][] records = {{"待审核", "否", "未注销", "监销"}, {"待审核", "否", "未注销", "非监销"},
                {"合格", "否", "未注销", "监销"}, {"合格", "是", "未注销", "监销"}, {"合格", "是", "未注销", "非监销"},
                {"合格", "是", "未注销", "非监销"}, {"合格", "是", "已注销", "监销"}, {"不合格", "否", "未注销", "监销"},
                {"待审核", "否", "未注销", "监销"}};
        for (int i = 0; i < records.length; i++) {
            sql("insert into " + D + "c_RdRecord(BillNo,dDate,CarNo,Audit,CommSubmit,Cancellation,OperateType,thFlag)"
                    + " values(?,'2026-03-05','鄂A0000" + i + "',?,?,?,?,?)", "B" + (i + 1), records[i][0],
                    records[i][1], records[i][2], records[i][3], i == 8 ? 1 : 0);
        }
        CarStatusmap map = open(CarStatusmap.class);
        done();
        int[] tiles = {R.id.tv_totalqty, R.id.tv_noauditqty, R.id.tv_goodqty, R.id.tv_badqty, R.id.tv_commqty,
                R.id.tv_JXqty, R.id.tv_FJXqty, R.id.tv_cancelqty};
        String counts = "";
        CarRdlistActivity list = null;
        for (int tile : tiles) {
            String count = text(map, tile);
            counts += count + " ";
            // The clickable block is the count's parent, and its tag is passed on as the carstatus
            // extra.
            View block = (View) map.findViewById(tile).getParent();
            block.performClick();
            list = next(map, CarRdlistActivity.class);
            assertEquals(block.getTag(), list.getIntent().getStringExtra("carstatus"));
            ListView items = list.findViewById(R.id.carrd_info_list);
            until(() -> items.getAdapter() != null);
            // Each list must hold as many items as its tile counted.
            assertEquals((String) block.getTag(), count, String.valueOf(items.getAdapter().getCount()));
        }
        // Over the eight rows with thFlag 0 the counts are as follows. Total is 8. 待审核 is 2 (rows
        // 1 and 2). 合格 but not submitted is 1. 不合格 is 1. Submitted and not cancelled is 3, split
        // into 1 监销 and 2 非监销. Cancelled is 1.
        assertEquals("8 2 1 1 3 1 2 1 ", counts);
        ListView items = list.findViewById(R.id.carrd_info_list);
        // The list left open is the last tile's, the cancelled cars, whose only item is record 7.
        assertTrue(items.getAdapter().getView(0, null, items).performClick());
        CarRddetailActivity detail = next(list, CarRddetailActivity.class);
        assertEquals("7", detail.getIntent().getStringExtra("ID"));
        done();
        assertEquals("B7", field(detail, "单据号"));
        assertEquals("已注销", field(detail, "注销"));
    }

    // ---- 9. 车辆日报, 产物报表 ----

    @Test
    public void dayReportShowsIntakeDismantlingAndStockOfThePickedDay() throws Exception {
        login(ALL);
        // Each row is InTime, DisTime, OutTime and weight. Taking the picked day, day intake is
        // 1000+1500 and month intake adds the 800. Year intake adds the 1200, and the
        // previous-year row and next-day row fall outside. Dismantling is 1500, then plus 1200,
        // then plus 900. Stock is the rows still in and not out by that day: 1000+600=1600.
        Object[][] weights = {{"2026-03-05 09:00", null, null, 1000}, {"2026-03-05 10:00", "2026-03-05 15:00", null, 1500},
                {"2026-03-02", null, "2026-03-04", 800}, {"2026-01-10", "2026-03-01", null, 1200},
                {"2025-12-30", "2026-02-01", null, 900}, {"2026-03-06 08:00", null, null, 700},
                {"2025-06-01", null, null, 600}};
        for (Object[] w : weights) {
            sql("insert into " + D + "c_RdRecordWeight(InTime,DisTime,OutTime,iWeight) values(?,?,?,?)", w);
        }
        // thFlag 1 keeps this large weight out of every sum.
        sql("insert into " + D + "c_RdRecordWeight(InTime,iWeight,thFlag) values('2026-03-05 11:00',5000,1)");
        CarDayreportActivity a = open(CarDayreportActivity.class);
        // pickDate takes a one-based month.
        pickDate(a, R.id.tvddate, 2026, 3, 5);
        press(a, "查询", 0);
        done();
        // Each row is label, an empty cell, count, and weight summed to two decimals; the last row
        // has no cells.
        assertEquals(Arrays.asList("日入库量||2|2500.00", "月入库量||3|3300.00", "年入库量||4|4500.00", "日拆解量||1|1500.00",
                "月拆解量||2|2700.00", "年拆解量||3|3600.00", "车辆库存||2|1600.00", ""), table(a.report_table));
    }

    @Test
    public void productReportShowsTheStockOfTheChosenPartAndWarehouse() throws Exception {
        login(ALL);
        stock();
        CarCwReportActivity a = open(CarCwReportActivity.class);
        press(a, "选择", 0);
        // Request code 101 opens the part picker, and 102 the warehouse picker.
        SelectInventoryActivity inv = picker(a, SelectInventoryActivity.class, 101);
        // Only reuse parts are listed; C001 has isReuseFlag 0.
        assertEquals(Arrays.asList("编码|名称|规格", "P01|左前门|标准", "P02|发动机|1.6L"), table(inv.inventory_table));
        // Filtering on a character of the name leaves only P01.
        search(inv, "门");
        assertEquals(Arrays.asList("编码|名称|规格", "P01|左前门|标准"), table(inv.inventory_table));
        pick(a, inv, inv.inventory_table, 1);
        // The chosen part shows as name followed by spec.
        assertEquals("左前门标准", text(a, R.id.select_inventory));
        press(a, "选择", 1);
        SelectWarehouseActivity wh = picker(a, SelectWarehouseActivity.class, 102);
        pick(a, wh, wh.warehouse_table, 1);
        assertEquals("回用件库", text(a, R.id.select_warehouse));
        pickDate(a, R.id.tvddate1, 2026, 3, 1);
        pickDate(a, R.id.tvddate2, 2026, 3, 31);
        press(a, "查询", 0);
        done();
        List<String> rows = table(a.report_table);
        assertEquals(rows.toString(), 4, rows.size());
        // Only P01 in W1 counts. 10 and 20 came in before the range and were still there (2, 30).
        // 30 and 40 came in during it (2, 70). 20 and 40 went out during it (2, 60). 10 and 30
        // remain at the end (2, 40). The 50, 60, 70 and P02 rows fall outside.
        assertEquals("左前门|标准|P01|回用件库|2|30.00|2|70.00|2|60.00|2|40.00", rows.get(1));
        // The totals row leaves the text columns blank and prints the numbers as doubles.
        assertEquals("||||2.0|30.0|2.0|70.0|2.0|60.0|2.0|40.0", rows.get(2));
    }

    @Test
    public void productReportRefusesEmptyDatesAndAPickerSearchCanFindNothing() throws Exception {
        login(ALL);
        stock();
        CarCwReportActivity a = open(CarCwReportActivity.class);
        // The start date is checked before the end date, and nothing is listed until both are set.
        press(a, "查询", 0);
        untilToast("开始日期不能为空！");
        pickDate(a, R.id.tvddate1, 2026, 3, 1);
        press(a, "查询", 0);
        untilToast("结束日期不能为空！");
        assertEquals(0, a.report_table.getChildCount());
        press(a, "选择", 1);
        SelectWarehouseActivity wh = picker(a, SelectWarehouseActivity.class, 102);
        // Header plus the two seeded warehouses.
        assertEquals(3, wh.warehouse_table.getChildCount());
        search(wh, "冷库");
        // A search with no match leaves only the header row.
        assertEquals(Arrays.asList("仓库编码|仓库名称|仓库类型"), table(wh.warehouse_table));
    }

    // ---- helpers ----

    /** A recycle record of today, as the list and the label read it. */
    private static void rd(String billNo, String plate, String maker, String audit) throws Exception {
        // dDate is today, so these records land in the current lists and the printed label ends
        // with today's date. The other fields are the fixed values the label assertions expect.
        sql("insert into " + D + "c_RdRecord(BillNo,dDate,OperateType,CarNo,CarNoColor,CarType,CarFrameNo,CarEngineNo,"
                + "CarColor,ScrapType,RecyclingMaker,Audit) values(?,?,'监销',?,'蓝色','小型轿车','LFV','EN','白色','正常报废',?,?)",
                billNo, LocalDate.now().toString(), plate, maker, audit);
    }

    /** The lookup lists CarInputActivity loads from BaseData/BaseDatas. */
    private static void lists() throws Exception {
        // Each array is a class name followed by its items in display order.
        String[][] lists = {{"报废类型", "正常报废", "事故报废", "自愿报废"}, {"号牌颜色", "蓝色", "黄色"},
                {"车辆类型", "小型轿车", "大型货车"}};
        for (String[] list : lists) {
            sql("insert into " + D + "BaseData(bdClass) values(?)", list[0]);
            for (int i = 1; i < list.length; i++) {
                // Links each item to the class just inserted by taking the largest BaseData ID, so
                // classes must be inserted one at a time, as here.
                sql("insert into " + D + "BaseDatas(ID,bdName,DisplayOrder) values((select max(ID) from " + D
                        + "BaseData),?,?)", list[i], i);
            }
        }
    }

    /** Reuse parts: P01 in 回用件库 (W1) over March 2026, plus a part elsewhere and one of another kind. */
    private static void stock() throws Exception {
        // C001 has isReuseFlag 0, and W2 and P02 add stock outside the chosen part and warehouse;
        // pickers and reports must filter these out.
        sql("insert into " + D + "zy_Inventory(InvCode,InvName,InvStd,isReuseFlag) values('P01','左前门','标准',1),"
                + "('P02','发动机','1.6L',1),('C001','小型轿车','',0)");
        sql("insert into " + D + "zy_Warehouse(cWhCode,cWhName,cWhTypeName) values('W1','回用件库','回用件'),('W2','二号库','回用件')");
        // Each row is part, warehouse, in time, out time and weight.
        Object[][] parts = {{"P01", "W1", "2026-02-10", null, 10}, {"P01", "W1", "2026-02-15", "2026-03-10", 20},
                {"P01", "W1", "2026-03-05", null, 30}, {"P01", "W1", "2026-03-06", "2026-03-20", 40},
                {"P01", "W1", "2026-04-02", null, 50}, {"P01", "W1", "2026-01-01", "2026-02-01", 60},
                {"P01", "W2", "2026-03-08", null, 70}, {"P02", "W1", "2026-03-07", null, 100}};
        for (Object[] p : parts) {
            sql("insert into " + D + "c_RdRecordPartBarcode(cInvCode,cWhCode,InTime,OutTime,iWeight) values(?,?,?,?,?)", p);
        }
    }

    /** Clicks the i-th visible view showing the label. */
    private static void press(Activity a, String label, int i) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // Asserts that a listener handled the click; i picks among several views showing the same
        // text.
        assertTrue(label, found.get(i).performClick());
        // Runs the posted work before the caller's next step.
        idle();
    }

    /** Waits until the progress hud shown last is gone (the screen's worker has posted all it shows). */
    private static void done() {
        // Takes the latest dialog before waiting, so call this right after the action that shows
        // the hud.
        Dialog hud = ShadowDialog.getLatestDialog();
        until(() -> !hud.isShowing());
    }

    /** Opens the field's SerachSelectDialog (again, while its list still loads), filters it to one item, taps it. */
    private static void choose(Activity a, int field, String filter, String item) {
        // Reopens the dialog until the filter leaves exactly one entry; a list still loading or
        // unfiltered is dismissed and tried again.
        until(() -> {
            click(a, field);
            Dialog d = ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.dialog_search)).setText(filter);
            ListView list = d.findViewById(R.id.dialog_list);
            if (list.getAdapter().getCount() != 1) {
                d.dismiss();
                return false;
            }
            // Tapping the single entry must close the dialog and fill the field.
            list.performItemClick(null, 0, 0);
            return !d.isShowing();
        });
        assertEquals(item, text(a, field));
    }

    /** The plate screen (request 701) answers with the typed plate. */
    private static void plate(Activity a, String plate) {
        click(a, R.id.et_carno);
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The plate field must start CarnoInputActivity under request 701; the answer carries the
        // plate in the CarNo extra.
        assertEquals(CarnoInputActivity.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(701, r.requestCode);
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("CarNo", plate));
        idle();
    }

    /**
     * Opens my records, waits for the load and returns the n data rows, skipping the header at
     * index 0.
     */
    private static List<ViewGroup> myRecords(CarInputActivity a, int n) {
        press(a, "我的记录", 0);
        done();
        assertEquals(n + 1, a.car_table.getChildCount());
        List<ViewGroup> rows = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            rows.add((ViewGroup) a.car_table.getChildAt(i));
        }
        return rows;
    }

    /**
     * Joins the text of the chosen cells with '|'; every chosen child must be a TextView.
     */
    private static String cells(ViewGroup row, int... columns) {
        List<String> out = new ArrayList<>();
        for (int c : columns) {
            out.add(((TextView) row.getChildAt(c)).getText().toString());
        }
        return String.join("|", out);
    }

    /** Each row's cells joined by '|'. */
    private static List<String> table(ViewGroup table) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) table.getChildAt(i);
            // Indexes every cell, so a row with no cells gives an empty string.
            int[] all = new int[row.getChildCount()];
            for (int c = 0; c < all.length; c++) {
                all[c] = c;
            }
            rows.add(cells(row, all));
        }
        return rows;
    }

    /** The value next to a label in CarRddetailActivity's table. */
    private static String field(CarRddetailActivity detail, String label) {
        for (String row : table(detail.report_table)) {
            // Matches the label plus its separator, so a label that begins a longer one is not
            // taken by mistake.
            if (row.startsWith(label + "|")) {
                return row.substring(label.length() + 1);
            }
        }
        // Reports the whole table when the label is missing.
        throw new AssertionError("no " + label + " in " + table(detail.report_table));
    }

    /**
     * Checks that the next started activity is the expected screen and builds it from that same
     * intent, so its extras arrive.
     */
    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** The picker the report started for the request, opened with that intent, its list loaded. */
    private static <T extends Activity> T picker(Activity from, Class<T> screen, int request) {
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(screen.getName(), r.intent.getComponent().getClassName());
        assertEquals(request, r.requestCode);
        T activity = Robolectric.buildActivity(screen, r.intent).setup().get();
        // Waits for the picker's hud, so its list is loaded on return.
        done();
        return activity;
    }

    /** Taps a picker row and hands its result back to the screen that started the picker. */
    private static void pick(Activity to, Activity picker, ViewGroup table, int row) {
        assertTrue(table.getChildAt(row).performClick());
        // A row tap must finish the picker; its result code and intent are then handed back as the
        // framework would.
        assertTrue(picker.isFinishing());
        shadowOf(to).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** Types into a picker's search box and presses Enter. */
    private static void search(Activity picker, String text) {
        type(picker, R.id.search, text);
        // Only an Enter key-up is sent; the search runs on it.
        picker.findViewById(R.id.search).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        done();
    }

    private static void pickDate(Activity a, int field, int year, int month, int day) {
        click(a, field);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 3 is passed as 2. The field then shows
        // year-month-day without zero padding.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(year + "-" + month + "-" + day, text(a, field));
    }

    private static String read(File file) {
        try {
            // Reads the whole file as UTF-8 and turns failures into unchecked exceptions, so it
            // can be called inside until lambdas.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
