/*
 * Checks the route selection screen against routes stored through guardarRuta. It shows one list
 * row per route, with its description and version, and tapping a row's load button starts speed
 * control with that route's id and finishes the screen. The welcome toast shows unless the intent
 * sets EXTRA_BIENVENIDA to false.
 */
package com.calnevan.asistentevirtual;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class SeleccionRutaTest extends AppTest {

    /**
     * setup runs create, start and resume, so the list rows and the toast are in place when this
     * returns.
     */
    static SeleccionRutaActivity abrir(Intent i) {
        return Robolectric.buildActivity(SeleccionRutaActivity.class, i).setup().get();
    }

    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void lista() throws Exception {
        guardarRuta(201);
        guardarRuta(202);
        Intent i = new Intent(app, SeleccionRutaActivity.class);
        SeleccionRutaActivity a = abrir(i);
        assertEquals(a.getString(R.string.message_bienvenida), ShadowToast.getTextOfLatestToast());
        RecyclerView rv = a.findViewById(R.id.rv_rutas);
        assertEquals(2, rv.getChildCount());
        // Row 1 holds route 202, as its click passes rutaId 202; row 0 shows version 3.
        View fila = rv.getChildAt(1);
        assertEquals("Arequipa - Yura", texto(fila, R.id.tv_descripcion));
        assertEquals("versión 1", texto(fila, R.id.tv_version));
        assertEquals("versión 3", texto(rv.getChildAt(0), R.id.tv_version));
        fila.findViewById(R.id.btn_cargar).performClick();
        Intent c = shadowOf(a).getNextStartedActivity();
        assertEquals(ControlVelocidadActivity.class.getName(), c.getComponent().getClassName());
        assertEquals(202, c.getLongExtra("rutaId", 0));
        assertTrue(a.isFinishing());

        ShadowToast.reset();
        // The same intent, now with EXTRA_BIENVENIDA false, must show no toast at all.
        abrir(i.putExtra("EXTRA_BIENVENIDA", false));
        assertEquals(0, ShadowToast.shownToastCount());
    }

}
