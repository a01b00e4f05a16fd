/*
 * Base fragment that binds to BleService, tracks the GATT connection through local broadcasts and
 * sends single-letter Nordic UART commands to the device picked in Singleton. onCreate checks
 * runtime permissions, then binds the service and registers the receiver, either at once or from
 * onRequestPermissionsResult once all are granted. Once the service is bound, the device is
 * connected; a services-discovered broadcast enables RX/TX notifications and, a second later,
 * calls startUp. Subclasses override startUp, updateConnectionState and displayData and use the
 * protected command methods, which write only after the UART RX characteristic has been stored in
 * bleNotifyCharacteristic.
 */
package com.elvitec.lookspot.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.elvitec.lookspot.R;
import com.elvitec.lookspot.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BleBaseFragment  extends Fragment {

    private final static String TAG = BleBaseFragment.class.getSimpleName();
    /**
     * Filled in by onCreate according to the OS level and read again in
     * onRequestPermissionsResult, so onCreate must run first.
     */
    private static String[] PERMISSIONS_BLE;

    protected String deviceName;
    protected String deviceAddress;
    /**
     * True only between onResume and onPause, so subclasses can tell whether the fragment is in
     * the foreground.
     */
    protected boolean isActive = false;

    /**
     * One inner list per discovered GATT service, in the order the service reports them; rebuilt
     * on each discovery.
     */
    protected ArrayList<ArrayList<BluetoothGattCharacteristic>> bleGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
    /**
     * Holds the UART RX characteristic once discovery has run; every command method writes to it
     * and sends nothing while it is null or holds another UUID.
     */
    protected BluetoothGattCharacteristic bleNotifyCharacteristic;
    /**
     * Set only by the connected and disconnected broadcasts, never by connect calls.
     */
    protected boolean isConnected = false;
    protected BleService bleService;

    /**
     * Runs startUp after discovery; cancelled in onDestroy so no pending task fires after the
     * fragment is gone.
     */
    protected Timer startUpTimer = new Timer();

    private View root;
    /**
     * Stays true while any permission is missing, which makes onResume skip reconnecting and
     * onDestroy skip unbinding and unregistering, since neither was set up.
     */
    private boolean isNotGranted = false;

    private void setRxNotification(BluetoothGattCharacteristic characteristic){
        final int charaProp = characteristic.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            // If there is an active notification on a characteristic, clear
            // it first so it doesn't update the data field on the user interface.
            if (bleNotifyCharacteristic != null) {
                bleService.setCharacteristicNotification(bleNotifyCharacteristic, false);
                bleNotifyCharacteristic = null;
            }
            // The value read here comes back asynchronously through the data-available broadcast
            // to displayData.
            bleService.readCharacteristic(characteristic);
        }
        if ((charaProp | BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            bleNotifyCharacteristic = characteristic;
            bleService.setCharacteristicNotification(characteristic, true);
        }
        else if ((charaProp | BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
            bleNotifyCharacteristic = characteristic;
            bleService.setCharacteristicIndication(characteristic, true);
        }
    }

    /**
     * Enables notification if the characteristic supports it, otherwise indication, and does not
     * store it, so commands keep going to the RX characteristic.
     */
    private void setTxNotification(BluetoothGattCharacteristic characteristic){
        final int charaProp = characteristic.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            bleService.readCharacteristic(characteristic);
        }
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            bleService.setCharacteristicNotification(characteristic, true);
        }
        else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
            bleService.setCharacteristicIndication(characteristic, true);
        }

    }

    /**
     * Sends command letter Q with an empty payload; the reply, if any, arrives through
     * displayData.
     */
    protected void querySerialNumber() {
        if (bleNotifyCharacteristic != null && bleNotifyCharacteristic.getUuid().equals(BleService.UUID_NORDIC_UART_RX)){
            NordicUartCommand nordicUartCommand = new NordicUartCommand((byte) 'Q', new byte[0]);

            if (bleService != null) {
                Log.d(TAG, "Query Serial Number");
                bleService.writeCharacteristic(bleNotifyCharacteristic, nordicUartCommand.getDataFrame());
            }
        }

    }

    protected void authorize(String key) {
        if (bleNotifyCharacteristic != null && bleNotifyCharacteristic.getUuid().equals(BleService.UUID_NORDIC_UART_RX)){

            // The key is encoded with the platform default charset by getBytes.
            NordicUartCommand nordicUartCommand = new NordicUartCommand((byte) 'A', key.getBytes());

            if (bleService != null) {
                Log.d(TAG, "Authorize");
                bleService.writeCharacteristic(bleNotifyCharacteristic, nordicUartCommand.getDataFrame());
            }
        }
    }

    protected void ledControl(String text) {
        if (bleNotifyCharacteristic != null && bleNotifyCharacteristic.getUuid().equals(BleService.UUID_NORDIC_UART_RX)){

            NordicUartCommand nordicUartCommand = new NordicUartCommand((byte) 'L', text.getBytes());

            if (bleService != null) {
                Log.d(TAG, "LED Control: " + text);
                bleService.writeCharacteristic(bleNotifyCharacteristic, nordicUartCommand.getDataFrame());
            }
        }
    }

    protected void uvControl(String text) {
        if (bleNotifyCharacteristic != null && bleNotifyCharacteristic.getUuid().equals(BleService.UUID_NORDIC_UART_RX)){

            NordicUartCommand nordicUartCommand = new NordicUartCommand((byte) 'U', text.getBytes());

            if (bleService != null) {
                Log.d(TAG, "UV Control: " + text);
                bleService.writeCharacteristic(bleNotifyCharacteristic, nordicUartCommand.getDataFrame());
            }
        }
    }


    /**
     * Returns true when the write was handed to the service, not when the device answered; false
     * if RX is not ready or the service is unbound.
     */
    protected boolean pollNFC() {
        if (bleNotifyCharacteristic != null && bleNotifyCharacteristic.getUuid().equals(BleService.UUID_NORDIC_UART_RX)){

            NordicUartCommand nordicUartCommand = new NordicUartCommand((byte) 'P', new byte[0]);

            if (bleService != null) {
                Log.d(TAG, "Poll NFC");
                bleService.writeCharacteristic(bleNotifyCharacteristic, nordicUartCommand.getDataFrame());
                return true;
            }
        }

        return false;
    }

    protected void shutdown() {
        if (bleNotifyCharacteristic != null && bleNotifyCharacteristic.getUuid().equals(BleService.UUID_NORDIC_UART_RX)){

            NordicUartCommand nordicUartCommand = new NordicUartCommand((byte) 'S', new byte[0]);

            if (bleService != null) {
                Log.d(TAG, "Turn off LooK SPOT");
                bleService.writeCharacteristic(bleNotifyCharacteristic, nordicUartCommand.getDataFrame());
            }
        }
    }

    // Code to manage Service lifecycle.
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Works only with a service in the same process, since it casts the binder to the
            // local binder class.
            bleService = ((BleService.LocalBinder) service).getService();
            if (!bleService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                // Shown to the user when initialization fails; the connect call below is still
                // made.
                Snackbar.make(getActivity().findViewById(android.R.id.content), getString(R.string.error_initialize_ble), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
            // Connects to the device once the service is bound.
            bleService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }
    };

    private void requestBlePermission() {
        requestPermissions(PERMISSIONS_BLE, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Rechecks every permission instead of reading grantResults, so a partial grant returns
        // early and leaves isNotGranted true.
        for (String permission : PERMISSIONS_BLE) {
            if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // Clearing this flag here lets onResume reconnect and onDestroy undo the binding and
        // registration made just below.
        isNotGranted = false;
        Intent gattServiceIntent = new Intent(getActivity().getApplicationContext(), BleService.class);
        getActivity().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Not exported, so broadcasts from other apps do not reach this receiver.
        ContextCompat.registerReceiver(getActivity(), broadcastReceiver, makeGattUpdateIntentFilter(),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceName = Singleton.getInstance().getDeviceName();
        deviceAddress = Singleton.getInstance().getMacAddress();

        // Below Android 12 BLE access is gated by location permissions; from Android 12 on, the
        // Bluetooth connect and scan permissions replace them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            PERMISSIONS_BLE = new String[]{
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                    android.Manifest.permission.ACCESS_FINE_LOCATION
            };
        } else {
            PERMISSIONS_BLE = new String[]{
                    android.Manifest.permission.BLUETOOTH_CONNECT,
                    android.Manifest.permission.BLUETOOTH_SCAN
            };
        }

        isNotGranted = false;
        for (String permission:PERMISSIONS_BLE
        ) {
            if (ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                isNotGranted = true;
                break;
            }
        }

        if (isNotGranted){
            requestBlePermission();
        }
        else {
            // The application context is used in the intent, while the binding itself is tied to
            // the activity, which is also used to unbind in onDestroy.
            Intent gattServiceIntent = new Intent(getActivity().getApplicationContext(), BleService.class);
            getActivity().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            ContextCompat.registerReceiver(getActivity(), broadcastReceiver, makeGattUpdateIntentFilter(),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
        if (!isNotGranted) {
            // On the first resume the service is usually not bound yet, and the connection is made
            // in onServiceConnected instead.
            if (bleService != null) {
                    // Re-read so a device chosen elsewhere while paused is the one connected.
                    deviceAddress = Singleton.getInstance().getMacAddress();
                    final boolean result = bleService.connect(deviceAddress);
                    Log.d(TAG, "Connect request result = " + result);
            }
        }
        Log.d(TAG, "onResume");
    }

    @Override
    public void onPause() {

        super.onPause();
        isActive = false;
        Log.d(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancel first so no startUp task runs after the receiver and service are released.
        startUpTimer.cancel();
        if (!isNotGranted) {
            getActivity().unregisterReceiver(broadcastReceiver);
            getActivity().unbindService(serviceConnection);
        }
        Log.d(TAG, "onDestroy");

    }

    /**
     * Leaves the service bound, so restoreService can reconnect later without rebinding.
     */
    protected void disconnectService() {
        if (bleService != null) {
            bleService.disconnect();
            Log.d(TAG, "Disconnect request");
        }
    }

    protected void restoreService() {
        if (bleService != null) {
            deviceAddress = Singleton.getInstance().getMacAddress();
            final boolean result = bleService.connect(deviceAddress);
            Log.d(TAG, "Connect request result = " + result);
        }
    }

    /**
     * Empty hook for subclasses, called on the Timer's background thread about one second after
     * services are discovered.
     */
    protected void startUp(){
    }

    private void displayGattServices(List<BluetoothGattService> gattServices) {
        // A null list keeps the characteristics from the previous discovery.
        if (gattServices == null) return;
        UUID uuid;
        bleGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> characteristics =
                    new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                characteristics.add(gattCharacteristic);

                uuid = gattCharacteristic.getUuid();
                // Only the UART RX and TX characteristics get notifications; all others are just
                // recorded.
                if(BleService.UUID_NORDIC_UART_RX.equals(uuid)){
                    setRxNotification(gattCharacteristic);
                } else if(BleService.UUID_NORDIC_UART_TX.equals(uuid)){
                    setTxNotification(gattCharacteristic);
                }
            }
            bleGattCharacteristics.add(characteristics);
        }
    }

    /**
     * Hook called from the receiver on every connected or disconnected broadcast, with the new
     * isConnected value.
     */
    protected void updateConnectionState(boolean status) {

    }

    /**
     * Hook for each data-available broadcast; data is the byte array extra and is null when the
     * extra is absent.
     */
    protected void displayData(byte[] data) {

    }

    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.elvitec.ble.ACTION_GATT_CONNECTED".equals(action)) {
                isConnected = true;
                updateConnectionState(isConnected);
            } else if ("com.elvitec.ble.ACTION_GATT_DISCONNECTED".equals(action)) {
                isConnected = false;
                updateConnectionState(isConnected);

            } else if ("com.elvitec.ble.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                displayGattServices(bleService.getSupportedGattServices());
                Log.d(TAG, "Gatt Service Discovered.");

                // Give the notification setup a moment before starting up.
                startUpTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        startUp();
                    }
                }, 1000);

            } else if ("com.elvitec.ble.ACTION_DATA_AVAILABLE".equals(action)) {
                byte[] data = intent.getByteArrayExtra("com.elvitec.ble.EXTRA_DATA");
                displayData(data);
            }
        }
    };

    /**
     * These four actions must match the strings compared in onReceive; an action added to only one
     * of them is never handled.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elvitec.ble.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.elvitec.ble.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.elvitec.ble.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.elvitec.ble.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }
}
