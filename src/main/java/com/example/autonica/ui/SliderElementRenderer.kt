/*
 * Adapts SliderElement to the shared three-argument renderer call; the object is stateless, and
 * invoking it during composition emits the slider where the caller puts it.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.SliderElement
import com.example.autonica.xml.XmlElement

internal object SliderElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // onNavigate is ignored; the slider receives only the element and modifier.
        SliderElement(element = element, modifier = modifier)
    }
}
