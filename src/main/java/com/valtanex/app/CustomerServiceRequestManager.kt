/*
 * Polls the server every three seconds for pending customer-service requests and shows the first
 * one as a non-cancelable bottom sheet where the user approves or rejects it. Polling only
 * proceeds while a resumed activity other than login or splash is tracked and a token is stored.
 * Activity lifecycle callbacks track that foreground activity, and pausing it closes any open
 * sheet and failure dialog. The polling and responding flags, plus a visible failure dialog, stop
 * poll from starting overlapping fetches or replacing a sheet mid-answer. A per-second countdown
 * marks a request expired at zero, and each answer or dismissed failure dialog triggers a fresh
 * poll.
 */
package com.valtanex.app

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.CustomerServicePendingRequest
import com.valtanex.app.network.model.CustomerServicePendingRequestData
import com.valtanex.app.network.model.CustomerServiceRequestResponse
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import java.text.SimpleDateFormat
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** 客服接管申请确认入口管理器 */
object CustomerServiceRequestManager : Application.ActivityLifecycleCallbacks {

    /**
     * Main-looper handler, so the poll loop, countdown ticks and re-polls all run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var started = false
    /**
     * True while a pending-request fetch is in flight; poll returns early until its callback
     * clears it.
     */
    private var polling = false
    /**
     * True while an approve or reject call is in flight; it blocks both poll and further respond
     * calls.
     */
    private var responding = false
    /**
     * Id of the request in the open sheet, or 0 when none; dismissDialog resets it.
     */
    private var showingRequestId = 0
    /**
     * Only the most recent request whose countdown reached zero; poll results with this id are not
     * shown again.
     */
    private var expiredRequestId = 0
    private var currentActivity: Activity? = null
    private var dialog: Dialog? = null
    private var rejectButton: TextView? = null
    private var approveButton: TextView? = null
    private var failureDialog: Dialog? = null
    /**
     * Reschedules itself 3000 ms after each poll call, so once installed the loop never stops;
     * poll itself returns early when nothing is eligible.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            poll()
            handler.postDelayed(this, 3000)
        }
    }

    /**
     * The started flag makes repeat calls no-ops; the first call registers the callbacks and posts
     * the first poll.
     */
    fun install(application: Application) {
        if (started) return
        started = true
        application.registerActivityLifecycleCallbacks(this)
        handler.post(pollRunnable)
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
        // Polls right away on resume instead of waiting up to three seconds for the next tick.
        handler.post { poll() }
    }

