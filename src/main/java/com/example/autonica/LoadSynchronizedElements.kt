/*
 * Reloads the given page via loadPage, leaving other parameters at defaults.
 */
package com.example.autonica

import com.example.autonica.xml.XmlElement

suspend fun MainActivity.loadSynchronizedElements(
    pageToReload: String
): List<XmlElement> {
    return loadPage(pageToReload = pageToReload)
}
