package com.f66.backrooms.generator;

/**
 * Generatore che accende le luci del soffitto su una griglia regolare:
 * una lampada a quota {@link #lightY()} su ogni x,z multiplo di
 * {@link #lightSpacing()}.
 */
public interface LightGrid {

    /** Quota Y delle lampade del soffitto; negativa se il livello non ha luci. */
    int lightY();

    /** Passo della griglia: le lampade stanno sui multipli di questo valore in x e z. */
    int lightSpacing();
}
