/*
 * Names the two fields a gallery listing can be sorted by.
 */
package com.example.autonica.ui.elements

enum class GallerySortField {
    DATE,
    NAME
}
