/*
 * Adapts OscilloscopeColorsElement to the three-argument renderer call, so the object can be
 * invoked like a function; it holds no state and emits only that element.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.OscilloscopeColorsElement
import com.example.autonica.xml.XmlElement

internal object OscilloscopeColorsElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // onNavigate is accepted to fit the shared signature but is not passed on.
        OscilloscopeColorsElement(element = element, modifier = modifier)
    }
}
