/*
 * Works out which firmware device type matches the connected Bluetooth device, and picks firmware
 * files for a given type. The connected name and each listed type are reduced to upper-case tokens
 * of letters or digits before they are compared. Version lookups filter
 * UpdateFileManager.listFirmwareVersions case-insensitively by type and sort newest first, and the
 * latest-version and exact-version lookups both build on getFirmwareVersions. Each call lists the
 * files again, because nothing is cached here.
 */
package com.example.autonica.update

import com.example.autonica.bluetooth.BluetoothClassicManager

object UpdateManager {
    /**
     * Returns null when no device name is reported, when the trimmed name is blank, or when it
     * holds no letters or digits.
     */
    fun getConnectedFirmwareDeviceType(): String? {
        val connectedName = BluetoothClassicManager.getCurrentDeviceName()
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        val normalizedName = normalizeDeviceType(connectedName)
        if (normalizedName.isEmpty()) return null

        // Returns the first listed type whose normalized form prefixes the connected name by whole
        // tokens, so "AUTONIC" or "X|1" does not match "AUTONICA|1" or "X|12". The order comes
        // from listFirmwareVersions.
        return UpdateFileManager
            .listFirmwareVersions()
            .asSequence()
            .map { firmware -> firmware.deviceType }
            .distinct()
            .firstOrNull { deviceType ->
                "$normalizedName|".startsWith(normalizeDeviceType(deviceType) + "|")
            }
    }

    /**
     * Other characters are dropped and only separate tokens, and numeric runs lose leading zeros
     * (a run of zeros becomes "0"): "Autonica-01 v2" gives "AUTONICA|1|V|2".
     */
    private fun normalizeDeviceType(value: String): String {
        return Regex("[A-Za-z]+|[0-9]+")
            .findAll(value.uppercase())
            .map { match ->
                val token = match.value
                if (token.all(Char::isDigit)) token.trimStart('0').ifEmpty { "0" } else token
            }
            .joinToString(separator = "|")
    }

    fun getFirmwareVersions(deviceType: String): List<FirmwareVersionFile> {
        val resolvedDeviceType = deviceType.trim()
        // A blank type gives an empty list instead of matching files whose type is blank.
        if (resolvedDeviceType.isEmpty()) return emptyList()

        return UpdateFileManager
            .listFirmwareVersions()
            .filter { firmware ->
                firmware.deviceType.equals(resolvedDeviceType, ignoreCase = true)
            }
            .sortedWith(firmwareVersionComparator())
    }

    fun getLatestFirmwareVersion(deviceType: String): FirmwareVersionFile? {
        return getFirmwareVersions(deviceType).firstOrNull()
    }

    fun getFirmwareVersion(deviceType: String, version: String): FirmwareVersionFile? {
        val resolvedVersion = version.trim()
        // Matches the trimmed string exactly, so "1.2" does not find "1.2.0", even though
        // compareVersionStrings treats those two as equal.
        return getFirmwareVersions(deviceType).firstOrNull { firmware ->
            firmware.version == resolvedVersion
        }
    }

    fun readFirmware(firmware: FirmwareVersionFile): ByteArray? {
        return UpdateFileManager.readBytes(firmware.relativePath)
    }

    // Newest version first.
    private fun firmwareVersionComparator(): Comparator<FirmwareVersionFile> {
        // Swapping the arguments gives descending order, and because sortedWith is stable, equal
        // versions keep their listing order.
        return Comparator { first, second ->
            compareVersionStrings(second.version, first.version)
        }
    }

    /**
     * Compares dot-separated parts as integers, counting missing or non-integer parts as 0: "1.10"
     * beats "1.9" (10 > 9), and "1.2" equals "1.2.0".
     */
    fun compareVersionStrings(left: String, right: String): Int {
        val leftParts = left.split('.').map { part -> part.toIntOrNull() ?: 0 }
        val rightParts = right.split('.').map { part -> part.toIntOrNull() ?: 0 }
        val size = maxOf(leftParts.size, rightParts.size)

        for (index in 0 until size) {
            val leftValue = leftParts.getOrElse(index) { 0 }
            val rightValue = rightParts.getOrElse(index) { 0 }
            if (leftValue != rightValue) return leftValue.compareTo(rightValue)
        }

        return 0
    }
}
