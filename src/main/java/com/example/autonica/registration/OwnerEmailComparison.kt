/*
 * Three results of comparing an owner email: absent, matching, or mismatched.
 */
package com.example.autonica.registration

enum class OwnerEmailComparison {
    ABSENT,
    MATCH,
    MISMATCH
}
