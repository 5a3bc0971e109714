/*
 * Composable that emits no UI and hands its XML element to UpdateFileSettingsManager as a side
 * effect.
 */
package com.example.autonica.ui.elements

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.example.autonica.update.UpdateFileSettingsManager
import com.example.autonica.xml.XmlElement

@Composable
fun UpdateFilesElement(
    element: XmlElement,
    modifier: Modifier
) {
    val attributes = element.attributes

    // Keyed on the attributes, so the load reruns only when they differ between recompositions.
    LaunchedEffect(attributes) {
        UpdateFileSettingsManager.loadFromElement(element)
    }
}
