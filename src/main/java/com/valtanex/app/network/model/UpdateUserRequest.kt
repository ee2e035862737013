/*
 * Request body for user changes; every field is nullable and defaults to null, so a caller fills
 * in only the fields it changes.
 */
package com.valtanex.app.network.model

data class UpdateUserRequest(
    // 基本信息
    val phone: String? = null,
    val real_name: String? = null,
    val id_card: String? = null,
    // 安全信息
    val old_password: String? = null,
    val password: String? = null,
    val cancel_account: Boolean? = null,
    val username: String? = null,
    val nick_name: String? = null,
    val email: String? = null
)
