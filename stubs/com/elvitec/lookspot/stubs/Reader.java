package com.elvitec.lookspot.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the BLE reader device, on Robolectric's Bluetooth shadows. It shows up in BLE scans
 * under its name, offers the Nordic UART service when the app connects to it (RX written by the
 * app, TX notifying), and answers each frame written to RX on TX, in the app's frame layout of a
 * command byte then argument bytes: 'A' (authorize), 'L' (LED), 'U' (UV) and 'S' (shut down) with
 * "1", 'Q' with the serial (the name after its first '-'), and 'P' (poll) with the test id of the
 * cassette put in, or "T" when there is none. The run puts cassettes in and takes them out, and can
 * break the connection.
 */
public class Reader {
    private static final UUID NORDIC_UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NORDIC_UART_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID NORDIC_UART_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String name;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile String cassette;
    private BluetoothGatt gatt;

    public Reader(String name, String address) {
        this.name = name;
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        ScanResult result = new ScanResult(device, null, -50, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * Puts a cassette with this test id into the reader; null takes it out.
     */
    public void setCassette(String testId) {
        cassette = testId;
    }

    /**
     * The last frame that the app wrote to the reader.
     */
    public byte[] lastFrame() {
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    /**
     * The reader goes out of reach.
     */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(NORDIC_UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(NORDIC_UART_RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(NORDIC_UART_TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        tx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);

        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicRead(gatt, characteristic, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                app.onCharacteristicChanged(gatt, characteristic);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                byte[] reply = answer(characteristic.getValue());
                handler.post(() -> {
                    tx.setValue(reply);
                    app.onCharacteristicChanged(gatt, tx);
                });
            }
        });
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private byte[] answer(byte[] frame) {
        String args;
        switch (frame[0]) {
            case 'P':
                String testId = cassette;
                args = testId == null ? "T" : testId;
                break;
            case 'Q':
                args = name.substring(name.indexOf('-') + 1);
                break;
            default:
                args = "1";
                break;
        }
        byte[] reply = Arrays.copyOf(frame, args.length() + 1);
        System.arraycopy(args.getBytes(), 0, reply, 1, args.length());
        return reply;
    }
}
