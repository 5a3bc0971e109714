/*
 * Holds a UID with its email and the token verifying it.
 */
package com.example.autonica.registration

data class VerifiedRegistrationEmail(
    val uid: String,
    val email: String,
    val verificationToken: String
)
