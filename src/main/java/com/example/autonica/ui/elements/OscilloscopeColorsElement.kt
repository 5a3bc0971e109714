package com.example.autonica.ui.elements

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.example.autonica.protocol.OscilloscopeSettingsManager
import com.example.autonica.xml.XmlElement

/**
 * Passes the attributes of an XML element to OscilloscopeSettingsManager; draws no UI.
 */
@Composable
fun OscilloscopeColorsElement(
    element: XmlElement,
    modifier: Modifier
) {
    // Keyed on the attributes, so recompositions with equal attributes do not call configure
    // again.
    LaunchedEffect(element.attributes) {
        // Reapplied whenever the attributes change
        OscilloscopeSettingsManager.configure(element.attributes)
    }
}
