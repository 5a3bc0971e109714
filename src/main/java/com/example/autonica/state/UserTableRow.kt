/*
 * Pairs a row id with column values that may be null.
 */
package com.example.autonica.state

data class UserTableRow(
    val id: String,
    val values: Map<String, String?>
)
