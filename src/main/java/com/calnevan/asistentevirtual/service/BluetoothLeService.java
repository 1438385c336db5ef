/*
 * Wraps one BluetoothGatt connection to a Bluetooth LE GPS receiver behind a local binder. A bound
 * client calls initialize, then connect with the device address. The GATT callback reports state
 * changes and, once connected, starts service discovery, whose success is broadcast as
 * ACTION_GATT_SERVICES_DISCOVERED. The client then takes the service from getBluetoothGattData and
 * calls setCharacteristicNotification, after which each notified value arrives as
 * ACTION_DATA_AVAILABLE with the characteristic UUID and its raw bytes. mBluetoothGatt is the only
 * connection state, and close clears it on reconnect, unbind and destroy.
 */
package com.calnevan.asistentevirtual.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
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
import android.os.Build;
import android.os.IBinder;

import com.calnevan.asistentevirtual.util.Log;

import java.util.UUID;

/**
 * Bound service that is the GATT client of the Bluetooth LE GPS receiver. Every connection event
 * and every notified value is reported as a broadcast limited to this app.
 */
public class BluetoothLeService extends Service {

    protected static final String TAG = "BluetoothLeService";

    public static final String ACTION_GATT_CONNECTED = "com.calnevan.asistentevirtual.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.calnevan.asistentevirtual.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.calnevan.asistentevirtual.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.calnevan.asistentevirtual.ACTION_DATA_AVAILABLE";
    public static final String ACTION_GATT_CONNECTING = "com.calnevan.asistentevirtual.ACTION_GATT_CONNECTING";
    /**
     * Extras of ACTION_DATA_AVAILABLE: the characteristic UUID as a string, and the notified bytes
     * unchanged.
     */
    public static final String EXTRA_UUID_CHAR = "com.calnevan.asistentevirtual.EXTRA_UUID_CHAR";
    public static final String EXTRA_DATA_RAW = "com.calnevan.asistentevirtual.EXTRA_DATA_RAW";

    /**
     * The receiver's position characteristic, and the descriptor that turns its notifications on
     * at the device.
     */
    private static final UUID UUID_POSICION = UUID.fromString("2445524d-a526-c174-ab07-afcebbdce202");
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor (0x2902).
     */
    private static final UUID UUID_CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * getService hands back this very instance, so binding only works within the app's own
     * process.
     */
    private final IBinder mBinder = new LocalBinder();

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Null until connect and again after close; every method that uses it checks for null first.
     */
    private BluetoothGatt mBluetoothGatt;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Intermediate states such as connecting or disconnecting are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server");
                enviar(new Intent(ACTION_GATT_CONNECTED));
                // Discovery may start only once the link is up; its result comes back in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server, status " + status);
                enviar(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged, so no SERVICES_DISCOVERED broadcast is sent and
            // the client never turns notifications on.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                enviar(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
            } else {
                Log.w(TAG, "onServicesDiscovered: " + status);
            }
        }

        // Android 13 and later pass the value in directly.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            enviarDatos(characteristic, value);
        }

        /**
         * Called instead of the form above before Android 13.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            enviarDatos(characteristic, characteristic.getValue());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases the connection when the clients unbind, so it does not outlive them.
        close();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // close does nothing once mBluetoothGatt is null, so it can run here after onUnbind has
        // already closed.
        close();
        super.onDestroy();
    }

    /**
     * Returns false when the device has no Bluetooth.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.e(TAG, "Unable to initialize BluetoothManager");
            return false;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // The manager can exist while the adapter is null; that also counts as no Bluetooth.
        return mBluetoothAdapter != null;
    }

    /**
     * Starts connecting to the device; the result arrives as ACTION_GATT_CONNECTED or
     * ACTION_GATT_DISCONNECTED. A previous connection is closed first.
     */
    public boolean connect(String address) {
        // initialize must have succeeded before connect is called.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address");
            return false;
        }
        // Closing first keeps at most one GATT client open; without it each reconnect would leave
        // the old one registered.
        close();
        // Clients learn that an attempt is under way before any callback arrives.
        enviar(new Intent(ACTION_GATT_CONNECTING));
        // autoConnect false makes a direct attempt instead of waiting for the device to come into
        // range.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
        return true;
    }

    /**
     * The disconnection is reported by the callback as ACTION_GATT_DISCONNECTED.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Only drops the link; the BluetoothGatt object stays until close.
            mBluetoothGatt.disconnect();
        }
    }

    private void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * The discovered GATT service that holds the position characteristic, or null.
     */
    public BluetoothGattService getBluetoothGattData() {
        if (mBluetoothGatt == null) {
            return null;
        }
        // Before discovery has finished getServices is empty, so this returns null.
        for (BluetoothGattService service : mBluetoothGatt.getServices()) {
            if (service.getCharacteristic(UUID_POSICION) != null) {
                return service;
            }
        }
        return null;
    }

    /**
     * Turns the characteristic's notifications on or off here and, through its client
     * configuration descriptor, at the device.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null) {
            return;
        }
        // Enabling only locally does not make the receiver send anything; the descriptor write
        // below is what asks the device to notify.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CONFIG);
        // Without the descriptor only the local setting changes.
        if (descriptor != null) {
            byte[] valor = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            // From Android 13 the value goes into writeDescriptor directly; earlier versions set
            // it on the descriptor first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mBluetoothGatt.writeDescriptor(descriptor, valor);
            } else {
                descriptor.setValue(valor);
                mBluetoothGatt.writeDescriptor(descriptor);
            }
        }
    }

    private void enviarDatos(BluetoothGattCharacteristic characteristic, byte[] value) {
        Intent intent = new Intent(ACTION_DATA_AVAILABLE);
        // The UUID goes as a string so receivers can compare it without parcelling a UUID.
        intent.putExtra(EXTRA_UUID_CHAR, characteristic.getUuid().toString());
        intent.putExtra(EXTRA_DATA_RAW, value);
        enviar(intent);
    }

    /**
     * Limited to this app, so the activity's not-exported receivers get it.
     */
    private void enviar(Intent intent) {
        // Setting the package makes this an explicit in-app broadcast, which receivers registered
        // as not exported still get.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