    override fun onActivityPaused(activity: Activity) {
        // A pause of any activity other than the tracked one is ignored.
        if (currentActivity !== activity) return
        dismissDialog()
        failureDialog?.dismiss()
        failureDialog = null
        currentActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit

    private fun poll() {
        val activity = currentActivity ?: return
        // No prompts on finishing, login or splash screens.
        if (activity.isFinishing || activity is LoginActivity || activity is SplashActivity) return
        // While a failure dialog is visible, polling waits until its dismissal posts a new poll.
        if (polling || responding || failureDialog?.isShowing == true) return
        val token = activity.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("token", null)
        // Without a token, any open sheet is closed rather than left showing.
        if (token.isNullOrBlank()) {
            dismissDialog()
            return
        }

        polling = true
        RetrofitManager.getApiService().getPendingCustomerServiceRequests()
            .enqueue(object : Callback<BaseResponse<CustomerServicePendingRequestData>> {
                override fun onResponse(
                    call: Call<BaseResponse<CustomerServicePendingRequestData>>,
                    response: Response<BaseResponse<CustomerServicePendingRequestData>>
                ) {
                    polling = false
                    // Only a body with code 200 counts, and only the first list entry is used;
                    // later entries wait for later polls.
                    val request = response.body()?.takeIf { it.code == 200 }
                        ?.data?.list?.firstOrNull()
                    // A null body, a non-200 code or an empty list all count as no pending request
                    // and close the sheet.
                    if (request == null) {
                        dismissDialog()
                    } else if (activity === currentActivity && !activity.isFinishing &&
                        request.id != expiredRequestId &&
                        (request.id != showingRequestId || dialog?.isShowing != true)
                    ) {
                        showRequest(activity, request)
                    }
                }

                override fun onFailure(call: Call<BaseResponse<CustomerServicePendingRequestData>>, t: Throwable) {
                    // A failed fetch only clears the flag; the open sheet stays and the next tick
                    // retries.
                    polling = false
                }
            })
    }

    private fun showRequest(activity: Activity, request: CustomerServicePendingRequest) {
        // Closes the previous sheet and clears its button references before this request's sheet
        // is built.
        dismissDialog()
        showingRequestId = request.id
        // Only the exact value "swap" selects swap wording; any other type gets the
        // control-authorization wording.
        val isSwap = request.requestType == "swap"
        val title = if (isSwap) "换机确认" else "客服控制授权"
        val shortText = if (isSwap) "换机申请 · 待你确认" else "待你确认"
        val description = if (isSwap) {
            "客服申请为以上设备执行换机，只有你同意后才会执行。"
        } else {
            "客服申请协助控制以上设备，授权持续到本次工单完成或关闭。"
        }
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_customer_service_request, null)
        view.findViewById<TextView>(R.id.request_title).text = title
        view.findViewById<TextView>(R.id.request_subtitle).text = shortText
        view.findViewById<TextView>(R.id.request_device_meta).text = buildDeviceCountText(request.cloudNos.size)
        view.findViewById<TextView>(R.id.request_description).text = description
        val deviceGrid = view.findViewById<GridLayout>(R.id.request_device_grid)
        // Labels are used only when non-empty and the same length as cloudNos, so indexing them by
        // cloudNos position stays in range. Otherwise the cloud numbers stand in, and
        // extractDeviceName turns those into empty names.
        val deviceLabels = request.deviceLabels
            .orEmpty()
            .takeIf { it.isNotEmpty() && it.size == request.cloudNos.size }
            ?: request.cloudNos
        request.cloudNos.forEachIndexed { index, cloudNo ->
            deviceGrid.addView(
                createDeviceChip(
                    activity = activity,
                    deviceName = extractDeviceName(deviceLabels[index], cloudNo),
                    cloudNo = cloudNo,
                    index = index
                )
            )
        }
        // Both label sources have cloudNos' size. An odd count adds an invisible filler at the
        // next index so the last chip keeps half width. Example: 3 devices, filler at index 3, row
        // 1 column 1.
        if (deviceLabels.size % 2 == 1) {
            deviceGrid.addView(createDevicePlaceholder(activity, deviceLabels.size))
        }
        val deviceScroll = view.findViewById<ScrollView>(R.id.request_device_scroll)
        // More than six devices, that is over three rows of two, caps the scroll area at 198 dp so
        // the list scrolls.
        if (request.cloudNos.size > 6) {
            deviceScroll.layoutParams = deviceScroll.layoutParams.apply {
                height = activity.dp(198)
            }
        }
        rejectButton = view.findViewById(R.id.request_reject)
        approveButton = view.findViewById<TextView>(R.id.request_approve).apply {
            text = "同意 ${request.cloudNos.size} 台"
        }

        // Back press and outside taps are disabled, so only the buttons, the countdown or a poll
        // result close the sheet.
        val bottomSheetDialog = BottomSheetDialog(activity, R.style.BottomSheetDialogTheme)
        bottomSheetDialog.setContentView(view)
        bottomSheetDialog.setCancelable(false)
        bottomSheetDialog.setCanceledOnTouchOutside(false)
        dialog = bottomSheetDialog
        // Button listeners and the first countdown tick are set up on show, so the countdown's
        // isShowing check passes on its first run.
        bottomSheetDialog.setOnShowListener {
            bottomSheetDialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                ?.let { sheet ->
                    BottomSheetBehavior.from(sheet).apply {
                        // Opens fully expanded and skips the collapsed state when dragged down.
                        skipCollapsed = true
                        state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
            rejectButton?.setOnClickListener { respond(request, "reject") }
            approveButton?.setOnClickListener { respond(request, "approve") }
            updateCountdown(request)
        }
        bottomSheetDialog.show()
    }

    /**
     * Builds a grid cell with an optional bold name line above the monospaced cloud number, placed
     * by index.
     */
    private fun createDeviceChip(activity: Activity, deviceName: String, cloudNo: String, index: Int): View {
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(activity.dp(6), activity.dp(5), activity.dp(6), activity.dp(5))
            setBackgroundResource(R.drawable.bg_customer_service_device_chip)
            layoutParams = createDeviceGridLayoutParams(activity, index)

            // The name line is left out when extractDeviceName returned an empty name.
            if (deviceName.isNotEmpty()) {
                addView(
                    TextView(activity).apply {
                        text = deviceName
                        gravity = Gravity.CENTER
                        setTextColor(Color.parseColor("#445168"))
                        textSize = 12f
                        setTypeface(typeface, Typeface.BOLD)
                        maxLines = 1
                        ellipsize = TextUtils.TruncateAt.END
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        )
                    }
                )
            }

            addView(
                TextView(activity).apply {
                    text = cloudNo
                    gravity = Gravity.CENTER
                    setTextColor(Color.parseColor("#7A879D"))
                    textSize = 11f
                    typeface = Typeface.MONOSPACE
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                }
            )
        }
    }

