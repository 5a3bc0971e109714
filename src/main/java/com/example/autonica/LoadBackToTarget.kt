/*
 * Reloads the target page via loadPage with restoreFlags, exactly as loadBackTarget does.
 */
package com.example.autonica

import com.example.autonica.xml.XmlElement

suspend fun MainActivity.loadBackToTarget(
    target: String,
    restoreFlags: LinkedHashSet<String>
): List<XmlElement> {
    return loadPage(
        pageToReload = target,
        restoreFlags = restoreFlags
    )
}
