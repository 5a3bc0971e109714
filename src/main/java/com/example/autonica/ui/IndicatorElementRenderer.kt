/*
 * Adapts IndicatorElement to the shared three-argument renderer call; the object is stateless, and
 * invoking it during composition emits the indicator at the caller's position.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.IndicatorElement
import com.example.autonica.xml.XmlElement

internal object IndicatorElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // onNavigate is ignored; the indicator receives only the element and modifier.
        IndicatorElement(element = element, modifier = modifier)
    }
}
