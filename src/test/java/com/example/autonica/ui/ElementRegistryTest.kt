/*
 * Checks that ElementRegistry holds exactly the listed element types and that each renders
 * something while an unknown type renders nothing. A bare ComponentActivity is set up and the
 * stores that elements read are initialized. Then one XmlElement per type, plus "noSuchType", is
 * composed in a Column. Each element's modifier records its type when placed, so the set of placed
 * types shows which ones composed.
 */
package com.example.autonica.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import com.example.autonica.resources.ResourceManager
import com.example.autonica.state.UserTableStore
import com.example.autonica.update.UpdateFileManager
import com.example.autonica.update.UpdateStateStore
import com.example.autonica.xml.XmlElement
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ElementRegistryTest {

    // Every registered type.
    private val types = listOf(
        "button", "galleryTree", "image", "text", "photoButton", "cameraButton", "cameraVideoButton", "videoButton",
        "videoTimer", "oscilloscopeColors", "protocol", "updateFiles", "progressBar", "slider",
        "oscilloscope", "indicator", "controlIndicator", "switchContainer", "container",
        "firmwareVersions", "userTable", "input", "regulatorInfoConfig", "regulatorComInfo",
        "languageMenu", "bluetoothSearch", "warning"
    )

    @Test
    fun everyRegisteredTypeRendersAndAnUnknownTypeRendersNothing() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // These stores are initialized before any element renders, so elements that read them do
        // not fail.
        ResourceManager.initialize(activity)
        UpdateStateStore.initialize(activity)
        UpdateFileManager.initialize(activity)
        UserTableStore.initialize(activity)
        // The list and the registry must match in size, so a type added to one alone fails here.
        assertEquals(types.size, ElementRegistry.count())

        val placed = mutableSetOf<String>()
        // Every element gets the same unit position, size and a single name attribute, so each
        // type renders with its defaults.
        val page = (types + "noSuchType").map { type ->
            XmlElement(type, 0f, 0f, 1f, 1f, mapOf("name" to "test_$type"), emptyList())
        }
        activity.setContent {
            Column {
                page.forEach { element ->
                    ElementRegistry.Render(
                        element = element,
                        modifier = Modifier.size(100.dp, 20.dp).onGloballyPositioned { placed += element.type },
                        elementWidth = 100.dp,
                        elementHeight = 20.dp,
                        onNavigate = {}
                    )
                }
            }
        }
        // Running the main looper until idle performs composition and layout before the placed set
        // is checked.
        shadowOf(Looper.getMainLooper()).idle()

        // An unregistered type composes nothing, so its modifier is never placed.
        assertEquals(types.toSet(), placed)
    }
}
