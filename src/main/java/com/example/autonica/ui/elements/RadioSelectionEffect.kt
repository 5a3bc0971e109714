/*
 * Sets the shared state index when the selection changes: radioSelectedStateIndex when selected
 * equals radioSelectedKey, otherwise 0. A null selection also gives 0.
 */
package com.example.autonica.ui.elements

import androidx.compose.runtime.MutableState

class RadioSelectionEffect(
    private val radioSelectedKey: String?,
    private val radioSelectedStateIndex: Int,
    private val currentStateIndex: MutableState<Int>
) {
    suspend operator fun invoke(selected: String?) {
        if (selected == null) {
            currentStateIndex.value = 0
            return
        }
        if (selected == radioSelectedKey) {
            currentStateIndex.value = radioSelectedStateIndex
        } else {
            currentStateIndex.value = 0
        }
    }
}
