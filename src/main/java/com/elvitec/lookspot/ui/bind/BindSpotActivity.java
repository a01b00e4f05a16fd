/*
 * Starts a BLE scan when the screen opens and adds each newly seen device as a row showing its
 * name and address. A tap stores that device's name and address in the Singleton and closes the
 * screen. The scan stops when the activity is destroyed.
 */
package com.elvitec.lookspot.ui.bind;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvitec.lookspot.R;
import com.elvitec.lookspot.Singleton;

import java.util.ArrayList;

/**
 * Scans for BLE readers and lists each by name and address. A tap keeps the reader in the Singleton
 * and closes the screen; the Test tab then connects to it.
 */
@SuppressLint("MissingPermission")
public class BindSpotActivity extends AppCompatActivity {

    /**
     * Kept in the same order as the adapter's rows, so a tapped row's position indexes the
     * matching device here.
     */
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Scans report the same device many times; contains relies on BluetoothDevice equality
            // by address, so each device gets one row.
            if (!devices.contains(device)) {
                devices.add(device);
                // A device that advertises no name shows as "null" above its address, because
                // concatenation turns a null name into that text.
                adapter.add(device.getName() + "\n" + device.getAddress());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_spot);

        findViewById(R.id.lytBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView lstDevices = findViewById(R.id.lstDevices);
        lstDevices.setAdapter(adapter);
        lstDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BluetoothDevice device = devices.get(position);
                Singleton.getInstance().setDeviceName(device.getName());
                Singleton.getInstance().setMacAddress(device.getAddress());
                // Only the name and address are kept; no connection is made here.
                finish();
            }
        });

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        scanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            // Without a scanner, as when Bluetooth is off, the list stays empty.
            scanner.startScan(scanCallback);
        }
    }

    @Override
    protected void onDestroy() {
        if (scanner != null) {
            // Stops the scan started in onCreate, so results stop arriving once the screen is
            // gone.
            scanner.stopScan(scanCallback);
        }
        super.onDestroy();
    }
}
