/*
 * Prints each message, showing command and attribute as two-digit hex, and reports success every
 * time.
 */
package com.example.autonica.commands

object DebugCommandTransport : CommandTransport {

    override fun send(message: CommandMessage): Boolean {
        println(
            "TX COMMAND: " +
                    "0x%02X ".format(message.command) +
                    "value=${message.value} " +
                    "attribute=0x%02X".format(message.attribute and 0xFF)
        )

        return true
    }
}
