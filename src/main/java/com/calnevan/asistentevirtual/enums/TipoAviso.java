/*
 * Maps numeric warning-sign codes to the drawable resources that depict them. Each constant pairs
 * a code, running 0 to 31 without gaps, with a drawable id. SIN_AVISO stands for no sign and
 * carries 0 instead of a drawable. getValorById turns a code into its drawable, and value gives
 * the drawable of a constant already in hand.
 */
package com.calnevan.asistentevirtual.enums;

import com.calnevan.asistentevirtual.R;

public enum TipoAviso {
    SIN_AVISO(0,0),
    BALDEN (1, R.drawable.img_aviso_baldenes),
    CAMINO_SINUOSO (2, R.drawable.img_aviso_camino_sinuoso),
    ZONA_GRANIZO (3, R.drawable.img_aviso_zona_granizo),
    ZONA_ESCOLAR(4, R.drawable.img_aviso_zona_escolar),
    ZONA_DERRUMBES (5, R.drawable.img_aviso_zona_de_derrumbes),
    ZONA_ACCIDENTES (6, R.drawable.img_aviso_zona_de_accidentes),
    TUNEL (7, R.drawable.img_aviso_tunnel),
    ROMPE_MUELLE (8, R.drawable.img_aviso_rompemuelles),
    TERMINA_PAVIMENTO (9, R.drawable.img_aviso_termina_pavimento),
    ZONA_ANIMALES (10, R.drawable.img_aviso_zona_animales),
    REDUCCION_CAMINO_LATERAL (11, R.drawable.img_aviso_reduccion_del_camino_lateral),
    REDUCCION_CAMINO (12, R.drawable.img_aviso_reduccion_del_camino),
    REDUCCION_CAMINO_LATERIAL_IZQUIERDO (13, R.drawable.img_aviso_reduccion_del_camino_lateral_izquierdo),
    PUENTE_ESTRECHO (14, R.drawable.img_aviso_puente_estrecho),
    PROXIMO_CONTROL_VELOCIDAD (15, R.drawable.img_aviso_proximo_control_velocidad),
    PERFIL_IRREGULAR (16, R.drawable.img_aviso_perfil_irregular),
    PENDIENTE_PELIGROSA (17, R.drawable.img_aviso_pendiente_peligrosa),
    PENDIENTE (18, R.drawable.img_aviso_pendiente),
    PARADA_OBLIGATORIA_5_MINUTOS (19, R.drawable.img_aviso_parada_obligatoria_5m),
    HOMBRES_TRABAJANDO(20, R.drawable.img_aviso_hombres_trabajando),
    CURVA_SINUOSA_IZQUIERDA (21, R.drawable.img_aviso_curva_sinuosa_izquierda),
    CURVA_SINUOSA_DERECHA (22, R.drawable.img_aviso_curva_sinuosa_derecha),
    CURVA_IZQUIERDA (23, R.drawable.img_aviso_curva_izquierda),
    CURVA_DERECHA(24,R.drawable.img_aviso_curva_derecha),
    CURVA_CERRADA_IZQUIERDA (25,R.drawable.img_aviso_curva_cerrada_izquierda),
    CURVA_CERRADA_DERECHA (26, R.drawable.img_aviso_curva_cerrada_derecha),
    CONTRA_CURVA_IZQUIERDA (27,R.drawable.img_aviso_contracurva_izquierda),
    CONTRA_CURVA_DERECHA (28,R.drawable.img_aviso_contracurva_derecha),
    ZONA_NEBLINA (29,R.drawable.img_aviso_zona_neblina),
    CURVA_EN_U_DERECHA (30, R.drawable.img_curva_u_derecha),
    CURVA_EN_U_IZQUIERDA (31, R.drawable.img_curva_u_izquierda);


    /**
     * Numeric code that getValorById matches against. Unlike in TipoIncidente, no accessor exposes
     * it.
     */
    private final int id;
    /**
     * Drawable resource id, or 0 for SIN_AVISO.
     */
    private final int valor;

    TipoAviso(int id, int valor) {
        this.id = id;
        this.valor = valor;
    }

    /**
     * Scans every constant in declaration order and returns the drawable of the first one whose
     * code equals id; for example, 7 gives img_aviso_tunnel. Any unknown code, such as 32 or a
     * negative value, falls back to SIN_AVISO's 0, so a 0 result means that no sign matched.
     */
    public static int getValorById(int id) {
        for(TipoAviso e : values()) {
            if(e.id == id) return e.valor;
        }
        return SIN_AVISO.valor;
    }

    public int value() {
        return valor;
    }

}
