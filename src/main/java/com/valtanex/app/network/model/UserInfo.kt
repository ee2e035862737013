/*
 * Holds a user account record with a default for every field, and derives real-name status from
 * real_name, resl_name and real_name_limit.
 */
package com.valtanex.app.network.model

data class UserInfo(
    val id: Int = 0,
    val created_at: String = "",
    val updated_at: String = "",
    val username: String = "",
    val password: String = "",
    val phone: String = "",
    val email: String? = null,
    val status: Boolean = true,
    val head_img_url: String = "",
    val nick_name: String = "",
    val gender: String? = null,
    val max_storage: Long = 0L,
    val used_storage: Long = 0L,
    val user_login_name: String? = null,
    val login_token: String = "",
    val balance_available: Double = 0.0,
    val resl_name: String? = null,
    val real_name: Any? = null,
    val real_name_limit: Int? = null,
    val transfer_limit: Int = 0,
    val transfer_limit_max: Int = 0,
    val is_new_user: Boolean = false
) {
    // real_name may hold any JSON value; an empty array, empty object or "null" counts as not verified
    fun isRealNameVerified(): Boolean {
        val value = real_name ?: return false
        // Trimming first means a blank string also counts as not verified.
        val text = value.toString().trim()
        return text.isNotEmpty() && text != "[]" && text != "{}" && text != "null"
    }

    /**
     * Either a verified real_name or a non-empty resl_name is enough, so a null real_name with
     * resl_name set still returns true.
     */
    fun hasCompletedRealName(): Boolean = isRealNameVerified() || !resl_name.isNullOrEmpty()

    /**
     * Only the value 1 forces real-name entry; null, 0 or any other number gives false.
     */
    fun requiresForcedRealName(): Boolean = real_name_limit == 1
}
