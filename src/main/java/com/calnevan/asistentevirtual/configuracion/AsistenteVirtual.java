/*
 * Application subclass that sets up process-wide services once at startup: crash reporting, the
 * default Realm database, bindings to TabletService and VozService, a Retrofit client for
 * CalnevanApi and the Preferences wrapper. Other code reaches these through the static getInstance
 * and the getters. All of them are assigned in onCreate, so getInstance returns null before it
 * runs. getLocalizacionService stays null until the tablet binding connects asynchronously.
 */
package com.calnevan.asistentevirtual.configuracion;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.calnevan.asistentevirtual.data.CalnevanApi;
import com.calnevan.asistentevirtual.service.TabletService;
import com.calnevan.asistentevirtual.service.VozService;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AsistenteVirtual extends Application {

    private TabletService mTabletService;
    private boolean mBound = false;
    private Preferences mPreferences;
    public static AsistenteVirtual mInstance;
    private CalnevanApi mCalnevanApi;

    public static AsistenteVirtual getInstance() {
        return mInstance;
    }

    private ServiceConnection tabletConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires TabletService's onBind to return its RequestBinder, and any other
            // binder throws ClassCastException here.
            TabletService.RequestBinder binder = (TabletService.RequestBinder) service;
            mTabletService = binder.getService();
            mBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared, and mTabletService keeps pointing at the disconnected
            // service.
            mBound = false;
        }
    };

    // VozService
    private ServiceConnection vozConnection = new ServiceConnection() {
        // Both callbacks are empty, because the binding with BIND_AUTO_CREATE is what creates
        // VozService and keeps it running while the application stays bound.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        mInstance = this;

        // Fabric - inicio
        CrashlyticsCore core = new CrashlyticsCore.Builder().disabled(false).build();
        Fabric.with(this, new Crashlytics.Builder().core(core).build());
        // Fabric - fin

        // Realm - inicio
        Realm.init(this);

        // Realm.init must run before this builder. Because of deleteRealmIfMigrationNeeded, a
        // schema change without a matching migration deletes the local file and every stored Ruta
        // instead of failing on open.
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
                .name("asistente_virtual.realm")
                .schemaVersion(3)
                .deleteRealmIfMigrationNeeded()
                .build();

        // From here on, Realm.getDefaultInstance() anywhere in the app opens this named file with
        // this configuration.
        Realm.setDefaultConfiguration(realmConfiguration);
        // Realm - fin

        // Servicio de Tablet y Voz
        bindService(new Intent(getApplicationContext(), TabletService.class), tabletConnection, Context.BIND_AUTO_CREATE);
        // bindService returns at once, and each connection callback arrives later on the main
        // thread.
        bindService(new Intent(getApplicationContext(), VozService.class), vozConnection, Context.BIND_AUTO_CREATE);

        // CalnevanApi
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("soa.url", "https://soa.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // The base URL comes from the soa.url system property when it is set, and otherwise from a
        // built-in default. Gson serializes the request and response bodies.
        mCalnevanApi = retrofit.create(CalnevanApi.class);

        // Preferencias
        mPreferences = new Preferences(this);

    }

    /**
     * Returns null until tabletConnection has received its first onServiceConnected.
     */
    public TabletService getLocalizacionService() {return mTabletService;}

    public Preferences getPreferences() { return mPreferences; }

    public CalnevanApi getCalnevanApi () { return mCalnevanApi; }

}
