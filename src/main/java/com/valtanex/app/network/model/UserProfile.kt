/*
 * Holds a user's basic identity; only userId and username are required.
 */
package com.valtanex.app.network.model

data class UserProfile(
    val userId: String,
    val username: String,
    val email: String? = null,
    val phone: String? = null,
    val avatar: String? = null
)
