/*
 * Base of the app's Robolectric tests. startApp runs before each test: it starts the SQL server
 * once, empties every table in the HBSCD schemas, points the app's db_config preferences at the
 * server and grants the permissions the screens ask for. The helpers then log a user in, open
 * screens, wait for worker threads by pumping the main looper, press controls, feed back camera
 * and scanner results, seed cars, and check open connections with sessions(), failing() and
 * closed().
 */
package com.cymetra.scrapcarpda;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import sqlserver.SqlServerStandIn;

/**
 * Runs the app under Robolectric against the stand-in SQL Server (started once, emptied before each
 * test), as a logged-in user whose database settings point at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String USER = "u1";
    static final String PASSWORD = "pw1";
    static final String ALL = "车辆建档,车辆厂内转运,回用件取消入库,预处理,车辆毁形,车辆拆解,回用件入库,回用件出库,回用件退库,"
            + "回用件查询,厂外车拍照,厂内车拍照,车辆出库,车辆退库,车辆质检,生产拆解,拆解指导,回用件添加,车辆日报,车辆回收记录,"
            + "产物报表,采购结算单查询,销售结算单查询,派车单查询";
    /**
     * Static, so the server is started by the first test and reused after; only its data is reset.
     */
    private static SqlServerStandIn server;

    Application app;

    @Before
    public void startApp() throws Exception {
        if (server == null) {
            server = SqlServerStandIn.start(0, "sa", "yard", Paths.get("src/main/sql/schema.sql"));
        }
        try (Connection c = server.h2(); Statement st = c.createStatement()) {
            // Table names are collected first and truncated after the result set is read, since
            // running another statement on st would close the open result set.
            List<String> tables = new ArrayList<>();
            ResultSet rs = st.executeQuery("select TABLE_SCHEMA, TABLE_NAME from INFORMATION_SCHEMA.TABLES"
                    + " where TABLE_TYPE = 'BASE TABLE' and TABLE_SCHEMA like 'HBSCD%'");
            while (rs.next()) {
                tables.add(rs.getString(1) + "." + rs.getString(2));
            }
            for (String table : tables) {
                // restart identity resets the identity counters, so IDs start over in every test.
                st.execute("truncate table " + table + " restart identity");
            }
        }
        app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the values are in place before any screen reads them.
        app.getSharedPreferences("db_config", Context.MODE_PRIVATE).edit().putString("address", "127.0.0.1")
                .putString("port", String.valueOf(server.port())).putString("user", "sa")
                .putString("password", "yard").putString("file_db", "HBSCDFile").commit();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The device's task list: the activity being started is the top of the task, as on a phone.
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreStarted(Activity activity) {
                ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
                top.topActivity = activity.getComponentName();
                shadowOf(am).setTasks(Collections.singletonList(top));
            }

            // The remaining callbacks are required by the interface and do nothing.
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
    }

    /** A sys_User row and the "user" preferences that MainActivity leaves after a login. */
    void login(String permissions) throws Exception {
        // The same user string fills UserID and PDAUserID, and the password and permission list
        // match the preferences written below, so the screens and the database agree.
        sql("insert into HBSCDSystem.sys_User(UserID,PDAUserID,PDAPWD,PDAPermission) values(?,?,?,?)",
                USER, USER, PASSWORD, permissions);
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("username", USER)
                .putString("password", PASSWORD).putString("user_id", USER)
                .putString("user_permission", permissions).commit();
    }

    <T extends Activity> T open(Class<T> screen, String... extras) {
        Intent intent = new Intent(app, screen);
        // extras are key, value pairs, e.g. open(X.class, "ID", "7") puts "ID" = "7"; an odd count
        // throws on the missing value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup() runs create, start, resume and visible; idle then runs whatever the screen
        // posted to the main looper.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs the main looper until the condition holds, while the app's worker threads talk to the server. */
    static void until(BooleanSupplier condition) {
        // 30 seconds before the test fails.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Idling runs the callbacks that worker threads posted with runOnUiThread; the
            // condition is checked after each pass.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The short sleep lets worker threads reach the server between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void untilToast(String text) {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void untilDialog(String message) {
        until(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a missing message into "null", so it never matches a real
            // message.
            return dialog != null && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick returns false when no click listener is set, so a wrong id or an unwired
        // button fails here instead of doing nothing.
        if (!view.performClick()) {
            fail("nothing handles a click on " + activity.getResources().getResourceEntryName(id));
        }
        idle();
    }

    /** The visible views under root that show exactly this text (most of the layouts' buttons have no id). */
    static List<View> labelled(View root, String text) {
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText matches case-insensitive containment, so only views whose whole text
        // equals text are kept.
        views.removeIf(view -> !((TextView) view).getText().toString().equals(text));
        return views;
    }

    static View find(View root, String text) {
        List<View> views = labelled(root, text);
        // null when no view shows the text.
        return views.isEmpty() ? null : views.get(0);
    }

    /** Clicks the control labelled text. */
    static void press(Activity activity, String text) {
        for (View view : labelled(activity.getWindow().getDecorView(), text)) {
            // The first clickable match wins, skipping plain labels that share the text.
            if (view.isClickable()) {
                view.performClick();
                idle();
                return;
            }
        }
        fail("nothing to press labelled " + text);
    }

    /** What the capture screen hands back for a scanned label (request 999). */
    static void scan(Activity activity, String label) {
        click(activity, R.id.scan);
        // Waits until the screen has called startActivityForResult; peek leaves the request in
        // place for the next line.
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent result = new Intent().putExtra("SCAN_RESULT", label);
        // getNextStartedActivityForResult removes the request and hands its intent to
        // receiveResult, which finds its request code and calls onActivityResult as the capture
        // screen's answer would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, result);
        idle();
    }

    /** A car as the weighbridge leaves it: its c_RdRecord (the ID returned) and an in-stock weight record. */
    static int car(String billNo, String barcode) throws Exception {
        sql("insert into HBSCDData_001_2016.zy_Inventory(InvCode,InvName,InvStd) values('C001','小型轿车','')");
        sql("insert into HBSCDData_001_2016.zy_Warehouse(cWhCode,cWhName) values('01','车辆库')");
        sql("insert into HBSCDData_001_2016.c_RdRecord(BillNo,dDate,OperateType,CarNo,CarNoColor,CarType,CarFrameNo,"
                + "CarBrand,thFlag) values(?,'2026-12-01','监销','鄂A12345','蓝色','小型轿车','LFV000111','大众',0)", billNo);
        // The new record's ID is taken as the largest one in the table.
        int id = Integer.parseInt(value("select max(ID) from HBSCDData_001_2016.c_RdRecord"));
        // The weight row points at the record through cID and holds the barcode that scan() can
        // deliver for it.
        sql("insert into HBSCDData_001_2016.c_RdRecordWeight(cID,Barcode,cInvCode,cWhCode,CarFrameNo,iWeight,InTime,"
                + "InMaker,thFlag) values(?,?,'C001','01','LFV000111',1000,'2026-12-01 08:00:00','u0',0)", id, barcode);
        return id;
    }

    /** The camera's answer to BaseActive.takePhoto: a JPEG written into the MediaStore row it was handed. */
    static void photo(BaseActive activity) throws Exception {
        click(activity, R.id.take_photo_block);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
            // A blank 64 × 48 bitmap saved as JPEG at quality 90 fills the row the camera was
            // given.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The size is read before the result goes in, so the wait below looks for exactly one new
        // photo.
        int before = activity.photoList.size();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        until(() -> activity.photoList.size() == before + 1);
    }

    /** The server's open sessions: one for each connection the app holds, and one for this query. */
    static int sessions() throws Exception {
        return Integer.parseInt(value("select count(*) from INFORMATION_SCHEMA.SESSIONS"));
    }

    interface Step {
        void run() throws Exception;
    }

    /**
     * Runs the step with this table (database.table) renamed away, so that the app's SQL on it fails as on
     * a database error, then checks that the app closed every connection it opened meanwhile.
     */
    static void failing(String table, Step step) throws Exception {
        int before = sessions();
        // E.g. "HBSCDData_001_2016.c_RdRecord" splits into "HBSCDData_001_2016." with its dot and
        // "c_RdRecord", and the table becomes HBSCDData_001_2016.off_c_RdRecord.
        String database = table.substring(0, table.indexOf('.') + 1);
        String name = table.substring(table.indexOf('.') + 1);
        sql("alter table " + table + " rename to off_" + name);
        try {
            step.run();
        } finally {
            // The rename back runs in finally so a failing step leaves the schema whole for later
            // tests.
            sql("alter table " + database + "off_" + name + " rename to " + name);
        }
        // The count taken before the step is the limit, so every connection the step opened must
        // be closed again.
        closed(before);
    }

    /**
     * Waits until the app has closed its connections, leaving at most this many sessions open. The wait is
     * short: a connection left open is also closed by its finalizer once the garbage collector finds it.
     */
    static void closed(int sessions) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // E.g. with 3 allowed and 5 open, the loop keeps pumping the looper and polling until 3
        // remain, or fails after 5 seconds reporting 2.
        while (sessions() > sessions) {
            if (System.currentTimeMillis() > end) {
                fail("connections left open: " + (sessions() - sessions));
            }
            idle();
            Thread.sleep(20);
        }
    }

    static int sql(String sql, Object... args) throws Exception {
        try (Connection c = server.h2(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters count from 1.
                ps.setObject(i + 1, args[i]);
            }
            // Returns the number of rows changed.
            return ps.executeUpdate();
        }
    }

    /** The first column of the first row, as text; null when there is no row. */
    static String value(String sql, Object... args) throws Exception {
        try (Connection c = server.h2(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }
}