    /**
     * Returns empty when the label is blank or equals the cloud number. It strips a trailing cloud
     * number in full-width parentheses. Example: label "Phone A（C1）", cloudNo "C1", result "Phone
     * A".
     */
    private fun extractDeviceName(deviceLabel: String, cloudNo: String): String {
        val label = deviceLabel.trim()
        if (label.isEmpty() || label == cloudNo) return ""
        val suffix = "（$cloudNo）"
        return if (label.endsWith(suffix)) label.removeSuffix(suffix).trim() else label
    }

    /**
     * The three spans cover only the digits, which start at index 2 after the two-character
     * prefix. Example: count 12 gives "共 12 台" and spans 2 to 4.
     */
    private fun buildDeviceCountText(count: Int): SpannableString {
        val value = count.toString()
        return SpannableString("共 $value 台").apply {
            setSpan(
                ForegroundColorSpan(Color.parseColor("#3B74F9")),
                2,
                2 + value.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            setSpan(
                RelativeSizeSpan(1.57f),
                2,
                2 + value.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            setSpan(
                StyleSpan(Typeface.BOLD),
                2,
                2 + value.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    private fun createDevicePlaceholder(activity: Activity, index: Int): View {
        return View(activity).apply {
            visibility = View.INVISIBLE
            layoutParams = createDeviceGridLayoutParams(activity, index)
        }
    }

    /**
     * Width 0 with column weight 1 splits the width evenly between two columns; index / 2 picks
     * the row and index % 2 the column. Example: index 5 goes to row 2, column 1.
     */
    private fun createDeviceGridLayoutParams(activity: Activity, index: Int): GridLayout.LayoutParams {
        return GridLayout.LayoutParams().apply {
            width = 0
            height = activity.dp(58)
            rowSpec = GridLayout.spec(index / 2)
            columnSpec = GridLayout.spec(index % 2, 1, 1f)
            setMargins(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(4))
        }
    }

    /**
     * Converts dp to pixels by screen density, truncating the fraction.
     */
    private fun Activity.dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Reschedules itself each second only while this same request's sheet is showing, so closing
     * or replacing the sheet ends the chain.
     */
    private fun updateCountdown(request: CustomerServicePendingRequest) {
        if (showingRequestId != request.id || dialog?.isShowing != true) return
        // Parsed in the device time zone; a null or unparseable value becomes 0, so the request
        // counts as expired at once.
        val expiresAt = runCatching {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(request.expiresAt)?.time ?: 0L
        }.getOrElse { 0L }
        // Adding 999 rounds up to whole seconds: 1500 ms left shows 2 s, 1 ms shows 1 s, and a
        // past time shows 0.
        val seconds = ((expiresAt - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(0)
        rejectButton?.text = "拒绝 · ${seconds}s"
        // At zero the request id is recorded as expired, the sheet closes and a poll looks for
        // another request.
        if (seconds <= 0) {
            expiredRequestId = request.id
            dismissDialog()
            poll()
            return
        }
        handler.postDelayed({ updateCountdown(request) }, 1000)
    }

    /**
     * Repeat taps are ignored while a response is in flight, and both buttons are disabled until
     * the call ends.
     */
    private fun respond(request: CustomerServicePendingRequest, decision: String) {
        if (responding) return
        responding = true
        rejectButton?.isEnabled = false
        approveButton?.isEnabled = false
        RetrofitManager.getApiService().respondCustomerServiceRequest(
            CustomerServiceRequestResponse(request.id, decision)
        ).enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                responding = false
                val body = response.body()
                // On code 200 a toast confirms the choice, the sheet closes and a poll fetches the
                // next request.
                if (body?.code == 200) {
                    val message = when {
                        decision == "reject" -> "已拒绝申请"
                        request.requestType == "swap" -> "已同意换机"
                        else -> "已同意客服控制"
                    }
                    currentActivity?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
                    dismissDialog()
                    poll()
                } else {
                    val message = body?.msg ?: "处理失败，请重试"
                    // A failed swap approval closes the sheet and shows a failure dialog, which
                    // holds off polling. Any other failure keeps the sheet and re-enables the
                    // buttons for another try.
                    if (request.requestType == "swap" && decision == "approve") {
                        dismissDialog()
                        showSwapFailureDialog(message)
                    } else {
                        currentActivity?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
                        enableButtons()
                    }
                }
            }

            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                responding = false
                if (request.requestType == "swap" && decision == "approve") {
                    dismissDialog()
                    showSwapFailureDialog("网络异常，请检查网络后重试")
                } else {
                    currentActivity?.let { Toast.makeText(it, "网络异常，请重试", Toast.LENGTH_SHORT).show() }
                    enableButtons()
                }
            }
        })
    }

    /**
     * Does nothing when no activity is tracked or it is going away, and any earlier failure dialog
     * is dismissed first.
     */
    private fun showSwapFailureDialog(message: String) {
        val activity = currentActivity ?: return
        if (activity.isFinishing || activity.isDestroyed) return
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_customer_service_failure, null)
        view.findViewById<TextView>(R.id.tv_failure_message).text = message
        failureDialog?.dismiss()
        val alertDialog = AlertDialog.Builder(activity)
            .setView(view)
            .setCancelable(true)
            .create()
        failureDialog = alertDialog
        view.findViewById<View>(R.id.btn_failure_confirm).setOnClickListener {
            alertDialog.dismiss()
        }
        // The identity check keeps an older dialog's dismissal from clearing a newer one. The
        // posted poll resumes fetching once the dialog is gone.
        alertDialog.setOnDismissListener {
            if (failureDialog === alertDialog) failureDialog = null
            handler.post { poll() }
        }
        alertDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        alertDialog.show()
    }

    private fun enableButtons() {
        rejectButton?.isEnabled = true
        approveButton?.isEnabled = true
    }

    /**
     * Returns to the no-sheet state; resetting showingRequestId lets the next poll show the same
     * request again, while expiredRequestId is kept.
     */
    private fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
        rejectButton = null
        approveButton = null
        showingRequestId = 0
    }
}
