/*
 * Owns at most one GATT connection for a bound client. The client calls initialize, then connect
 * with a device address, and learns the outcome from broadcasts sent by the GATT callback. After
 * the services-discovered broadcast the client can list services, read or write characteristics
 * and switch notifications or indications. Every value the reader returns or pushes arrives as a
 * data broadcast carrying the raw bytes. Unbinding closes the connection.
 */
package com.elvitec.lookspot.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

/**
 * Keeps the GATT connection to the reader and broadcasts, to this app only, its connection state,
 * the discovered services and the data that the reader sends.
 */
@SuppressLint("MissingPermission")
public class BleService extends Service {
    private final static String TAG = BleService.class.getSimpleName();

    /**
     * The Nordic UART characteristics are public so clients can find them among the discovered
     * services; this class does not use them itself.
     */
    public final static UUID UUID_NORDIC_UART_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public final static UUID UUID_NORDIC_UART_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * The standard Client Characteristic Configuration descriptor, written to make the peripheral
     * start or stop sending notifications or indications.
     */
    private final static UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate("com.elvitec.ble.ACTION_GATT_CONNECTED");
                // Service discovery starts as soon as the link is up; its result comes later
                // through onServicesDiscovered, and the logged value only says whether the request
                // was accepted.
                Log.d(TAG, "Connected, discovering services: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate("com.elvitec.ble.ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("com.elvitec.ble.ACTION_GATT_SERVICES_DISCOVERED");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastData(characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastData(characteristic.getValue());
        }
    };

    private void broadcastUpdate(String action) {
        // setPackage limits delivery to receivers in this app's own package.
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    private void broadcastData(byte[] data) {
        sendBroadcast(new Intent("com.elvitec.ble.ACTION_DATA_AVAILABLE").setPackage(getPackageName())
                .putExtra("com.elvitec.ble.EXTRA_DATA", data));
    }

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The GATT object is closed when clients unbind, so a client that binds again must connect
        // again.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Must be called before connect; it returns false when there is no Bluetooth adapter, and
     * connect then refuses every address.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return bluetoothAdapter != null;
    }

    /**
     * Connects to the device at the address; the result comes as a broadcast.
     */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "No adapter or no address.");
            return false;
        }
        // For the same address the existing GATT object is asked to reconnect instead of opening a
        // second one; a different address closes the old connection first.
        if (bluetoothGatt != null && address.equals(bluetoothGatt.getDevice().getAddress())) {
            return bluetoothGatt.connect();
        }
        close();
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // With autoConnect false this is a direct attempt; returning true only means the attempt
        // started, and the result arrives as a connected or disconnected broadcast.
        bluetoothGatt = device.connectGatt(this, false, gattCallback);
        return true;
    }

    public void disconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    private void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (bluetoothGatt != null) {
            bluetoothGatt.readCharacteristic(characteristic);
        }
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (bluetoothGatt != null) {
            // The value is stored on the characteristic first because this write call sends the
            // characteristic's stored value.
            characteristic.setValue(value);
            bluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        setClientConfiguration(characteristic, enabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public void setCharacteristicIndication(BluetoothGattCharacteristic characteristic, boolean enabled) {
        setClientConfiguration(characteristic, enabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    private void setClientConfiguration(BluetoothGattCharacteristic characteristic, boolean enabled, byte[] value) {
        if (bluetoothGatt == null) {
            return;
        }
        // The local flag only makes Android deliver changes to onCharacteristicChanged; the
        // descriptor write is what tells the reader to send them, so a characteristic without the
        // descriptor gets only the local change.
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enabled ? value : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            bluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before any connection; the list is filled only after the services-discovered
        // broadcast.
        return bluetoothGatt == null ? null : bluetoothGatt.getServices();
    }
}
