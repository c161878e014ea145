/*
 * Exercises the Bluetooth printer link shown in a connect_state label: choosing a bonded device
 * through the device list, a later screen connecting again from the saved address, a disconnect
 * broadcast after pause and resume, and print calls that fail. The printer helper's port is static
 * state shared by every test, so it is closed after each one.
 */
package com.cymetra.scrapcarpda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import HPRTAndroidSDKA300.HPRTPrinterHelper;
import util.Util;

public class PrinterTest extends AppTestBase {
    static final String MAC = "00:11:22:33:44:55";

    @After
    public void closePort() {
        HPRTPrinterHelper.PortClose();
    }

    @Test
    public void connectsTheBondedPrinterAndReconnectsOnTheNextScreen() throws Exception {
        login(ALL);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With this address as the only bonded device, row 0 of the device list is this printer.
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(MAC)));
        MenuActivity menu = open(MenuActivity.class);
        assertEquals("未连接", text(menu, R.id.connect_state));
        click(menu, R.id.connect_state);
        // The device list may be started after the click returns, so the test waits for it;
        // request code 3 is then checked on the started intent.
        until(() -> shadowOf(menu).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(3, request.requestCode);
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
        ListView list = devices.findViewById(R.id.device_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        until(devices::isFinishing);
        assertEquals(3, shadowOf(devices).getResultCode());
        // The default of -9 makes a missing is_connected extra fail the check instead of passing
        // as 0.
        assertEquals(0, shadowOf(devices).getResultIntent().getIntExtra("is_connected", -9));
        shadowOf(menu).receiveResult(request.intent, 3, shadowOf(devices).getResultIntent());
        assertEquals("已连接", text(menu, R.id.connect_state));
        assertEquals(MAC, app.getSharedPreferences("bluetooth", 0).getString("bluetooth", null));

        // With the port closed, the next screen can reach 已连接 only by connecting again from the
        // address saved under the bluetooth key.
        HPRTPrinterHelper.PortClose();
        UpdatePwdActivity next = open(UpdatePwdActivity.class);
        until(() -> "已连接".equals(text(next, R.id.connect_state)));
    }

    @Test
    public void seesAPrinterDisconnectAfterAPauseAndResume() throws Exception {
        login(ALL);
        HPRTPrinterHelper.PortOpen("Bluetooth," + MAC);
        ActivityController<UpdatePwdActivity> screen = Robolectric.buildActivity(UpdatePwdActivity.class).setup();
        assertEquals("已连接", text(screen.get(), R.id.connect_state));
        // Pausing and resuming before the broadcast checks that the screen still receives
        // disconnects after it resumes.
        screen.pause().resume();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        idle();
        assertEquals("未连接", text(screen.get(), R.id.connect_state));
    }

    @Test
    public void aLabelThatFailsToPrintLeavesNoConnectionOpen() throws Exception {
        int cid = car("B1", "W1");
        sql("insert into HBSCDData_001_2016.c_RdRecordPartBarcode(cID,Barcode,cInvCode) values(?,'P1','C001')", cid);
        MainActivity screen = open(MainActivity.class);
        int before = sessions();
        String[] failures = new String[3];
        Step[] prints = {() -> Util.printCarBarcode(screen, "B1"), () -> Util.printPartBarcode(screen, "P1"),
                () -> Util.printCarBarcode(screen, "B2")};
        // Each print's message is stored at its own index; a print that throws nothing leaves null
        // there, which String.join writes as "null" and the final check then rejects.
        // closed(before) runs after every attempt, whether it failed or not.
        for (int i = 0; i < prints.length; i++) {
            try {
                prints[i].run();
            } catch (Exception e) {
                failures[i] = e.getMessage();
            }
            closed(before);
        }
        assertEquals("打印失败,打印失败,获取信息失败", String.join(",", failures));
    }
}
