/*
 * Printer picker: lists the phone's bonded Bluetooth devices, asking first for BLUETOOTH_CONNECT
 * where the platform needs it, and on a tap stores the chosen address, opens the printer port to
 * it on a worker thread and returns the port status to the caller.
 */
package com.cymetra.scrapcarpda;

import HPRTAndroidSDKA300.HPRTPrinterHelper;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import util.Util;

/**
 * Lists the bonded Bluetooth devices (Util.connectBlueTooth, request 3). A pick saves the address
 * in the "bluetooth" preferences, opens the printer port on it and finishes with result code 3 and
 * "is_connected" (0 = connected, else PortOpen's status).
 */
public class DeviceListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // From Android 12 the bonded devices need BLUETOOTH_CONNECT at run time.
        if (Build.VERSION.SDK_INT >= 31 && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1);
        } else {
            showDevices();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The list is shown whatever the answer; if the permission was refused, showDevices
        // catches the failure and shows an empty list with a toast.
        showDevices();
    }

    private void showDevices() {
        List<String> names = new ArrayList<>();
        // names and addresses are filled in step so that one list position indexes both; each name
        // entry carries the address on a second line.
        List<String> addresses = new ArrayList<>();
        try {
            for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
                names.add(device.getName() + "\n" + device.getAddress());
                addresses.add(device.getAddress());
            }
        } catch (Exception e) {
            // No adapter, or the permission was refused.
            e.printStackTrace();
            Util.showToast(this, "无法读取蓝牙设备");
        }
        ListView list = findViewById(R.id.device_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> connect(addresses.get(position)));
    }

    private void connect(String address) {
        // The address is saved before the port is opened, so it is kept even when the connection
        // fails.
        getSharedPreferences("bluetooth", MODE_PRIVATE).edit().putString("bluetooth", address).apply();
        // PortOpen makes the Bluetooth connection, so it runs off the UI thread.
        new Thread(() -> {
            int status;
            try {
                new HPRTPrinterHelper(getApplicationContext(), HPRTPrinterHelper.PRINT_NAME_A300);
                status = HPRTPrinterHelper.PortOpen("Bluetooth," + address);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception reaches the caller as status -1, so it reads as not connected.
                status = -1;
            }
            Intent intent = new Intent();
            intent.putExtra("is_connected", status);
            // setResult and finish run on the UI thread once the open attempt has returned.
            runOnUiThread(() -> {
                setResult(3, intent);
                finish();
            });
        }).start();
    }
}
