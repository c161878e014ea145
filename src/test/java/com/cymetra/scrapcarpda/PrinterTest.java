package com.cymetra.scrapcarpda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import HPRTAndroidSDKA300.HPRTPrinterHelper;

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
        shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice(MAC)));
        MenuActivity menu = open(MenuActivity.class);
        assertEquals("未连接", text(menu, R.id.connect_state));
        click(menu, R.id.connect_state);
        until(() -> shadowOf(menu).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(3, request.requestCode);
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
        ListView list = devices.findViewById(R.id.device_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        until(devices::isFinishing);
        assertEquals(3, shadowOf(devices).getResultCode());
        assertEquals(0, shadowOf(devices).getResultIntent().getIntExtra("is_connected", -9));
        shadowOf(menu).receiveResult(request.intent, 3, shadowOf(devices).getResultIntent());
        assertEquals("已连接", text(menu, R.id.connect_state));
        assertEquals(MAC, app.getSharedPreferences("bluetooth", 0).getString("bluetooth", null));

        HPRTPrinterHelper.PortClose();
        UpdatePwdActivity next = open(UpdatePwdActivity.class);
        until(() -> "已连接".equals(text(next, R.id.connect_state)));
    }
}
