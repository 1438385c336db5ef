/*
 * Runs the speed-control screen for one stored route. It takes positions from the tablet's
 * location service or from a Bluetooth LE GPS, matches each one against the route's point boxes in
 * Realm, shows the speed limit and raises voice, banner and alarm warnings. Positions are handled
 * when an ACTION_NUEVA_LOCALIZACION broadcast reaches LocalizacionReciver, which calls
 * evaluarLocalizacion; Bluetooth readings are parsed and rebroadcast in that form first. The
 * active source is kept in the application preferences and switched by GATT broadcasts, USB status
 * broadcasts and a 3 second timer. Incidents are written to Realm through guardarIncidente, the
 * order of the last reached point is saved so a restart resumes from it, and everything onCreate
 * starts is released in onDestroy.
 */
package com.calnevan.asistentevirtual;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calnevan.asistentevirtual.configuracion.AsistenteVirtual;
import com.calnevan.asistentevirtual.custom.BluetoothDialog;
import com.calnevan.asistentevirtual.custom.MessageDialog;
import com.calnevan.asistentevirtual.enums.TipoAviso;
import com.calnevan.asistentevirtual.enums.TipoIncidente;
import com.calnevan.asistentevirtual.model.Incidente;
import com.calnevan.asistentevirtual.model.Punto;
import com.calnevan.asistentevirtual.model.Ruta;
import com.calnevan.asistentevirtual.service.BluetoothLeService;
import com.calnevan.asistentevirtual.service.GpsService;
import com.calnevan.asistentevirtual.service.VozService;
import com.calnevan.asistentevirtual.util.AppUtil;
import com.calnevan.asistentevirtual.util.Log;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class ControlVelocidadActivity extends AppCompatActivity implements
        OnCompleteListener<LocationSettingsResponse>, BluetoothDialog.BluetoothDialogListener {

    private static final String TAG = "VelocidadActivity";

    /**
     * Request code for the location permission prompt; onRequestPermissionsResult matches it
     * before retrying the tablet source.
     */
    private static final int REQUEST_ACCESS_FINE_LOCATION = 0;
    /**
     * Request code sent with the location-settings resolution dialog in onComplete;
     * onActivityResult has no case for it, so its result ends in the default branch.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1;
    /**
     * Request code for the TTS data check started by checkTextToSpeech; onActivityResult opens the
     * voice data installer when that check fails.
     */
    private static final int ACTIVITY_CHECK_TTS_DATA = 1000;

    @BindView(R.id.tv_titulo)
    TextView txtTitulo;
    @BindView(R.id.tv_velocidad_referencia)
    TextView txtVelocidadReferencia;
    @BindView(R.id.tv_desde)
    TextView txtDesde;
    @BindView(R.id.tv_hasta)
    TextView txtHasta;
    @BindView(R.id.tv_fuente)
    TextView txtFuente;
    @BindView(R.id.tv_velocidad)
    TextView txtVelocidad;
    @BindView(R.id.iv_velocidad)
    ImageView ivVelocidad;
    @BindView(R.id.layout_aviso)
    View layoutAviso;
    @BindView(R.id.iv_aviso)
    ImageView imgAviso;
    @BindView(R.id.tv_aviso)
    TextView txtAviso;

    private LocalizacionReciver mReciverLocalizacion;

    private UsbReciver mReciverUsb;

    private GpsService usbService;

    private VozService mVozService;

    /**
     * Orden of the last warning point handed to AvisoTask. A warning point is announced only when
     * its orden differs from this one, so staying inside one box speaks once.
     */
    private int ordenPunto = 0;

    private AsistenteVirtual mApplication;

    private Realm realm;
    private Ruta ruta;
    private Punto puntoActual;
    private Timer desvioTimer;
    /**
     * True while a deviation timer runs; lanzarAvisoDesvio and cancelarAvisoDesvio use it so that
     * at most one timer exists per deviation.
     */
    private boolean desvio;

    /**
     * Fires 3 seconds after the last Bluetooth connection event or reading and hands the source
     * back to the tablet.
     */
    private Timer timerPosicion;
    /**
     * Fires 10 seconds after the last position to mark loss of GPS coverage.
     */
    private Timer timerPosicionFresca;
    private MediaPlayer mpAlarma;
    /**
     * Loaded only when the route is found; every incident copies it.
     */
    private long dispositivoId;
    /**
     * Last position as "lat lon,speed" in US locale, attached Base64-encoded to GPS coverage
     * incidents.
     */
    private String lastLocation;
    /**
     * Time of the last position run through route matching; starting at 0 means the first position
     * is always matched.
     */
    private long tiempoUltimoProcesado = 0;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Hides the status and navigation bars in sticky immersive mode, and sets them again every
        // time the window gains or loses focus.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control_velocidad);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setSupportActionBar(findViewById(R.id.toolbar));
        mApplication = AsistenteVirtual.getInstance();
        setTitle("");
        ButterKnife.bind(this);
        // avisoTask must exist before the first position, because evaluarLocalizacion calls
        // isLibre on it; a task that was never executed is PENDING and therefore counts as free.
        avisoTask = new AvisoTask();
        // Realm is opened before cargarRuta queries the route and stays open until onDestroy.
        realm = Realm.getDefaultInstance();
        mpAlarma = MediaPlayer.create(this, R.raw.rising_alarm);

        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        checkTextToSpeech();
        // Address saved after an earlier successful connection; null when no Bluetooth GPS is
        // paired.
        currentAddress = mApplication.getPreferences().getDeviceAddress();
        // cargarRuta may call finish when the route is missing, but the rest of this setup still
        // runs, so later steps must tolerate a null ruta.
        cargarRuta();
        registrarEscuchadores();
        mApplication.getLocalizacionService().validarRequerimientos(this);
        // The GPS service is bound and tablet location updates start at once; the USB and
        // Bluetooth handlers replace the tablet source later when they report in.
        iniciarServicioGps();
        iniciarServicioTablet();
        enlazarServicioVoz();
        // With a saved device, a reconnect is tried at once and then every 10 seconds, until
        // iniciarServicioBluetooth finds the adapter enabled.
        if (currentAddress != null) {
            iniciarTimerBluetooth(0);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so the route loaded there is already available to restore the saved
        // point and paint it.
        cargarUltimaUbicacion();
    }

    @Override
    protected void onDestroy() {
        // Releases what onCreate set up: Realm, tablet updates, the three service bindings, the
        // four receivers registered in registrarEscuchadores, the timers and any running deviation
        // warning.
        super.onDestroy();
        realm.close();
        detenerServicioTablet();
        detenerServicioGps();
        desenlazarServicioVoz();
        detenerServicioBluetooth();
        unregisterReceiver(mReciverLocalizacion);
        unregisterReceiver(mReciverUsb);
        unregisterReceiver(mReciverBluetooth);
        unregisterReceiver(mBatInfoReceiver);
        detenerTimers();
        cancelarAvisoDesvio();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_CHECK_TTS_DATA:
                // Any other check result, including success, leaves the TTS engine as it is.
                if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL) {
                    Intent instalar = new Intent();
                    instalar.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(instalar);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The retry runs only once the permission is granted. A denial (answered at once when it
        // is permanent) or a request answered with no results (cancelled, or asked again while
        // one is pending) is not retried, or it would ask and be answered again without end.
        if (requestCode == REQUEST_ACCESS_FINE_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            iniciarServicioTablet();
        }
    }

    @Override
    public void onComplete(Task<LocationSettingsResponse> task) {
        // Completion callback for a location settings check; on success it only logs which
        // providers are usable.
        try {
            LocationSettingsResponse response = task.getResult(ApiException.class);
            LocationSettingsStates states = response.getLocationSettingsStates();
            Log.i(TAG, "Location Activado: " + states.isLocationUsable());
            Log.i(TAG, "NetworkLocation Activado: " + states.isNetworkLocationUsable());
            Log.i(TAG, "GPS Activado: " + states.isGpsUsable());
        } catch (ApiException e) {
            Log.i(TAG, "LocationSettingsResult: " + LocationSettingsStatusCodes.getStatusCodeString(e.getStatusCode()));
            switch (e.getStatusCode()) {
                // Only RESOLUTION_REQUIRED is acted on. The exception is then a
                // ResolvableApiException that shows the system dialog to turn location on; other
                // status codes are only logged.
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(ControlVelocidadActivity.this, REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_control, menu);
        // The menu follows mCurrentState: the connect item when disconnected, a spinner while
        // connecting, and the connected item when connected. Each state change calls
        // invalidateOptionsMenu to rebuild it.
        switch (mCurrentState) {
            case DISCONNECTED:
                menu.findItem(R.id.menu_bluetooth).setVisible(true);
                menu.findItem(R.id.menu_bluetooth_connected).setVisible(false);
                menu.findItem(R.id.menu_refresh).setActionView(null);
                menu.findItem(R.id.menu_refresh).setVisible(false);
                break;
            case CONNECTING:
                menu.findItem(R.id.menu_bluetooth).setVisible(false);
                menu.findItem(R.id.menu_bluetooth_connected).setVisible(false);
                menu.findItem(R.id.menu_refresh).setActionView(
                        R.layout.actionbar_progress_indeterminate);
                menu.findItem(R.id.menu_refresh).setVisible(true);
                break;
            case CONNECTED:
                menu.findItem(R.id.menu_bluetooth).setVisible(false);
                menu.findItem(R.id.menu_bluetooth_connected).setVisible(true);
                menu.findItem(R.id.menu_refresh).setActionView(null);
                menu.findItem(R.id.menu_refresh).setVisible(false);
                break;
            default:
                throw new IllegalStateException("Don't know how to handle: " + mCurrentState);
        }
        // The unpair item is shown only while a device address is saved.
        if (mApplication.getPreferences().getDeviceAddress() == null) {
            menu.findItem(R.id.menu_desvincular).setVisible(false);
        } else {
            menu.findItem(R.id.menu_desvincular).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_acerca:
                // Shows the app version together with the IMEI from AppUtil.
                String imei = AppUtil.getImei(this);
                MessageDialog.newInstance(getString(R.string.app_version), imei).show(getSupportFragmentManager());
                break;
            case R.id.menu_bluetooth:
                // With no saved device the picker opens and selectedDispositivo binds the service;
                // otherwise the service is bound for currentAddress directly.
                if (mApplication.getPreferences().getDeviceAddress() == null) {
                    mostrarDispositivos();
                } else {
                    iniciarServicioBluetooth();
                }
                break;
            case R.id.menu_bluetooth_connected:
                mBluetoothLeService.disconnect();
                break;
            case R.id.menu_debug:
                // Paints the current point as if the speed were 100.
                pintarInformacionPunto(100);
                break;
            case R.id.menu_desvincular:
                // The device is forgotten in memory and in preferences before disconnecting, so
                // the ACTION_GATT_DISCONNECTED branch finds no saved address and schedules no
                // reconnect.
                currentAddress = null;
                mApplication.getPreferences().removeDeviceAddress();
                mApplication.getPreferences().removeDeviceName();
                if (mCurrentState == State.CONNECTED) {
                    mBluetoothLeService.disconnect();
                } else {
                    // While connecting, the state is set to DISCONNECTED here and the binding is
                    // dropped, instead of calling disconnect.
                    if (mCurrentState == State.DISCONNECTED) {
                        invalidateOptionsMenu();
                    } else {
                        mCurrentState = State.DISCONNECTED;
                        invalidateOptionsMenu();
                        detenerServicioBluetooth();
                    }
                }
                mostrarDispositivos();
                break;
            default:
                break;
        }
        return true;
    }

    private void mostrarDispositivos() {
        BluetoothDialog.newInstance(this).show(getSupportFragmentManager());
    }

    private void cargarRuta() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Bundle.getLong returns 0 when the extra is missing; the query then finds nothing
            // unless a route has rutaId 0.
            long rutaId = extras.getLong("rutaId");
            // Each route logs to its own file; the FIN_RUTA incident later stores that log and
            // closes it.
            Log.setNameLog("trace-ruta-id-" + rutaId + ".log");
            ruta = realm.where(Ruta.class).equalTo("rutaId", rutaId).findFirst();
            if (ruta != null) {
                txtTitulo.setText(ruta.getDescripcion());
                mApplication.getPreferences().setRutaId(rutaId);
                dispositivoId = mApplication.getPreferences().getDispositivoId();
                // INICIO_RUTA is recorded after dispositivoId is loaded, because guardarIncidente
                // copies it into the incident.
                guardarIncidente(TipoIncidente.INICIO_RUTA);
            } else {
                // Clears the saved route and orden so a missing route is not resumed, then returns
                // to route selection with EXTRA_BIENVENIDA set to false.
                mApplication.getPreferences().removeRutaId();
                mApplication.getPreferences().removeOrden();
                Toast.makeText(this, "No se encontró la ruta seleccionada.", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(ControlVelocidadActivity.this, SeleccionRutaActivity.class);
                intent.putExtra("EXTRA_BIENVENIDA", false);
                startActivity(intent);
                finish();
            }
        }
    }

    private void checkTextToSpeech() {
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        startActivityForResult(checkIntent, ACTIVITY_CHECK_TTS_DATA);
    }

    private ServiceConnection vozConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            VozService.RequestBinder binder = (VozService.RequestBinder) service;
            // mVozService stays null until this binding completes; lanzarServicioVoz and the
            // coverage timer call it directly.
            mVozService = binder.getService();
            String compania;
            // An empty company preference falls back to the default company string in the
            // start-of-route message.
            if (mApplication.getPreferences().getCompania().isEmpty()) {
                compania = getString(R.string.message_compania);
            } else {
                compania = mApplication.getPreferences().getCompania();
            }
            String beginMessage = getString(R.string.message_inicio_ruta, compania);
            mVozService.speak(null, beginMessage);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    private void enlazarServicioVoz() {
        Intent intent = new Intent(getApplicationContext(), VozService.class);
        bindService(intent, vozConnection, BIND_AUTO_CREATE);
    }

    private void lanzarServicioVoz(String title, String text) {
        // Requires the voice service to be bound already.
        mVozService.speak(title, text);
    }

    private void desenlazarServicioVoz() {
        unbindService(vozConnection);
    }

    private void lanzarAvisoDesvio() {
        // Routes whose validaGuia is 0 never raise deviation warnings.
        if (ruta.getValidaGuia() == 0) {
            return;
        }
        // Only the first unmatched position of a deviation starts the timer and records DESVIO;
        // later ones skip this until cancelarAvisoDesvio clears desvio.
        if (!desvio) {
            desvio = true;
            desvioTimer = new Timer(true);
            DesvioTimerTask timerTask = new DesvioTimerTask();
            // The timer is a daemon; the first spoken warning comes after 10 seconds and then
            // repeats every 10 seconds on the timer thread.
            desvioTimer.schedule(timerTask, 10000, 10000);
            guardarIncidente(TipoIncidente.DESVIO);
        }
    }

    private void cancelarAvisoDesvio() {
        // Called for every matched position and on destroy; does nothing when no deviation is
        // active.
        if (desvioTimer != null && desvio) {
            desvioTimer.cancel();
            desvio = false;
        }
    }

    /**
     * Before Android M, permissions are granted at install. Otherwise this requests the permission
     * and returns false, and onRequestPermissionsResult retries once it is granted.
     */
    private boolean esLocalizacionActiva() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_ACCESS_FINE_LOCATION);
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_ACCESS_FINE_LOCATION);
        }
        return false;
    }

    private void iniciarServicioTablet() {
        if (esLocalizacionActiva()) {
            // Marks the tablet as the active source before starting its updates; the Bluetooth and
            // USB handlers set this preference to false when their data or connection arrives.
            mApplication.getPreferences().setIsFuenteTablet(true);
            mApplication.getLocalizacionService().startLocationUpdates();
            txtFuente.setText(R.string.fuente_gps_tablet);
        }
    }

    private void detenerServicioTablet() {
        mApplication.getLocalizacionService().stopLocationUpdates();
    }

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    private BluetoothLeService mBluetoothLeService;
    private BluetoothGattCharacteristic mNotifyCharacteristic;

    /**
     * Retries binding the Bluetooth service every 10 seconds; detenerTimers cancels it.
     */
    private Timer timerBT;
    private String currentAddress;
    /**
     * Set by the GATT broadcasts and the unpair action, and read by onCreateOptionsMenu.
     */
    private State mCurrentState = State.DISCONNECTED;

    private enum State {
        DISCONNECTED, CONNECTING, CONNECTED
    }

    @Override
    public void selectedDispositivo(String name, String address) {
        // Called by BluetoothDialog when a device is picked; the address itself reaches
        // preferences only after ACTION_GATT_CONNECTED.
        mApplication.getPreferences().setDeviceName(name);
        currentAddress = address;
        iniciarServicioBluetooth();
    }

    private void iniciarServicioBluetooth() {
        // Binds BluetoothLeService, whose bound callback then connects to currentAddress. Nothing
        // happens while the adapter is missing or off, so the retry timer keeps calling this.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                if (currentAddress != null) {
                    Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
                    bindService(gattServiceIntent, bluetoothConnection, BIND_AUTO_CREATE);
                } else {
                    Log.e(TAG, "iniciarServicioBluetooth: Address NULL");
                }
                // Once the adapter is on, detenerTimers stops the retry timer along with the two
                // position timers.
                detenerTimers();
            }
        }
    }

    private void conectarBluetoothLe() {
        // Does nothing until the service binding has completed.
        if (mBluetoothLeService != null) {
            final boolean result = mBluetoothLeService.connect(currentAddress);
            Log.i(TAG, "Connect request result=" + result);
        }
    }

    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device.  This can be a
    // result of read  or notification operations.
    private final BroadcastReceiver mReciverBluetooth = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                Log.i(TAG, "ACTION_GATT_CONNECTED");
                // The address is saved only on a real connection, so a picked device that never
                // connects is not remembered.
                mCurrentState = State.CONNECTED;
                mApplication.getPreferences().setDeviceAddress(currentAddress);
                invalidateOptionsMenu();
                // Opens the 3 second window after which the source returns to the tablet unless
                // readings arrive.
                reiniciarTimerPosicion();
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                Log.e(TAG, "ACTION_GATT_DISCONNECTED");
                mCurrentState = State.DISCONNECTED;
                // Tablet updates restart only once per run of disconnections; isConnectedTabletGPS
                // is cleared again when services are discovered.
                if (!isConnectedTabletGPS) {
                    iniciarServicioTablet();
                    isConnectedTabletGPS = true;
                }
                invalidateOptionsMenu();
                detenerServicioBluetooth();
                if (mApplication.getPreferences().getDeviceAddress() != null) {
                    // Reconnect attempts start after 10 seconds and repeat every 10 seconds while
                    // a device is still saved.
                    iniciarTimerBluetooth(10000);
                }
            } else if (BluetoothLeService.ACTION_GATT_CONNECTING.equals(action)) {
                Log.i(TAG, "ACTION_GATT_CONNECTING");
                mCurrentState = State.CONNECTING;
                invalidateOptionsMenu();
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                Log.d(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
                // Service discovery, not the connection itself, switches the shown and stored
                // source to Bluetooth and records the connection incident.
                isConnectedTabletGPS = false;
                mApplication.getPreferences().setIsFuenteTablet(false);
                txtFuente.setText(getString(R.string.fuente_gps_bluetooth, mApplication.getPreferences().getDeviceName()));
                guardarIncidente(TipoIncidente.CONEXION_GPS_BLUETOOTH);
                displayGattServices(mBluetoothLeService.getBluetoothGattData());
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                try {
                    String uuidCharacteristic = intent.getStringExtra(BluetoothLeService.EXTRA_UUID_CHAR);
                    byte[] dataRaw = intent.getByteArrayExtra(BluetoothLeService.EXTRA_DATA_RAW);
                    // Only the last three characters of the characteristic UUID select the
                    // message; "202" matches the characteristic enabled in displayGattServices.
                    String sufijoUuid = uuidCharacteristic.substring(uuidCharacteristic.length() - 3);
                    String dataString = new String(dataRaw, StandardCharsets.UTF_8);
                    Log.d(TAG, String.format("Nueva posición bluetooth %s: %s", sufijoUuid, dataString));
                    if (sufijoUuid.equals("202")) {
                        mApplication.getPreferences().setIsFuenteTablet(false);
                        // Each reading restarts the 3 second source timer, so the source stays on
                        // Bluetooth only while readings keep coming.
                        reiniciarTimerPosicion();
                        // The payload is comma-separated latitude, longitude and speed; a short or
                        // malformed payload throws, is logged by the catch below, and that reading
                        // is dropped.
                        String[] values = dataString.split(",");
                        String latitudString = values[0];
                        String longintudString = values[1];
                        double velocidad = Double.parseDouble(values[2]);
                        int signoLatitud = 1;
                        // Latitude holds two digits each for degrees, minutes and seconds, then
                        // the hemisphere letter at index 6. The sign goes on all three parts so
                        // their sum stays on one side of zero: "123045S" gives -12 - 30/60 -
                        // 45/3600 = -12.5125.
                        if (latitudString.substring(6, 7).equalsIgnoreCase("S")) {
                            signoLatitud = -1;
                        }
                        int lat_degrees = Integer.parseInt(latitudString.substring(0, 2)) * signoLatitud;
                        int lat_minutes = Integer.parseInt(latitudString.substring(2, 4)) * signoLatitud;
                        int lat_seconds = Integer.parseInt(latitudString.substring(4, 6)) * signoLatitud;
                        double latitud = convertDegreesMinutesSecondsToDecimal(lat_degrees, lat_minutes, lat_seconds);
                        int signoLongitud = 1;
                        // Longitude uses three degree digits and the letter at index 7: "0771530W"
                        // gives -(77 + 15/60 + 30/3600) = -77.258333.
                        if (longintudString.substring(7, 8).equalsIgnoreCase("W")) {
                            signoLongitud = -1;
                        }
                        int lon_degrees = Integer.parseInt(longintudString.substring(0, 3)) * signoLongitud;
                        int lon_minites = Integer.parseInt(longintudString.substring(3, 5)) * signoLongitud;
                        int lon_seconds = Integer.parseInt(longintudString.substring(5, 7)) * signoLongitud;
                        double longitud = convertDegreesMinutesSecondsToDecimal(lon_degrees, lon_minites, lon_seconds);
                        // Rebroadcast in the form LocalizacionReciver handles, so Bluetooth
                        // readings are evaluated like any other position; the speed is sent
                        // unrounded.
                        Intent locationIntent = new Intent("ACTION_NUEVA_LOCALIZACION");
                        locationIntent.putExtra("latitud", latitud);
                        locationIntent.putExtra("longitud", longitud);
                        locationIntent.putExtra("velocidad", velocidad);
                        sendBroadcast(locationIntent);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "ACTION_DATA_AVAILABLE: ", e);
                }
            }
        }
    };

    private ServiceConnection bluetoothConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            Log.w(TAG, "CONECTANDO: conectarBluetoothLe()");
            // Connects once bound; the outcome is reported through the GATT broadcasts above.
            conectarBluetoothLe();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private void displayGattServices(BluetoothGattService service) {
        if (service == null)
            return;

        // Rebuilds the menu for the connected state.
        invalidateOptionsMenu();
        // Loops through the characteristics of the GATT service.
        if (mBluetoothLeService != null && mBluetoothLeService.getBluetoothGattData() != null) {
            // Notification is enabled only on the characteristic with this fixed UUID, and only if
            // it supports NOTIFY; its readings are handled by the ACTION_DATA_AVAILABLE branch.
            for (final BluetoothGattCharacteristic gattCharacteristic : mBluetoothLeService.getBluetoothGattData().getCharacteristics()) {
                if (gattCharacteristic.getUuid().compareTo(UUID.fromString("2445524d-a526-c174-ab07-afcebbdce202")) == 0) {
                    final int gpsCharaProp = gattCharacteristic.getProperties();
                    if ((gpsCharaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        mNotifyCharacteristic = gattCharacteristic;
                        mBluetoothLeService.setCharacteristicNotification(gattCharacteristic, true);
                    }
                }
            }
        } else {
            Log.e(TAG, "mBluetoothLeService: null or no data");
        }
    }

    private void detenerServicioBluetooth() {
        try {
            // unbindService throws when the connection is not bound, as on repeated disconnects or
            // a destroy without a connection; the exception is only logged.
            unbindService(bluetoothConnection);
        } catch (Exception e) {
            Log.w(TAG, "detenerServicioBluetooth: ", e);
        }
    }

    private void iniciarServicioGps() {
        Intent gpsServiceIntent = new Intent(this, GpsService.class);
        bindService(gpsServiceIntent, usbConnection, BIND_AUTO_CREATE);
    }

    private void detenerServicioGps() {
        unbindService(usbConnection);
    }

    private final ServiceConnection usbConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            usbService = ((GpsService.UsbBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            usbService = null;
        }
    };

    /**
     * Becomes false after 10 seconds without a position; the next position then records
     * COBERTURA_GPS.
     */
    private boolean isPosicionFresca = true;

    private void evaluarLocalizacion(double latitud, double longitud, int velocidad) {
        // For example 12.5, -77.25 at 46 gives "12.500000 -77.250000,46".
        lastLocation = String.format(Locale.US, "%f %f,%d", latitud, longitud, velocidad);
        // The display and the freshness timer update on every position, while route matching below
        // is limited to one position per second.
        pintarInformacionPunto(velocidad);
        reiniciarTimerPosicionFresca();
        long tiempoActual = System.currentTimeMillis();
        // With positions at t, t+400 and t+1100 ms, the first and third are matched and the second
        // only updates the display.
        if (tiempoActual - tiempoUltimoProcesado >= 1000) {
            tiempoUltimoProcesado = tiempoActual;
            Log.i(TAG, "Procesando posición");
            Log.d(TAG, "tiempo: " + DateFormat.format("yyyy-MM-dd hh:mm:ss", System.currentTimeMillis()));
            Log.d(TAG, "latitud: " + latitud);
            Log.d(TAG, "longitud: " + longitud);
            Log.d(TAG, "velocidad: " + velocidad);
            Log.d(TAG, "bateria: " + batteryLevel);
            if (mBluetoothAdapter != null) {
                Log.d(TAG, "bluetooth enabled: " + mBluetoothAdapter.isEnabled());
            }
            // Finds points whose box contains the position, bounds inclusive on both axes, with
            // the lowest orden first.
            RealmResults<Punto> puntos = ruta.getPuntos().where()
                    .lessThanOrEqualTo("latitud1", latitud).and()
                    .greaterThanOrEqualTo("latitud2", latitud).and()
                    .lessThanOrEqualTo("longitud1", longitud).and()
                    .greaterThanOrEqualTo("longitud2", longitud)
                    .sort("orden", Sort.ASCENDING).findAll();
            if (puntos != null && !puntos.isEmpty()) {
                boolean aviso = false;
                boolean siguiente = false;
                // Among warning points only the first (lowest orden) is considered. Among the
                // other points, the first one that esNuevoPunto accepts becomes puntoActual and is
                // saved.
                for (Punto punto : puntos) {
                    int orden = punto.getOrden();
                    Log.d(TAG, punto.toString());
                    if (punto.esAviso()) {
                        if (!aviso) {
                            // A warning starts only when no AvisoTask is running and this point is
                            // not the last one announced. A busy task still marks aviso, so later
                            // warning points in the same box are not tried.
                            if (avisoTask.isLibre() && ordenPunto != orden) {
                                avisoTask = new AvisoTask();
                                avisoTask.execute(punto);
                                ordenPunto = orden;
                            }
                            aviso = true;
                        }
                    } else {
                        if (punto.esNuevoPunto(puntoActual)) {
                            if (!siguiente) {
                                puntoActual = punto;
                                guardarUltimaUbicacion(puntoActual);
                                siguiente = true;
                            }
                        }
                    }
                }
                // Any matched point ends a deviation, and no match starts one.
                cancelarAvisoDesvio();
            } else {
                Log.d(TAG, "punto null");
                lanzarAvisoDesvio();
            }
        }
        // Placed outside the throttle, so the recovery is recorded even for a position the
        // throttle skips.
        if (!isPosicionFresca) {
            guardarIncidente(TipoIncidente.COBERTURA_GPS);
        }
        isPosicionFresca = true;
    }

    private void pintarInformacionPunto(int velocidad) {
        // Skipped when there is no current point or its tipoPunto is "G", which leaves the
        // previous display in place.
        if (puntoActual != null && !puntoActual.getTipoPunto().equalsIgnoreCase("G")) {
            txtDesde.setText(puntoActual.getDesde());
            txtHasta.setText(puntoActual.getHasta());
            txtVelocidad.setText(String.valueOf(velocidad));
            txtVelocidadReferencia.setText(puntoActual.getVelocidadMaximaToString());
            // Every call while over the limit records another EXCESO_VELOCIDAD incident and starts
            // the alarm.
            if (puntoActual.esExcesoVelocidad(velocidad)) {
                guardarIncidente(TipoIncidente.EXCESO_VELOCIDAD);
                ivVelocidad.setImageResource(R.drawable.img_velocidad_excesiva);
                mpAlarma.start();
            } else {
                ivVelocidad.setImageResource(R.drawable.img_velocidad_normal);
            }
        }
    }

    private void guardarUltimaUbicacion(Punto punto) {
        // Reaching the last base ends the route: the saved progress is cleared, FIN_RUTA stores
        // the route log, and the screen returns to route selection.
        if (punto.esUltimaBase()) {
            mApplication.getPreferences().removeRutaId();
            mApplication.getPreferences().removeOrden();
            guardarIncidente(TipoIncidente.FIN_RUTA);
            Intent intent = new Intent(ControlVelocidadActivity.this, SeleccionRutaActivity.class);
            intent.putExtra("EXTRA_BIENVENIDA", false);
            startActivity(intent);
            finish();
        } else {
            // The saved orden is what cargarUltimaUbicacion restores on the next start.
            mApplication.getPreferences().setOrden(punto.getOrden());
        }
    }

    private void cargarUltimaUbicacion() {
        // The route may be missing; cargarRuta() already finishes the activity in that case
        if (ruta == null) {
            return;
        }
        // This is the orden saved by guardarUltimaUbicacion; if no point has it, puntoActual stays
        // null and nothing is painted.
        int puntoId = mApplication.getPreferences().getOrden();
        puntoActual = ruta.getPuntos().where().equalTo("orden", puntoId).findFirst();
        // Shows speed 0 until the first position arrives.
        pintarInformacionPunto(0);
    }

    /**
     * Each incident is written in its own transaction. Any failure, including a null ruta, cancels
     * it, is logged and does not reach the caller.
     */
    private void guardarIncidente(TipoIncidente tipoIncidente) {
        try {
            realm.beginTransaction();
            Incidente incidente = realm.createObject(Incidente.class, Incidente.getNextKey());
            incidente.setDispositivoId(dispositivoId);
            incidente.setRutaId(ruta.getRutaId());
            incidente.setFecha(System.currentTimeMillis());
            incidente.setTipoIncidente(tipoIncidente.key());
            incidente.setIncidente(getString(tipoIncidente.value()));
            Log.e(TAG, "Incidente: " + getString(tipoIncidente.value()));
            // A route end attaches the whole route log and closes the log file. GPS coverage
            // incidents attach the last position instead, as Base64 of a string such as "12.500000
            // -77.250000,46".
            if (tipoIncidente.key() == TipoIncidente.FIN_RUTA.key()) {
                incidente.setLog(Log.getLog());
                Log.finalizarNameLog();
            } else if (tipoIncidente.key() == TipoIncidente.SIN_COBERTURA_GPS.key()
                    || tipoIncidente.key() == TipoIncidente.COBERTURA_GPS.key()) {
                if (lastLocation != null) {
                    incidente.setLog(Base64.encodeToString(lastLocation.getBytes(), Base64.NO_WRAP));
                }
            }
            realm.commitTransaction();
        } catch (Exception e) {
            // Cancelling ensures Realm is not left inside a transaction, where the next
            // beginTransaction would throw.
            if (realm.isInTransaction()) {
                realm.cancelTransaction();
            }
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level at once;
     * batteryLevel is only logged.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            batteryLevel = intent.getIntExtra("level", 0);
        }
    };
    private int batteryLevel;
    /**
     * Set after tablet updates are restarted on a Bluetooth disconnect, so repeated disconnects do
     * not restart them again.
     */
    private boolean isConnectedTabletGPS = false;

    private void registrarEscuchadores() {
        // The location, USB and GATT actions are app-internal, so those receivers are registered
        // as not exported; all four receivers are unregistered in onDestroy.
        IntentFilter localizacionFilter = new IntentFilter();
        localizacionFilter.addAction("ACTION_NUEVA_LOCALIZACION");
        localizacionFilter.addAction("ACTION_START_LOCATION_SERVICE");
        mReciverLocalizacion = new LocalizacionReciver();
        ContextCompat.registerReceiver(this, mReciverLocalizacion, localizacionFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        Log.d(TAG, "LocalizacionReciver => REGISTER");

        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction("USB_PERMISSION_GRANTED");
        usbFilter.addAction("NO_USB");
        usbFilter.addAction("USB_DISCONNECTED");
        usbFilter.addAction("USB_NOT_SUPPORTED");
        usbFilter.addAction("USB_PERMISSION_NOT_GRANTED");
        mReciverUsb = new UsbReciver();
        ContextCompat.registerReceiver(this, mReciverUsb, usbFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        Log.d(TAG, "UsbReciver => REGISTER");

        IntentFilter bluetoothFilter = new IntentFilter();
        bluetoothFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        bluetoothFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        bluetoothFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        bluetoothFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        bluetoothFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTING);
        ContextCompat.registerReceiver(this, mReciverBluetooth, bluetoothFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private void reiniciarTimerPosicion() {
        // Called on each Bluetooth connection and reading. The old Timer is replaced by a new one,
        // which restarts the 3 second countdown; its task runs on the timer thread and only writes
        // the preference.
        if (timerPosicion != null) {
            timerPosicion.cancel();
            timerPosicion = null;
        }
        timerPosicion = new Timer();
        timerPosicion.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.e(TAG, "TIMER DE CAMBIO DE FUENTE");
                mApplication.getPreferences().setIsFuenteTablet(true);
                timerPosicion = null;
            }
        }, 3000);
    }

    private void reiniciarTimerPosicionFresca() {
        if (timerPosicionFresca != null) {
            timerPosicionFresca.cancel();
            timerPosicionFresca = null;
        }
        timerPosicionFresca = new Timer();
        // The Handler is bound to the calling thread, which is the main thread because broadcast
        // receivers call this. The expiry therefore runs there and can touch views and the
        // activity's Realm.
        Handler handler = new Handler();
        timerPosicionFresca.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(() -> {
                    Log.e(TAG, "TIMER DE POSICIÓN FRESCA");
                    isPosicionFresca = false;
                    timerPosicionFresca = null;
                    ivVelocidad.setImageResource(R.drawable.img_velocidad_desconectado);
                    // Records SIN_COBERTURA_GPS once per silence; isPosicionFresca then makes the
                    // next position record the recovery.
                    guardarIncidente(TipoIncidente.SIN_COBERTURA_GPS);
                    mVozService.speak(null, getString(R.string.prompt_incidente_sin_cobertura_gps));
                });
            }
        }, 10000);
    }

    private void iniciarTimerBluetooth(int time) {
        // The timer is created only if none exists, and each call adds its repeating task to it.
        if (timerBT == null) {
            timerBT = new Timer();
        }
        // First attempt after time ms (0 at start, 10000 after a disconnect), then every 10
        // seconds until detenerTimers cancels it.
        timerBT.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Log.e(TAG, "TIMER DE CADA 10 SEGUNDOS");
                iniciarServicioBluetooth();
            }
        }, time, 10000);
    }

    private void detenerTimers() {
        // Each timer is nulled so that later calls create a new one.
        if (timerBT != null) {
            timerBT.cancel();
            timerBT = null;
        }
        if (timerPosicion != null) {
            timerPosicion.cancel();
            timerPosicion = null;
        }
        if (timerPosicionFresca != null) {
            timerPosicionFresca.cancel();
            timerPosicionFresca = null;
        }
    }

    class DesvioTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the deviation timer's daemon thread and speaks through the voice service
            // under the warning title.
            lanzarServicioVoz(getString(R.string.prompt_aviso), getString(R.string.message_desvio));
        }
    }

    private AvisoTask avisoTask;

    /**
     * Shows one warning point for 10 seconds. publishProgress hands the point to onProgressUpdate
     * on the main thread, the background thread sleeps, and onPostExecute then hides the banner.
     */
    private class AvisoTask extends AsyncTask<Punto, Punto, Boolean> {

        @Override
        protected Boolean doInBackground(Punto... puntos) {
            publishProgress(puntos);
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Punto... puntos) {
            Punto punto = puntos[0];
            // Points above SIN_AVISO also get the banner and icon; every warning point is spoken.
            if (punto.getTipoAviso() > TipoAviso.SIN_AVISO.value()) {
                layoutAviso.setVisibility(View.VISIBLE);
                txtAviso.setText(punto.getDesde());
                imgAviso.setImageResource(TipoAviso.getValorById(punto.getTipoAviso()));
            }
            lanzarServicioVoz(getString(R.string.prompt_aviso), punto.getDesde());
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            layoutAviso.setVisibility(View.GONE);
        }

        protected boolean isLibre() {
            // PENDING and FINISHED both count as free; an AsyncTask runs only once, so
            // evaluarLocalizacion creates a new one for each warning.
            return getStatus() != Status.RUNNING;
        }
    }


    private class LocalizacionReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "ACTION_NUEVA_LOCALIZACION":
                    // Speed is rounded up, so 45.2 becomes 46; missing extras read as 0.
                    int velocidad = (int) Math.ceil(intent.getDoubleExtra("velocidad", 0));
                    double latitud = intent.getDoubleExtra("latitud", 0);
                    double longitud = intent.getDoubleExtra("longitud", 0);
                    evaluarLocalizacion(latitud, longitud, velocidad);
                    break;
                case "ACTION_START_LOCATION_SERVICE":
                    // Only records the incident; the source is not changed here.
                    guardarIncidente(TipoIncidente.CONEXION_GPS_TABLET);
                    break;
                default:
                    break;
            }
        }
    }

    private class UsbReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("UsbReciver", "onReceive");
            String action = intent.getAction();
            int codigo;
            switch (action) {
                // Action strings become codes, and the second switch only tells code 0 apart from
                // the other known codes.
                case "USB_PERMISSION_GRANTED": // USB PERMISSION GRANTED
                    codigo = 0;
                    break;
                case "USB_PERMISSION_NOT_GRANTED": // USB PERMISSION NOT GRANTED
                    codigo = 1;
                    break;
                case "NO_USB": // NO USB CONNECTED
                    codigo = 3;
                    break;
                case "USB_DISCONNECTED": // USB DISCONNECTED
                    codigo = 2;
                    break;
                case "USB_NOT_SUPPORTED": // USB NOT SUPPORTED
                    codigo = 4;
                    break;
                default:
                    // Unknown actions leave the source unchanged.
                    codigo = -1;
                    break;
            }
            switch (codigo) {
                case -1:
                    break;
                case 0:
                    // Granted USB permission switches the source to the GPS device and records the
                    // USB connection.
                    mApplication.getPreferences().setIsFuenteTablet(false);
                    txtFuente.setText(R.string.fuente_gps_dispositivo);
                    guardarIncidente(TipoIncidente.CONEXION_GPS_USB);
                    break;
                default:
                    // Every other known USB status falls back to the tablet, which asks for the
                    // location permission again if it is missing.
                    iniciarServicioTablet();
                    break;
            }
        }
    }

    private double convertDegreesMinutesSecondsToDecimal(int degrees, int minutes, int seconds) {
        // Adds the parts exactly as given, so callers put the hemisphere sign on every part; for
        // example 12, 30, 45 gives 12 + 0.5 + 0.0125 = 12.5125.
        double minutesDegree = minutes / 60.0;
        double secondsDegree = seconds / 3600.0;
        return degrees + minutesDegree + secondsDegree;
    }
}
