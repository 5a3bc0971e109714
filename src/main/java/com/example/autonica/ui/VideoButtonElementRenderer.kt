/*
 * Adapts VideoButtonElement to the shared three-argument renderer call; the object holds no state,
 * and invoking it during composition emits the video button in place.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.VideoButtonElement
import com.example.autonica.xml.XmlElement

internal object VideoButtonElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // onNavigate is ignored; the video button receives only the element and modifier.
        VideoButtonElement(element = element, modifier = modifier)
    }
}
