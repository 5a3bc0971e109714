/*
 * Reloads the given back-navigation target through loadPage, passing the restore flags unchanged.
 */
package com.example.autonica

import com.example.autonica.xml.XmlElement

suspend fun MainActivity.loadBackTarget(
    target: String,
    restoreFlags: LinkedHashSet<String>
): List<XmlElement> {
    return loadPage(
        pageToReload = target,
        restoreFlags = restoreFlags
    )
}
