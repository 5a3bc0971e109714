/*
 * Turns each command message into a packet with SliderCommandDispatcher.packet and returns the
 * protocol's send result unchanged.
 */
package com.example.autonica.commands

import com.example.autonica.protocol.AutonicaBluetoothProtocol

/**
 * The transport while the protocol runs: [command, value as float LE, attribute] through the
 * Bluetooth protocol. Reports whether the packet went out.
 */
object BluetoothCommandTransport : CommandTransport {

    override fun send(message: CommandMessage): Boolean {
        return AutonicaBluetoothProtocol.sendCommandPayload(
            SliderCommandDispatcher.packet(message.command, message.value, message.attribute)
        )
    }
}
