/*
 * Holds three composable label lambdas, each showing the text that localized returns for its fixed
 * key. Because of the RowScope receiver, they fit any RowScope content slot, though none of them
 * uses the receiver.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is one shared instance held by this object, and each renders a localized label for a
 * row.
 */
@Suppress("unused")
object BluetoothSearchActionLabels {
    internal val searchLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(localized("bluetooth_search_action_search"))
    }

    internal val identifyLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(localized("bluetooth_search_action_identify"))
    }

    internal val removeLabel: @Composable RowScope.() -> Unit = @Composable {
        Text(localized("bluetooth_search_action_remove"))
    }
}
