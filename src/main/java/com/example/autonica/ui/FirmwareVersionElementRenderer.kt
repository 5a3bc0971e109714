/*
 * Adapts FirmwareVersionElement to the three-argument renderer call, so callers can write
 * FirmwareVersionElementRenderer(element, modifier, onNavigate); the object keeps no state and
 * only delegates during composition.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.FirmwareVersionElement
import com.example.autonica.xml.XmlElement

internal object FirmwareVersionElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // onNavigate is ignored; this element receives only the element and modifier.
        FirmwareVersionElement(element = element, modifier = modifier)
    }
}
