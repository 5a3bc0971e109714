/*
 * Adapts ControlIndicatorElement to the shared three-argument renderer signature, so
 * ElementRenderers can store it with the other renderers.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.ControlIndicatorElement
import com.example.autonica.xml.XmlElement

internal object ControlIndicatorElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // onNavigate is ignored; this element receives only the element and modifier.
        ControlIndicatorElement(element = element, modifier = modifier)
    }
}
