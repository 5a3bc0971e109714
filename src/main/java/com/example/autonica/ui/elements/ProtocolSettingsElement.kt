package com.example.autonica.ui.elements

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.example.autonica.protocol.ProtocolSettingsManager
import com.example.autonica.xml.XmlElement

/**
 * Special element:
 * - Does not draw any UI.
 * - Loads protocol parameters from the element
 *   into ProtocolSettingsManager.
 */
@Composable
fun ProtocolSettingsElement(
    element: XmlElement,
    modifier: Modifier
) {
    // Keyed on the attributes, so unchanged recompositions skip the reload; the loader takes a
    // list.
    LaunchedEffect(element.attributes) {
        // Reloaded whenever the attributes change
        ProtocolSettingsManager.loadFromElements(listOf(element))
    }
}
