package com.calnevan.asistentevirtual;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calnevan.asistentevirtual.adapter.RutaAdapter;
import com.calnevan.asistentevirtual.model.Ruta;

import io.realm.Realm;

/**
 * Lists the routes stored in Realm. A row's button opens ControlVelocidadActivity for that route
 * and closes this screen.
 */
public class SeleccionRutaActivity extends AppCompatActivity {

    private Realm realm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_seleccion_ruta);

        RecyclerView rvRutas = findViewById(R.id.rv_rutas);
        rvRutas.setLayoutManager(new LinearLayoutManager(this));
        RutaAdapter adapter = new RutaAdapter(this);
        rvRutas.setAdapter(adapter);

        // The results stay bound to this instance, so it is closed only in onDestroy.
        realm = Realm.getDefaultInstance();
        adapter.updateData(realm.where(Ruta.class).findAll());

        // Coming back from a finished or missing route sends EXTRA_BIENVENIDA=false.
        if (getIntent().getBooleanExtra("EXTRA_BIENVENIDA", true)) {
            Toast.makeText(this, R.string.message_bienvenida, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

}
