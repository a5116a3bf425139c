package com.mireto.app.ui

/** Enlem/boylam konumu. */
data class Here(val lat: Double, val lng: Double)
