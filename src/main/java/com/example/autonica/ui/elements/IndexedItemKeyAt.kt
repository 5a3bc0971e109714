/*
 * Adapts a key function over a list into a callable that takes only an index.
 */
package com.example.autonica.ui.elements

class IndexedItemKeyAt(val key : (Int, Any) -> Any, val items : List<Any>) {
        /**
         * An out-of-range index throws before key is called.
         */
        operator fun invoke(index: Int): Any {
            return key(index, items[index])
        }
    }
