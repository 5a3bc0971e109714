/*
 * Returns a copy of a row with this column's value set to stored, replacing any earlier value,
 * null included.
 */
package com.example.autonica.ui.elements

import com.example.autonica.state.UserTableRow

internal class UpdateRowValue(
    private val column: UserTableColumn,
    private val stored: String?
) : (UserTableRow) -> UserTableRow {
    override fun invoke(current: UserTableRow): UserTableRow {
        return current.copy(values = current.values + (column.name to stored))
    }
}
