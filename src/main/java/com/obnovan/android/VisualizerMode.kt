package com.obnovan.android

// Modes de visualiser (nommage FR)
enum class VisualizerMode(val label: String) {
    /**
     * label is the text shown for the mode; SPECTRE shows "Particules".
     */
    BARRES("Barres"),
    ONDES("Ondes"),
    VOIX("Voix"),
    CERCLE("Cercle"),
    SPECTRE("Particules")
}
