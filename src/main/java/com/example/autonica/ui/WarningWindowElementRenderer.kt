/*
 * Adapts WarningWindowElement to the three-argument renderer call, handing element, modifier and
 * onNavigate through unchanged, so the caller's callback receives exactly the String the window
 * emits.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.WarningWindowElement
import com.example.autonica.xml.XmlElement

internal object WarningWindowElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // Forwards onNavigate, so the warning window can trigger navigation with a string.
        WarningWindowElement(element = element, modifier = modifier, onNavigate = onNavigate)
    }
}
