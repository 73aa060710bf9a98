/*
 * Holds one user's name, contact details, verification flags and counts of check-ins, batches and
 * credits.
 */
package com.adcentral.client.model.core

data class UserAdminQry(
    val firstName: String,
    val lastName: String,
    val email: String,
    val phoneCode: String,
    val phoneNumber: String,
    val totalCheckIns: Int,
    val totalBatches: Int,
    val credits: Int,
    val isEmailVerified: Boolean,
    val isPhoneVerified: Boolean,
)
