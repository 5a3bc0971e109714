/*
 * Adapts GalleryTreeElement to the three-argument renderer call used by every renderer object;
 * invoking the stateless object during composition just emits the gallery tree in place.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.ui.elements.GalleryTreeElement
import com.example.autonica.xml.XmlElement

internal object GalleryTreeElementRenderer {
    @Composable
    operator fun invoke(element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit) {
        // onNavigate is ignored; the gallery tree receives only the element and modifier.
        GalleryTreeElement(element = element, modifier = modifier)
    }
}
