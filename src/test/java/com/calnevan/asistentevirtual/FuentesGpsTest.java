/*
 * Checks how the speed control screen picks and switches its GPS source: the tablet's location, a
 * Bluetooth LE receiver notifying text frames, and a USB serial receiver sending NMEA sentences.
 * Each test stores route 202, opens the screen and drives the source through Robolectric shadows.
 * It then reads the source label, the isFuenteTablet preference, the route order and the
 * CONEXION_GPS_* incidents. escuchar gathers the app's broadcasts into enviados, and hasta polls
 * where a switch happens later.
 */
package com.calnevan.asistentevirtual;

import static org.junit.Assert.*;
import static com.calnevan.asistentevirtual.enums.TipoIncidente.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.*;
import android.content.*;
import android.hardware.usb.*;
import android.location.Location;
import android.os.Parcelable;
import android.speech.tts.TextToSpeech;
import android.widget.*;
import androidx.fragment.app.DialogFragment;
import com.calnevan.asistentevirtual.configuracion.*;
import com.calnevan.asistentevirtual.service.*;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/** GPS sources: tablet, Bluetooth LE and USB receivers. */
public class FuentesGpsTest extends AppTest {

    /**
     * Broadcasts matching escuchar's actions, in the order they arrived.
     */
    final List<Intent> enviados = new ArrayList<>();
    ControlVelocidadActivity a;

