/*
 * Keeps an in-memory, per-process flag for whether the app notice has been shown to the current
 * user. Every access is synchronized, and asking about or marking a different user id first clears
 * the flag.
 */
package com.valtanex.app.utils

/**
 * 应用公告会话级去重辅助工具
 */
object AppNoticeSessionHelper {
    private var currentUserId = 0
    private var hasShownNoticeInSession = false

    @Synchronized
    fun hasShownInSession(userId: Int): Boolean {
        syncUser(userId)
        return hasShownNoticeInSession
    }

    @Synchronized
    fun markShown(userId: Int) {
        syncUser(userId)
        hasShownNoticeInSession = true
    }

    @Synchronized
    fun reset() {
        currentUserId = 0
        hasShownNoticeInSession = false
    }

    /**
     * After user 5 is marked shown, a call with user 7 resets the flag, so user 7 still gets the
     * notice.
     */
    private fun syncUser(userId: Int) {
        if (currentUserId != userId) {
            currentUserId = userId
            hasShownNoticeInSession = false
        }
    }
}
