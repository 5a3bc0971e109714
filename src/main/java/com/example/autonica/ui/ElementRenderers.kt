/*
 * Collects one Compose renderer per page element type, each as a field of a single object. Every
 * field has the same function type, taking the parsed element, a modifier and a navigation
 * callback. A registry can therefore keep and call all of them the same way, whether or not a
 * renderer navigates. Each field holds one lambda, created when the object is first accessed, so
 * every read returns the same instance.
 */
package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.xml.XmlElement

internal object ElementRenderers {
    /**
     * Each field is named after the element type ElementRegistry registers it for, and calls the
     * renderer object of the element it renders.
     */
    internal val button: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ButtonElementRenderer(element, modifier, onNavigate)
    }

    /**
     * Hands all three arguments to GalleryTreeElementRenderer unchanged. Whether the callback is
     * used is decided in that renderer.
     */
    internal val galleryTree: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        GalleryTreeElementRenderer(element, modifier, onNavigate)
    }

    /**
     * Passes element, modifier and callback to ImageElementRenderer in the order the function type
     * declares them.
     */
    internal val image: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ImageElementRenderer(element, modifier, onNavigate)
    }

    internal val text: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        TextElementRenderer(element, modifier, onNavigate)
    }

    internal val photoButton: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        PhotoButtonElementRenderer(element, modifier, onNavigate)
    }

    /**
     * The callback passed here stops at CameraButtonElementRenderer, which calls
     * CameraButtonElement without it.
     */
    internal val cameraButton: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        CameraButtonElementRenderer(element, modifier, onNavigate)
    }

    /**
     * The callback is dropped here as well, because CameraVideoButtonElementRenderer does not
     * forward it.
     */
    internal val cameraVideoButton: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        CameraVideoButtonElementRenderer(element, modifier, onNavigate)
    }

    internal val videoButton: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        VideoButtonElementRenderer(element, modifier, onNavigate)
    }

    internal val videoTimer: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        VideoTimerElementRenderer(element, modifier, onNavigate)
    }

    /**
     * oscilloscopeColors is a separate type from oscilloscope below, and each has its own renderer
     * object.
     */
    internal val oscilloscopeColors: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        OscilloscopeColorsElementRenderer(element, modifier, onNavigate)
    }

    /**
     * Named protocol, the same type that loadPage searches for to feed ProtocolSettingsManager, so
     * one page element both renders and supplies settings.
     */
    internal val protocol: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ProtocolSettingsElementRenderer(element, modifier, onNavigate)
    }

    /**
     * loadPage reads this same type for UpdateFileSettingsManager before the page composes, so
     * those settings are loaded by the time this renderer runs.
     */
    internal val updateFiles: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        UpdateFilesElementRenderer(element, modifier, onNavigate)
    }

    internal val progressBar: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ProgressBarElementRenderer(element, modifier, onNavigate)
    }

    internal val slider: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        SliderElementRenderer(element, modifier, onNavigate)
    }

    internal val oscilloscope: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        OscilloscopeElementRenderer(element, modifier, onNavigate)
    }

    internal val indicator: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        IndicatorElementRenderer(element, modifier, onNavigate)
    }

    /**
     * ControlIndicatorElementRenderer drops the callback as well.
     */
    internal val controlIndicator: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ControlIndicatorElementRenderer(element, modifier, onNavigate)
    }

    /**
     * switchContainer is distinct from container: it calls SwitchContainerElementRenderer, not
     * ContainerElementRenderer.
     */
    internal val switchContainer: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        SwitchContainerElementRenderer(element, modifier, onNavigate)
    }

    /**
     * The callback reaches ContainerElement through ContainerElementRenderer.
     */
    internal val container: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ContainerElementRenderer(element, modifier, onNavigate)
    }

    /**
     * The field name firmwareVersions differs from the renderer name
     * FirmwareVersionElementRenderer. The registered type follows the field name.
     */
    internal val firmwareVersions: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        FirmwareVersionElementRenderer(element, modifier, onNavigate)
    }

    internal val userTable: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        UserTableElementRenderer(element, modifier, onNavigate)
    }

    /**
     * The field name input differs from the renderer name TextInputElementRenderer. The registered
     * type follows the field name.
     */
    internal val input: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        TextInputElementRenderer(element, modifier, onNavigate)
    }

    /**
     * regulatorInfoConfig and regulatorComInfo below are separate types with separate renderer
     * objects.
     */
    internal val regulatorInfoConfig: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        RegulatorInfoConfigElementRenderer(element, modifier, onNavigate)
    }

    internal val regulatorComInfo: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        RegulatorComInfoElementRenderer(element, modifier, onNavigate)
    }

    internal val languageMenu: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        LanguageMenuElementRenderer(element, modifier, onNavigate)
    }

    /**
     * BluetoothSearchElementRenderer drops the callback, so the search element gets no navigation
     * through this path.
     */
    internal val bluetoothSearch: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        BluetoothSearchElementRenderer(element, modifier, onNavigate)
    }

    internal val warning: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        WarningWindowElementRenderer(element, modifier, onNavigate)
    }
}
