package com.mireto.app.data

// laporkan langkah ke-(k + 1) dari n
internal fun postStoryStep(onStep: (k: Int, n: Int) -> Unit, k: Int, n: Int) =
    onStep(k + 1, n)
