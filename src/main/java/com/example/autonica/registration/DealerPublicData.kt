/*
 * Holds a dealer's contact details; phone and contact info may be absent.
 */
package com.example.autonica.registration

data class DealerPublicData(
    val company: String,
    val contactName: String,
    val phone: String?,
    val email: String,
    val contactInfo: String?
)
