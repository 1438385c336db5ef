package com.calnevan.asistentevirtual.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import com.calnevan.asistentevirtual.util.Log;

import java.nio.ByteBuffer;

/**
 * Bound service for the USB GPS receiver. It reports the device's status (NO_USB,
 * USB_PERMISSION_GRANTED, USB_PERMISSION_NOT_GRANTED, USB_NOT_SUPPORTED, USB_DISCONNECTED) and each
 * RMC fix the receiver sends, as ACTION_NUEVA_LOCALIZACION with the extras TabletService uses.
 */
public class GpsService extends Service {

    protected static final String TAG = "GpsService";

    /**
     * Action of the PendingIntent that carries the user's answer to the permission request.
     */
    public static final String ACTION_USB_PERMISSION = "com.calnevan.asistentevirtual.USB_PERMISSION";

    private final IBinder mBinder = new UsbBinder();

    private UsbManager mUsbManager;
    private UsbDevice mDevice;
    private UsbInterface mInterfaz;
    private UsbEndpoint mEntrada;
    private UsbDeviceConnection mConnection;
    private Thread mHilo;

    public class UsbBinder extends Binder {
        public GpsService getService() {
            return GpsService.this;
        }
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    conectar();
                } else {
                    enviar("USB_PERMISSION_NOT_GRANTED");
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                buscarDispositivo();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                cerrar();
                enviar("USB_DISCONNECTED");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        ContextCompat.registerReceiver(this, mUsbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public IBinder onBind(Intent intent) {
        buscarDispositivo();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        cerrar();
        return false;
    }

    @Override
    public void onDestroy() {
        cerrar();
        unregisterReceiver(mUsbReceiver);
        super.onDestroy();
    }

    /**
     * Takes the first attached device that has a bulk IN endpoint and asks for permission to use
     * it, unless it is already granted. Nothing is done while a device is being read.
     */
    private void buscarDispositivo() {
        if (mConnection != null) {
            return;
        }
        if (mUsbManager.getDeviceList().isEmpty()) {
            enviar("NO_USB");
            return;
        }
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (buscarEntrada(device)) {
                mDevice = device;
                if (mUsbManager.hasPermission(device)) {
                    conectar();
                } else {
                    Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
                    mUsbManager.requestPermission(device,
                            PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE));
                }
                return;
            }
        }
        enviar("USB_NOT_SUPPORTED");
    }

    /**
     * Keeps the first bulk IN endpoint of the device and its interface.
     */
    private boolean buscarEntrada(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface interfaz = device.getInterface(i);
            for (int j = 0; j < interfaz.getEndpointCount(); j++) {
                UsbEndpoint endpoint = interfaz.getEndpoint(j);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    mInterfaz = interfaz;
                    mEntrada = endpoint;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the device and starts reading it on a background thread. The request is initialized
     * here, so data can be fed to the connection as soon as USB_PERMISSION_GRANTED is sent.
     */
    private void conectar() {
        UsbDeviceConnection conexion = mUsbManager.openDevice(mDevice);
        if (conexion == null || !conexion.claimInterface(mInterfaz, true)) {
            if (conexion != null) {
                conexion.close();
            }
            enviar("USB_NOT_SUPPORTED");
            return;
        }
        UsbRequest request = new UsbRequest();
        request.initialize(conexion, mEntrada);
        int tamano = mEntrada.getMaxPacketSize();
        mConnection = conexion;
        mHilo = new Thread(() -> leer(conexion, request, tamano), TAG);
        mHilo.start();
        enviar("USB_PERMISSION_GRANTED");
    }

    /**
     * Stops the read thread and closes the connection.
     */
    private void cerrar() {
        if (mHilo != null) {
            mHilo.interrupt();
            mHilo = null;
        }
        if (mConnection != null) {
            mConnection.releaseInterface(mInterfaz);
            mConnection.close();
            mConnection = null;
        }
    }

    /**
     * Reads one packet at a time and handles each complete line. Ends when the thread is
     * interrupted or the connection is closed.
     */
    @SuppressWarnings("deprecation")
    private void leer(UsbDeviceConnection conexion, UsbRequest request, int tamano) {
        ByteBuffer buffer = ByteBuffer.allocate(tamano);
        StringBuilder linea = new StringBuilder();
        try {
            while (!Thread.currentThread().isInterrupted()
                    && request.queue(buffer, tamano) && conexion.requestWait() == request) {
                for (int i = 0; i < buffer.position(); i++) {
                    char c = (char) buffer.get(i);
                    if (c == '\n' || c == '\r') {
                        procesarLinea(linea.toString().trim());
                        linea.setLength(0);
                    } else {
                        linea.append(c);
                    }
                }
                buffer.clear();
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "leer: ", e);
        } finally {
            request.close();
        }
        Log.d(TAG, "Fin de lectura USB");
    }

    private void procesarLinea(String linea) {
        double[] fix = parsearRmc(linea);
        if (fix != null) {
            Log.d(TAG, "Nueva posición usb: " + linea);
            Intent intent = new Intent("ACTION_NUEVA_LOCALIZACION");
            intent.putExtra("latitud", fix[0]);
            intent.putExtra("longitud", fix[1]);
            intent.putExtra("velocidad", fix[2]);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
    }

    /**
     * Reads a valid $GPRMC or $GNRMC sentence (status A, checksum checked when present) as
     * {latitud, longitud, velocidad}: decimal degrees, negative south and west, and km/h. Any
     * other line gives null.
     */
    public static double[] parsearRmc(String linea) {
        if (!linea.startsWith("$GPRMC,") && !linea.startsWith("$GNRMC,")) {
            return null;
        }
        try {
            int asterisco = linea.indexOf('*');
            if (asterisco >= 0) {
                int suma = 0;
                for (int i = 1; i < asterisco; i++) {
                    suma ^= linea.charAt(i);
                }
                if (suma != Integer.parseInt(linea.substring(asterisco + 1, asterisco + 3), 16)) {
                    return null;
                }
                linea = linea.substring(0, asterisco);
            }
            // $GPRMC,hora,estado,lat,N/S,lon,E/W,nudos,...
            String[] campos = linea.split(",", -1);
            if (!campos[2].equals("A")) {
                return null;
            }
            double latitud = grados(campos[3], 2) * (campos[4].equals("S") ? -1 : 1);
            double longitud = grados(campos[5], 3) * (campos[6].equals("W") ? -1 : 1);
            double velocidad = campos[7].isEmpty() ? 0 : Double.parseDouble(campos[7]) * 1.852;
            return new double[]{latitud, longitud, velocidad};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * ddmm.mmmm (or dddmm.mmmm) to decimal degrees.
     */
    private static double grados(String valor, int digitosGrados) {
        return Integer.parseInt(valor.substring(0, digitosGrados))
                + Double.parseDouble(valor.substring(digitosGrados)) / 60;
    }

    private void enviar(String accion) {
        Log.d(TAG, accion);
        Intent intent = new Intent(accion);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
