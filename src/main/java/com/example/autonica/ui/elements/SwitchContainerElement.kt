/*
 * Shows the children of one "state" child of an XML element at a time, and switches the shown
 * state when a dispatcher message matches that state's command. Each state's command attribute is
 * parsed once per state list, and a state marked default="true" is shown first. Set and clone
 * children are not rendered.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.autonica.commands.ButtonCommandDispatcher
import com.example.autonica.ui.XmlElementHost
import com.example.autonica.xml.XmlElement
import kotlinx.coroutines.flow.collectLatest

@Composable
fun SwitchContainerElement(
    element: XmlElement,
    modifier: Modifier,
    onNavigate: (String) -> Unit,
) {
    val states = remember(element) { element.children.filter { it.type == "state" } }

    val commands = remember(states) {
        states.map { stateElement ->
            val command = stateElement.attributes["command"]
            ButtonCommandDispatcher.parse(command)
        }
    }

    // This yields -1 when no state is marked default, so nothing is drawn until a message matches;
    // with several defaults the first one wins.
    val defaultStateIndex = remember(states) {
        states.indexOfFirst { stateElement ->
            stateElement.attributes["default"]
                ?.trim()
                ?.lowercase()
                ?.toBooleanStrictOrNull() == true
        }
    }

    // Keyed on element alone, so the index survives recomposition but resets to the default when a
    // different element is passed.
    var activeStateIndex by remember(element) { mutableIntStateOf(defaultStateIndex) }

    // Switch to the first state whose command matches an incoming message.
    LaunchedEffect(states, commands) {
        if (states.isEmpty()) return@LaunchedEffect
        // collectLatest cancels the handling of a previous event when a new one arrives; null
        // entries from parse never match.
        ButtonCommandDispatcher.incoming.collectLatest { event ->
            val matchIndex = commands.indexOfFirst { runtimeTrigger ->
                runtimeTrigger?.matches(event) == true
            }
            if (matchIndex >= 0 && matchIndex != activeStateIndex) {
                activeStateIndex = matchIndex
            }
        }
    }

    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        val activeIndex = activeStateIndex
        if (activeIndex in states.indices) {
            // key discards the previous state's composed children when the index changes, so their
            // remembered values are not reused.
            key(activeIndex) {
                val stateElement = states[activeIndex]
                stateElement.children
                    .filter { child -> child.type != "set" && child.type != "clone" }
                    .forEach { child ->
                        XmlElementHost(
                            element = child,
                            modifier = Modifier.fillMaxSize(),
                            onNavigate = onNavigate,
                        )
                    }
            }
        }
    }
}
