/*
 * Supplies a semantics block that sets no properties, for places that require a semantics lambda
 * but should expose nothing.
 */
package com.example.autonica.ui.elements

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

private object ClearSemanticsDefinition : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // Семантика намеренно остаётся пустой.
    }
}
