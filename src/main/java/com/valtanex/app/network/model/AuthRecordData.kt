package com.valtanex.app.network.model

/**
 * 授权记录数据
 */
data class AuthRecordData(
    val id: Int = 0,                    // 授权记录ID
    val created_at: String? = null,     // 创建时间
    val updated_at: String? = null,     // 更新时间
    val auth_no: String? = null,        // 授权编号
    val phone_id: Int = 0,              // 关联设备ID
    val device_designation: String? = null, // 设备标识
    val device_name: String? = null,    // 设备名称
    val grantor_id: Int? = null,        // 授权人用户ID
    val grantor_phone: String? = null,  // 授权人手机号
    val grantee_id: Int? = null,        // 被授权人用户ID
    val grantee_phone: String? = null,  // 被授权人手机号
    val permission: Int = 1,            // 权限对应参数
    val auth_status: Int = 1,           // 授权状态 1:有效 2:过期 3:取消
    val start_time: String? = null,     // 开始时效
    val end_time: String? = null,       // 结束时效
    val remark: String? = null          // 授权备注
)
