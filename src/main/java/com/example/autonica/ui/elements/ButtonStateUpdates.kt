/*
 * Applies one incoming byte payload to a button's Compose state. Matching active-state commands
 * set isActive and the active index, matching state commands set the state index, and a radio
 * button may also select its key in its group.
 */
package com.example.autonica.ui.elements

import androidx.compose.runtime.MutableState
import com.example.autonica.commands.ButtonCommand
import com.example.autonica.xml.XmlElement

private fun updateButtonStates(
    data: ByteArray,
    activeStateCommands: List<ButtonCommand?>,
    stateCommands: List<ButtonCommand?>,
    activeStates: List<XmlElement>,
    isActive: MutableState<Boolean>,
    currentActiveStateIndex: MutableState<Int?>,
    buttonType: String,
    radioSelectedStateIndex: Int,
    group: String,
    radioSelectedKey: String,
    currentStateIndex: MutableState<Int>
) {
    // Later matches overwrite earlier ones, so the last match wins; activeStates is read at the
    // same index and must be at least as long as this list.
    activeStateCommands.forEachIndexed { index, command ->
        if (command != null && command.matches(data)) {
            // A missing or unparseable "active" attribute counts as active
            val activeValue = activeStates[index].attributes["active"]
                ?.trim()
                ?.lowercase()
                ?.toBooleanStrictOrNull()
                ?: true
            isActive.value = activeValue
            currentActiveStateIndex.value = index
        }
    }
    stateCommands.forEachIndexed { index, command ->
        if (command != null && command.matches(data)) {
            currentStateIndex.value = index
            // Selection needs both a non-empty group and a non-empty key, so a radio button
            // missing either only updates its own state index.
            if (buttonType == "radio" && index == radioSelectedStateIndex &&
                group.isNotEmpty() && radioSelectedKey.isNotEmpty()
            ) {
                RadioGroupRegistry.select(group, radioSelectedKey)
            }
        }
    }
}
