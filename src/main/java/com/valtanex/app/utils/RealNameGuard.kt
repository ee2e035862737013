/*
 * Gates the app's screens on two cached account flags: a real-name requirement and an account ban.
 * Once installed on the Application, lifecycle callbacks wrap each activity's window callback.
 * Every touch-down is then checked first against the ban flag, which shows a non-cancelable
 * logout-only dialog. It is then checked against the real-name flag, which swallows the touch and
 * opens the verification screen unless it lands inside an allowed button. Both flags live in one
 * shared-preferences file that the public methods write. A main-thread poll refreshes them from
 * the user-info endpoint every five seconds while any activity is started.
 */
package com.valtanex.app.utils

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.WindowCallbackWrapper
import com.valtanex.app.BatchRenewActivity
import com.valtanex.app.LoginActivity
import com.valtanex.app.PurchaseActivity
import com.valtanex.app.R
import com.valtanex.app.RealNameAuthActivity
import com.valtanex.app.RenewPackageActivity
import com.valtanex.app.SplashActivity
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.interceptor.NetworkInterceptorHelper
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.UserInfo
import com.valtanex.app.wxapi.WXPayEntryActivity
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object RealNameGuard {
    private const val APP_PREFS_NAME = "app_prefs"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_REAL_NAME_LIMIT = "real_name_limit"
    private const val KEY_REAL_NAME_VERIFIED = "real_name_verified"
    private const val KEY_ACCOUNT_ACTIVE = "account_active"
    private const val KEY_BAN_MESSAGE = "ban_message"
    private const val TAG = "RealNameGuard"
    private const val POLL_INTERVAL_MS = 5000L
    /**
     * Minimum gap between two reactions to blocked touches. The real-name and ban handlers share
     * it through lastInterceptAt.
     */
    private const val INTERCEPT_DEBOUNCE_MS = 1200L

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Key presence marks an activity whose window callback is already wrapped. Weak keys let
     * destroyed activities drop out of the map.
     */
    private val wrappedActivities = WeakHashMap<Activity, Boolean>()
    /**
     * Touches landing on one of these views, or on any view nested inside one, pass through even
     * while real-name blocking is active.
     */
    private val allowedTouchIds = setOf(
        R.id.btn_shopping_cart,
        R.id.btn_buy_device,
        R.id.btn_renew_device,
        R.id.btn_action_renew,
        R.id.btn_renew_warning,
        R.id.btn_renew,
        R.id.btn_batch_buy,
        R.id.btn_batch_spend
    )

    /**
     * Set by install. refreshUserInfoState does nothing while it is null.
     */
    private var appContext: Context? = null
    private var currentResumedActivity: WeakReference<Activity>? = null
    /**
     * Going from 0 to 1 starts polling, and dropping back to 0 stops it.
     */
    private var startedActivityCount = 0
    private var lastInterceptAt = 0L
    /**
     * Prevents posting userInfoPollRunnable twice, and lets an already queued run end itself after
     * stopPolling.
     */
    private var isPollingScheduled = false
    /**
     * The single ban dialog; banDialogMessageView lets its text be refreshed in place rather than
     * rebuilding the dialog.
     */
    private var banDialog: AlertDialog? = null
    private var banDialogMessageView: TextView? = null

    /**
     * Each call registers a further set of callbacks and overwrites appContext.
     */
    fun install(application: Application) {
        appContext = application.applicationContext
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Wrapping at creation covers touches from the first frame. The repeat in
                // onActivityResumed is a no-op thanks to wrappedActivities.
                ensureWindowCallback(activity)
            }

            override fun onActivityStarted(activity: Activity) {
                startedActivityCount++
                if (startedActivityCount == 1 && !isAccountBanned(activity)) {
                    startPolling()
                }
            }

            override fun onActivityResumed(activity: Activity) {
                // Remembered so markAccountBanned can show the dialog over whatever screen is
                // visible.
                currentResumedActivity = WeakReference(activity)
                ensureWindowCallback(activity)
                enforceBanState(activity)
            }

            override fun onActivityPaused(activity: Activity) {
                // Cleared only if the reference still points to this activity, so a newer resumed
                // activity is not forgotten.
                if (currentResumedActivity?.get() === activity) {
                    currentResumedActivity = null
                }
            }

            override fun onActivityStopped(activity: Activity) {
                // Clamped so an unmatched stop cannot drive the count negative and break the 0/1
                // transitions.
                startedActivityCount = (startedActivityCount - 1).coerceAtLeast(0)
                if (startedActivityCount == 0) {
                    stopPolling()
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) {
                if (currentResumedActivity?.get() === activity) {
                    currentResumedActivity = null
                }
                // Dialogs owned by a destroyed activity are dropped so later code never reuses
                // them.
                if (banDialog?.ownerActivity === activity) {
                    banDialog?.dismiss()
                    banDialog = null
                    banDialogMessageView = null
                }
            }
        })
    }

    /**
     * A null limit is stored as 0, which shouldBlockInteraction treats as no requirement.
     */
    fun persistUserInfoState(context: Context, userInfo: UserInfo) {
        context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_REAL_NAME_LIMIT, userInfo.real_name_limit ?: 0)
            .putBoolean(KEY_REAL_NAME_VERIFIED, userInfo.hasCompletedRealName())
            .apply()
    }

    /**
     * Restores the unbanned, unrestricted defaults. Polling resumes only if some activity is
     * started and no poll is already scheduled.
     */
    fun resetCachedState(context: Context) {
        startPollingIfNeeded()
        context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ACCOUNT_ACTIVE, true)
            .remove(KEY_BAN_MESSAGE)
            .putInt(KEY_REAL_NAME_LIMIT, 0)
            .putBoolean(KEY_REAL_NAME_VERIFIED, false)
            .apply()
        // Posted so dialog work runs on the main thread whichever thread calls this.
        mainHandler.post { dismissBanDialogIfNeeded() }
    }

    fun markRealNameVerified(context: Context) {
        context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_REAL_NAME_VERIFIED, true)
            .apply()
    }

    /**
     * Blocks only when the limit is exactly 1 and not verified: limit 1 with verified false gives
     * true, while limit 0 or 2 gives false.
     */
    fun shouldBlockInteraction(context: Context): Boolean {
        val prefs = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
        val limit = prefs.getInt(KEY_REAL_NAME_LIMIT, 0)
        val verified = prefs.getBoolean(KEY_REAL_NAME_VERIFIED, false)
        return limit == 1 && !verified
    }

    /**
     * The default of true means a missing key counts as active, not banned.
     */
    fun isAccountBanned(context: Context): Boolean {
        return !context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ACCOUNT_ACTIVE, true)
    }

    /**
     * Polling stops first, since a banned account is not polled further. If no activity is
     * resumed, the next onActivityResumed shows the dialog instead.
     */
    fun markAccountBanned(context: Context, message: String) {
        stopPolling()
        context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ACCOUNT_ACTIVE, false)
            .putString(KEY_BAN_MESSAGE, message)
            .apply()
        currentResumedActivity?.get()?.let { activity ->
            mainHandler.post {
                enforceBanState(activity)
            }
        }
    }

    /**
     * Falls back to a fixed message when the stored text is missing or blank.
     */
    private fun getBanMessage(context: Context): String {
        return context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_BAN_MESSAGE, "")
            .orEmpty()
            .ifBlank { "您的账号被封禁，请联系管理员" }
    }

    // Wraps the window callback once per activity so touches can be intercepted before dispatch.
    private fun ensureWindowCallback(activity: Activity) {
        if (wrappedActivities.containsKey(activity)) {
            return
        }

        // Without an existing callback nothing is wrapped and the activity is not recorded, so the
        // next call tries again.
        val originalCallback = activity.window.callback ?: return
        activity.window.callback = object : WindowCallbackWrapper(originalCallback) {
            override fun dispatchTouchEvent(event: MotionEvent): Boolean {
                // The ban check runs first, so a banned account sees the dialog rather than the
                // real-name redirect. Returning true consumes the event so no view receives it.
                if (shouldBlockForBan(activity, event)) {
                    handleBannedAccount(activity)
                    return true
                }
                val shouldIntercept = shouldInterceptTouch(activity, event)
                if (shouldIntercept) {
                    handleBlockedTouch(activity)
                    return true
                }
                return super.dispatchTouchEvent(event)
            }
        }
        wrappedActivities[activity] = true
    }

    private fun shouldBlockForBan(activity: Activity, event: MotionEvent): Boolean {
        // Only ACTION_DOWN is judged. Later events of the same gesture fall through to super.
        if (event.action != MotionEvent.ACTION_DOWN) return false
        if (!isAccountBanned(activity)) return false
        return !isBanExemptActivity(activity)
    }

    private fun shouldInterceptTouch(activity: Activity, event: MotionEvent): Boolean {
        if (event.action != MotionEvent.ACTION_DOWN) return false
        // A ban takes precedence; that case is handled by shouldBlockForBan.
        if (isAccountBanned(activity)) return false
        if (!shouldBlockInteraction(activity)) return false
        if (isExemptActivity(activity)) return false
        // Hit-testing uses raw screen coordinates against the whole decor view, dialogs excluded.
        val rootView = activity.window.decorView
        val touchedView = findTouchedView(rootView, event.rawX, event.rawY)
        return !hasAllowedAncestor(touchedView)
    }

    /**
     * These screens stay usable while real-name blocking is active, including the verification
     * screen itself and the purchase and renewal flows.
     */
    private fun isExemptActivity(activity: Activity): Boolean {
        return activity is SplashActivity ||
            activity is LoginActivity ||
            activity is RealNameAuthActivity ||
            activity is PurchaseActivity ||
            activity is RenewPackageActivity ||
            activity is BatchRenewActivity ||
            activity is WXPayEntryActivity
    }

    /**
     * Only splash and login remain usable for a banned account, so logout can reach the login
     * screen.
     */
    private fun isBanExemptActivity(activity: Activity): Boolean {
        return activity is SplashActivity || activity is LoginActivity
    }

    private fun handleBlockedTouch(activity: Activity) {
        val now = SystemClock.elapsedRealtime()
        // With a previous intercept at 10000 ms, a touch at 10800 is ignored (800 < 1200). A touch
        // at 11300 shows the toast and relaunches.
        if (now - lastInterceptAt < INTERCEPT_DEBOUNCE_MS) {
            return
        }
        lastInterceptAt = now
        CustomToast.showShort(activity, "请完成实名认证")
        launchRealNameAuth(activity)
    }

    private fun launchRealNameAuth(context: Context) {
        val intent = Intent(context, RealNameAuthActivity::class.java)
        // SINGLE_TOP avoids stacking a second verification screen when it is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        if (context !is Activity) {
            // Starting an activity from a non-activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    private fun handleBannedAccount(activity: Activity) {
        val now = SystemClock.elapsedRealtime()
        // Unlike the real-name debounce, this skips only if the dialog is also showing. A
        // dismissed dialog is rebuilt even within the 1200 ms window.
        if (now - lastInterceptAt < INTERCEPT_DEBOUNCE_MS && banDialog?.isShowing == true) {
            return
        }
        lastInterceptAt = now
        showBanDialog(activity)
    }

    /**
     * Runs on every resume and after a ban is recorded, so lifting the ban dismisses any open
     * dialog.
     */
    private fun enforceBanState(activity: Activity) {
        if (isBanExemptActivity(activity)) {
            return
        }
        if (isAccountBanned(activity)) {
            showBanDialog(activity)
        } else {
            dismissBanDialogIfNeeded()
        }
    }

    private fun showBanDialog(activity: Activity) {
        // Checked again inside the post because the activity may finish before the queued block
        // runs.
        if (activity.isFinishing || activity.isDestroyed || isBanExemptActivity(activity)) {
            return
        }
        mainHandler.post {
            if (activity.isFinishing || activity.isDestroyed || isBanExemptActivity(activity)) {
                return@post
            }
            // Reuse the dialog already shown on this activity, only refreshing its message.
            if (banDialog?.isShowing == true && banDialog?.ownerActivity === activity) {
                banDialogMessageView?.text = getBanMessage(activity)
                return@post
            }
            // A dialog belonging to a different activity is dismissed before a new one is built
            // here.
            dismissBanDialogIfNeeded()

            val dialogView = activity.layoutInflater.inflate(R.layout.dialog_batch_confirm, null)
            val titleView = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
            val messageView = dialogView.findViewById<TextView>(R.id.tv_dialog_message)
            val cancelButton = dialogView.findViewById<View>(R.id.btn_dialog_cancel)
            val confirmButton = dialogView.findViewById<TextView>(R.id.btn_dialog_confirm)

            titleView.text = "用户您好"
            messageView.text = getBanMessage(activity)
            banDialogMessageView = messageView
            cancelButton.visibility = View.GONE
            (cancelButton.parent as? ViewGroup)?.getChildAt(1)?.visibility = View.GONE
            confirmButton.text = "退出登录"
            confirmButton.setOnClickListener {
                performBanLogout(activity)
            }

            val dialog = AlertDialog.Builder(activity)
                .setView(dialogView)
                .create()
            // The owner lets onActivityDestroyed and the reuse check match the dialog to its
            // activity.
            dialog.setOwnerActivity(activity)
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            // Returning true for the back key, together with setCancelable(false), leaves logout
            // as the only way out.
            dialog.setOnKeyListener { _, keyCode, _ ->
                keyCode == KeyEvent.KEYCODE_BACK
            }
            dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
            dialog.show()
            banDialog = dialog
        }
    }

    private fun dismissBanDialogIfNeeded() {
        if (banDialog?.isShowing == true) {
            banDialog?.dismiss()
        }
        banDialog = null
        banDialogMessageView = null
    }

    private fun performBanLogout(activity: Activity) {
        dismissBanDialogIfNeeded()
        // Session is cleared before the login screen starts. CLEAR_TASK with finishAffinity
        // removes every screen behind it.
        SessionLogoutHelper.clearSessionPreservingLoginMemory(activity)
        val intent = Intent(activity, LoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        activity.startActivity(intent)
        activity.finishAffinity()
    }

    private fun hasAllowedAncestor(view: View?): Boolean {
        var current = view
        while (current != null) {
            // Walks up through parents, so an icon nested inside btn_renew counts as allowed.
            if (current.id in allowedTouchIds) {
                return true
            }
            // Stops at the view root, whose parent is not a View.
            current = current.parent as? View
        }
        return false
    }

    // Returns the topmost visible view under the given screen point.
    private fun findTouchedView(view: View, rawX: Float, rawY: Float): View? {
        if (!view.isShown || !isPointInsideView(view, rawX, rawY)) {
            return null
        }

        if (view is ViewGroup) {
            // Children are scanned last to first because later children draw on top of earlier
            // ones.
            for (index in view.childCount - 1 downTo 0) {
                val child = view.getChildAt(index)
                val touchedChild = findTouchedView(child, rawX, rawY)
                if (touchedChild != null) {
                    return touchedChild
                }
            }
        }
        // A visible group with no child under the point is itself the hit.
        return view
    }

    private fun isPointInsideView(view: View, rawX: Float, rawY: Float): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val left = location[0]
        val top = location[1]
        val right = left + view.width
        val bottom = top + view.height
        // Edges are inclusive: a view at left 100 with width 50 accepts rawX from 100 through 150.
        return rawX >= left && rawX <= right && rawY >= top && rawY <= bottom
    }

    private fun startPolling() {
        if (isPollingScheduled) return
        isPollingScheduled = true
        // The first refresh runs immediately, and the runnable then reschedules itself.
        mainHandler.post(userInfoPollRunnable)
    }

    private fun startPollingIfNeeded() {
        if (startedActivityCount > 0 && !isPollingScheduled) {
            startPolling()
        }
    }

    private fun stopPolling() {
        // Clearing the flag also stops a run that was already dequeued, via the check inside run.
        isPollingScheduled = false
        mainHandler.removeCallbacks(userInfoPollRunnable)
    }

    private val userInfoPollRunnable = object : Runnable {
        override fun run() {
            if (!isPollingScheduled) {
                return
            }
            refreshUserInfoState()
            // The next tick is scheduled without waiting for the network response, so requests can
            // overlap on a slow network.
            mainHandler.postDelayed(this, POLL_INTERVAL_MS)
        }
    }

    private fun refreshUserInfoState() {
        val context = appContext ?: return
        val userId = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_USER_ID, 0)
        // No stored user id means nobody is logged in, so no request is sent.
        if (userId <= 0) {
            return
        }

        RetrofitManager.apiService.getUserInfo(userId).enqueue(object : Callback<BaseResponse<UserInfo>> {
            override fun onResponse(call: Call<BaseResponse<UserInfo>>, response: Response<BaseResponse<UserInfo>>) {
                val body = response.body()
                // HTTP errors and empty bodies leave the cached flags untouched.
                if (!response.isSuccessful || body == null) {
                    return
                }

                // Ban detection comes before the code check, so a ban response is never persisted
                // as user info.
                if (NetworkInterceptorHelper.isBanError(body.code, body.msg)) {
                    markAccountBanned(context, body.msg.orEmpty().ifBlank { "您的账号被封禁，请联系管理员" })
                    return
                }

                // Only code 200 updates the real-name flags; any other code is ignored.
                if (body.code == 200) {
                    persistUserInfoState(context, body.data)
                }
            }

            override fun onFailure(call: Call<BaseResponse<UserInfo>>, t: Throwable) {
                // Failures are only logged; the next scheduled tick retries.
                Log.d(TAG, "refreshUserInfoState failed: ${t.message}")
            }
        })
    }
}
