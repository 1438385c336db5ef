package com.calnevan.asistentevirtual;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnevan.asistentevirtual.data.ServidorBackend;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way a user does, with Robolectric as Android and ServidorBackend as the back
 * end: launcher, permission granted, splash, route selection. Run with `mvn -q test -Parranque`.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    /** An authorized IMEI of backend.json, with a current contract. */
    private static final String IMEI = "358240051111110";

    private static ServidorBackend servidor;

    /** Runs before Robolectric creates the application, which reads soa.url in onCreate. */
    @BeforeClass
    public static void iniciarServidor() throws Exception {
        servidor = new ServidorBackend().start();
        System.setProperty("soa.url", servidor.getBaseUrl());
    }

    @AfterClass
    public static void detenerServidor() {
        servidor.stop();
    }

    @Test
    public void main() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setImei(IMEI);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        System.out.println("Pantalla: " + splash.getClass().getSimpleName());

        // The user reads the permission dialog for a moment, while the first store check ends,
        // then taps Allow.
        Thread.sleep(1000);
        ThreadPoolExecutor tareas = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        esperar(() -> tareas.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
        String[] permisos = {Manifest.permission.READ_PHONE_STATE};
        shadowOf(splash).getNextStartedActivity(); // the system's permission dialog
        shadowOf(app).grantPermissions(permisos);
        splash.onRequestPermissionsResult(0, permisos, new int[]{PackageManager.PERMISSION_GRANTED});

        // Store check, authorization and route sync run on other threads.
        esperar(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent siguiente = shadowOf(splash).getNextStartedActivity();
        assertNotNull("La pantalla de inicio no abrio otra pantalla", siguiente);

        Class<? extends Activity> clase = Class.forName(siguiente.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity pantalla = Robolectric.buildActivity(clase, siguiente).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Pantalla: " + clase.getSimpleName());

        RecyclerView rutas = pantalla.findViewById(R.id.rv_rutas);
        for (int i = 0; rutas != null && i < rutas.getChildCount(); i++) {
            View fila = rutas.getChildAt(i);
            System.out.println("  " + ((TextView) fila.findViewById(R.id.tv_descripcion)).getText()
                    + " | " + ((TextView) fila.findViewById(R.id.tv_version)).getText());
        }
    }

    /** Runs the main looper, with short sleeps, until the condition holds or ~20 s pass. */
    private static void esperar(BooleanSupplier condicion) throws InterruptedException {
        for (int i = 0; i < 400 && !condicion.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

}
