package com.mireto.app.call

/** Doodle motifs parsed from [RAW]: each motif is a list of strokes, each stroke a
 *  flat array of x,y coordinates scaled by 1/1000. */
internal object DoodleArt {
    /** The motif table is hidden art: an empty placeholder here. */
    private val RAW: List<String> = emptyList()
    val motifs: List<List<FloatArray>> by lazy {
        RAW.map { motif -> motif.split(*charArrayOf()).map { stroke ->
            stroke.trim().split(*charArrayOf()).filter { it.contains(',') }
                .flatMap { pt -> pt.split(',').map { it.toFloat() / 1000f } }.toFloatArray()
        } }
    }
}
