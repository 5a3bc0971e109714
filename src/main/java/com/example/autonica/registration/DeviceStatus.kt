/*
 * Carries one device's registration lookup result: whether the device was found, dealer and owner
 * assignment with contact details, and an owner-email comparison.
 */
package com.example.autonica.registration

/**
 * As a data class, equality and copy cover every field, including ownerEmailComparison.
 */
data class DeviceStatus(
    val uid: String,
    val mac: String?,

    val deviceFound: Boolean,
    val deviceType: String?,

    val dealerAssigned: Boolean,
    val dealerCompany: String?,
    val dealerContactName: String?,
    val dealerPhone: String?,
    val dealerEmail: String?,
    val dealerContactInfo: String?,

    val ownerAssigned: Boolean,
    val ownerEmail: String?,

    val ownerEmailComparison: OwnerEmailComparison
)
