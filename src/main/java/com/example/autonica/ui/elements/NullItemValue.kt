/*
 * A reusable function that ignores its argument and always returns null.
 */
package com.example.autonica.ui.elements

internal object NullItemValue : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
