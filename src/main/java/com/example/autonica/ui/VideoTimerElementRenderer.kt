/*
 * Adapts VideoTimerElement to the three-argument renderer call, so
 * VideoTimerElementRenderer(element, modifier, onNavigate) works like a function; the object keeps
 * no state.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.VideoTimerElement
import com.example.autonica.xml.XmlElement

internal object VideoTimerElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // onNavigate is ignored; the video timer receives only the element and modifier.
        VideoTimerElement(element = element, modifier = modifier)
    }
}
