/*
 * Adapts ProgressBarElement to the three-argument renderer call, letting callers invoke the
 * stateless object like a function from composition to emit the progress bar.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.ProgressBarElement
import com.example.autonica.xml.XmlElement

internal object ProgressBarElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // onNavigate is ignored; the progress bar is given no navigation callback.
        ProgressBarElement(element = element, modifier = modifier)
    }
}
