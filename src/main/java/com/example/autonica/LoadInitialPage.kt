/*
 * Loads the fixed start page, page/index.xml, through loadPage with the caller's restore flags.
 */
package com.example.autonica

import com.example.autonica.xml.XmlElement

suspend fun MainActivity.loadInitialPage(
    restoreFlags: LinkedHashSet<String>
): List<XmlElement> {
    return loadPage(
        pageToReload = "page/index.xml",
        restoreFlags = restoreFlags
    )
}
