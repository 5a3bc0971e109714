/*
 * Callable per index that returns null for every item, so a lazy list treats all items as one
 * content type.
 */
package com.example.autonica.ui.elements

class ItemContentTypeAt(val items: List<Any>) {
        /**
         * Always returns null, but an out-of-range index still throws.
         */
        operator fun invoke(index: Int): Any? {
            items[index]
            return null
        }
    }
