/*
 * Shows a bottom sheet that confirms a package change for one device and, when the server asks for
 * payment, starts a WeChat or Alipay payment. onViewCreated binds the views, fills the text from
 * the preview data for the chosen change mode, wires the listeners and then sets the pay button.
 * Pressing pay, after the agreement box is ticked, sends a confirm request. The reply either
 * finishes the change at once or yields payment parameters that go to the WeChat SDK or to a
 * background Alipay PayTask. The isSubmitting flag is shared by every path: it disables the button
 * while a request or payment is in flight, and each failure path clears it again.
 */
package com.valtanex.app

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.widget.NestedScrollView

import com.alipay.sdk.app.PayTask
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.FlexibleBaseResponse
import com.valtanex.app.network.model.PackageChangeConfirmData
import com.valtanex.app.network.model.PackageChangeConfirmRequest
import com.valtanex.app.network.model.PackageChangeModeData
import com.valtanex.app.network.model.PackageChangePreviewData
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.PublicAgreementHelper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Takes the preview already fetched by the caller plus the chosen target package and change mode.
 * tagSide and changeMode are copied into the confirm request unchanged. onChangeSuccess runs only
 * when the change is known to be complete: after a no-payment confirm or an Alipay result of 9000.
 */
class DeviceUpgradePayBottomSheetDialog(
    private val selectedDevice: DeviceInfo,
    private val previewData: PackageChangePreviewData,
    private val targetPackageId: Int,
    private val targetTitle: String,
    private val changeMode: Int,
    private val tagSide: Int = 4,
    private val onChangeSuccess: () -> Unit
) : BottomSheetDialogFragment() {

    /** The system recreates a shown sheet through this; the sheet then closes, as its device, preview and callback don't survive. */
    constructor() : this(DeviceInfo(), PackageChangePreviewData(), 0, "", 0, onChangeSuccess = {})

    private lateinit var paymentSheetRoot: LinearLayout
    private lateinit var paymentHeader: FrameLayout
    private lateinit var paymentScrollView: NestedScrollView
    private lateinit var paymentContent: LinearLayout
    private lateinit var paymentFooter: LinearLayout
    private lateinit var btnClose: ImageButton
    private lateinit var tvOrderTitle: TextView
    private lateinit var tvVipTitle: TextView
    private lateinit var tvAndroidVersion: TextView
    private lateinit var rowSelectedDevices: LinearLayout
    private lateinit var tvSelectedDevicesLabel: TextView
    private lateinit var tvSelectedDevices: TextView
    private lateinit var paymentContainer: LinearLayout
    private lateinit var wechatPayLayout: LinearLayout
    private lateinit var alipayLayout: LinearLayout
    private lateinit var rbWechatPay: RadioButton
    private lateinit var rbAlipay: RadioButton
    private lateinit var detailSection: LinearLayout
    private lateinit var detailToggle: LinearLayout
    private lateinit var ivDetailToggle: ImageView
    private lateinit var tvDetailToggle: TextView
    private lateinit var tvDetailUnitPrice: TextView
    private lateinit var tvDetailPackageTitle: TextView
    private lateinit var tvDetailPackageMeta: TextView
    private lateinit var tvDetailTotal: TextView
    private lateinit var tvDetailCoupon: TextView
    private lateinit var tvDetailFinalTotal: TextView
    private lateinit var cbAgreement: AppCompatCheckBox
    private lateinit var tvAgreementLink: TextView
    private lateinit var btnPayNow: AppCompatButton

    /**
     * Tracks whether the price breakdown is open; toggled only by toggleDetailSection.
     */
    private var isDetailExpanded = false
    /**
     * True from the moment pay is pressed until a failure resets it. On a successful hand-off the
     * sheet is dismissed with it still true.
     */
    private var isSubmitting = false
    private val gson = Gson()
    /**
     * The user's local choice, one of the PAYMENT_ constants, starting as WeChat. It picks the pay
     * type sent in keep-time requests and is the fallback channel when the server leaves
     * payChannel blank.
     */
    private var paymentMethod = PAYMENT_WECHAT

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A non-null state means the sheet is being recreated by the system with the placeholder
        // constructor's empty data. It is closed at once, and returning null means onViewCreated
        // is not called for it.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss()
            return null
        }
        return inflater.inflate(R.layout.bottom_sheet_renew, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundResource(R.drawable.bottom_sheet_background)
        (view.parent as? View)?.setBackgroundColor(0)

        // Opens the sheet fully expanded and skips the collapsed state, so the footer with the pay
        // button is visible without dragging.
        dialog?.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            val bottomSheet = bottomSheetDialog.findViewById<View>(
                com.google.android.material.R.id.design_bottom_sheet
            )
            bottomSheet?.let {
                it.setBackgroundColor(0)
                BottomSheetBehavior.from(it).apply {
                    state = BottomSheetBehavior.STATE_EXPANDED
                    skipCollapsed = true
                }
            }
        }

        initViews(view)
        initData()
        setupListeners()
        syncPaymentSelectionUi()
        updatePayButton()
    }

    private fun initViews(view: View) {
        paymentSheetRoot = view.findViewById(R.id.payment_sheet_root)
        paymentHeader = view.findViewById(R.id.payment_header)
        paymentScrollView = view.findViewById(R.id.payment_scroll_view)
        paymentContent = view.findViewById(R.id.payment_sheet_content)
        paymentFooter = view.findViewById(R.id.payment_footer)
        btnClose = view.findViewById(R.id.btn_close)
        tvOrderTitle = view.findViewById(R.id.tv_order_title)
        tvVipTitle = view.findViewById(R.id.tv_vip_title)
        tvAndroidVersion = view.findViewById(R.id.tv_android_version)
        rowSelectedDevices = view.findViewById(R.id.row_selected_devices)
        tvSelectedDevicesLabel = view.findViewById(R.id.tv_selected_devices_label)
        tvSelectedDevices = view.findViewById(R.id.tv_selected_devices)
        paymentContainer = view.findViewById(R.id.payment_container)
        wechatPayLayout = view.findViewById(R.id.wechat_pay_option)
        alipayLayout = view.findViewById(R.id.alipay_option)
        rbWechatPay = view.findViewById(R.id.rb_wechat_pay)
        rbAlipay = view.findViewById(R.id.rb_alipay)
        detailSection = view.findViewById(R.id.layout_detail_section)
        detailToggle = view.findViewById(R.id.layout_detail_toggle)
        ivDetailToggle = view.findViewById(R.id.iv_detail_toggle)
        tvDetailToggle = view.findViewById(R.id.tv_detail_toggle)
        tvDetailUnitPrice = view.findViewById(R.id.tv_detail_unit_price)
        tvDetailPackageTitle = view.findViewById(R.id.tv_detail_package_title)
        tvDetailPackageMeta = view.findViewById(R.id.tv_detail_package_meta)
        tvDetailTotal = view.findViewById(R.id.tv_detail_total)
        tvDetailCoupon = view.findViewById(R.id.tv_detail_coupon)
        tvDetailFinalTotal = view.findViewById(R.id.tv_detail_final_total)
        cbAgreement = view.findViewById(R.id.cb_agreement)
        tvAgreementLink = view.findViewById(R.id.tv_agreement_link)
        btnPayNow = view.findViewById(R.id.btn_pay_now)

        // The price-range and coupon rows of the shared layout are never used here; coupons are
        // shown as unsupported in the breakdown instead.
        view.findViewById<View>(R.id.price_range_container).visibility = View.GONE
        view.findViewById<View>(R.id.row_coupon).visibility = View.GONE
        // Only keep-time changes can require payment through this sheet, so the WeChat/Alipay
        // chooser is hidden in zero-cost mode.
        paymentContainer.visibility = if (changeMode == CHANGE_MODE_KEEP_TIME) View.VISIBLE else View.GONE
    }

    private fun initData() {
        // Every label and amount comes from the mode block matching changeMode. A negative
        // payAmount is shown as 0.00.
        val displayActionLabel = previewData.displayActionLabel()
        val modeData = currentModeData()
        val amount = modeData.payAmount.coerceAtLeast(0.0)
        // Days win over hours when both are set. For example, 30.0 days gives "30天" and 1.5 hours
        // gives "1.5小时"; when neither is positive the text is "--".
        val durationText = when {
            modeData.targetDurationDays > 0 -> "${formatDuration(modeData.targetDurationDays)}天"
            modeData.targetDurationHours > 0 -> "${formatDuration(modeData.targetDurationHours)}小时"
            else -> "--"
        }

        tvOrderTitle.text = "${displayActionLabel}支付"
        tvVipTitle.text = targetTitle
        tvSelectedDevicesLabel.text = "${displayActionLabel}设备"
        tvAndroidVersion.text = buildString {
            append("设备：")
            // A blank or null designation falls back to the phone_identify value.
            append(selectedDevice.device_designation?.takeIf { it.isNotBlank() } ?: selectedDevice.phone_identify)
            append("  ·  ")
            append("目标设备：")
            append(previewData.targetDeviceDesignation?.takeIf { it.isNotBlank() } ?: "--")
        }
        tvSelectedDevices.text = "已选1台设备"
        rowSelectedDevices.isClickable = false
        rowSelectedDevices.isFocusable = false

        tvAgreementLink.text = PublicAgreementHelper.getWrappedAgreementTitle(
            requireContext(),
            "agreement.auth_service",
            "示例科技用户使用许可协议"
        )

        // Unit price, total and final total all show the same amount, because the sheet always
        // covers exactly one device and no coupon.
        tvDetailUnitPrice.text = "¥${formatAmount(amount)}"
        tvDetailPackageTitle.text = "${displayActionLabel}方案-${if (changeMode == CHANGE_MODE_ZERO_COST) "0元变更" else "补差价"}"
        tvDetailPackageMeta.text = "共1台设备"
        tvDetailTotal.text = "¥${formatAmount(amount)}"
        tvDetailCoupon.text = "不支持优惠券"
        tvDetailFinalTotal.text = "¥${formatAmount(amount)}"
        tvDetailToggle.text = "明细"
        detailSection.visibility = View.GONE

        // This text is replaced right away by updatePayButton, which onViewCreated calls after
        // initData using the same zero-cost and keep-time rule.
        btnPayNow.text = if (changeMode == CHANGE_MODE_ZERO_COST) {
            "确认$displayActionLabel"
        } else {
            "确认支付¥${formatAmount(amount)}"
        }

        // Appends to the device line built above, so it must run after that text has been set.
        if (changeMode == CHANGE_MODE_ZERO_COST) {
            tvAndroidVersion.text = "${tvAndroidVersion.text}  ·  时长：$durationText"
        } else {
            tvAndroidVersion.text = "${tvAndroidVersion.text}  ·  保持时长不变"
        }
    }

    private fun setupListeners() {
        btnClose.setOnClickListener {
            dismiss()
        }

        detailToggle.setOnClickListener {
            toggleDetailSection()
        }

        // The row layouts and the radio buttons each set paymentMethod and resync both buttons.
        // The method stays the single source of truth, and only one button is ever checked.
        wechatPayLayout.setOnClickListener {
            paymentMethod = PAYMENT_WECHAT
            syncPaymentSelectionUi()
        }

        alipayLayout.setOnClickListener {
            paymentMethod = PAYMENT_ALIPAY
            syncPaymentSelectionUi()
        }

        rbWechatPay.setOnClickListener {
            paymentMethod = PAYMENT_WECHAT
            syncPaymentSelectionUi()
        }

        rbAlipay.setOnClickListener {
            paymentMethod = PAYMENT_ALIPAY
            syncPaymentSelectionUi()
        }

        tvAgreementLink.setOnClickListener {
            PublicAgreementHelper.openAgreement(
                requireContext(),
                "agreement.auth_service",
                "示例科技用户使用许可协议"
            )
        }

        // Without the agreement ticked, nothing is sent. Because the button is disabled while
        // submitting, a second tap cannot send a duplicate request.
        btnPayNow.setOnClickListener {
            if (!cbAgreement.isChecked) {
                context?.let {
                    CustomToast.showShort(it, "请先勾选并同意${tvAgreementLink.text}")
                }
                return@setOnClickListener
            }

            submitPackageChange()
        }
    }

    private fun toggleDetailSection() {
        isDetailExpanded = !isDetailExpanded
        detailSection.visibility = if (isDetailExpanded) View.VISIBLE else View.GONE
        ivDetailToggle.rotation = if (isDetailExpanded) 180f else 0f
    }

    private fun syncPaymentSelectionUi() {
        rbWechatPay.isChecked = paymentMethod == PAYMENT_WECHAT
        rbAlipay.isChecked = paymentMethod == PAYMENT_ALIPAY
    }

    private fun submitPackageChange() {
        // A positive phone_id is preferred; zero, a negative value or null falls back to the
        // record's id.
        val selectedPhoneId = selectedDevice.phone_id?.takeIf { it > 0 } ?: selectedDevice.id
        isSubmitting = true
        updatePayButton()

        val selectedPayType = if (paymentMethod == PAYMENT_ALIPAY) "alipay" else "wechat"
        // Payment fields are filled only for keep-time changes. In zero-cost mode they are null,
        // so the request carries no channel.
        val request = PackageChangeConfirmRequest(
            phoneId = selectedPhoneId,
            targetPackageId = targetPackageId,
            tagSide = tagSide,
            changeMode = changeMode,
            payChannel = if (changeMode == CHANGE_MODE_KEEP_TIME) selectedPayType else null,
            typePay = if (changeMode == CHANGE_MODE_KEEP_TIME) selectedPayType else null,
            payScene = if (changeMode == CHANGE_MODE_KEEP_TIME) "app" else null
        )

        RetrofitManager.apiService.confirmPackageChange(request)
            .enqueue(object : Callback<FlexibleBaseResponse> {
                override fun onResponse(
                    call: Call<FlexibleBaseResponse>,
                    response: Response<FlexibleBaseResponse>
                ) {
                    val body = response.body()
                    // HTTP errors and empty bodies share one generic message. A 200 response with
                    // a non-200 code in the body shows the server's msg when it is not blank.
                    if (!response.isSuccessful || body == null) {
                        resetSubmitting("套餐变更失败")
                        return
                    }

                    if (body.code != 200) {
                        resetSubmitting(body.msg?.takeIf { it.isNotBlank() } ?: "套餐变更失败")
                        return
                    }

                    // The data field is turned back into a JSON tree and parsed as the typed
                    // confirm result, whatever shape it was decoded into. Any parse exception
                    // becomes null, which is reported as a payment-data error.
                    val confirmData = runCatching {
                        gson.fromJson(gson.toJsonTree(body.data), PackageChangeConfirmData::class.java)
                    }.getOrNull()

                    if (confirmData == null) {
                        resetSubmitting("支付数据解析失败")
                        return
                    }

                    // The change is treated as already done if the server says no payment is
                    // needed, says it is already paid, or gives an amount of zero or less. The
                    // saved device-upgrade selection is then cleared and the caller notified.
                    if (!confirmData.paymentRequired || confirmData.paid || confirmData.payAmount <= 0) {
                        clearPersistedState()
                        context?.let {
                            CustomToast.showShort(it, "${confirmData.displayActionLabel()}成功")
                        }
                        onChangeSuccess()
                        dismissAllowingStateLoss()
                        return
                    }

                    // The order number, WeChat app id and current activity class are stored before
                    // any payment app is launched. On the WeChat path the sheet dismisses itself
                    // right after launch, so these keys outlive it.
                    saveOrderInfo(confirmData)
                    // The server's payChannel decides the route, not the local radio choice alone;
                    // see isAlipayChannel.
                    val canStartPayment = if (isAlipayChannel(confirmData)) {
                        callAlipay(confirmData)
                    } else {
                        callWechatPay(confirmData)
                    }
                    // Both launchers already show their own failure message, so only the button is
                    // re-enabled here. A true result means the hand-off started, and the flag
                    // stays set.
                    if (!canStartPayment) {
                        isSubmitting = false
                        updatePayButton()
                    }
                }

                override fun onFailure(call: Call<FlexibleBaseResponse>, t: Throwable) {
                    Log.e("DeviceUpgradePaySheet", "套餐变更确认失败", t)
                    resetSubmitting("网络连接失败")
                }
            })
    }

    /**
     * Common failure exit: re-enables the button and shows the message. The message is skipped if
     * the fragment has already lost its context.
     */
    private fun resetSubmitting(message: String) {
        isSubmitting = false
        updatePayButton()
        context?.let {
            CustomToast.showShort(it, message)
        }
    }

    /**
     * The submitting cases are checked first, so while a request is in flight the label always
     * says it is working, whatever the mode.
     */
    private fun updatePayButton() {
        btnPayNow.isEnabled = !isSubmitting
        btnPayNow.alpha = if (isSubmitting) 0.7f else 1f
        btnPayNow.text = when {
            isSubmitting && changeMode == CHANGE_MODE_ZERO_COST -> "正在确认变更..."
            isSubmitting -> "正在提交支付..."
            changeMode == CHANGE_MODE_ZERO_COST -> "确认${previewData.displayActionLabel()}"
            else -> "确认支付¥${formatAmount(currentModeData().payAmount.coerceAtLeast(0.0))}"
        }
    }

    /**
     * Any changeMode other than zero-cost, not only keep-time, reads the keep-time block.
     */
    private fun currentModeData(): PackageChangeModeData {
        return if (changeMode == CHANGE_MODE_ZERO_COST) {
            previewData.zeroCostMode
        } else {
            previewData.keepTimeMode
        }
    }

    private fun saveOrderInfo(confirmData: PackageChangeConfirmData) {
        val activity = activity ?: return
        activity.getSharedPreferences("app_prefs", Activity.MODE_PRIVATE)
            .edit()
            .putString("current_order_id", confirmData.orderNum)
            .putString("wx_app_id", confirmData.appid)
            .putString("payment_source_activity", activity.javaClass.name)
            .apply()
    }

    /**
     * Removes the five device-upgrade selection keys. This happens only when the change succeeded
     * or its payment is pending confirmation; failures and cancels keep the selection.
     */
    private fun clearPersistedState() {
        val activity = activity ?: return
        activity.getSharedPreferences("app_prefs", Activity.MODE_PRIVATE)
            .edit()
            .remove("device_upgrade_selected_device")
            .remove("device_upgrade_selected_vip_name")
            .remove("device_upgrade_selected_config_id")
            .remove("device_upgrade_selected_package_id")
            .remove("device_upgrade_selected_mode")
            .apply()
    }

    /**
     * Matching ignores case and surrounding spaces, so " ALIPAY " selects Alipay. A blank channel
     * falls back to the user's choice. Any other value, such as "wechat", goes to WeChat even if
     * Alipay was picked.
     */
    private fun isAlipayChannel(confirmData: PackageChangeConfirmData): Boolean {
        val payChannel = confirmData.payChannel.trim().lowercase(Locale.ROOT)
        return payChannel == "alipay" || (payChannel.isBlank() && paymentMethod == PAYMENT_ALIPAY)
    }

    /**
     * All seven signed fields must be non-blank before the SDK is touched. A missing one shows a
     * toast and returns false, leaving the submit state for the caller to reset.
     */
    private fun callWechatPay(confirmData: PackageChangeConfirmData): Boolean {
        if (confirmData.appid.isBlank() ||
            confirmData.partnerid.isBlank() ||
            confirmData.prepayid.isBlank() ||
            confirmData.packageValue.isBlank() ||
            confirmData.noncestr.isBlank() ||
            confirmData.timestamp.isBlank() ||
            confirmData.sign.isBlank()
        ) {
            context?.let {
                CustomToast.showShort(it, "支付参数不完整")
            }
            return false
        }

        val wxApi = WXAPIFactory.createWXAPI(context, confirmData.appid, false)
        if (!wxApi.isWXAppInstalled) {
            context?.let {
                CustomToast.showShort(it, "请先安装微信客户端")
            }
            return false
        }

        // The app id is registered with the SDK before sendReq.
        wxApi.registerApp(confirmData.appid)

        val request = PayReq().apply {
            appId = confirmData.appid
            partnerId = confirmData.partnerid
            prepayId = confirmData.prepayid
            packageValue = confirmData.packageValue
            nonceStr = confirmData.noncestr
            timeStamp = normalizeWechatTimestamp(confirmData.timestamp)
            sign = confirmData.sign
        }

        // sendReq returning true only means the request reached WeChat, not that payment finished.
        // The sheet closes and no success callback runs from here.
        val sendSuccess = wxApi.sendReq(request)
        if (!sendSuccess) {
            context?.let {
                CustomToast.showShort(it, "调起微信支付失败")
            }
            return false
        }

        dismissAllowingStateLoss()
        return true
    }

    /**
     * Returns true as soon as the worker thread is started. The outcome arrives later through
     * handleAlipayResult or resetSubmitting on the main thread.
     */
    private fun callAlipay(confirmData: PackageChangeConfirmData): Boolean {
        val activity = activity ?: run {
            context?.let {
                CustomToast.showShort(it, "当前页面不可用，请稍后重试")
            }
            return false
        }

        // A blank order string is rejected before any thread is started.
        val orderString = confirmData.resolveAlipayOrderString()

        if (orderString.isBlank()) {
            context?.let {
                CustomToast.showShort(it, "支付宝支付参数缺失")
            }
            return false
        }

        // PayTask blocks, so it runs off the main thread; the result is handled back on it
        Thread {
            try {
                Log.d("DeviceUpgradePaySheet", "开始调用升降级支付宝支付: orderNum=${confirmData.orderNum}")
                // The activity captured before the thread starts is used for PayTask and for the
                // result toasts, so they do not depend on the fragment still being attached.
                val result = PayTask(activity).payV2(orderString, true)
                Log.d("DeviceUpgradePaySheet", "升降级支付宝支付结果: $result")
                Handler(Looper.getMainLooper()).post {
                    handleAlipayResult(activity, result)
                }
            } catch (e: Exception) {
                Log.e("DeviceUpgradePaySheet", "调用升降级支付宝支付失败", e)
                Handler(Looper.getMainLooper()).post {
                    resetSubmitting("调起支付宝失败")
                }
            }
        }.start()

        return true
    }

    /**
     * A missing resultStatus becomes an empty string and falls to the generic branch. That branch
     * shows the memo, or a default message when the memo is blank.
     */
    private fun handleAlipayResult(activity: Activity, result: Map<String, String>) {
        when (result["resultStatus"].orEmpty()) {
            "9000" -> {
                clearPersistedState()
                CustomToast.showShort(activity, "支付宝支付成功")
                onChangeSuccess()
                dismissAllowingStateLoss()
            }

            "8000", "6004" -> {
                clearPersistedState()
                CustomToast.showLong(activity, "支付结果确认中，请稍后查看订单状态")
                dismissAllowingStateLoss()
            }

            "6001" -> {
                resetSubmitting("已取消支付宝支付")
            }

            "6002" -> {
                resetSubmitting("网络异常，请稍后重试")
            }

            else -> {
                resetSubmitting(result["memo"].orEmpty().ifBlank { "支付宝支付失败" })
            }
        }
    }

    // WeChat expects seconds; a 13-digit value is taken as milliseconds
    private fun normalizeWechatTimestamp(timestamp: String): String {
        // For example, "1700000000123" is 13 digits and becomes "1700000000". A 10-digit value, or
        // anything non-numeric, passes through unchanged.
        return if (timestamp.length == 13 && timestamp.toLongOrNull() != null) {
            (timestamp.toLong() / 1000).toString()
        } else {
            timestamp
        }
    }

    /**
     * Always two decimals, so 12.5 shows as "12.50". The default locale sets the decimal
     * separator, which in some locales is a comma.
     */
    private fun formatAmount(amount: Double): String {
        return String.format(Locale.getDefault(), "%.2f", amount)
    }

    /**
     * Whole values drop the decimal, so 30.0 gives "30". Others keep one decimal, so 1.5 gives
     * "1.5".
     */
    private fun formatDuration(value: Double): String {
        return if (value % 1.0 == 0.0) {
            value.toInt().toString()
        } else {
            String.format(Locale.getDefault(), "%.1f", value)
        }
    }

    companion object {
        /**
         * The PAYMENT_ values are local selection ids only; the request carries the strings
         * "wechat" and "alipay" instead.
         */
        private const val PAYMENT_WECHAT = 1
        private const val PAYMENT_ALIPAY = 2
        /**
         * The CHANGE_MODE_ values are compared with changeMode and sent to the server as that same
         * field.
         */
        private const val CHANGE_MODE_ZERO_COST = 1
        private const val CHANGE_MODE_KEEP_TIME = 2
        private const val TAG = "DeviceUpgradePaySheet"
    }
}
