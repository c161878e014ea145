/*
 * Android-side helpers for UI messages, the login token, string charsets, Bluetooth printer setup
 * and label printing. The token and role live in the "token" shared preferences: setToken writes
 * them, getToken reads the token and logOff removes both before restarting at a given screen. Both
 * print methods follow one path. They open a DATA_DB connection through DBUtil and fetch one row
 * by key with a prepared statement. They then lay out GBK text lines plus a QR code whose payload
 * is a semicolon-joined string, print, and close the result set, statement and connection in
 * finally.
 */
package util;

import HPRTAndroidSDKA300.HPRTPrinterHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import com.mic.etoast2.Toast;
import com.cymetra.scrapcarpda.DeviceListActivity;
import com.yanzhenjie.permission.AndPermission;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class Util {

    private static HPRTPrinterHelper HPRTPrinter = new HPRTPrinterHelper();

    /**
     * Toasts must be shown on the UI thread; when the current thread is not named "main", the
     * toast is posted through runOnUiThread instead.
     */
    public static void showToast(final Activity ctx, final String msg) {
        if ("main".equals(Thread.currentThread().getName())) {
            Toast.makeText(ctx, msg, 1).show();
        } else {
            ctx.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(ctx, msg, 1).show();
                }
            });
        }
    }

    /**
     * Tries GB2312, ISO-8859-1, UTF-8 and GBK in that order and returns the first whose
     * encode-then-decode round trip reproduces the string, else "". Plain ASCII such as "abc"
     * round-trips in GB2312, so GB2312 wins. A character GB2312 lacks but Latin-1 has, such as
     * "é", yields ISO-8859-1. GBK is reached only when the UTF-8 round trip fails.
     */
    public static String getEncoding(String str) {
        String encode = "GB2312";
        try {
            if (str.equals(new String(str.getBytes(encode), encode))) {
                return encode;
            }
        } catch (Exception exception) {
        }
        encode = "ISO-8859-1";
        try {
            if (str.equals(new String(str.getBytes(encode), encode))) {
                return encode;
            }
        } catch (Exception exception1) {
        }
        encode = "UTF-8";
        try {
            if (str.equals(new String(str.getBytes(encode), encode))) {
                return encode;
            }
        } catch (Exception exception2) {
        }
        encode = "GBK";
        try {
            if (str.equals(new String(str.getBytes(encode), encode))) {
                return encode;
            }
        } catch (Exception exception3) {
        }
        return "";
    }

    /**
     * Encodes with the detected charset and decodes those bytes as UTF-8, then trims. The bytes
     * are reinterpreted, not transcoded, so the text is unchanged only when those bytes read the
     * same in UTF-8, as ASCII does. A "" charset makes getBytes throw, which returns "".
     */
    public static String toUTF8(String str) {
        if (str == null) {
            return "";
        }
        String fromEncode = getEncoding(str);
        try {
            return new String(str.getBytes(fromEncode), "UTF-8").trim();
        } catch (Exception exception1) {
            return "";
        }
    }

    /**
     * Same steps as toUTF8, but the bytes from the detected charset are decoded as GB2312; null
     * input or a failed conversion gives "".
     */
    public static String toGB2312(String str) {
        if (str == null) {
            return "";
        }
        String fromEncode = getEncoding(str);
        try {
            return new String(str.getBytes(fromEncode), "GB2312").trim();
        } catch (Exception exception1) {
            return "";
        }
    }

    public static void showAlertDialog(final Activity ctx, final String msg) {
        // Posted to the UI thread so it can be called from background work such as the database
        // calls below; the single button has no listener and just closes the dialog.
        ctx.runOnUiThread(() -> {
            new AlertDialog.Builder(ctx).setMessage(msg).setPositiveButton("确定", null)
                    .create().show();
        });
    }

    public static void logOff(Context ctx, Class<?> className) {
        SharedPreferences sp = ctx.getSharedPreferences("token", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("token");
        editor.remove("role");
        // commit writes synchronously, so the token and role are gone before the next screen
        // starts and may read them.
        editor.commit();
        // NEW_TASK with CLEAR_TASK finishes every existing activity of the task, so back cannot
        // return to a logged-in screen; NEW_TASK also lets a non-Activity context start it.
        Intent intent = new Intent(ctx, className);
        // 清空所有Activity
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(intent);
    }

    public static String getToken(Activity ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("token", Context.MODE_PRIVATE);
        // Returns null, not "", when no token has been stored.
        return sp.getString("token", null);
    }

    /**
     * Token and role are written in one commit, so they are stored together.
     */
    public static void setToken(Activity ctx, String token, int role) {
        SharedPreferences sp = ctx.getSharedPreferences("token", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("token", token);
        editor.putInt("role", role);
        editor.commit();
    }

    /**
     * Closes any open printer port, then requests coarse location at runtime before opening the
     * device list. Exceptions thrown while setting this up are only logged, so the caller gets no
     * signal of failure.
     */
    public static void connectBlueTooth(Activity ctx) {
        try {
            if (HPRTPrinter != null) {
                HPRTPrinterHelper.PortClose();
            }
            /* 跳转 */
            AndPermission.with(ctx).runtime().permission("android.permission.ACCESS_COARSE_LOCATION")
                    .onGranted(list -> {
                        // Request code 3 is what the calling activity's onActivityResult receives
                        // when the device list returns.
                        ctx.startActivityForResult(new Intent(ctx, DeviceListActivity.class), 3);
                    })
                    .onDenied(list -> {
                        // On denial, the user is sent to this app's system settings page to grant
                        // the permission by hand, and a toast explains why.
                        Uri packageURI = Uri.parse("package:" + ctx.getPackageName());
                        Intent intent   = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(intent);
                        Util.showToast(ctx, "没有权限无法连接打印机");
                    })
                    .start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws when the bill number matches no row or the printer reports a non-positive result; the
     * caller must catch and report it.
     */
    public static void printCarBarcode(Activity activity, final String billNo) throws Exception {
        // The connection is opened before the try, so if opening fails there is nothing to close;
        // rs and ps start null for the same reason.
        Connection con = DBUtil.getSQLConnection(activity, DBUtil.DATA_DB);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "select BillNo,dDate,OperateType,CarNo,CarNoColor,CarType,CarFrameNo,ScrapType,RecyclingMaker,CarColor,CarEngineNo from c_RdRecord where BillNo = ?";
            ps = con.prepareStatement(sql);
            ps.setString(1, billNo);
            rs = ps.executeQuery();
            // Only the first matching row is used.
            if (!rs.next()) {
                throw new Exception("获取信息失败");
            }
            String BillNo = rs.getString("BillNo");
            String dDate = rs.getString("dDate");
            String OperateType = rs.getString("OperateType");
            String CarNo = rs.getString("CarNo");
            String CarNoColor = rs.getString("CarNoColor");
            String CarType = rs.getString("CarType");
            String CarFrameNo = rs.getString("CarFrameNo");
            String CarEngineNo = rs.getString("CarEngineNo");
            String CarColor = rs.getString("CarColor");
            // Fields are joined with ";" and an empty second field, for example
            // "B1;;T;N;C;V;R;F;E;D". A null column appears as the text "null".
            String barcodeStr = BillNo + ";;" + OperateType + ";" + CarNo + ";" + CarNoColor + ";" +
                    CarType + ";" + CarColor + ";" + CarFrameNo + ";" + CarEngineNo + ";" + dDate;
            // The text lines differ only in their fifth argument, which rises by 35 from 30 to
            // 240.
            HPRTPrinterHelper.papertype_CPCL(1);
            HPRTPrinterHelper.printAreaSize("0", "200", "200", "320", "1");
            // GBK is set before the text lines and utf-8 before the QR code, so the label text and
            // the QR payload are sent with different encodings.
            HPRTPrinterHelper.LanguageEncode = "GBK";
            HPRTPrinterHelper.Text(HPRTPrinterHelper.TEXT, "7", "0", "15", "30", "编号:" + billNo);
            HPRTPrinterHelper.Text(HPRTPrinterHelper.TEXT, "7", "0", "15", "65", "类型:" + OperateType);
            HPRTPrinterHelper.Text(HPRTPrinterHelper.TEXT, "7", "0", "15", "100", "车牌:" + CarNo);
            HPRTPrinterHelper.Text(HPRTPrinterHelper.TEXT, "7", "0", "15", "135", "号牌颜色:" + CarNoColor);
            HPRTPrinterHelper.Text(HPRTPrinterHelper.TEXT, "7", "0", "15", "170", "车型:" + CarType);
            HPRTPrinterHelper.Text(HPRTPrinterHelper.TEXT, "7", "0", "15", "205", "车架号:" + CarFrameNo);
            HPRTPrinterHelper.Text(HPRTPrinterHelper.TEXT, "7", "0", "15", "240", "日期:" + dDate);
            HPRTPrinterHelper.LanguageEncode = "utf-8";
            HPRTPrinterHelper.PrintQR(HPRTPrinterHelper.BARCODE, "360", "80", "2", "4", barcodeStr);
            // Form ends the layout and Print sends it; a result of zero or less is treated as a
            // failed print.
            HPRTPrinterHelper.Form();
            if (HPRTPrinterHelper.Print() <= 0) {
                throw new Exception("打印失败");
            }
        } finally {
            // Closes in reverse order of opening; close skips rs or ps if they are still null
            // because prepareStatement or executeQuery failed.
            DBUtil.close(rs, ps, con);
        }
    }

    public static void printPartBarcode(Activity activity, final String barcode) throws Exception {
        Connection con = DBUtil.getSQLConnection(activity, DBUtil.DATA_DB);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Inner joins mean a barcode without a matching record or inventory row returns
            // nothing and ends in the "no data" exception. isnull keeps tWeight from being NULL.
            String sql = "select i.InvCode,i.InvName,i.InvStd,cr.CarNo,cr.CarType,cr.CarBrand,cr.RegisterDate,b.cCusCode,isnull(b.tWeight,0) as tWeight,b.AddTime,b.InTime " +
                    "from c_RdRecordPartBarcode b " +
                    "inner join c_Rdrecord cr on b.cID=cr.ID " +
                    "inner join zy_Inventory i ON b.cInvCode = i.Invcode " +
                    "where b.Barcode = ?";
            ps = con.prepareStatement(sql);
            ps.setString(1, barcode);
            rs = ps.executeQuery();
            if (!rs.next()) {
                throw new Exception("获取信息失败");
            }
            String invCode = rs.getString("InvCode");
            String invName = rs.getString("InvName");
            String invStd = rs.getString("InvStd");
            String carNo = rs.getString("CarNo");
            String carType = rs.getString("CarType");
            String carBrand = rs.getString("CarBrand");
            String registerDate = rs.getString("RegisterDate");
            String AddTime = rs.getString("AddTime");
            String InTime = rs.getString("InTime");
            rs.getString("cCusCode");
            String tWeight = rs.getString("tWeight");
            // The part name is the trimmed inventory name and spec joined by one space, for
            // example "Door" and "Left" give "Door Left".
            String partName = invName.toString().trim() + " " + invStd.toString().trim();
            // The QR payload adds "KG" after the weight, for example "P1;I01;Door
            // Left;12KG;N;V;A;T".
            String barcodeStr = barcode + ";" + invCode + ";" + partName + ";" + tWeight + "KG;" + carNo + ";" + carType + ";" + AddTime + ";" + InTime;
            HPRTPrinterHelper.papertype_CPCL(1);
            HPRTPrinterHelper.printAreaSize("0", "200", "200", "320", "1");
            HPRTPrinterHelper.LanguageEncode = "GBK";
            HPRTPrinterHelper.Text(HPRTPrinterHelper.TEXT, "7", "0", "15", "30", "条码:" + barcode);
            HPRTPrinterHelper.Text(HPRTPrinterHelper.TEXT, "7", "0", "15", "60", "零部件:" + partName);
            HPRTPrinterHelper.Text(HPRTPrinterHelper.TEXT, "7", "0", "15", "90", "车牌:" + carNo);
            HPRTPrinterHelper.Text(HPRTPrinterHelper.TEXT, "7", "0", "15", "120", "车型:" + carType);
            HPRTPrinterHelper.Text(HPRTPrinterHelper.TEXT, "7", "0", "15", "150", "品牌:" + carBrand);
            HPRTPrinterHelper.Text(HPRTPrinterHelper.TEXT, "7", "0", "15", "180", "出厂日期:" + registerDate);
            HPRTPrinterHelper.Text(HPRTPrinterHelper.TEXT, "7", "0", "15", "210", "重量:" + tWeight + "KG");
            HPRTPrinterHelper.Text(HPRTPrinterHelper.TEXT, "7", "0", "15", "240", "时间:" + InTime);
            HPRTPrinterHelper.LanguageEncode = "utf-8";
            HPRTPrinterHelper.PrintQR(HPRTPrinterHelper.BARCODE, "350", "30", "2", "4", barcodeStr);
            HPRTPrinterHelper.Form();
            if (HPRTPrinterHelper.Print() <= 0) {
                throw new Exception("打印失败");
            }
        } finally {
            DBUtil.close(rs, ps, con);
        }
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks; a missing file or read error is logged
     * and null is returned instead of throwing.
     */
    public static byte[] File2byte(File file) {
        byte[] buffer = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = fis.read(b)) != -1) {
                bos.write(b, 0, n);
            }
            fis.close();
            bos.close();
            // ByteArrayOutputStream keeps its data after close, so toByteArray still returns every
            // byte written.
            buffer = bos.toByteArray();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;

    }
}
