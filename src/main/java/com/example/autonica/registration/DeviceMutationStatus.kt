/*
 * Names the three outcomes a successful device mutation can report.
 */
package com.example.autonica.registration

enum class DeviceMutationStatus {
    CREATED,
    UPDATED,
    UNCHANGED
}
