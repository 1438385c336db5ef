package com.calnevan.asistentevirtual;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.calnevan.asistentevirtual.configuracion.AsistenteVirtual;
import com.calnevan.asistentevirtual.configuracion.Preferences;
import com.calnevan.asistentevirtual.data.ServidorBackend;
import com.calnevan.asistentevirtual.enums.TipoIncidente;
import com.calnevan.asistentevirtual.model.Incidente;
import com.calnevan.asistentevirtual.model.Ruta;
import com.calnevan.asistentevirtual.util.Log;

import io.realm.Realm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app as it joins itself: Robolectric plays Android (the Application, bound services, the
 * main looper, devices), ServidorBackend the back end at soa.url.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** Devices of backend.json: a current contract, and none. */
    static final String IMEI = "358240051111110";
    static final String IMEI_SIN_CONTRATO = "358240052222221";

    static ServidorBackend servidor;

    /** Speed control screens opened by the test. */
    static final List<Activity> abiertas = new ArrayList<>();

    Application app;

    /** Before Robolectric creates the application, which reads soa.url. */
    @BeforeClass
    public static void iniciarServidor() throws Exception {
        if (servidor == null) {
            servidor = new ServidorBackend().start();
            System.setProperty("soa.url", servidor.getBaseUrl());
        }
    }

    @Before
    public void prepararDispositivo() {
        servidor.reiniciar();
        Log.setNameLog(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei(IMEI);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The services that the application bound connect.
        idle();
    }

    /** Destroyed as the system would, so that their timers stop. */
    @After
    public void cerrarPantallas() {
        for (Activity activity : abiertas) getInstrumentation().callActivityOnDestroy(activity);
        abiertas.clear();
    }

    static Preferences prefs() {
        return AsistenteVirtual.getInstance().getPreferences();
    }

    /** The stored incidents of that type. */
    static List<Incidente> inc(TipoIncidente t) {
        return Realm.getDefaultInstance().where(Incidente.class).equalTo("tipoIncidente", t.key()).findAll();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with short sleeps for the other threads, until the condition holds (~15 s at most). */
    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 300 && !condicion.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
    }

    /** The launcher activity, as the user starts the app. */
    static SplashActivity iniciarSplash() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /** Stores the stand-in's route as the route sync does: downloaded whole, its boxes computed. */
    static Ruta guardarRuta(long rutaId) throws Exception {
        Ruta ruta = AsistenteVirtual.getInstance().getCalnevanApi()
                .obtenerRuta(rutaId, new HashMap<>()).execute().body().getResultado();
        ruta.calcularRadiosPuntos();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.insertOrUpdate(ruta);
        realm.commitTransaction();
        realm.close();
        return ruta;
    }

    /** Speed control for a route, as route selection opens it. */
    static ControlVelocidadActivity abrirControl(long rutaId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ControlVelocidadActivity.class)
                .putExtra("rutaId", rutaId);
        ControlVelocidadActivity activity = Robolectric.buildActivity(ControlVelocidadActivity.class, intent)
                .setup().get();
        abiertas.add(activity);
        idle();
        return activity;
    }

    /**
     * A fix of the tablet's GPS, then a second passes: route matching runs at most once a second
     * of System.currentTimeMillis, which Robolectric leaves real.
     */
    static void posicionTablet(double latitud, double longitud, float kmh) throws InterruptedException {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitud);
        location.setLongitude(longitud);
        location.setSpeed(kmh / 3.6f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(1000);
    }

}
