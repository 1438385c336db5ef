/*
 * Drives the speed control screen end to end: each test stores a route fetched from the backend,
 * opens the screen for it and sends tablet GPS fixes at the route's points, then reads views,
 * preferences, Realm incidents, the alarm player and the spoken text. abrir must run before en,
 * txt, img and iniciada, because they read ruta and a. JUnit makes a new instance for each test,
 * so those fields and vistas start empty, while the application, the server and stored data come
 * from AppTest's setup.
 */
package com.calnevan.asistentevirtual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.DialogFragment;

import com.calnevan.asistentevirtual.configuracion.AsistenteVirtual;
import com.calnevan.asistentevirtual.configuracion.Preferences;
import com.calnevan.asistentevirtual.enums.TipoIncidente;
import com.calnevan.asistentevirtual.model.Incidente;
import com.calnevan.asistentevirtual.model.Punto;
import com.calnevan.asistentevirtual.model.Ruta;


import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class ControlVelocidadTest extends AppTest {

    /**
     * Company name that the welcome message must include.
     */
    static final String CIA = "Transportes Misti S.A.C.";
    /**
     * Every activity start taken from the shadow so far; getNextStartedActivityForResult removes
     * each one it returns, so keeping them here lets several iniciada calls find the same intent.
     */
    final List<IntentForResult> vistas = new ArrayList<>();
    Preferences prefs;
    /**
     * Set by the create listener to the last MediaPlayer the screen built, which is the overspeed
     * alarm in recorrido.
     */
    MediaPlayer alarma;
    Activity a;
    Ruta ruta;

    @Before
    public void preparar() {
        prefs = AsistenteVirtual.getInstance().getPreferences();
        // Incidents record this id, as the start incident's getDispositivoId check shows.
        prefs.setDispositivoId(101);
        // Every media source reports a 60000 ms length and no preparation delay, so the alarm is
        // ready at once and is still playing when checked.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mp, s) -> alarma = mp);
    }

    void abrir(long rutaId) throws Exception {
        // Routes below 900 are downloaded and stored first; 999 is opened with nothing stored, and
        // ruta stays null, so en must not be called for it.
        ruta = rutaId < 900 ? guardarRuta(rutaId) : null;
        a = abrirControl(rutaId);
    }

    /**
     * orden is 1-based: en(2, 54) sends a fix at the second stored point moving at 54 km/h.
     */
    void en(int orden, float kmh) throws InterruptedException {
        Punto p = ruta.getPuntos().get(orden - 1);
        posicionTablet(p.getLatitud(), p.getLongitud(), kmh);
    }

    String txt(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    int img(int id) {
        // The resource id the drawable was created from, compared with R.drawable ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static List<String> habla() {
        // Everything spoken through the most recently created TextToSpeech, oldest first.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    static String b64(String s) {
        // Incident logs are stored as Base64 without line wraps; decoded here with the platform
        // charset.
        return new String(Base64.decode(s, Base64.NO_WRAP));
    }

    /** An activity started (for a result or not) with that action or class. */
    IntentForResult iniciada(String que) {
        // Drains new starts into vistas first, then searches every start seen so far; returns null
        // when none matches.
        for (IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) vistas.add(r);
        for (IntentForResult r : vistas) {
            Intent i = r.intent;
            // && binds tighter than ||, so this matches on the action, or on an explicit component
            // whose class name equals que.
            if (que.equals(i.getAction()) || i.getComponent() != null && que.equals(i.getComponent().getClassName())) {
                return r;
            }
        }
        return null;
    }

    /**
     * The screen's exit from a route: route id and order reset to 0, route selection started and
     * the screen finishing.
     */
    void alFinal() {
        assertEquals(0, prefs.getRutaId());
        assertEquals(0, prefs.getOrden());
        Intent i = iniciada(SeleccionRutaActivity.class.getName()).intent;
        // The default true makes this fail when the extra is missing, not only when it is true.
        assertFalse(i.getBooleanExtra("EXTRA_BIENVENIDA", true));
        assertTrue(a.isFinishing());
    }

    /** A trip along route 201 (validaGuia 1): welcome, sections, warnings, deviation, coverage, the end. */
    @Test
    public void recorrido() throws Exception {
        prefs.setCompania(CIA);
        // A sticky battery broadcast at level 57, which later shows up in the end-of-route log as
        // "bateria: 57".
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57));
        abrir(201);
        assertEquals("Arequipa - Uchumayo (Variante)", txt(R.id.tv_titulo));
        assertEquals(201, prefs.getRutaId());
        Incidente inicio = inc(TipoIncidente.INICIO_RUTA).get(0);
        assertEquals(201, inicio.getRutaId());
        assertEquals(101, inicio.getDispositivoId());
        assertTrue(new File(app.getExternalFilesDir(null), "trace-ruta-id-201.log").exists());
        assertTrue(habla().contains(app.getString(R.string.message_inicio_ruta, CIA)));
        // The GPS provider is left enabled here; reanudarYMenu disables it and sees this settings
        // screen opened.
        assertNull(iniciada(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

        // The first point sets order 1. At the second point, 54 km/h in a 40 section gives the
        // overspeed image, one EXCESO_VELOCIDAD incident and the alarm.
        en(1, 54);
        assertEquals(1, prefs.getOrden());
        en(2, 54);
        assertEquals("Ovalo Paucarpata", txt(R.id.tv_desde));
        assertEquals("Puente San Isidro", txt(R.id.tv_hasta));
        assertEquals("40", txt(R.id.tv_velocidad_referencia));
        assertEquals("54", txt(R.id.tv_velocidad));
        assertEquals(R.drawable.img_velocidad_excesiva, img(R.id.iv_velocidad));
        assertEquals(1, inc(TipoIncidente.EXCESO_VELOCIDAD).size());
        assertTrue(alarma.isPlaying());
        assertEquals(2, prefs.getOrden());

        // 36 km/h at the third point is under its 60 limit. The school zone banner shows later, so
        // esperar polls for it.
        en(3, 36);
        assertEquals("60", txt(R.id.tv_velocidad_referencia));
        assertEquals(R.drawable.img_velocidad_normal, img(R.id.iv_velocidad));
        View aviso = a.findViewById(R.id.layout_aviso);
        esperar(() -> aviso.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, aviso.getVisibility());
        assertEquals(R.drawable.img_aviso_zona_escolar, img(R.id.iv_aviso));
        assertEquals("Zona escolar", txt(R.id.tv_aviso));
        assertTrue(habla().contains("Zona escolar"));

        // Off every box twice, then no position: the banner, the deviation and the coverage timers.
        posicionTablet(-16.40, -71.55, 36);
        // DESVIO is checked only after the second off-route fix. Once fixes stop, the wait covers
        // three timers: the banner hiding, the deviation message being spoken and the
        // SIN_COBERTURA_GPS incident being stored.
        posicionTablet(-16.40, -71.55, 36);
        assertEquals(1, inc(TipoIncidente.DESVIO).size());
        String desvio = app.getString(R.string.message_desvio);
        esperar(() -> aviso.getVisibility() == View.GONE && habla().contains(desvio)
                && !inc(TipoIncidente.SIN_COBERTURA_GPS).isEmpty());
        assertEquals(View.GONE, aviso.getVisibility());
        assertTrue(habla().contains(desvio));
        assertEquals(R.drawable.img_velocidad_desconectado, img(R.id.iv_velocidad));
        assertTrue(habla().contains(app.getString(R.string.prompt_incidente_sin_cobertura_gps)));
        // The log holds the last fix as "lat lon,speed" with six decimals: -16.40, -71.55 at 36
        // km/h.
        assertEquals("-16.400000 -71.550000,36", b64(inc(TipoIncidente.SIN_COBERTURA_GPS).get(0).getLog()));
        assertEquals(1, inc(TipoIncidente.DESVIO).size());

        // Back inside the warning's box: coverage again, no second warning, deviation over.
        long vuelta = System.currentTimeMillis();
        en(3, 36);
        // The coverage log carries the fix just sent, which is point 3's position.
        assertEquals("-16.417140 -71.571400,36", b64(inc(TipoIncidente.COBERTURA_GPS).get(0).getLog()));
        // One "Zona escolar" over the whole trip: returning to the box does not repeat the
        // warning.
        assertEquals(1, habla().stream().filter("Zona escolar"::equals).count());
        // Taken now; after 10.5 s the count must not have grown, which shows the deviation message
        // stops repeating once the tablet is back on the route.
        long desvios = habla().stream().filter(desvio::equals).count();
        // A guide point becomes current but is never shown.
        en(5, 36);
        assertEquals(5, prefs.getOrden());
        // At the guide point, 90 km/h is neither shown nor recorded: the display keeps 36, the
        // section stays the same and there is still one overspeed incident.
        en(5, 90);
        assertEquals("36", txt(R.id.tv_velocidad));
        assertEquals("Puente San Isidro", txt(R.id.tv_desde));
        assertEquals(1, inc(TipoIncidente.EXCESO_VELOCIDAD).size());
        esperar(() -> System.currentTimeMillis() > vuelta + 10500);
        assertEquals(desvios, habla().stream().filter(desvio::equals).count());

        // The last point ends the route: the FIN_RUTA log names the trace file and the battery
        // level.
        en(11, 36);
        String log = b64(inc(TipoIncidente.FIN_RUTA).get(0).getLog());
        assertTrue(log.contains("trace-ruta-id-201.log"));
        assertTrue(log.contains("bateria: 57"));
        alFinal();
    }

    /** Resume, the settings and voice data checks, the menu. */
    @Test
    public void reanudarYMenu() throws Exception {
        // A saved route 201 at order 2 resumes on the section from point 2, showing speed 0 until
        // a fix arrives.
        prefs.setRutaId(201);
        prefs.setOrden(2);
        // With GPS off, the screen starts the location settings for a result.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        abrir(201);
        assertEquals("Puente San Isidro", txt(R.id.tv_desde));
        assertEquals("Tingo", txt(R.id.tv_hasta));
        assertEquals("60", txt(R.id.tv_velocidad_referencia));
        assertEquals("0", txt(R.id.tv_velocidad));
        assertEquals(R.drawable.img_velocidad_normal, img(R.id.iv_velocidad));

        IntentForResult tts = iniciada(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        // A requestCode of -1 would mean a plain startActivity; 0 or more shows the screen waits
        // for the TTS check's result.
        assertTrue(tts.requestCode >= 0);
        assertTrue(iniciada(Settings.ACTION_LOCATION_SOURCE_SETTINGS).requestCode >= 0);
        // A failed voice data check makes the screen start the install action.
        shadowOf(a).receiveResult(tts.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
        assertNotNull(iniciada(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA));

        // The About dialog shows the app version as title and the IMEI as message.
        shadowOf(a).clickMenuItem(R.id.menu_acerca);
        idle();
        View v = dialogo("MessageDialog").requireView();
        assertEquals(app.getString(R.string.app_version), ((TextView) v.findViewById(R.id.tv_dialog_titulo)).getText().toString());
        assertEquals(IMEI, ((TextView) v.findViewById(R.id.tv_dialog_mensaje)).getText().toString());

        // The debug item sets 100 km/h in the 60 section: overspeed image and one incident.
        shadowOf(a).clickMenuItem(R.id.menu_debug);
        assertEquals("100", txt(R.id.tv_velocidad));
        assertEquals(R.drawable.img_velocidad_excesiva, img(R.id.iv_velocidad));
        assertEquals(1, inc(TipoIncidente.EXCESO_VELOCIDAD).size());

        // A fresh menu each time, so item visibility follows the current preferences: with no
        // saved device only the Bluetooth item shows.
        Menu m = menu();
        assertTrue(m.findItem(R.id.menu_bluetooth).isVisible());
        assertFalse(m.findItem(R.id.menu_bluetooth_connected).isVisible());
        assertFalse(m.findItem(R.id.menu_desvincular).isVisible());
        shadowOf(a).clickMenuItem(R.id.menu_bluetooth);
        idle();
        // Dismissed, so the dialog found after unlinking must be a new one.
        dialogo("BluetoothDialog").dismiss();
        idle();

        // A saved address and name make the unlink item visible; unlinking clears both and opens
        // the Bluetooth dialog again.
        prefs.setDeviceAddress("00:11:22:33:44:55");
        prefs.setDeviceName("GPS-1");
        assertTrue(menu().findItem(R.id.menu_desvincular).isVisible());
        shadowOf(a).clickMenuItem(R.id.menu_desvincular);
        idle();
        assertNull(prefs.getDeviceAddress());
        assertNull(prefs.getDeviceName());
        dialogo("BluetoothDialog");
    }

    DialogFragment dialogo(String tag) {
        // A missing fragment also fails the test, through a NullPointerException.
        DialogFragment d = (DialogFragment) ((ControlVelocidadActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(d.getDialog().isShowing());
        return d;
    }

    Menu menu() {
        // Inflated through the activity's own onCreateOptionsMenu.
        MenuBuilder m = new MenuBuilder(a);
        a.onCreateOptionsMenu(m);
        return m;
    }

    /**
     * An unknown route, then route selection and a route without guide check and
     * an empty company name; a deviation when the screen closes.
     */
    @Test
    public void rutaDesconocidaYSinGuia() throws Exception {
        // A saved unknown route 999 at order 4: the screen shows a toast and leaves as at a
        // route's end, resetting both preferences.
        prefs.setRutaId(999);
        prefs.setOrden(4);
        abrir(999);
        assertEquals("No se encontró la ruta seleccionada.", ShadowToast.getTextOfLatestToast());
        alFinal();
        // Route selection opens before this screen closes: the next route's incidents are stored.
        SeleccionRutaTest.abrir(iniciada(SeleccionRutaActivity.class.getName()).intent);
        // Destroys the screens opened so far so that their timers stop, and empties the list.
        cerrarPantallas();

        abrir(202);
        assertEquals(1, inc(TipoIncidente.INICIO_RUTA).size());
        // With no company set, the welcome uses the generic message_compania text.
        assertTrue(habla().contains(app.getString(R.string.message_inicio_ruta, app.getString(R.string.message_compania))));
        // On route 202, two fixes away from the route store no DESVIO.
        posicionTablet(-16.40, -71.55, 36);
        posicionTablet(-16.40, -71.50, 36);
        assertTrue(inc(TipoIncidente.DESVIO).isEmpty());
        cerrarPantallas();

        // On route 201 the single off-route fix stores the incident, but closing the screen stops
        // its timer: 10.5 s later the deviation message has not been spoken.
        abrir(201);
        posicionTablet(-16.40, -71.55, 36);
        assertEquals(1, inc(TipoIncidente.DESVIO).size());
        cerrarPantallas();
        long cierre = System.currentTimeMillis();
        esperar(() -> System.currentTimeMillis() > cierre + 10500);
        assertFalse(habla().contains(app.getString(R.string.message_desvio)));
    }

}
