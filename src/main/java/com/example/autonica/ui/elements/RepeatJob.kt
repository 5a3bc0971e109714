/*
 * Fires the step callback repeatedly until the calling coroutine is cancelled.
 */
package com.example.autonica.ui.elements

import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.repeatJob(
    repeatDelay: Long,
    repeatStarted: Ref.BooleanRef,
    repeatInterval: Long,
    currentOnStep: State<() -> Unit>
) {
    delay(repeatDelay)
    repeatStarted.element = true
    currentOnStep.value.invoke()
    // With a delay of 400 and an interval of 100, steps fire at 400, 500 and 600 ms.
    while (isActive) {
        delay(repeatInterval)
        currentOnStep.value.invoke()
    }
}