    /**
     * The receiver is registered on the application and stays registered to the end of the test.
     */
    void escuchar(String... acciones) {
        IntentFilter f = new IntentFilter();
        for (String s : acciones) f.addAction(s);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                enviados.add(i);
            }
        }, f, Context.RECEIVER_EXPORTED);
    }

    void fuente(int id, Object... x) {
        // Formats the resource with x, so fuente_gps_bluetooth and "BLE" give the label naming
        // that device.
        assertEquals(a.getString(id, x), ((TextView) a.findViewById(R.id.tv_fuente)).getText().toString());
    }

    static void hasta(BooleanSupplier c) throws InterruptedException {
        // Polls for up to about 15 s, then asserts, so a condition that never holds fails the
        // test.
        esperar(c);
        assertTrue(c.getAsBoolean());
    }

    /** Tablet GPS is the source, started n times. */
    void tablet(int n) {
        // n counts every tablet connection incident stored so far, so it grows with each switch
        // back to the tablet.
        fuente(R.string.fuente_gps_tablet);
        assertTrue(prefs().isFuenteTablet());
        assertEquals(n, inc(CONEXION_GPS_TABLET).size());
    }

    @Test
    public void tablet() throws Exception {
        String[] permiso = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Fine location is denied before the screen opens.
        shadowOf(app).denyPermissions(permiso);
        escuchar("ACTION_NUEVA_LOCALIZACION", TabletService.ACTION_NOTIFI_PERMISSION_DENIED);
        guardarRuta(202);
        TabletService ts = AsistenteVirtual.getInstance().getLocalizacionService();
        List<Object> ultima = new ArrayList<>();
        // Asked before any fix or grant: the callback gets nothing.
        ts.getLastLocationFused(ultima::add);
        a = abrirControl(202);
        assertTrue(ultima.isEmpty());
        assertArrayEquals(permiso, shadowOf(a).getLastRequestedPermission().requestedPermissions);
        // Denied for good, so answered at once: not asked again.
        Intent pedido = null;
        // Drains the started activities, keeping the permission request intent.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) pedido = i;
        }
        // -1 is PERMISSION_DENIED. After this answer the screen starts nothing more.
        shadowOf(a).receiveResult(pedido, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permiso)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1}));
        assertNull(shadowOf(a).getNextStartedActivity());
        // Starting updates without the permission broadcasts the denial, which is the first entry
        // in enviados.
        ts.startLocationUpdates();
        idle();
        assertEquals(TabletService.ACTION_NOTIFI_PERMISSION_DENIED, enviados.get(0).getAction());
        shadowOf(app).grantPermissions(permiso);
        // 0 is PERMISSION_GRANTED; the tablet becomes the source with its first connection
        // incident.
        a.onRequestPermissionsResult(0, permiso, new int[]{0});
        idle();
        tablet(1);
        // A warning point: title and text spoken after the welcome, which has no title.
        posicionTablet(-16.3625, -71.565, 30);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The welcome is spoken, then the warning's title and text, each queued with QUEUE_ADD by
        // VozService.speak.
        hasta(() -> shadowOf(tts).getSpokenTextList().size() == 3);
        assertEquals(Arrays.asList(a.getString(R.string.message_inicio_ruta, a.getString(R.string.message_compania)),
                a.getString(R.string.prompt_aviso), "Zona de accidentes"), shadowOf(tts).getSpokenTextList());
        // The last known location is now the fix just sent.
        ts.getLastLocationFused(ultima::add);
        idle();
        assertEquals(-16.3625, ((Location) ultima.get(0)).getLatitude(), 0);
        // The tablet is not the source: its fixes are dropped.
        prefs().setIsFuenteTablet(false);
        // The tablet is no longer the source, so this fix is dropped: the order stays 0, and
        // enviados still holds only the denial and the warning fix's location.
        posicionTablet(-16.37, -71.56, 30);
        assertEquals(0, prefs().getOrden());
        assertEquals(2, enviados.size());
    }

    @Test
    public void bluetooth() throws Exception {
        String dir = "00:11:22:33:44:55";
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        // Adapter on, with one bonded device named "BLE" that the Bluetooth dialog lists.
        shadowOf(ad).setEnabled(true);
        BluetoothDevice dev = ad.getRemoteDevice(dir);
        shadowOf(dev).setName("BLE");
        shadowOf(ad).setBondedDevices(Collections.singleton(dev));
        escuchar("ACTION_NUEVA_LOCALIZACION");
        guardarRuta(202);
        a = abrirControl(202);
        shadowOf(a).clickMenuItem(R.id.menu_bluetooth);
        idle();
        DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("BluetoothDialog");
        ((ListView) d.requireDialog().findViewById(R.id.lv_dispositivos)).performItemClick(null, 0, 0);
        idle();
        BluetoothGatt g = shadowOf(dev).getBluetoothGatts().get(0);
        assertNull(prefs().getDeviceAddress());
        BluetoothGattService s = new BluetoothGattService(UUID.randomUUID(), 0);
        // A notify characteristic with its descriptor, offered in a discoverable service.
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(
                UUID.fromString("2445524d-a526-c174-ab07-afcebbdce202"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        s.addCharacteristic(ch);
        shadowOf(g).addDiscoverableService(s);
        // On connection the address is saved, the label names the device, one
        // CONEXION_GPS_BLUETOOTH is stored and ENABLE_NOTIFICATION_VALUE is written to the
        // descriptor.
        shadowOf(g).notifyConnection(dir);
        idle();
        assertEquals(dir, prefs().getDeviceAddress());
        fuente(R.string.fuente_gps_bluetooth, "BLE");
        assertEquals(1, inc(CONEXION_GPS_BLUETOOTH).size());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(g).getLatestWrittenBytes());
        // S/W in the first point's box, N/E, and a short frame that is dropped.
        for (String f : new String[]{"162212S,0713336W,30", "162212N,0713336E,30", "1622"}) {
            shadowOf(g).getGattCallback().onCharacteristicChanged(g, ch, f.getBytes());
        }
        idle();
        // The first frame lies in point 1's box. Only the two full frames are broadcast; "1622" is
        // dropped.
        assertEquals(1, prefs().getOrden());
        assertEquals(2, enviados.size());
        double[] esperado = {-16.37, -71.56, 16.37, 71.56};
        // i / 2 picks the broadcast, and i % 2 picks latitude or longitude.
        for (int i = 0; i < 4; i++) {
            assertEquals(esperado[i], enviados.get(i / 2).getDoubleExtra(i % 2 == 0 ? "latitud" : "longitud", 0), 1e-9);
        }
        assertFalse(prefs().isFuenteTablet());
        // Without more frames, the preference turns back to the tablet while Bluetooth is still
        // connected.
        hasta(prefs()::isFuenteTablet);
        shadowOf(g).notifyDisconnection(dir);
        idle();
        // Three tablet connections counted since the screen opened.
        tablet(3);
        // Reconnection tried after 10 s.
        hasta(() -> shadowOf(dev).getBluetoothGatts().size() == 2);
    }

    static UsbDevice usb(boolean entrada) {
        // One configuration, one interface and one bulk endpoint; 0x81 has the IN direction bit
        // (0x80) on endpoint 1, and 1 is OUT. The serial reader is a proxy that returns null for
        // every call.
        UsbConfiguration conf = new UsbConfiguration(1, "c", 0, 0);
        UsbInterface intf = new UsbInterface(0, 0, "i", 10, 0, 0);
        UsbEndpoint ep = new UsbEndpoint(entrada ? 0x81 : 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0);
        intf.setEndpoints(new Parcelable[]{ep});
        conf.setInterfaces(new Parcelable[]{intf});
        return new UsbDevice.Builder("d", 1, 2, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[]{conf}, "s", false, false, false, false, false)
                .build((IUsbSerialReader) Proxy.newProxyInstance(IUsbSerialReader.class.getClassLoader(), new Class<?>[]{IUsbSerialReader.class}, (o, m, x) -> null));
    }

    /** The device comes or goes, as the system tells. */
    void usb(UsbDevice dev, boolean conectado) {
        UsbManager um = app.getSystemService(UsbManager.class);
        // Added without permission granted; the broadcast follows the shadow's update, so the
        // screen sees the device list already changed.
        if (conectado) shadowOf(um).addOrUpdateUsbDevice(dev, false);
        else shadowOf(um).removeUsbDevice(dev);
        app.sendBroadcast(new Intent(conectado ? UsbManager.ACTION_USB_DEVICE_ATTACHED : UsbManager.ACTION_USB_DEVICE_DETACHED));
        idle();
    }

    @Test
    public void usb() throws Exception {
        // Every USB state broadcast in the exact order the test must produce them.
        String[] e = {"NO_USB", "USB_PERMISSION_NOT_GRANTED", "USB_PERMISSION_GRANTED", "USB_DISCONNECTED", "USB_NOT_SUPPORTED"};
        escuchar(e);
        guardarRuta(202);
        a = abrirControl(202);
        tablet(2);
        UsbDevice dev = usb(true);
        usb(dev, true);
        // The permission asked: the system answers through its PendingIntent.
        PendingIntent pi = PendingIntent.getBroadcast(app, 0, new Intent(GpsService.ACTION_USB_PERMISSION)
                .setPackage(app.getPackageName()), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
        // Denied: the tablet stays the source, with one more tablet connection incident.
        pi.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        idle();
        tablet(3);
        // Granted: USB becomes the source with one CONEXION_GPS_USB.
        pi.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        idle();
        fuente(R.string.fuente_gps_dispositivo);
        assertEquals(1, inc(CONEXION_GPS_USB).size());
        assertFalse(prefs().isFuenteTablet());
        // usbService and mConnection are reached by field name. The RMC fix is valid ("A"):
        // 1622.2000 S is -(16 + 22.2/60) = -16.37, and 07133.6000 W is -71.56, which is point 1.
        UsbDeviceConnection c = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "usbService"), "mConnection");
        shadowOf(c).writeIncomingData("$GPGGA,1\r\n$GPRMC,1,A,1622.2000,S,07133.6000,W,10,0,010120,,\r\n".getBytes());
        hasta(() -> prefs().getOrden() == 1);
        // Detaching returns to the tablet. A device whose only endpoint is OUT then gets
        // USB_NOT_SUPPORTED and leaves the tablet as source.
        usb(dev, false);
        tablet(4);
        usb(usb(false), true);
        tablet(5);
        List<String> estados = new ArrayList<>();
        for (Intent i : enviados) estados.add(i.getAction());
        assertEquals(Arrays.asList(e), estados);
    }
}
