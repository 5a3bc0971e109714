package com.example.autonica.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.autonica.xml.XmlElement

internal object `ComposableSingletons$ElementRegistryKt` {
    /**
     * The lambda_N suffix matches the ElementRegistryLambdaN it calls only here. For example,
     * lambda_2 calls Lambda12, so renumbering either side changes which element a caller renders.
     */
    internal val lambda_1: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda1(element, modifier, onNavigate)
    }

    /**
     * lambda_2 to lambda_9 call ElementRegistryLambda12, then 21 to 27, in that order.
     */
    internal val lambda_2: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda12(element, modifier, onNavigate)
    }

    internal val lambda_3: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda21(element, modifier, onNavigate)
    }

    internal val lambda_4: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda22(element, modifier, onNavigate)
    }

    internal val lambda_5: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda23(element, modifier, onNavigate)
    }

    internal val lambda_6: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda24(element, modifier, onNavigate)
    }

    internal val lambda_7: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda25(element, modifier, onNavigate)
    }

    internal val lambda_8: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda26(element, modifier, onNavigate)
    }

    internal val lambda_9: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda27(element, modifier, onNavigate)
    }

    /**
     * lambda_10 to lambda_19 call ElementRegistryLambda2 to 11, each suffix lower by eight.
     */
    internal val lambda_10: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda2(element, modifier, onNavigate)
    }

    internal val lambda_11: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda3(element, modifier, onNavigate)
    }

    internal val lambda_12: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda4(element, modifier, onNavigate)
    }

    internal val lambda_13: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda5(element, modifier, onNavigate)
    }

    internal val lambda_14: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda6(element, modifier, onNavigate)
    }

    internal val lambda_15: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda7(element, modifier, onNavigate)
    }

    internal val lambda_16: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda8(element, modifier, onNavigate)
    }

    internal val lambda_17: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda9(element, modifier, onNavigate)
    }

    internal val lambda_18: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda10(element, modifier, onNavigate)
    }

    internal val lambda_19: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda11(element, modifier, onNavigate)
    }

    /**
     * lambda_20 to lambda_27 call ElementRegistryLambda13 to 20, each suffix lower by seven.
     * Lambda12 is skipped because lambda_2 already calls it.
     */
    internal val lambda_20: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda13(element, modifier, onNavigate)
    }

    internal val lambda_21: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda14(element, modifier, onNavigate)
    }

    internal val lambda_22: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda15(element, modifier, onNavigate)
    }

    internal val lambda_23: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda16(element, modifier, onNavigate)
    }

    internal val lambda_24: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda17(element, modifier, onNavigate)
    }

    internal val lambda_25: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda18(element, modifier, onNavigate)
    }

    internal val lambda_26: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda19(element, modifier, onNavigate)
    }

    internal val lambda_27: @Composable (XmlElement, Modifier, (String) -> Unit) -> Unit = { element: XmlElement, modifier: Modifier, onNavigate: (String) -> Unit ->
        ElementRegistryLambda20(element, modifier, onNavigate)
    }
}
