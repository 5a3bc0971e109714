/*
 * Fits the Bluetooth search element to the shared signature of element, modifier and navigation
 * callback, so ElementRenderers can store it with the other renderers.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.BluetoothSearchElement
import com.example.autonica.xml.XmlElement

internal object BluetoothSearchElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // onNavigate is ignored; Bluetooth search receives only the element and modifier.
        BluetoothSearchElement(element = element, modifier = modifier)
    }
}
