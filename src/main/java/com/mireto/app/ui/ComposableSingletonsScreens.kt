package com.mireto.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Content lambdas of the screens, wrapped once so they can be reused across recompositions.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsScreens {
    /**
     * Each key must stay unique and unchanged, because the runtime matches the lambda's group by
     * it; false means the instance does not track its own reads.
     */
    val lambda1 = composableLambdaInstance(-146907651, false,
        `ComposableSingletons$ScreensKt$1`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Function3 entries take a RowScope receiver, so they can fill only Row-scoped content slots.
     */
    val lambda2 = composableLambdaInstance(592060285, false,
        `ComposableSingletons$ScreensKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    val lambda3 = composableLambdaInstance(2049938796, false,
        `ComposableSingletons$ScreensKt$4`.INSTANCE) as Function2<Composer, Int, Unit>

    val lambda4 = composableLambdaInstance(1957867733, false,
        `ComposableSingletons$ScreensKt$5`.INSTANCE) as Function2<Composer, Int, Unit>

    val lambda5 = composableLambdaInstance(503243195, false,
        `ComposableSingletons$ScreensKt$6`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    val lambda6 = composableLambdaInstance(-267490371, false,
        `ComposableSingletons$ScreensKt$7`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>

    val lambda7 = composableLambdaInstance(-393531070, false,
        `ComposableSingletons$ScreensKt$8`.INSTANCE) as Function2<Composer, Int, Unit>

    val lambda8 = composableLambdaInstance(1233824979, false,
        `ComposableSingletons$ScreensKt$9`.INSTANCE) as Function2<Composer, Int, Unit>

    val lambda9 = composableLambdaInstance(765334774, false,
        `ComposableSingletons$ScreensKt$10`.INSTANCE) as Function2<Composer, Int, Unit>

    /**
     * Field numbers do not follow the wrapped instance numbers; this one wraps $2.
     */
    val lambda10 = composableLambdaInstance(583335864, false,
        `ComposableSingletons$ScreensKt$2`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
}
