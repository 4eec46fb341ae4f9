package com.f66.backrooms.loop;

/**
 * La geometria del giro: un serpentino di stirate, ognuna con un tratto dritto e un raccordo
 * verso la stirata successiva, spostata di J in trasversale.
 *
 *   u = coordinata lungo il rettilineo (P blocchi per stirata)
 *   v = coordinata trasversale
 *   y = quota relativa al pavimento
 */
public final class LoopLayout {

    private LoopLayout() {}

    public static final int S = 9;              // lunghezza del tratto dritto di una stirata
    public static final int C = 3;              // lunghezza del raccordo tra stirate
    public static final int P = S + C;          // passo del rettilineo (12 blocchi)
    public static final int J = 4;              // passo trasversale tra stirate
    public static final int STRETCHES = 4;      // stirate totali

    /** Limiti del recinto entro cui si costruisce. */
    public static final int U_MIN = -2;
    public static final int U_MAX = 45;
    public static final int V_MIN = -2;
    public static final int V_MAX = 14;

    public static final int Y_MIN = -1;                          // sotto il pavimento
    public static final int Y_MAX = 4;                           // soffitto
    public static final int LAMP_A = 1;                          // prima lampada del tratto dritto
    /**
     * This gives 9 - 1 - 1 = 7, so the two lamps sit at w = 1 and w = 7, mirrored within the
     * straight w = 0..8.
     */
    public static final int LAMP_B = S - 1 - LAMP_A;             // seconda, speculare alla prima

    /** Questa cella e dentro il corridoio percorribile? */
    public static boolean interior(int u, int v) {
        if (u < 0) return false;
        // u is non-negative here, so integer division floors. For example, u = 14 gives stretch 1
        // at w = 2, which is on the straight whose centre line is v = 4, so v = 3..5 is interior.
        int s = u / P;                       // indice stirata
        if (s >= STRETCHES) return false;
        int w = u - s * P;                   // posizione in-stirata
        if (w < S) {
            // tratto dritto: |v - s*J| <= 1
            return v >= s * J - 1 && v <= s * J + 1;
        }
        // raccordo: tra la stirata s e la s+1
        if (s >= STRETCHES - 1) return false; // ultima stirata = solo tratto dritto
        // The last stretch has no bend, so u = 45..47 is outside. A bend covers the width of both
        // corridors it joins: for s = 0 that is v = -1..5.
        return v >= s * J - 1 && v <= (s + 1) * J + 1;
    }

    /** La cella del marker. */
    public static boolean marker(int u, int v, int y) {
        return u == -2 && v == -2 && y == 4;
    }

    /** Le fluorescenti: due per tratto dritto, una nel raccordo. */
    public static boolean lamp(int u, int v) {
        if (!interior(u, v)) return false;
        // Bend blocks are w = 9..11. The bend lamp sits at w = 10 and v = s*J + 2, halfway between
        // the corridor lines s*J and s*J + 4.
        int s = u / P, w = u - s * P;
        if (w < S) {
            return v == s * J && (w == LAMP_A || w == LAMP_B);
        }
        // raccordo: una lampada a meta della svolta
        return w == 10 && v == s * J + 2;
    }

    /** La cella della porta. */
    public static boolean door(int u, int v) {
        return u == -1 && v == 0;
    }

    /** Trasforma una coordinata mondo nella profondita locale.
     *  (cx,cz) = origine locale in mondo; (ax,az) = asse di avanzamento. */
    public static double local(double x, double z, int cx, int cz, int ax, int az) {
        // Shifting by half a block mirrors about the centre of the origin block, so that block
        // spans 0..1 for either axis sign. With ax = -1, x = cx + 0.25 gives 0.75.
        return (0.5 + (x - cx - 0.5) * ax + (z - cz - 0.5) * az);
    }

    /** Soglia di salto lungo il rettilineo. */
    public static boolean jump(double u) {
        return u >= 24.0;
    }

    /** Fuori dallo strato: superati tutti i livelli e di nuovo all'inizio del rettilineo. */
    public static boolean out(double u, int laps, int minLaps) {
        return laps >= minLaps && u < 1.0;
    }

    /* Componenti dell'asse trasversale (-az, ax) a partire dall'asse di avanzamento. */
    public static int lx(int az) { return -az; }
    /**
     * This is a quarter turn of the forward axis: forward (1,0) gives lateral (0,1).
     */
    public static int lz(int ax) { return ax; }
}
