/*
 * Stand-in for the HPRT A300 Bluetooth label printer's SDK (HPRTAndroidSDKA300), which no registry
 * serves; the printer is a device, so this is a plain stand-in with only the members the app calls.
 * PortOpen accepts "Bluetooth,<address>" with a valid Bluetooth address. A label is built with the
 * CPCL calls and, on Print() with the port open, appended as text to the file named by the system
 * property "hprt.labels" (default target/printed-labels.txt), so a run can read back what was printed.
 */
package HPRTAndroidSDKA300;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class HPRTPrinterHelper {
    public static final String PRINT_NAME_A300 = "A300";
    public static final String TEXT = "TEXT";
    public static final String BARCODE = "BARCODE";
    /** Charset in which the SDK sends text; the record file is UTF-8 whatever it is. */
    public static String LanguageEncode = "GBK";

    private static String openedAddress;
    private static final StringBuilder label = new StringBuilder();

    public HPRTPrinterHelper() {
    }

    public HPRTPrinterHelper(Context context, String printerName) {
    }

    /** 0 when the port opened, -1 for a malformed port name. */
    public static synchronized int PortOpen(String portSetting) {
        String[] parts = portSetting.split(",", 2);
        // Only the form of the address is checked and nothing is connected, so a printer that is
        // off or out of reach still gives 0, where the SDK's PortOpen fails.
        if (parts.length != 2 || !parts[0].equals("Bluetooth") || !BluetoothAdapter.checkBluetoothAddress(parts[1])) {
            return -1;
        }
        openedAddress = parts[1];
        return 0;
    }

    public static synchronized boolean IsOpened() {
        return openedAddress != null;
    }

    public static synchronized boolean PortClose() {
        openedAddress = null;
        return true;
    }

    public static synchronized int papertype_CPCL(int type) {
        label.setLength(0);
        label.append("! PAPER ").append(type).append('\n');
        return 0;
    }

    public static synchronized int printAreaSize(String offset, String horizontalDpi, String verticalDpi, String height, String quantity) {
        label.append("! ").append(offset).append(' ').append(horizontalDpi).append(' ').append(verticalDpi)
                .append(' ').append(height).append(' ').append(quantity).append('\n');
        return 0;
    }

    public static synchronized int Text(String command, String font, String size, String x, String y, String text) {
        label.append(command).append(' ').append(font).append(' ').append(size).append(' ').append(x).append(' ')
                .append(y).append(' ').append(text).append('\n');
        return 0;
    }

    public static synchronized int PrintQR(String command, String x, String y, String model, String unitWidth, String data) {
        label.append(command).append(" QR ").append(x).append(' ').append(y).append(" M ").append(model)
                .append(" U ").append(unitWidth).append(' ').append(data).append('\n');
        return 0;
    }

    public static synchronized int Form() {
        label.append("FORM\n");
        return 0;
    }

    /** The number of bytes sent, or -1 when no port is open. */
    public static synchronized int Print() {
        if (openedAddress == null) {
            return -1;
        }
        label.append("PRINT\n");
        String labels = System.getProperty("hprt.labels", "target/printed-labels.txt");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(labels, true), StandardCharsets.UTF_8)) {
            out.write(label.toString());
        } catch (IOException e) {
            return -1;
        }
        // label.length() counts characters, so Chinese text counts one per character whatever
        // LanguageEncode's encoding would make of it.
        int sent = label.length();
        label.setLength(0);
        return sent;
    }
}
