/*
 * Writes a synced command.h through ResourceManager, then checks how CommandManager parses #define
 * lines. Comments are stripped; hex, decimal and parenthesised literals are read; expressions and
 * non-define lines are skipped; a repeated name keeps its last value.
 */
package com.example.autonica.commands

import com.example.autonica.resources.ResourceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CommandManagerTest {

    @Test
    fun loadsDefinesOfTheSyncedCommandHeader() {
        val context = RuntimeEnvironment.getApplication()
        // ResourceManager must be initialised before getFile returns the file that
        // CommandManager.load reads.
        ResourceManager.initialize(context)
        ResourceManager.getFile("command.h").writeText(
            """
            /* block comment */
            #define CMD_HEX 0x1F // trailing comment
            #define CMD_DEC 42
            #define CMD_PARENS ((0x10))
            #define CMD_EXPR (0x10 + 1)
            #define CMD_HEX 0x20
            int not_a_define = 3;
            """.trimIndent()
        )

        CommandManager.load(context)

        // CMD_HEX is defined twice, and the later 0x20 replaces 0x1F.
        assertEquals(0x20, CommandManager.getCommand("CMD_HEX"))
        // Surrounding spaces in the looked-up name are ignored.
        assertEquals(42, CommandManager.getCommand(" CMD_DEC "))
        assertEquals(16, CommandManager.getCommand("CMD_PARENS"))
        assertNull(CommandManager.getCommand("CMD_EXPR"))
        assertFalse(CommandManager.contains("not_a_define"))
        // Three names remain (CMD_HEX, CMD_DEC and CMD_PARENS); CMD_EXPR is not stored.
        assertEquals(3, CommandManager.count())
    }
}
