/*
 * Builds a name-to-integer table from #define lines in a C header, preferring a copy from
 * ResourceManager and falling back to the app assets. Every load clears the table first, so a
 * failed local read is replaced by the full assets parse. Lookups trim the name first.
 */
package com.example.autonica.commands

import android.content.Context
import com.example.autonica.resources.ResourceManager
import java.io.IOException

object CommandManager {

    private val commands = LinkedHashMap<String, Int>()

    /**
     * Загружает command.h.
     *
     * Если локальный файл из ResourceManager существует и читается,
     * используется локальный файл.
     *
     * Если локального файла нет или произошла ошибка,
     * загружается файл из assets.
     */
    @Throws(IOException::class)
    fun load(
        context: Context,
        fileName: String = "command.h"
    ) {
        val localFile = ResourceManager.getFile(fileName)

        if (localFile.isFile) {
            // If parsing throws partway, loadFromAssets clears again, so partial local entries do
            // not survive.
            try {
                commands.clear()

                localFile.bufferedReader(Charsets.UTF_8).use { reader ->
                    reader.lineSequence().forEach { line ->
                        parseLine(line)
                    }
                }

                println("COMMANDS: local $fileName, count=${commands.size}")
                return

            } catch (e: Exception) {
                println("COMMANDS LOCAL ERROR: ${e.message ?: e.javaClass.simpleName}")
            }
        }

        loadFromAssets(
            context = context,
            fileName = fileName
        )

        println("COMMANDS: assets/$fileName, count=${commands.size}")
    }

    @Throws(IOException::class)
    fun loadFromAssets(
        context: Context,
        fileName: String = "command.h"
    ) {
        // Cleared before opening, so a missing asset throws and leaves the table empty.
        commands.clear()

        context.assets.open(fileName).bufferedReader(Charsets.UTF_8).use { reader ->
            reader.lineSequence().forEach { line ->
                parseLine(line)
            }
        }
    }

    private fun parseLine(sourceLine: String) {
        val line = sourceLine.trim()

        if (line.isEmpty()) return
        if (!line.startsWith("#define")) return

        // Trailing // comments are dropped, so "#define CMD_A 0x1A // note" yields three tokens.
        val clean = line
            .substringBefore("//")
            .trim()

        val parts = clean.split(Regex("\\s+"))

        // Defines without a value, such as include guards, are skipped.
        if (parts.size < 3) return

        val name = parts[1].trim()
        val value = parseCommandValue(parts[2].trim()) ?: return

        // A repeated name overwrites the earlier value but keeps its first insertion position.
        commands[name] = value
    }

    private fun parseCommandValue(value: String): Int? {
        var clean = value.trim()

        // Strips nested parentheses: "((0x10))" becomes "0x10", giving 16.
        while (clean.startsWith("(") && clean.endsWith(")") && clean.length >= 2) {
            clean = clean.substring(1, clean.length - 1).trim()
        }

        return when {
            // Hex that overflows Int, such as 0xFFFFFFFF, gives null, and the define is ignored.
            clean.startsWith("0x", ignoreCase = true) -> {
                clean.substring(2).toIntOrNull(16)
            }

            else -> clean.toIntOrNull()
        }
    }

    fun getCommand(name: String): Int? {
        return commands[name.trim()]
    }

    fun contains(name: String): Boolean {
        return commands.containsKey(name.trim())
    }

    fun count(): Int {
        return commands.size
    }
}
