/*
 * Sends one command message and reports whether it succeeded.
 */
package com.example.autonica.commands

interface CommandTransport {
    fun send(message: CommandMessage): Boolean
}
