package com.valtanex.app.network.model

/**
 * 授权状态常量
 */
object AuthStatus {
    /**
     * Same codes as AuthRecordData.auth_status, which defaults to ACTIVE.
     */
    const val ACTIVE = 1        // 有效
    const val EXPIRED = 2       // 过期
    const val CANCELED = 3      // 取消
}
