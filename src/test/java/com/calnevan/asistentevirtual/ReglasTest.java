/*
 * Checks the rules behind the app's log file, the Punto and Ruta models, the TipoAviso and
 * TipoIncidente enums and the RMC sentence reader of GpsService, one JUnit test for each. The log
 * test runs against the app's external files folder. The helper builders punto and ruta set only
 * the fields that the model checks read. The route test also traces the box that
 * calcularRadiosPuntos derives from a point's radius, in both hemispheres.
 */
package com.calnevan.asistentevirtual;

import static com.calnevan.asistentevirtual.service.GpsService.parsearRmc;
import static org.junit.Assert.*;

import com.calnevan.asistentevirtual.enums.*;
import com.calnevan.asistentevirtual.model.*;
import com.calnevan.asistentevirtual.util.Log;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import org.junit.Test;

/** Rules of the log, the models, the enums and the NMEA reader. */
public class ReglasTest extends AppTest {

    @Test
    public void log() throws Exception {
        File dir = app.getExternalFilesDir(null), viejo = new File(dir, "v"), nuevo = new File(dir, "n"),
                f = new File(dir, "r.log");
        long dia = 86400000L, ahora = System.currentTimeMillis();
        viejo.createNewFile();
        nuevo.createNewFile();
        // Ages of 11 and 9 days put the two files on either side of the log's cleanup limit, so
        // the first Log.d must delete v and keep n.
        viejo.setLastModified(ahora - 11 * dia);
        nuevo.setLastModified(ahora - 9 * dia);
        Log.setNameLog("r.log");
        Log.d("T", "hola");
        assertFalse(viejo.exists());
        assertTrue(nuevo.exists());
        String texto = new String(Files.readAllBytes(f.toPath()));
        // Expected content: a first line starting with I, then the D entry with a dd/MM/yyyy
        // HH:mm:ss.SSS timestamp, the tag and the message, tab-separated, each line ending in
        // CRLF.
        assertTrue(texto, texto.matches("I\t.*\r\nD\t\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\tT\thola\r\n"));
        // getLog returns that same text Base64-encoded, but with LF line endings.
        assertEquals(texto.replace("\r\n", "\n"), new String(Base64.getDecoder().decode(Log.getLog())));
        // After finalizarNameLog, r.log is gone, a later Log.d does not bring it back, getLog
        // gives null, and exactly one end_<digits>_r.log is left.
        Log.finalizarNameLog();
        Log.d("T", "otra");
        assertFalse(f.exists());
        assertNull(Log.getLog());
        assertEquals(1, dir.list((d, n) -> n.matches("end_\\d+_r\\.log")).length);
    }

    /**
     * Every point built here has a speed limit of 40, the limit the speed checks in punto() are
     * measured against.
     */
    static Punto punto(int orden, String tipo, boolean ultima) {
        Punto p = new Punto();
        p.setOrden(orden);
        p.setTipoPunto(tipo);
        p.setUltimaBase(ultima);
        p.setVelocidadMaxima(40);
        return p;
    }

    @Test
    public void punto() {
        Punto p = punto(2, "B", true);
        // A point counts as new against null and against a point with another order; the same
        // order with another type is not new.
        assertTrue(p.esNuevoPunto(null));
        assertTrue(p.esNuevoPunto(punto(1, "T", false)));
        assertFalse(p.esNuevoPunto(punto(2, "T", false)));
        // esUltimaBase holds only when the type is B and the ultimaBase flag is set.
        assertTrue(p.esUltimaBase());
        assertFalse(punto(2, "T", true).esUltimaBase());
        assertFalse(punto(2, "B", false).esUltimaBase());
        // The limit is exclusive: 41 exceeds 40, and 40 does not.
        assertTrue(p.esExcesoVelocidad(41));
        assertFalse(p.esExcesoVelocidad(40));
    }

    static Ruta ruta(long id, int version) {
        Ruta r = new Ruta();
        r.setRutaId(id);
        r.setVersion(version);
        return r;
    }

    @Test
    public void ruta() {
        Ruta r = ruta(201, 3);
        // equalsId ignores the version, equalsVersion needs both the id and the version to match,
        // and null matches neither.
        assertTrue(r.equalsId(ruta(201, 4)));
        assertFalse(r.equalsId(ruta(202, 3)));
        assertFalse(r.equalsId(null));
        assertTrue(r.equalsVersion(ruta(201, 3)));
        assertFalse(r.equalsVersion(ruta(201, 4)));
        assertFalse(r.equalsVersion(ruta(202, 3)));
        assertFalse(r.equalsVersion(null));
        // Called on a route that has no points yet, where it must not fail.
        r.calcularRadiosPuntos();
        // 111.32 m are 0.001 degrees of latitude; at 60 degrees, 0.002 of longitude.
        for (int s : new int[]{1, -1}) {
            Punto p = new Punto();
            // With s = -1 the point lies at 60 S, 10 W, and latitud1 and longitud1 must still be
            // the smaller bound.
            p.setLatitud(60 * s);
            p.setLongitud(10 * s);
            p.setRadio(111.32);
            r.addPunto(p);
            r.calcularRadiosPuntos();
            assertArrayEquals(new double[]{60 * s - .001, 60 * s + .001, 10 * s - .002, 10 * s + .002},
                    new double[]{p.getLatitud1(), p.getLatitud2(), p.getLongitud1(), p.getLongitud2()}, 1e-9);
        }
        // addPunto appends, and recalculating keeps both points.
        assertEquals(2, r.getPuntos().size());
    }

    @Test
    public void tipos() {
        // Known ids map to resource ids, and an unknown id gives 0.
        assertEquals(R.drawable.img_aviso_zona_escolar, TipoAviso.getValorById(4));
        assertEquals(0, TipoAviso.getValorById(99));
        assertEquals(R.string.prompt_incidente_exceso, TipoIncidente.getValorById(3));
        assertEquals(0, TipoIncidente.getValorById(99));
    }

    @Test
    public void nmea() {
        String rmc = "$GPRMC,1,A,4807.038,N,01131.000,E,10,0,010120,,*";
        // 4807.038 N gives 48 + 7.038/60 = 48.1173 and 01131.000 E gives 11 + 31/60 degrees; 10
        // knots × 1.852 gives 18.52 km/h.
        assertArrayEquals(new double[]{48.1173, 11.5 + 1 / 60.0, 18.52}, parsearRmc(rmc + "1D"), 1e-9);
        // A GNRMC sentence with no checksum is accepted: S and W negate 12 + 5.5/60 and 77 +
        // 1.8/60, and an empty speed field reads as 0.
        assertArrayEquals(new double[]{-12.091666666666667, -77.03, 0},
                parsearRmc("$GNRMC,1,A,1205.5000,S,07701.8000,W,,0,010120,,"), 1e-9);
        // A checksum of 1C where 1D is accepted, a V status and a sentence that is not RMC each
        // give null.
        assertNull(parsearRmc(rmc + "1C"));
        assertNull(parsearRmc(rmc.replace(",A,", ",V,") + "0A"));
        assertNull(parsearRmc("$GPGGA,1"));
    }
}
