/*
 * Carries phone ids, a target user, a duration with its unit, and a permission code.
 */
package com.valtanex.app.network.model

data class AuthAuthorizeRequest(
    val phone_id: List<Int>,
    val target_user_id: String,
    val duration: Int,
    val duration_unit: String,
    val permission: Int
)
