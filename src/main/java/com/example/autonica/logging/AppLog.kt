/*
 * Appends one-line, timestamped entries to a size-capped log in app-private storage and keeps at
 * most one rotated older file. initialize must run first because it stores the application context
 * that logDirectory needs. Until then, write silently drops entries, while logFile and
 * logDirectory throw. Each write rotates the file if needed and then appends, all under the
 * object's lock.
 */
package com.example.autonica.logging

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppLog {
    private const val LOG_DIRECTORY = "logs"
    private const val LOG_FILE = "system.log"
    private const val OLD_LOG_FILE = "system_old.log"
    /**
     * This is 1 MiB (1,048,576 bytes). The size is checked before each append, so the file can
     * grow past the limit by one entry before it is rotated.
     */
    private const val MAX_LOG_SIZE = 1024L * 1024L

    private var applicationContext: Context? = null

    fun initialize(context: Context) {
        applicationContext = context.applicationContext
        logDirectory.mkdirs()
    }

    @Synchronized
    fun write(source: String, level: String, message: String) {
        // When not yet initialized, the entry is dropped instead of letting logDirectory throw.
        applicationContext ?: return
        try {
            rotateIfNeeded()
            val timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
            val safeSource = source.trim().ifEmpty { "APP" }.uppercase(Locale.US)
            val safeLevel = level.trim().ifEmpty { "INFO" }.uppercase(Locale.US)
            // Line breaks become spaces so every entry stays on one line, shaped like "yyyy-MM-dd
            // HH:mm:ss.SSS | ESP32 | WARN | text".
            val safeMessage = message.replace('\r', ' ').replace('\n', ' ')
            logFile.appendText(
                "$timestamp | $safeSource | $safeLevel | $safeMessage\n",
                Charsets.UTF_8
            )
        } catch (_: Exception) {
            // Logging must never crash the application.
        }
    }

    fun info(message: String) = write("APP", "INFO", message)
    fun warning(message: String) = write("APP", "WARN", message)
    /**
     * The given source goes into the message text, so the source column of error entries is always
     * APP.
     */
    fun error(source: String, message: String) = write("APP", "ERROR", "$source | $message")
    fun esp32(level: String, message: String) = write("ESP32", level, message)
    fun stm32(level: String, message: String) = write("STM32", level, message)

    val logFile: File
        get() = File(logDirectory, LOG_FILE)

    val logDirectory: File
        get() {
            val context = applicationContext ?: throw IllegalStateException("AppLog is not initialized")
            return File(context.filesDir, "autonica/$LOG_DIRECTORY")
        }

    private fun rotateIfNeeded() {
        val current = logFile
        if (!current.isFile || current.length() < MAX_LOG_SIZE) return
        val old = File(logDirectory, OLD_LOG_FILE)
        if (old.exists()) old.delete()
        // If the rename fails, the current file is deleted so the log still starts fresh and stays
        // under the cap.
        if (!current.renameTo(old)) current.delete()
    }
}
