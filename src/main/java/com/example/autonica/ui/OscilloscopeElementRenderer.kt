/*
 * Adapts OscilloscopeElement to the three-argument renderer call; all three arguments go through
 * unchanged, so any String the element hands to onNavigate reaches the caller's callback as is.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.OscilloscopeElement
import com.example.autonica.xml.XmlElement

internal object OscilloscopeElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // Passes onNavigate through, one of the few entries that can trigger navigation.
        OscilloscopeElement(element = element, modifier = modifier, onNavigate = onNavigate)
    }
}
