/*
 * Two composables share RegulatorComState: one feeds it and one draws it.
 * RegulatorInfoConfigElement passes the XML attributes to the state and forwards matching incoming
 * frames to receive. RegulatorComInfoElement observes the resulting packet and shows a summary row
 * above detail lines. Each line is a copy of the first "text" child with new displayed text, and
 * nothing is drawn until both a packet and that template exist.
 */
package com.example.autonica.ui.elements

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.times
import com.example.autonica.commands.ButtonCommandDispatcher
import com.example.autonica.commands.CommandManager
import com.example.autonica.language.LanguageManager
import com.example.autonica.xml.XmlElement

@Composable
fun RegulatorInfoConfigElement(element: XmlElement, modifier: Modifier) {
    // If no such command is configured, the effect below returns at once, so no packet ever
    // reaches the state.
    val command = CommandManager.getCommand("Reg_Info_COM")
    // SideEffect runs after every successful composition, so the attributes are applied again on
    // each recomposition, not just once.
    SideEffect { RegulatorComState.configure(element.attributes) }
    // Keyed on command, so collection restarts if the command changes and is cancelled when the
    // element leaves composition.
    LaunchedEffect(command) {
        if (command == null) return@LaunchedEffect
        // Only frames whose first byte matches the command are regulator info packets.
        ButtonCommandDispatcher.incoming.collect { data ->
            if (command == data.firstOrNull()?.toInt()?.and(0xFF)) {
                RegulatorComState.receive(data)
            }
        }
    }
}

@Composable
fun RegulatorComInfoElement(element: XmlElement, modifier: Modifier) {
    val packet by RegulatorComState.packet.collectAsState()
    // Without a text template or a received packet the element returns early and renders nothing.
    val templateText = element.children.firstOrNull { it.type == "text" } ?: return
    val currentPacket = packet ?: return
    val summaryFields = buildRegulatorComSummary(currentPacket)
    val detailFields = buildRegulatorComLines(currentPacket)
    // For example, "12.5%" parses to 12.5, a negative value is clamped to 0, and a missing or
    // unparsable value gives 0.
    val groupSpacingPercent = element.attributes["spacing"]
        ?.trim()
        ?.removeSuffix("%")
        ?.toFloatOrNull()
        ?.coerceAtLeast(0f)
        ?: 0f

    BoxWithConstraints(
        modifier = modifier.fillMaxSize()
    ) {
        // For example, a field spacing of 5 percent in a 400dp wide box gives 20dp between summary
        // fields.
        val fieldSpacing = maxWidth * (RegulatorComState.fieldSpacingPercent() / 100f)
        val groupSpacing = maxHeight * (groupSpacingPercent / 100f)
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(groupSpacing)
        ) {
            if (summaryFields.isNotEmpty()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(templateText.height * this@BoxWithConstraints.maxHeight),
                    horizontalArrangement = Arrangement.spacedBy(fieldSpacing),
                    verticalAlignment = Alignment.Top
                ) {
                    summaryFields.forEach { value ->
                        TextElement(
                            element = templateText.withDisplayedText(value),
                            modifier = Modifier
                            .wrapContentWidth(unbounded = true)
                            .height(templateText.height * this@BoxWithConstraints.maxHeight)
                        )
                    }
                }
            }

            detailFields.forEach { value ->
                TextElement(
                    element = templateText.withDisplayedText(value),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(templateText.height * this@BoxWithConstraints.maxHeight)
                )
            }
        }
    }
}

private fun buildRegulatorComSummary(packet: RegulatorComPacket): List<String> = buildList {
    // Labels are looked up by value, so a protocol or LIN type with no configured text adds
    // nothing.
    RegulatorComState.configuredText("protocol${packet.protocol}")?.let(::add)
    RegulatorComState.configuredText("linType${packet.linType}")?.let(::add)

    // An identifier of zero is left out.
    if (packet.identifier != 0) add(packet.identifier.toString())

    // Bits 0x20, 0x40 and 0x80 add the L, M and H labels, joined with no separator; speeds 0xA0
    // yields the speedL text followed by the speedH text.
    fun speedLabels() = buildString {
        if (packet.speeds and 0x20 != 0) RegulatorComState.configuredText("speedL")?.let(::append)
        if (packet.speeds and 0x40 != 0) RegulatorComState.configuredText("speedM")?.let(::append)
        if (packet.speeds and 0x80 != 0) RegulatorComState.configuredText("speedH")?.let(::append)
    }
    speedLabels().takeIf { it.isNotEmpty() }?.let(::add)
}

private fun buildRegulatorComLines(packet: RegulatorComPacket): List<String> = buildList {
    // For example, errors 0x05 lists electrical and then temperature; the heading is added only
    // when at least one configured label was found.
    buildList {
        if (packet.errors and 0x02 != 0) {
            RegulatorComState.configuredText("errorMechanical")?.let(::add)
        }
        if (packet.errors and 0x04 != 0) {
            RegulatorComState.configuredText("errorElectrical")?.let(::add)
        }
        if (packet.errors and 0x01 != 0) {
            RegulatorComState.configuredText("errorTemperature")?.let(::add)
        }
    }.takeIf { it.isNotEmpty() }
        ?.let {
            add(LanguageManager.get("regulator_info_errors"))
            addAll(it)
        }

    // The DFM line is always added last, whether or not any errors are shown.
    add(LanguageManager.get("regulator_info_dfm").replace("{value}", packet.dfm.toString()))
}

// Replaces the displayed part of the "text" attribute, keeping anything after the first comma.
private fun XmlElement.withDisplayedText(value: String): XmlElement {
    // For example, "Old,open" with value "X" becomes "X,open", while "Old" becomes just "X".
    val action = attributes["text"]?.substringAfter(',', "") ?: ""
    val text = if (action.isNotEmpty()) "$value,$action" else value
    return copy(attributes = attributes + ("text" to text))
}
