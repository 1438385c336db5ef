/*
 * Decides at start-up whether the app may run and which screen comes next. After the phone-state
 * permission is requested, onPostCreate checks the store page for a newer version when online,
 * then asks whether to resume a saved route. actualizarRutas then branches. Online, it gets a
 * messaging token, asks the server to authorize the device by IMEI, and ActualizarRutaTask syncs
 * the company's routes into Realm. Offline, it authorizes from the cached Dispositivo. Each path
 * ends in a denial dialog, a toast, or a move to route selection or speed control.
 */
package com.calnevan.asistentevirtual;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.calnevan.asistentevirtual.configuracion.AsistenteVirtual;
import com.calnevan.asistentevirtual.custom.ConfirmDialog;
import com.calnevan.asistentevirtual.custom.MessageDialog;
import com.calnevan.asistentevirtual.data.ObjectResponse;
import com.calnevan.asistentevirtual.model.Compania;
import com.calnevan.asistentevirtual.model.Dispositivo;
import com.calnevan.asistentevirtual.model.Ruta;
import com.calnevan.asistentevirtual.util.AppUtil;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import retrofit2.Call;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity
{

    private final String TAG = SplashActivity.class.getName();
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final int REQUEST_READ_PHONE_STATE = 0;

    /**
     * Checked by actualizarRutas, which stops silently while this permission is missing.
     */
    private final String[] PERMISSIONS_READ_PHONE_STATE = {Manifest.permission.READ_PHONE_STATE};
    /**
     * Main-thread Realm opened in onCreate and closed in onDestroy; the Retrofit callbacks use it,
     * while ActualizarRutaTask opens its own because a Realm instance is confined to the thread
     * that opened it.
     */
    private Realm realm;
    /**
     * Filled by makeGooglePlayServicesAvailable once the instance-id task succeeds, and sent with
     * the authorization call in cargarRutaDesdeServicio.
     */
    private String token_device = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Opened before anything else so every later step in this activity can read or write the
        // cached device.
        realm = Realm.getDefaultInstance();
        requestPermissionsPhoneState();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // Offline there is no store page to check, so the flow goes straight to the saved-route
        // question.
        if (AppUtil.isOnline(this))
            verificarVersion();
        else
            verificarEstadoDelRecorrido();
    }

    private void makeGooglePlayServicesAvailable()
    {
        // Each failure branch still calls cargarRutaDesdeServicio, so authorization goes ahead
        // with whatever token_device already holds.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this).addOnCompleteListener(task ->
        {
            if (!task.isSuccessful())
            {
                Log.w(TAG, "getInstanceId failed", task.getException());
                cargarRutaDesdeServicio();
                return;
            }

            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(instanceIdTask ->
            {
                if (!instanceIdTask.isSuccessful()) {
                    Log.w(TAG, "getInstanceId failed", instanceIdTask.getException());
                    cargarRutaDesdeServicio();
                    return;
                }

                // The token is kept in the field rather than passed along, because
                // cargarRutaDesdeServicio reads it from there.
                token_device = Objects.requireNonNull(instanceIdTask.getResult()).getToken();
                String msg = getString(R.string.msg_token_fmt, token_device);
                Log.d(TAG, msg);

                cargarRutaDesdeServicio();
            });
        });
    }

    private void verificarVersion()
    {
        // The page fetch runs off the main thread; onPostExecute then receives the scraped
        // version, or null, on the UI thread.
        new AsyncTask()
        {
            @Override
            protected Object doInBackground(Object[] objects)
            {
                try
                {
                    // The 5000 ms timeout bounds the wait; a timeout or any other IOException
                    // lands in the catch and yields null.
                    Document doc = Jsoup.connect
                    ("https://play.google.com/store/apps/details?id=com.calnevan.asistentevirtual&hl=es")
                    .timeout(5000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com")
                    .get();

                    Element version = doc.select(
                            "div.hAyfc:nth-child(4) > span:nth-child(2) > div:nth-child(1) > span:nth-child(1)")
                            .first();
                    // A page without the version goes on as an unreachable store does.
                    if (version == null)
                        return null;
                    final String newVersion = version.ownText();
                    Log.d(TAG, "App version in google play: " + newVersion);

                    return newVersion;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Object o)
            {
                // The check is a case-insensitive inequality against the literal "1.6.1", so any
                // store text that differs opens the update dialog. A null result (no page, or no
                // version on it) skips the dialog.
                if (o != null && !o.toString().equalsIgnoreCase("1.6.1"))
                {
                    MessageDialog messageDialog = MessageDialog.newInstance(
                            getString(R.string.app_name),
                            getString(R.string.message_update));
                    messageDialog.setOnClickAceptarListener(view ->
                    {
                        // Opens the store listing and closes the splash, so the route flow never
                        // starts on this path.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.calnevan.asistentevirtual")));
                        finish();
                    });
                    messageDialog.show(getSupportFragmentManager());
                }
                else
                    verificarEstadoDelRecorrido();
            }
        }.execute();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pairs with getDefaultInstance in onCreate.
        realm.close();
    }

    private void cargarRutaDesdeServicio()
    {
        String imei = AppUtil.getImei(this);
        // The IMEI goes as a plain-text body; the fixed strings and the token go as the remaining
        // arguments of autorizar.
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), imei);
        AsistenteVirtual.getInstance().getCalnevanApi().autorizar(body, "ASISTENTE_VIRTUAL", "android",token_device)
        .enqueue(new retrofit2.Callback<ObjectResponse<Dispositivo>>()
        {
            @Override
            public void onResponse(Call<ObjectResponse<Dispositivo>> call,
                                   Response<ObjectResponse<Dispositivo>> response)
            {
                switch (response.code())
                {
                    // On 200 the returned device is cached in Realm and its id and company go to
                    // preferences before the route sync starts. Any exception here is only
                    // printed, so no next screen is opened.
                    case 200:
                        try
                        {
                            Dispositivo dispositivo = response.body().getResultado();

                            realm.beginTransaction();
                            realm.insertOrUpdate(dispositivo);
                            realm.commitTransaction();

                            AsistenteVirtual.getInstance().getPreferences().setDispositivoId(dispositivo.getDispositivoId());
                            AsistenteVirtual.getInstance().getPreferences().setCompania(dispositivo.getCompania());

                            new ActualizarRutaTask().execute(dispositivo);
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }
                        break;

                    // Deleting the cached device means a later offline start also fails the null
                    // check in cargarRutaDesdeMemoria and shows the same denial.
                    case 401:
                        try
                        {
                            Dispositivo dispositivo = realm
                                    .where(Dispositivo.class)
                                    .equalTo("imei", imei)
                                    .findFirst();
                            if (dispositivo != null)
                            {
                                realm.beginTransaction();
                                dispositivo.deleteFromRealm();
                                realm.commitTransaction();
                            }
                        }
                        catch (Exception ex)
                        {
                            ex.printStackTrace();
                        }

                        mostrarAutorizacionDenegada(imei);
                        break;

                    // Other status codes only produce a toast, and the splash stays where it is.
                    default:
                        showResponseError(response);
                        break;
                }
            }

            @Override
            public void onFailure(Call<ObjectResponse<Dispositivo>> call, Throwable ex)
            {
                showMessage(ex.getMessage());
            }
        });
    }

    private void cargarRutaDesdeMemoria()
    {
        try
        {
            String imei = AppUtil.getImei(this);
            Dispositivo dispositivo = realm
                    .where(Dispositivo.class)
                    .equalTo("imei", imei)
                    .findFirst();
            // Offline, the device passes only if a cached record with this IMEI exists and its
            // contract is current.
            if (dispositivo == null || !dispositivo.isContratoVigente())
                mostrarAutorizacionDenegada(imei);
            else
            {
                // Only the device id is refreshed here; the company stored by an earlier online
                // run is left as it was.
                AsistenteVirtual.getInstance().getPreferences().setDispositivoId(dispositivo.getDispositivoId());
                showActivitySeleccionOrControl();
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void verificarEstadoDelRecorrido()
    {
        // A rutaId of 0 means no route is in progress, so there is nothing to ask;
        // showActivitySeleccionOrControl uses the same rule.
        if (AsistenteVirtual.getInstance().getPreferences().getRutaId() == 0)
            actualizarRutas();
        else
        {
            ConfirmDialog fragment = ConfirmDialog.newInstance(
                    getString(R.string.title_continuar_ruta),
                    getString(R.string.message_continuar_ruta),
                    new ConfirmDialog.ConfirmDialogListener()
                    {
                        @Override
                        public void onConfirmDialogPositive(ConfirmDialog confirmDialog)
                        {
                            actualizarRutas();
                        }

                        @Override
                        public void onConfirmDialogNegative(ConfirmDialog confirmDialog)
                        {
                            // Declining clears the saved route and its order, so after the sync
                            // rutaId is 0 and route selection opens instead of speed control.
                            AsistenteVirtual.getInstance().getPreferences().removeRutaId();
                            AsistenteVirtual.getInstance().getPreferences().removeOrden();

                            actualizarRutas();
                        }
                    });

            // With no way to cancel, one of the two buttons must be pressed, and both continue to
            // actualizarRutas.
            fragment.setCancelable(false);
            fragment.show(getSupportFragmentManager());
        }
    }

    private void actualizarRutas()
    {
        // Returning here leaves the flow paused until onRequestPermissionsResult restarts it from
        // onPostCreate.
        if (!AppUtil.hasPermissions(this, PERMISSIONS_READ_PHONE_STATE))
            return;

        if (AppUtil.isOnline(this))
            makeGooglePlayServicesAvailable();
        else
            cargarRutaDesdeMemoria();
    }

    /**
     * Muestra un alert informando que la autorizacion ha sido denegada
     */
    private void mostrarAutorizacionDenegada(String imei)
    {
        Bundle bundle = new Bundle();
        String message = String.format(
                getString(R.string.message_dispositivo_no_autorizado),
                imei);

        bundle.putString("TITLE", getString(R.string.title_atencion));
        // Html.fromHtml renders any markup in the formatted resource text, which has the IMEI
        // inserted, before it goes into the dialog.
        bundle.putCharSequence("MESSAGE", Html.fromHtml(message));

        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(bundle);
        // Accepting the denial closes the activity, so an unauthorized device never reaches the
        // route screens.
        dialog.setOnClickAceptarListener(view -> finish());

        dialog.show(getSupportFragmentManager());
    }

    /**
     * Runs the route sync on a worker thread. Each stored route's description is published to
     * onProgressUpdate as a toast, and onPostExecute moves on only if the whole sync succeeded.
     */
    private class ActualizarRutaTask extends AsyncTask<Dispositivo, String, Boolean>
    {
        @Override
        protected void onProgressUpdate(String... values)
        {
            super.onProgressUpdate(values);
            // Always a single value: the description published after each route is stored.
            String ruta = values[0];
            String message = getString(R.string.message_cargado, ruta);
            showMessage(message);
        }

        @Override
        protected Boolean doInBackground(Dispositivo... dispositivos)
        {
            boolean success = false;
            Dispositivo dispositivo = dispositivos[0];
            // The filter sends a Compania holding only the device's company id, together with
            // estado 1.
            Compania compania = new Compania();
            compania.setCompaniaId(dispositivo.getCompaniaId());

            HashMap<String, Object> params = new HashMap<>();
            params.put("compania", compania);
            params.put("estado", 1);

            // Opened on the worker thread because the activity's Realm cannot be used from here;
            // the finally block closes it on every path.
            Realm realm = Realm.getDefaultInstance();

            try
            {
                Call<ObjectResponse<ArrayList<Ruta>>> call = AsistenteVirtual.getInstance()
                        .getCalnevanApi()
                        .consultarRutas(params);
                Response<ObjectResponse<ArrayList<Ruta>>> response = call.execute();

                // A failed list request leaves success false, so onPostExecute starts no activity.
                if (!response.isSuccessful())
                    showResponseError(response);
                else
                {
                    try
                    {
                        RealmResults<Ruta> rutasLocales = realm
                                .where(Ruta.class)
                                .equalTo("compania.companiaId", dispositivo.getCompaniaId())
                                .findAll();

                        ArrayList<Ruta> rutasServicio = response.body().getResultado();
                        // A detached copy, so removing matched entries shrinks only this list.
                        // Whatever remains afterwards is the set of local routes the server no
                        // longer lists.
                        List<Ruta> copiasLocales = realm.copyFromRealm(rutasLocales);
                        boolean cargarSuccess = true;

                        for (Ruta rutaServicio : rutasServicio)
                        {
                            // Example: server ids 1, 2, 3 and local ids 2 (same version) and 4.
                            // Route 1 has no match and is downloaded. Route 2 matches with an
                            // equal version, so it is skipped and dropped from the copies. Route 3
                            // is downloaded. Route 4 is left in copiasLocales and is deleted
                            // below.
                            boolean cargar = true;

                            for (int i = 0; i < copiasLocales.size(); i++)
                            {
                                Ruta rutaLocal = copiasLocales.get(i);
                                if (rutaLocal.equalsId(rutaServicio))
                                {
                                    cargar = !rutaLocal.equalsVersion(rutaServicio);
                                    // Removing the match stops it from being deleted below; the
                                    // break is needed because the indices shift after the removal.
                                    copiasLocales.remove(i);
                                    break;
                                }
                            }
                            if (cargar)
                            {
                                HashMap<String, Object> paramsRuta = new HashMap<>();
                                Call<ObjectResponse<Ruta>> callRuta = AsistenteVirtual.getInstance()
                                        .getCalnevanApi()
                                        .obtenerRuta(rutaServicio.getRutaId(), paramsRuta);

                                Response<ObjectResponse<Ruta>> responseRuta = callRuta.execute();
                                // A single failed route download marks the whole sync
                                // unsuccessful, but the other routes are still downloaded and
                                // stale ones still deleted.
                                if (!responseRuta.isSuccessful())
                                {
                                    showResponseError(responseRuta);
                                    cargarSuccess = false;
                                }
                                else
                                {
                                    Ruta ruta = responseRuta.body().getResultado();
                                    // Runs before storing, so the saved route already has its
                                    // point radii worked out.
                                    ruta.calcularRadiosPuntos();
                                    realm.beginTransaction();
                                    realm.insertOrUpdate(ruta);
                                    realm.commitTransaction();
                                    publishProgress(ruta.getDescripcion());
                                }
                            }
                        }
                        for (Ruta rutaLocal : copiasLocales)
                        {
                            // The detached copy cannot be deleted, so the managed object with the
                            // same rutaId is looked up in the live results and deleted instead.
                            Ruta ruta = rutasLocales.where().equalTo("rutaId", rutaLocal.getRutaId()).findFirst();
                            realm.beginTransaction();
                            ruta.deleteFromRealm();
                            realm.commitTransaction();
                        }

                        success = cargarSuccess;
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
            finally
            {
                realm.close(); //IMPORTANTE!
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            super.onPostExecute(success);
            // Success is true only when the list loaded and every changed route downloaded.
            // Otherwise the activity stays open with the error toasts already shown.
            if (success)
                showActivitySeleccionOrControl();
        }
    }

    private void showResponseError(Response response)
    {
        String message;
        // A JSON error body carries the server's own message; otherwise, or with no content type,
        // 404 gets a localized text and other codes use the HTTP reason phrase.
        if (response.errorBody().contentType() != null
                && response.errorBody().contentType().subtype().equals("json"))
        {
            ObjectResponse objectResponse = ObjectResponse.fromResponseBody(response.errorBody());
            message = objectResponse.getMensaje();
            Log.d("SplashActivity", "Proceso");
        }
        else
            message = response.code() != 404 ? response.message() : getString(R.string.message_not_found);

        showMessage(message);
    }

    private void showMessage(String message)
    {
        // Uses the application context so the toast does not hold on to this activity. Posted to
        // the UI thread, since ActualizarRutaTask reaches this from its worker thread.
        runOnUiThread(() -> Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show());
    }


    private void showActivitySeleccionOrControl()
    {
        Intent intent;
        // May already have been cleared by the negative answer in verificarEstadoDelRecorrido.
        long rutaId = AsistenteVirtual.getInstance().getPreferences().getRutaId();

        // A saved route goes straight to speed control with its id as an extra; otherwise the user
        // picks one.
        if (rutaId == 0)
            intent = new Intent(this, SeleccionRutaActivity.class);
        else
        {
            intent = new Intent(this, ControlVelocidadActivity.class);
            intent.putExtra("rutaId", rutaId);
        }
        startActivity(intent);
        // Finishing keeps the splash from staying on the back stack.
        finish();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_PHONE_STATE)
        {
            // On a grant, calling onPostCreate again reruns the whole start-up flow, this time
            // past the permission check. A denial, or an empty result from an interrupted request,
            // closes the activity.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                onPostCreate(null);
            else
                finish();
        }
    }

    private boolean requestPermissionsPhoneState()
    {
        // Before Android M the permission is granted at install, so there is nothing to ask for at
        // runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            return true;

        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE))
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);
        else
            requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_READ_PHONE_STATE);

        // False means the request is still pending, and its answer arrives in
        // onRequestPermissionsResult.
        return false;
    }
}
