/*
 * Adapts a per-item key lambda into an index-based key lookup over items.
 */
package com.example.autonica.ui.elements

internal class GalleryItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
