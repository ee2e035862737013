/*
 * Shows a bottom sheet where the user picks how many devices to buy for one package, sees a tiered
 * unit price and an optional coupon, and pays through WeChat Pay or Alipay. onViewCreated binds
 * views, turns packageItem.price into tiers, sets listeners, draws the first state and starts the
 * coupon load. After that, every change to quantity, coupon or payment state goes through
 * updateUI, which recomputes prices via calculatePrice and syncCouponSelectionWithCurrentTotal
 * before redrawing. A pay tap locks the button, builds an OrderSubmitRequest and hands it to
 * submitOrder, whose response starts a payment app or closes the sheet. Only resetPaymentStatus
 * re-enables the button, and the user id, order number and WeChat app id are kept in the app_prefs
 * SharedPreferences.
 */
package com.valtanex.app

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.alipay.sdk.app.PayTask
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.OrderSubmitRequest
import com.valtanex.app.network.model.PackageItem
import com.valtanex.app.network.model.SystemPackage
import com.valtanex.app.network.model.UCouponItem
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.PublicAgreementHelper
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.EOFException
import java.security.MessageDigest

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Both constructor values stay fixed for the sheet's life. Tiers, titles and every order field are
 * derived from them on demand and never copied back.
 */
class PurchaseBottomSheetDialog(
    private val systemPackage: SystemPackage,
    private val packageItem: PackageItem
) : BottomSheetDialogFragment() {

    /** The system recreates a shown sheet through this; the sheet then closes, as its package and price don't survive. */
    constructor() : this(SystemPackage(0, "", "", emptyList()), PackageItem("", 0, 0, 0.0, emptyMap(), "", title = "", renew_display = false))

    // UI组件
    private lateinit var tvVipTitle: TextView
    /**
     * Every view below is bound in initViews. Code that can run before binding or after the
     * fragment detaches, such as onStart or updateCouponSummaryViews, checks isInitialized first.
     */
    private lateinit var tvAndroidVersion: TextView
    private lateinit var rowCoupon: LinearLayout
    private lateinit var tvCouponValue: TextView
    private lateinit var etQuantity: EditText
    private lateinit var btnMinus: Button
    private lateinit var btnPlus: Button
    private lateinit var priceRangeScroll: HorizontalScrollView
    private lateinit var paymentSheetRoot: LinearLayout
    private lateinit var paymentHeader: FrameLayout
    private lateinit var priceRangeContainer: LinearLayout
    private lateinit var paymentScrollView: NestedScrollView
    private lateinit var paymentContent: LinearLayout
    private lateinit var paymentFooter: LinearLayout
    private lateinit var rbWechatPay: RadioButton
    private lateinit var rbAlipay: RadioButton
    private lateinit var wechatPayLayout: LinearLayout
    private lateinit var alipayLayout: LinearLayout


    private lateinit var cbAgreement: CheckBox
    private lateinit var tvAgreementLink: TextView
    private lateinit var tvTotalQuantity: TextView
    private lateinit var tvTotalPrice: TextView
    private lateinit var btnPayNow: Button
    private lateinit var detailSection: LinearLayout
    private lateinit var detailToggle: LinearLayout
    private lateinit var ivDetailToggle: ImageView
    private lateinit var tvDetailUnitPrice: TextView
    private lateinit var tvDetailPackageTitle: TextView
    private lateinit var tvDetailPackageMeta: TextView
    private lateinit var tvDetailTotal: TextView
    private lateinit var tvDetailCoupon: TextView
    private lateinit var tvDetailFinalTotal: TextView
    // 数据
    private var quantity = 1
    /**
     * Amount before the coupon, always unitPrice × quantity. For example, 3 devices at 19.90 give
     * 59.70.
     */
    private var totalPrice = 0.0
    private var unitPrice = 0.0
    /**
     * Amount after the coupon, from OrderCouponSupport.calculatePayableAmount(totalPrice,
     * couponDiscountAmount). It is the headline price and is sent as discount_price.
     */
    private var payablePrice = 0.0
    /**
     * Discount of selectedCoupon. It is 0.0 whenever no coupon is selected or the chosen one
     * stopped being available for the current total.
     */
    private var couponDiscountAmount = 0.0
    /**
     * Target state of the detail panel, flipped before any animation starts. The collapse animator
     * reads it on every frame so it can stop if the panel is reopened midway.
     */
    private var isDetailExpanded = false
    /**
     * Set by both the row taps and the radio listeners. It decides pay_channel and which response
     * class submitOrder parses.
     */
    private var paymentMethod = PAYMENT_WECHAT  // 默认微信支付
    /**
     * Set at the start of a pay tap, before any check runs, and cleared only in
     * resetPaymentStatus. While it is set, updateUI keeps the processing label on the button.
     */
    private var isProcessingPayment = false  // 防止重复点击

    // 支付宝通道开关
    private val ENABLE_ALIPAY = true

    // 微信支付待处理标志
    private var hasJumpedToWechat = false

    /**
     * Sorted by min once parsing finishes. Each tier keeps its inflated row view so the selection
     * styling and the strip scrolling can reach it.
     */
    private val priceRanges = mutableListOf<PriceRange>()
    /**
     * Raw coupons from the last successful load. couponOptions is rebuilt from this list each time
     * the total changes, without fetching again.
     */
    private var couponSourceList: List<UCouponItem> = emptyList()
    /**
     * Options computed for the current totalPrice, including ones marked unavailable. Only
     * available ones are counted or can stay selected.
     */
    private var couponOptions: List<OrderCouponOption> = emptyList()
    /**
     * Null means no coupon is chosen. After each recompute it is replaced by the option with the
     * same couponId from the new list, or cleared.
     */
    private var selectedCoupon: OrderCouponOption? = null
    /**
     * Stops a second fetch while one is running. While it is true, a coupon row tap only queues
     * the picker.
     */
    private var isCouponLoading = false
    /**
     * True only after a successful fetch. The error path and the logged-out path set it back to
     * false, so the next row tap fetches again.
     */
    private var hasLoadedCoupons = false
    /**
     * Set when the coupon row is tapped before coupons are ready. The success path opens the
     * picker once and clears the flag; the error path only clears it.
     */
    private var pendingOpenCouponPicker = false

    /**
     * One price tier covering quantities from min up to, but not including, max. Int.MAX_VALUE
     * marks an open top tier. isRangeView is true only for legacy keys with both a start and an
     * end.
     */
    inner class PriceRange(
        val min: Int,
        val max: Int,
        val price: Double,
        val rangeText: String,
        val isRangeView: Boolean,
        val originalRangeStr: String = "",
        var view: View? = null  // 保存对应的视图引用
    )

    /**
     * Compares lower bounds only. sortWith is stable, so two tiers with the same min keep their
     * map order.
     */
    class PriceRangeMinComparator : Comparator<PriceRange> {
        override fun compare(o1: PriceRange, o2: PriceRange): Int {
            return compareValues(o1.min, o2.min)
        }
    }

    /**
     * Fields the order response's data object has to provide for WeChat Pay. Gson maps the JSON
     * names given in SerializedName, so packageValue is read from the package key, which is a
     * Kotlin keyword and cannot be a property name.
     */
    data class WechatPayParams(
        @SerializedName("appid") val appid: String,
        @SerializedName("partnerid") val partnerid: String,
        @SerializedName("prepayid") val prepayid: String,
        @SerializedName("package") val packageValue: String,
        @SerializedName("noncestr") val noncestr: String,
        @SerializedName("timestamp") val timestamp: String,
        @SerializedName("sign") val sign: String,
        @SerializedName("orderNum") val orderNum: String? = null
    )

    /**
     * Alipay form of the same response data. The signed order string may arrive either as
     * order_string or inside credential.
     */
    data class AlipayPayParams(
        @SerializedName("orderNum") val orderNum: String? = null,
        @SerializedName("order_string") val orderString: String? = null,
        @SerializedName("credential") val credential: AlipayCredential? = null
    ) {
        /**
         * Prefers a non-blank order_string. It falls back to credential.value only when
         * credential.type is exactly app_order_string, and otherwise returns a blank string, which
         * callAlipay rejects as missing parameters.
         */
        fun resolveOrderString(): String {
            if (!orderString.isNullOrBlank()) return orderString
            if (credential?.type == "app_order_string" && !credential.value.isNullOrBlank()) {
                return credential.value
            }
            return ""
        }
    }

    /**
     * Typed value wrapper. resolveOrderString reads it only for the app_order_string type.
     */
    data class AlipayCredential(
        @SerializedName("type") val type: String? = null,
        @SerializedName("value") val value: String? = null
    )

    /**
     * PAYMENT_WECHAT and PAYMENT_ALIPAY are the only two values paymentMethod is ever given.
     */
    companion object {
        private const val TAG = "PurchaseBottomSheet"
        const val PAYMENT_WECHAT = 1
        const val PAYMENT_ALIPAY = 2
    }

    /**
     * Inflates the sheet's layout, except when the fragment is being restored.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A restore means the no-argument constructor ran with placeholder package data, so no
        // view is inflated. Returning null also means onViewCreated does not run and no lateinit
        // view gets bound.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss()
            return null
        }
        return inflater.inflate(R.layout.bottom_sheet_purchase, container, false)
    }

    // 在 onStart 中重置支付状态
    override fun onStart() {
        super.onStart()
        // Guarded because onStart also runs for a restored instance that never bound its views.
        // Otherwise each time the sheet starts again, including after another app's screen was on
        // top, the button is unlocked and relabelled.
        if (::btnPayNow.isInitialized) {
            resetPaymentStatus()
        }
    }

    /**
     * Resets the button once per WeChat hand-off. Clearing hasJumpedToWechat first keeps later
     * resumes from repeating it.
     */
    override fun onResume() {
        super.onResume()
        // 从微信支付返回,重置支付状态
        if (hasJumpedToWechat && ::btnPayNow.isInitialized) {
            Log.d(TAG, "从微信返回,重置支付状态")
            hasJumpedToWechat = false
            resetPaymentStatus()
        }
    }

    /**
     * Styles the sheet, pins it fully open, and runs the setup steps in dependency order.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // 设置背景
        view.setBackgroundResource(R.drawable.bottom_sheet_background)

        // 设置底部sheet的背景和占位区
        val parent = view.parent as? View
        // Clears the dialog container's background so only the sheet view's own drawable shows
        // behind the content.
        parent?.setBackgroundColor(Color.TRANSPARENT)

        // 设置弹窗展开行为
        dialog?.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            bottomSheetDialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.let { bottomSheet ->
                bottomSheet.setBackgroundColor(Color.TRANSPARENT)
                val behavior = BottomSheetBehavior.from(bottomSheet)
                // 始终展开
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.skipCollapsed = true
                behavior.isDraggable = false
                // isFitToContents makes the expanded height follow the content, which
                // adjustScrollableArea keeps within the screen.
                behavior.isFitToContents = true  // 自适应内容高度
                behavior.isHideable = false
            }
        }

        // Order matters. Views must be bound before initData fills them, tiers and prices must
        // exist before updateUI draws them, and loadCoupons needs totalPrice for its logged-out
        // branch.
        initViews(view)
        initData()
        setupListeners()
        updateUI()
        loadCoupons()
        // Posted so the header, footer and content have real measured heights before the scroll
        // area is sized.
        view.post { adjustScrollableArea() }
    }

    /**
     * Binds every view and sets the close button and the agreement title. It must run before any
     * method that touches a lateinit view.
     */
    private fun initViews(view: View) {
        // 关闭按钮
        view.findViewById<View>(R.id.btn_close).setOnClickListener {
            dismiss()
        }

        tvVipTitle = view.findViewById(R.id.tv_vip_title)
        tvAndroidVersion = view.findViewById(R.id.tv_android_version)
        rowCoupon = view.findViewById(R.id.row_coupon)
        tvCouponValue = view.findViewById(R.id.tv_coupon_value)
        etQuantity = view.findViewById(R.id.et_quantity)
        btnMinus = view.findViewById(R.id.btn_minus)
        btnPlus = view.findViewById(R.id.btn_plus)
        priceRangeScroll = view.findViewById(R.id.price_range_scroll)
        paymentSheetRoot = view.findViewById(R.id.payment_sheet_root)
        paymentHeader = view.findViewById(R.id.payment_header)
        priceRangeContainer = view.findViewById(R.id.price_range_container)
        paymentScrollView = view.findViewById(R.id.payment_scroll_view)
        paymentContent = view.findViewById(R.id.payment_sheet_content)
        paymentFooter = view.findViewById(R.id.payment_footer)
        rbWechatPay = view.findViewById(R.id.rb_wechat_pay)
        rbAlipay = view.findViewById(R.id.rb_alipay)
        wechatPayLayout = view.findViewById(R.id.wechat_pay_option)
        alipayLayout = view.findViewById(R.id.alipay_option)

        // 支付宝开关控制
        if (ENABLE_ALIPAY) {
            // With Alipay enabled, only the row's visibility is set, and the radio keeps its
            // layout state.
            alipayLayout.visibility = View.VISIBLE
        } else {
            // With Alipay disabled, the row is hidden and its radio disabled and unchecked. Both
            // Alipay click paths also return early, so paymentMethod stays at its WeChat default.
            alipayLayout.visibility = View.GONE
            rbAlipay.isEnabled = false
            rbAlipay.alpha = 0.5f
            rbAlipay.isChecked = false  // 确保支付宝不被选中
        }

        cbAgreement = view.findViewById(R.id.cb_agreement)
        tvAgreementLink = view.findViewById(R.id.tv_agreement_link)
        // The title comes from PublicAgreementHelper with a fallback text. openMemberAgreement
        // uses the same key and fallback, and the pay-time reminder toast reuses this text.
        tvAgreementLink.text = PublicAgreementHelper.getWrappedAgreementTitle(
            requireContext(),
            "agreement.auth_service",
            "示例科技用户使用许可协议"
        )
        tvTotalQuantity = view.findViewById(R.id.tv_total_quantity)
        tvTotalPrice = view.findViewById(R.id.tv_total_price)
        btnPayNow = view.findViewById(R.id.btn_pay_now)
        detailSection = view.findViewById(R.id.layout_detail_section)
        detailToggle = view.findViewById(R.id.layout_detail_toggle)
        ivDetailToggle = view.findViewById(R.id.iv_detail_toggle)

        tvDetailUnitPrice = view.findViewById(R.id.tv_detail_unit_price)
        tvDetailPackageTitle = view.findViewById(R.id.tv_detail_package_title)
        tvDetailPackageMeta = view.findViewById(R.id.tv_detail_package_meta)
        tvDetailTotal = view.findViewById(R.id.tv_detail_total)
        tvDetailCoupon = view.findViewById(R.id.tv_detail_coupon)
        tvDetailFinalTotal = view.findViewById(R.id.tv_detail_final_total)
    }

    /**
     * Runs once after binding. It fills the titles, turns packageItem.price into tiers with one
     * clickable row each, and computes the first price.
     */
    private fun initData() {
        tvVipTitle.text = buildPackageTitle()
        tvAndroidVersion.text = systemPackage.system_version_name

        // 从packageItem中解析价格梯度
        parsePriceRanges()

        // 动态创建价格梯度View
        priceRangeContainer.removeAllViews()
        // Each row is stored back on its tier as range.view, so updatePriceRangeSelection and the
        // strip scroll can restyle it or find it later.
        priceRanges.forEach { range ->
            val itemView = layoutInflater.inflate(R.layout.item_price_range, priceRangeContainer, false)
            itemView.findViewById<TextView>(R.id.tv_range_low).text = range.rangeText
            // Unit price is printed with two decimals per device, so 19.9 shows as ¥19.90/台.
            itemView.findViewById<TextView>(R.id.tv_price_low).text = "¥${"%.2f".format(range.price)}/台"

            // 设置点击事件
            itemView.setOnClickListener {
                // 点击某个范围时，设置数量为该范围的最小值
                quantity = range.min.coerceAtLeast(1)
                // A tap sets quantity to the tier's lower bound, with a floor of 1 because a
                // legacy or zero key can give a min of 0 or less. updateUI then rewrites the input
                // box to match.
                updateUI()
            }

            priceRangeContainer.addView(itemView)
            range.view = itemView
        }

        // The strip is hidden when packageItem.price is empty. scrollSelectedPriceRangeIntoView
        // returns early while it is hidden.
        priceRangeScroll.visibility = if (priceRanges.isEmpty()) View.GONE else View.VISIBLE
        // Posted because row positions are only known after layout. The first scroll jumps instead
        // of animating.
        priceRangeScroll.post {
            scrollSelectedPriceRangeIntoView(animated = false)
        }

        // Sets unitPrice, totalPrice and the coupon-adjusted payablePrice before the first
        // updateUI draws them.
        calculatePrice()
    }

    /**
     * Turns packageItem.price into tiers. When every key is a plain integer, keys are thresholds:
     * each tier runs up to the next key and the last one is open. For example, {"1": 20.0, "5":
     * 18.0, "10": 15.0} gives 1-4台, 5-9台 and ≥10台, with max 5, 10 and Int.MAX_VALUE. Otherwise
     * every entry goes through parseLegacyPriceRange and the list is sorted by min.
     */
    private fun parsePriceRanges() {
        priceRanges.clear()
        // Keys are trimmed first, so " 5 " still counts as the numeric threshold 5.
        val numericTiers = packageItem.price.entries
            .mapNotNull { entry ->
                entry.key.trim().toIntOrNull()?.let { it to entry.value }
            }
            .sortedBy { it.first }

        // The size check means a single non-numeric key sends the whole map down the legacy path.
        // An empty map adds no tiers on either path.
        if (numericTiers.isNotEmpty() && numericTiers.size == packageItem.price.size) {
            numericTiers.forEachIndexed { index, (min, price) ->
                val nextMin = numericTiers.getOrNull(index + 1)?.first
                // The exclusive max of one tier equals the next tier's min, so neighbouring tiers
                // never overlap.
                val maxExclusive = nextMin ?: Int.MAX_VALUE
                priceRanges.add(
                    PriceRange(
                        min = min,
                        max = maxExclusive,
                        price = price,
                        rangeText = buildThresholdLabel(min, nextMin),
                        isRangeView = false,
                        originalRangeStr = min.toString()
                    )
                )
            }
            return
        }

        // Each entry is parsed on its own in map order. Overlapping legacy tiers are allowed, and
        // the first match after sorting wins.
        packageItem.price.entries.forEach { (rangeStr, price) ->
            priceRanges.add(parseLegacyPriceRange(rangeStr, price))
        }

        // A list of zero or one tier needs no sort.
        if (priceRanges.size > 1) {
            priceRanges.sortWith(PriceRangeMinComparator())
        }
    }

    /**
     * Wires the quantity controls, payment choice, agreement link, detail toggle, coupon row and
     * pay button. Every handler that changes prices ends in updateUI.
     */
    private fun setupListeners() {
        // 数量减少
        btnMinus.setOnClickListener {
            // Minus never takes quantity below 1, matching the disabled state set in updateUI.
            if (quantity > 1) {
                quantity--
                updateUI()
            }
        }

        // 数量增加
        btnPlus.setOnClickListener {
            // Plus has no upper limit here. Any quantity past the last threshold falls into the
            // open top tier.
            quantity++
            updateUI()
        }

        // 数量输入框监听
        etQuantity.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // An empty box leaves quantity unchanged so the user can clear it and retype. updateUI
            // only calls setText when the text differs from quantity, so its own rewrites do not
            // loop back through this watcher.
            override fun afterTextChanged(s: Editable?) {
                val text = s.toString()
                if (text.isNotEmpty()) {
                    try {
                        quantity = text.toInt()
                        // A typed value below 1, such as 0, is raised to 1. Because
                        // syncQuantityInput is false, the box keeps the typed text while the
                        // prices use 1.
                        if (quantity < 1) quantity = 1
                        updateUI(syncQuantityInput = false)
                    } catch (e: NumberFormatException) {
                        // A non-number, including a value too large for Int, resets quantity to 1
                        // and rewrites the box.
                        quantity = 1
                        updateUI()
                    }
                }
            }
        })

        // 微信支付选择
        wechatPayLayout.setOnClickListener {
            // Setting isChecked also fires the radio listeners, which repeat the same assignments.
            // Either path leaves exactly one radio checked.
            paymentMethod = PAYMENT_WECHAT
            rbWechatPay.isChecked = true
            rbAlipay.isChecked = false
        }

        // 支付宝选择
        alipayLayout.setOnClickListener {
            if (!ENABLE_ALIPAY) {
                // 支付宝未开通，点击不做任何事
                return@setOnClickListener
            }
            paymentMethod = PAYMENT_ALIPAY
            rbAlipay.isChecked = true
            rbWechatPay.isChecked = false
        }

        // RadioButton选择
        rbWechatPay.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Unchecking the other radio calls its listener with false, which changes nothing.
                paymentMethod = PAYMENT_WECHAT
                rbAlipay.isChecked = false
            }
        }

        // With Alipay disabled this listener ignores every change, so paymentMethod cannot switch
        // to Alipay through the radio.
        rbAlipay.setOnCheckedChangeListener { _, isChecked ->
            if (!ENABLE_ALIPAY) {
                // 支付宝未开通，始终不能选中
                return@setOnCheckedChangeListener
            }
            // Selecting Alipay here mirrors the WeChat listener above and unchecks the WeChat
            // radio.
            if (isChecked) {
                paymentMethod = PAYMENT_ALIPAY
                rbWechatPay.isChecked = false
            }
        }

        // 打开协议
        tvAgreementLink.setOnClickListener {
            openMemberAgreement()
        }

        detailToggle.setOnClickListener {
            toggleDetailSection()
        }

        rowCoupon.setOnClickListener {
            onCouponRowClicked()
        }

        // 确认购买
        btnPayNow.setOnClickListener {
            // 防止重复点击
            if (!btnPayNow.isEnabled || isProcessingPayment) return@setOnClickListener

            // 立即禁用按钮并更新状态
            isProcessingPayment = true
            // Lock first, validate second. Every early exit below has to go through
            // resetPaymentStatus to unlock the button.
            btnPayNow.isEnabled = false
            btnPayNow.text = "处理中..."

            // 检查协议是否已同意
            if (!cbAgreement.isChecked) {
                // resetPaymentStatus also redraws through updateUI, which replaces the processing
                // label just set.
                resetPaymentStatus()
                context?.let { CustomToast.showShort(it, "请先勾选并同意${tvAgreementLink.text}") }
                return@setOnClickListener
            }

            // A user id of 0, the default when app_prefs has no user_id, or any negative value
            // counts as logged out.
            val userId = getUserId()
            if (userId <= 0) {
                resetPaymentStatus()
                context?.let { CustomToast.showShort(it, "用户未登录，请先登录") }
                return@setOnClickListener
            }

            // The vip_level (pid) falls back in order: config_id, then vip_id (each only if > 0), then a
            // number derived from the vip_level name.
            val pid = if (systemPackage.config_id > 0) {
                systemPackage.config_id
            } else if (systemPackage.vip_id > 0) {
                systemPackage.vip_id
            } else {
                // The name is compared in lowercase, so "GVIP" gives 2. Any other name, including
                // a blank one, gives 1.
                getVipLevelFromName(systemPackage.vip_level)
            }

            // total_price is before the coupon and discount_price after it. coupon_id is null when no
            // coupon is chosen.
            val orderData = OrderSubmitRequest(
                package_id = getSubmitPackageId(),
                user_id = userId,
                total_price = totalPrice,
                buy_number = quantity,
                buy_day = packageItem.day,
                tag_sides = 4,
                vip_level = pid,
                android_version = systemPackage.system_version_name,
                pay_channel = if (paymentMethod == PAYMENT_WECHAT) "wechat" else "alipay",
                pay_scene = "app",
                discount_price = payablePrice,
                coupon_id = selectedCoupon?.couponId,
                actually_package_id = packageItem.actually_package_id,
                activate_name = packageItem.activate_name,
                origin_price = unitPrice * quantity,
                origin_package = "",
                time_type = getSubmitTimeType(),
                seller_id = 0
            )

            // The button stays locked until a submitOrder callback either hands off to a payment
            // app or calls resetPaymentStatus.
            submitOrder(orderData)
        }
    }

    /**
     * Unlocks the pay button and redraws its label without rewriting the quantity box. The view
     * part is skipped when views were never bound.
     */
    private fun resetPaymentStatus() {
        isProcessingPayment = false
        if (::btnPayNow.isInitialized) {
            btnPayNow.isEnabled = true
            updateUI(syncQuantityInput = false)
        }
    }

    /**
     * Highlights every tier whose range holds quantity, min ≤ quantity < max, with Int.MAX_VALUE
     * as an open top. With tiers 1-4, 5-9 and ≥10, quantity 7 highlights only the middle row. A
     * quantity below every min highlights nothing.
     */
    private fun updatePriceRangeSelection() {
        priceRanges.forEach { range ->
            val isCurrentRange = quantity >= range.min && (quantity < range.max || range.max == Int.MAX_VALUE)

            // Both isSelected and the background are set, so drawables that use either the
            // selected state or the explicit resource render the choice.
            range.view?.isSelected = isCurrentRange
            range.view?.setBackgroundResource(
                if (isCurrentRange) R.drawable.selected_price_range_background
                else R.drawable.price_range_item_background
            )
            range.view?.findViewById<TextView>(R.id.tv_range_low)
                ?.setTextColor(Color.parseColor(if (isCurrentRange) "#2F3440" else "#5E6777"))
            range.view?.findViewById<TextView>(R.id.tv_price_low)
                ?.setTextColor(Color.parseColor(if (isCurrentRange) "#2F7BFF" else "#FF6A3D"))
        }
        // After restyling, the strip scrolls so the highlighted row is visible.
        scrollSelectedPriceRangeIntoView()
    }

    /**
     * Uses the same tier test as the highlight. When no tier matches, for example a quantity below
     * the first min, the last tier's price is used instead.
     */
    private fun calculatePrice() {
        val priceInfo = priceRanges.find {
            quantity >= it.min && (quantity < it.max || it.max == Int.MAX_VALUE)
        } ?: priceRanges.lastOrNull()

        // With no tiers at all, price_active is used, then origin_price, each only when positive,
        // and 0.0 otherwise. For example, tiers 1-4 at 20.0 and ≥5 at 18.0 with quantity 6 give
        // unitPrice 18.0 and totalPrice 108.0.
        unitPrice = priceInfo?.price
            ?: packageItem.price_active?.takeIf { it > 0 }
            ?: packageItem.origin_price?.takeIf { it > 0 }
            ?: 0.0
        totalPrice = unitPrice * quantity
        // Rebuilding the coupon options on every price change lets a new total drop a coupon that
        // no longer applies.
        syncCouponSelectionWithCurrentTotal()
    }

    /**
     * Accepts an ASCII "~" or a full-width "～" range, a bare integer, or any other text. "3~8"
     * gives min 3, max 9 and the label 3-8台. "10~" has an unreadable end and becomes the open tier
     * ≥10台. An unreadable start falls back to 1. The split parts are not trimmed, so spaces make a
     * part unreadable.
     */
    private fun parseLegacyPriceRange(rangeStr: String, price: Double): PriceRange {
        return when {
            rangeStr.contains("~") || rangeStr.contains("～") -> {
                // When a key contains both separators, only the ASCII one is used to split.
                val parts = if (rangeStr.contains("~")) rangeStr.split("~") else rangeStr.split("～")
                // Any count of parts other than two, such as "1~2~3", becomes a catch-all tier
                // labelled with the raw key.
                if (parts.size == 2) {
                    val min = parts[0].toIntOrNull() ?: 1
                    val endPart = parts[1].toIntOrNull() ?: Int.MAX_VALUE
                    // The +1 turns the inclusive end of "a~b" into the exclusive max that every
                    // tier check uses.
                    val max = if (endPart == Int.MAX_VALUE) Int.MAX_VALUE else endPart + 1
                    PriceRange(
                        min = min,
                        max = max,
                        price = price,
                        rangeText = if (endPart == Int.MAX_VALUE) "≥${min}台" else "$min-${endPart}台",
                        isRangeView = true,
                        originalRangeStr = rangeStr
                    )
                } else {
                    // Catch-all tier: matches every quantity from 1 and shows the key as its
                    // label.
                    PriceRange(
                        min = 1,
                        max = Int.MAX_VALUE,
                        price = price,
                        rangeText = rangeStr,
                        isRangeView = false,
                        originalRangeStr = rangeStr
                    )
                }
            }

            // A bare integer becomes an open tier starting at that number.
            rangeStr.toIntOrNull() != null -> {
                val number = rangeStr.toInt()
                PriceRange(
                    min = number,
                    max = Int.MAX_VALUE,
                    price = price,
                    rangeText = "≥${number}台",
                    isRangeView = false,
                    originalRangeStr = rangeStr
                )
            }

            else -> {
                // Any other text also matches every quantity from 1, and the key itself is shown
                // as the label.
                PriceRange(
                    min = 1,
                    max = Int.MAX_VALUE,
                    price = price,
                    rangeText = rangeStr,
                    isRangeView = false,
                    originalRangeStr = rangeStr
                )
            }
        }
    }

    /**
     * A closed label ends one below the next threshold. (1, 5) gives 1-4台, (4, 5) gives 4台, and
     * (10, null) gives ≥10台.
     */
    private fun buildThresholdLabel(min: Int, nextMin: Int?): String {
        if (nextMin == null) {
            return "≥${min}台"
        }
        val maxLabel = nextMin - 1
        return if (min == maxLabel) {
            "${min}台"
        } else {
            "${min}-${maxLabel}台"
        }
    }

    /**
     * Scrolls the strip only as far as needed to show the selected row with a 12dp margin on each
     * side. Nothing happens when the row already fits, the strip is hidden, or no tier matches.
     */
    private fun scrollSelectedPriceRangeIntoView(animated: Boolean = true) {
        if (!::priceRangeScroll.isInitialized || priceRangeScroll.visibility != View.VISIBLE) return

        val selectedRange = priceRanges.find {
            quantity >= it.min && (quantity < it.max || it.max == Int.MAX_VALUE)
        } ?: return

        val selectedView = selectedRange.view ?: return
        // Posted again so positions and width come from a finished layout, even right after a
        // restyle.
        priceRangeScroll.post {
            // The left target is clamped at 0 so the first row never asks for a negative scroll.
            val target = (selectedView.left - dp(12)).coerceAtLeast(0)
            val rightTarget = selectedView.right + dp(12)
            val visibleLeft = priceRangeScroll.scrollX
            val visibleRight = visibleLeft + priceRangeScroll.width

            when {
                // The left overflow is checked first, so a row wider than the viewport is aligned
                // by its left edge.
                target < visibleLeft -> {
                    if (animated) {
                        priceRangeScroll.smoothScrollTo(target, 0)
                    } else {
                        priceRangeScroll.scrollTo(target, 0)
                    }
                }

                rightTarget > visibleRight -> {
                    // For example, a row whose right edge is 700px at density 3 gives rightTarget
                    // 736, and with a 600px strip scrollX becomes 136.
                    val nextScrollX = (rightTarget - priceRangeScroll.width).coerceAtLeast(0)
                    if (animated) {
                        priceRangeScroll.smoothScrollTo(nextScrollX, 0)
                    } else {
                        priceRangeScroll.scrollTo(nextScrollX, 0)
                    }
                }
            }
        }
    }

    /**
     * Central redraw: recompute the prices, optionally rewrite the input box, then refresh the
     * totals, coupon labels, button text, minus state and tier highlight. The text watcher and the
     * payment or coupon paths pass false so they do not overwrite what the user is typing.
     */
    private fun updateUI(syncQuantityInput: Boolean = true) {
        calculatePrice()
        if (syncQuantityInput && etQuantity.text?.toString() != quantity.toString()) {
            etQuantity.setText(quantity.toString())
            // Puts the cursor at the end after a programmatic rewrite, so further typing appends.
            etQuantity.setSelection(etQuantity.text.length)
        }

        val totalPriceText = formatAmount(totalPrice)
        val payablePriceText = formatAmount(payablePrice)

        tvTotalQuantity.text = "共计${quantity}台设备"
        // The headline shows payablePrice, after the coupon. The detail panel shows both the total
        // before the coupon and the final amount.
        tvTotalPrice.text = "¥$payablePriceText"

        tvDetailUnitPrice.text = "¥${formatAmount(unitPrice)}"
        tvDetailPackageTitle.text = "${buildPackageTitle()}-订阅"
        tvDetailPackageMeta.text = "共${quantity}台设备"
        tvDetailTotal.text = "¥$totalPriceText"
        updateCouponSummaryViews()
        tvDetailFinalTotal.text = "¥$payablePriceText"

        // 更新按钮文字和状态
        if (isProcessingPayment) {
            btnPayNow.text = "处理中..."
        } else {
            btnPayNow.text = "确认购买"
        }

        // Minus is disabled at 1, matching the guard in its click listener.
        btnMinus.isEnabled = quantity > 1
        updatePriceRangeSelection()
    }

    /**
     * Loads the user's coupons once and reuses them. forceRefresh forces a new fetch even when
     * coupons are cached, but not while a fetch is running.
     */
    private fun loadCoupons(forceRefresh: Boolean = false) {
        val userId = getUserId()
        // Logged out: all coupon state is cleared so payablePrice equals totalPrice, and no
        // request is made.
        if (userId <= 0) {
            hasLoadedCoupons = false
            couponSourceList = emptyList()
            couponOptions = emptyList()
            selectedCoupon = null
            couponDiscountAmount = 0.0
            // calculatePayableAmount is still called with a 0.0 discount, so any rule it applies
            // to the plain total also holds here.
            payablePrice = OrderCouponSupport.calculatePayableAmount(totalPrice, couponDiscountAmount)
            updateCouponSummaryViews()
            return
        }

        // A running fetch is never doubled. A queued picker request is served when that fetch
        // succeeds.
        if (isCouponLoading) return

        // Cached coupons: only the options are re-derived for the current total, and a queued
        // picker opens immediately.
        if (hasLoadedCoupons && !forceRefresh) {
            syncCouponSelectionWithCurrentTotal()
            updateCouponSummaryViews()
            if (pendingOpenCouponPicker) {
                pendingOpenCouponPicker = false
                showCouponPicker()
            }
            return
        }

        // The flag is set before the request so the summary shows the loading text and row taps
        // only queue the picker.
        isCouponLoading = true
        updateCouponSummaryViews()

        OrderCouponSupport.loadUserCoupons(
            userId = userId,
            onSuccess = { coupons ->
                isCouponLoading = false
                hasLoadedCoupons = true
                couponSourceList = coupons
                syncCouponSelectionWithCurrentTotal()
                updateUI(syncQuantityInput = false)
                if (pendingOpenCouponPicker) {
                    // After a queued tap, the picker opens once, with options already rebuilt for
                    // the current total.
                    pendingOpenCouponPicker = false
                    showCouponPicker()
                }
            },
            onError = { message ->
                isCouponLoading = false
                hasLoadedCoupons = false
                pendingOpenCouponPicker = false
                updateCouponSummaryViews()
                context?.let { CustomToast.showShort(it, message) }
            }
        )
    }

    /**
     * Routes a coupon row tap according to login and loading state.
     */
    private fun onCouponRowClicked() {
        if (getUserId() <= 0) {
            context?.let { CustomToast.showShort(it, "请先登录后再选择优惠券") }
            return
        }

        // Not loaded: the tap is queued and a fetch forced. When the very first fetch is still
        // running, loadCoupons returns early, and that fetch's success still opens the picker.
        if (!hasLoadedCoupons) {
            pendingOpenCouponPicker = true
            loadCoupons(forceRefresh = true)
            return
        }

        // Loaded but refreshing: only queue, and the running fetch opens the picker when it
        // succeeds.
        if (isCouponLoading) {
            pendingOpenCouponPicker = true
            return
        }

        showCouponPicker()
    }

    /**
     * Opens the picker with the current options and the chosen id. Both callbacks set payablePrice
     * at once, then updateUI runs calculatePrice again, which checks the choice against the
     * current total.
     */
    private fun showCouponPicker() {
        val currentContext = context ?: return
        OrderCouponPickerDialog(
            context = currentContext,
            coupons = couponOptions,
            selectedCouponId = selectedCoupon?.couponId,
            onClearSelection = {
                selectedCoupon = null
                couponDiscountAmount = 0.0
                payablePrice = OrderCouponSupport.calculatePayableAmount(totalPrice, couponDiscountAmount)
                updateUI(syncQuantityInput = false)
            },
            onCouponSelected = { option ->
                selectedCoupon = option
                couponDiscountAmount = option.discountAmount
                payablePrice = OrderCouponSupport.calculatePayableAmount(totalPrice, couponDiscountAmount)
                updateUI(syncQuantityInput = false)
            }
        ).show()
    }

    /**
     * Rebuilds the options for the current totalPrice and keeps the chosen coupon only while an
     * option with the same couponId is still available. The kept value and its discountAmount come
     * from the rebuilt option, not the old object.
     */
    private fun syncCouponSelectionWithCurrentTotal() {
        couponOptions = OrderCouponSupport.buildCouponOptions(couponSourceList, totalPrice)
        selectedCoupon = selectedCoupon?.let { current ->
            couponOptions.firstOrNull { it.couponId == current.couponId && it.available }
        }
        // When the coupon is dropped, the discount returns to 0.0, so payablePrice falls back to
        // the plain total.
        couponDiscountAmount = selectedCoupon?.discountAmount ?: 0.0
        payablePrice = OrderCouponSupport.calculatePayableAmount(totalPrice, couponDiscountAmount)
    }

    /**
     * Redraws the coupon row and detail lines from the current state. It returns early before
     * binding or after detach, and reads colours from the context.
     */
    private fun updateCouponSummaryViews() {
        if (!::tvCouponValue.isInitialized || !::tvDetailCoupon.isInitialized || context == null) return

        val primary = ContextCompat.getColor(requireContext(), R.color.coupon_blue)
        val secondary = ContextCompat.getColor(requireContext(), R.color.colorTextSecondary)

        // Label priority: loading first, then the chosen coupon, then the count of available
        // options, then the none text.
        when {
            isCouponLoading -> {
                tvCouponValue.text = "优惠券加载中..."
                tvCouponValue.setTextColor(secondary)
            }

            selectedCoupon != null -> {
                tvCouponValue.text = "已选 ${selectedCoupon?.buildSummaryText()}"
                tvCouponValue.setTextColor(primary)
            }

            couponOptions.any { it.available } -> {
                val count = couponOptions.count { it.available }
                tvCouponValue.text = "${count}张可用"
                tvCouponValue.setTextColor(primary)
            }

            else -> {
                tvCouponValue.text = "没有可用优惠券"
                tvCouponValue.setTextColor(secondary)
            }
        }

        if (selectedCoupon != null) {
            tvDetailCoupon.text = selectedCoupon?.buildDetailText()
            tvDetailCoupon.setTextColor(primary)
        } else {
            tvDetailCoupon.text = "未使用优惠券"
            tvDetailCoupon.setTextColor(secondary)
        }
    }

    /**
     * Flips the state first so a running collapse sees it. Opening takes 320 ms and closing 240
     * ms, and the arrow turns to 180° when open.
     */
    private fun toggleDetailSection() {
        isDetailExpanded = !isDetailExpanded
        val duration = if (isDetailExpanded) 320L else 240L

        ivDetailToggle.animate()
            .rotation(if (isDetailExpanded) 180f else 0f)
            .setDuration(duration)
            .setInterpolator(DecelerateInterpolator())
            .start()

        if (isDetailExpanded) {
            expandDetailSection(duration)
        } else {
            collapseDetailSection(duration)
        }
    }

    /**
     * The title falls back to day plus unit, such as 30天, and the package name falls back to 套餐.
     */
    private fun buildPackageTitle(): String {
        val duration = "${packageItem.day}${getDurationUnitLabel()}"
        val baseTitle = packageItem.title.ifBlank { duration }
        val packageName = systemPackage.vip_level.ifBlank { "套餐" }
        // The name is added only when the title does not already start with it. vip_level "VIP"
        // with title "30天" gives "VIP30天", while a title of "VIP30天" is kept as is.
        return if (baseTitle.startsWith(packageName)) baseTitle else "$packageName$baseTitle"
    }

    /**
     * Two decimals through String.format with the default locale, the same way the tier labels are
     * built.
     */
    private fun formatAmount(amount: Double): String {
        return "%.2f".format(amount)
    }

    /**
     * Converts dp to pixels and truncates toward zero, so 12dp at density 2.75 is 33px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Measures the full height first, then grows the panel from 0 to it while fading in and
     * sliding down from -12dp. Each frame resizes the scroll area and scrolls so the growing
     * bottom stays visible.
     */
    private fun expandDetailSection(duration: Long) {
        val collapsedTranslation = dp(12).toFloat()
        val targetHeight = measureDetailContentHeight()

        detailSection.visibility = View.VISIBLE
        detailSection.alpha = 0f
        // Starting at alpha 0, 12dp up and height 0 keeps the panel from flashing at full size for
        // one frame after it turns visible.
        detailSection.translationY = -collapsedTranslation
        detailSection.layoutParams = detailSection.layoutParams.apply {
            height = 0
        }

        val animator = ValueAnimator.ofInt(0, targetHeight).apply {
            this.duration = duration
            interpolator = DecelerateInterpolator()
            addUpdateListener { valueAnimator ->
                val progress = valueAnimator.animatedFraction
                val animatedHeight = valueAnimator.animatedValue as Int
                detailSection.layoutParams = detailSection.layoutParams.apply {
                    height = animatedHeight
                }
                detailSection.alpha = progress
                detailSection.translationY = -collapsedTranslation * (1f - progress)
                adjustScrollableArea()
                syncDetailVisibility(animatedHeight)
            }
        }

        // The end listener is attached before start, so the height always returns to WRAP_CONTENT
        // and later content changes are not clipped.
        animator.doOnEndResetHeight()
        animator.start()
    }

    /**
     * Shrinks the panel to 0 while fading it out and sliding it up, then hides it.
     */
    private fun collapseDetailSection(duration: Long) {
        val collapsedTranslation = dp(12).toFloat()
        // Starts from the current height, or from the measured height when the panel has not been
        // laid out yet.
        val startHeight = detailSection.height.takeIf { it > 0 } ?: measureDetailContentHeight()

        ValueAnimator.ofInt(startHeight, 0).apply {
            this.duration = duration
            interpolator = DecelerateInterpolator()
            addUpdateListener { valueAnimator ->
                if (isDetailExpanded) {
                    valueAnimator.cancel()
                    return@addUpdateListener
                }
                val progress = valueAnimator.animatedFraction
                val animatedHeight = valueAnimator.animatedValue as Int
                detailSection.layoutParams = detailSection.layoutParams.apply {
                    height = animatedHeight
                }
                detailSection.alpha = 1f - progress
                detailSection.translationY = -collapsedTranslation * progress
                adjustScrollableArea()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    // cancel() also ends the animator, so this check keeps a cancelled collapse
                    // from hiding a panel that is now expanding.
                    if (isDetailExpanded) return
                    detailSection.visibility = View.GONE
                    detailSection.layoutParams = detailSection.layoutParams.apply {
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    detailSection.alpha = 1f
                    detailSection.translationY = 0f
                    adjustScrollableArea()
                }

                override fun onAnimationStart(animation: Animator) = Unit

                override fun onAnimationCancel(animation: Animator) = Unit

                override fun onAnimationRepeat(animation: Animator) = Unit
            })
            start()
        }
    }

    /**
     * Measures the panel at its natural height, even while it is GONE, with an exact width and
     * unlimited height.
     */
    private fun measureDetailContentHeight(): Int {
        // Uses the content width minus padding, or the screen width minus 32dp before the first
        // layout, when the content width is still 0.
        val availableWidth = (paymentContent.width - paymentContent.paddingStart - paymentContent.paddingEnd)
            .takeIf { it > 0 }
            ?: (resources.displayMetrics.widthPixels - dp(32))

        val widthSpec = View.MeasureSpec.makeMeasureSpec(availableWidth, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        detailSection.measure(widthSpec, heightSpec)
        return detailSection.measuredHeight
    }

    /**
     * Scrolls down only, never up, when the panel's bottom plus 12dp lies below the visible
     * window. For example, top 400, height 300 and margin 36 give 736; with a 500px viewport at
     * scrollY 0, it scrolls to 236.
     */
    private fun syncDetailVisibility(currentDetailHeight: Int = detailSection.height) {
        val desiredVisibleBottom = detailSection.top + currentDetailHeight + dp(12)
        val currentVisibleBottom = paymentScrollView.scrollY + paymentScrollView.height
        if (desiredVisibleBottom > currentVisibleBottom) {
            paymentScrollView.scrollTo(0, desiredVisibleBottom - paymentScrollView.height)
        }
    }

    /**
     * Declared inside the fragment so it can reach detailSection and paymentScrollView. It
     * restores the natural layout once the expand finishes.
     */
    private fun ValueAnimator.doOnEndResetHeight() {
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                detailSection.layoutParams = detailSection.layoutParams.apply {
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                detailSection.alpha = 1f
                detailSection.translationY = 0f
                // Posted so the restored WRAP_CONTENT height is laid out before the visibility
                // check reads it.
                paymentScrollView.post {
                    syncDetailVisibility()
                }
            }

            override fun onAnimationStart(animation: Animator) = Unit

            override fun onAnimationCancel(animation: Animator) = Unit

            override fun onAnimationRepeat(animation: Animator) = Unit
        })
    }

    /**
     * Caps the scroll view's height at the screen height minus 28dp minus the header and footer,
     * or at the content's measured height if that is smaller. Short content leaves no empty space,
     * and long content scrolls.
     */
    private fun adjustScrollableArea() {
        val sheetHeight = resources.displayMetrics.heightPixels - dp(28)
        val availableHeight = sheetHeight - paymentHeader.height - paymentFooter.height
        // Nothing changes when the header and footer alone fill the screen.
        if (availableHeight <= 0) return

        // For example, a 2400px screen at density 3, a 200px header and a 300px footer leave
        // 1816px, so 1200px of content gets 1200 and 3000px of content gets 1816.
        val minimumHeight = minOf(paymentContent.measuredHeight, availableHeight)
        val params = paymentScrollView.layoutParams
        params.height = minimumHeight
        paymentScrollView.layoutParams = params

        paymentScrollView.requestLayout()
        paymentSheetRoot.requestLayout()
    }

    /**
     * Returns 0 when no user has been stored, and callers treat any value of 0 or less as logged
     * out. requireActivity throws if the fragment is detached.
     */
    private fun getUserId(): Int {
        return requireActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .getInt("user_id", 0)
    }

    /**
     * Maps a vip_level name to its number, ignoring case.
     */
    private fun getVipLevelFromName(vipName: String): Int {
        return when (vipName.lowercase()) {
            "vip" -> 1
            "gvip" -> 2
            "xvip" -> 3
            else -> 1
        }
    }

    /**
     * Picks each of the length characters independently from the 62 letters and digits.
     */
    private fun generateRandomString(length: Int): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return (1..length).map { chars.random() }.joinToString("")
    }

    /**
     * Posts the order and routes the response. Payment data goes to WeChat or Alipay, a response
     * needing no payment gives a success toast and closes the sheet, and any error gives a toast
     * and calls resetPaymentStatus.
     */
    private fun submitOrder(orderData: OrderSubmitRequest) {
        context?.let { CustomToast.showShort(it, "订单提交中...") }

        // Pre-coupon total. It replaces the origin_price set in setupListeners; origin_package and time_type
        // are replaced as well.
        val finalTotalPrice = unitPrice * quantity
        val timeType = getSubmitTimeType()
        // A snapshot of the package goes into origin_package as JSON. Its vip_level is
        // systemPackage.vip_id as is, while the request's own vip_level used the config_id, vip_id
        // and name fallback.
        val bodyInfo = mutableMapOf<String, Any>(
            "activate_name" to packageItem.activate_name,
            "package_id" to getSubmitPackageId(),
            "actually_package_id" to packageItem.actually_package_id,
            "day" to packageItem.day,
            "duration_unit" to packageItem.duration_unit,
            "price_active" to packageItem.price_active,
            "origin_price" to packageItem.origin_price,
            "price" to packageItem.price,
            "renew_display" to packageItem.renew_display,
            "tag" to packageItem.tag,
            "title" to packageItem.title,
            "id" to systemPackage.id,
            "system_version_name" to systemPackage.system_version_name,
            "vip_level" to systemPackage.vip_id
        )

        val jsonBody = Gson().toJson(bodyInfo)

        // tag_sides is set to the same value the pay tap used, so the copy changes only the price
        // snapshot fields and time_type.
        val finalOrderData = orderData.copy(
            tag_sides = 4,
            origin_price = finalTotalPrice,
            origin_package = jsonBody,
            time_type = timeType
        )

        Log.d(TAG, "订单请求: pay_channel=${finalOrderData.pay_channel}, pay_scene=${finalOrderData.pay_scene}, body=${Gson().toJson(finalOrderData)}")

        // Retrofit on Android delivers these callbacks on the main thread, which is why they can
        // touch views directly.
        RetrofitManager.apiService.submitOrder(finalOrderData).enqueue(object :
            Callback<BaseResponse<Any>> {

            override fun onResponse(
                call: Call<BaseResponse<Any>>,
                response: Response<BaseResponse<Any>>
            ) {
                val httpStatus = response.code()

                // HTTP success still needs the body's own code checked, since the server reports
                // business errors inside the body.
                if (response.isSuccessful) {
                    val apiResponse = response.body()
                    Log.d(TAG, "订单API响应: $apiResponse")

                    if (apiResponse != null && apiResponse.code == 200) {
                        try {
                            val gson = Gson()
                            // data is typed Any, so it is turned back into a JSON tree and read
                            // again as each target class.
                            val jsonTree = gson.toJsonTree(apiResponse.data)

                            val paymentMeta = gson.fromJson(jsonTree, OrderPaymentMeta::class.java)
                            // Payment is skipped only when the server says payment_required is
                            // false, paid is true, or pay_amount is exactly 0.0. A missing field
                            // counts as needing payment.
                            if (paymentMeta.payment_required != false && paymentMeta.paid != true && paymentMeta.pay_amount != 0.0) {
                                saveOrderInfo(paymentMeta)

                                // paymentMethod is read when the response arrives, so the radio
                                // state at that moment picks the parser and the payment app.
                                if (paymentMethod == PAYMENT_ALIPAY) {
                                    val alipayData = gson.fromJson(jsonTree, AlipayPayParams::class.java)
                                    Log.d(TAG, "解析后的支付宝支付参数: orderNum=${alipayData.orderNum}")
                                    callAlipay(alipayData)
                                    return
                                }

                                val wxPayData = gson.fromJson(jsonTree, WechatPayParams::class.java)
                                Log.d(TAG, "解析后的支付参数:")
                                Log.d(TAG, "appid: ${wxPayData.appid}")
                                Log.d(TAG, "partnerid: ${wxPayData.partnerid}")
                                Log.d(TAG, "prepayid: ${wxPayData.prepayid}")
                                Log.d(TAG, "packageValue: ${wxPayData.packageValue}")
                                Log.d(TAG, "noncestr: ${wxPayData.noncestr}")
                                Log.d(TAG, "timestamp: ${wxPayData.timestamp}")
                                Log.d(TAG, "sign: ${wxPayData.sign}")
                                Log.d(TAG, "orderNum: ${wxPayData.orderNum}")

                                // The app id is stored before the hand-off, so code reading
                                // wx_app_id from app_prefs later finds it.
                                saveWechatAppId(wxPayData.appid)
                                callWechatPay(wxPayData)
                            } else {
                                context?.let { CustomToast.showShort(it, "订单已提交成功") }
                                dismiss()
                            }
                        } catch (e: Exception) {
                            // Reached by Gson failures and by any exception thrown inside the
                            // payment calls. Both get the same toast and unlock the button.
                            Log.e(TAG, "解析支付参数失败", e)
                            context?.let { CustomToast.showShort(it, "支付参数解析失败: 与服务器连接异常") }
                            resetPaymentStatus()
                        }
                    } else if (apiResponse != null && apiResponse.code == 422) {
                        // 设备不足
                        context?.let { CustomToast.showLong(it, "设备不足，请减少购买数量或稍后再试") }
                        resetPaymentStatus()
                    } else {
                        val errorMsg = apiResponse?.msg ?: "订单提交失败"
                        context?.let { CustomToast.showShort(it, errorMsg) }
                        Log.e(TAG, "API返回错误: $errorMsg, 状态码: ${apiResponse?.code}")
                        resetPaymentStatus()
                    }
                } else {
                    try {
                        // The raw error body is shown in the toast, or a fixed text when there is
                        // none.
                        val errorBody = response.errorBody()?.string() ?: "空错误响应"
                        Log.e(TAG, "HTTP请求失败[$httpStatus]: $errorBody")
                        context?.let { CustomToast.showShort(it, "提交失败: $errorBody") }
                    } catch (e: Exception) {
                        Log.e(TAG, "解析错误响应失败[$httpStatus]", e)
                        context?.let { CustomToast.showShort(it, "提交失败: 状态码 $httpStatus") }
                    }
                    resetPaymentStatus()
                }
            }

            // Transport failure. An EOFException gets a second, longer toast after the general
            // one.
            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                Log.e(TAG, "网络请求失败: ${t.javaClass.simpleName} - ${t.message}")
                context?.let { CustomToast.showShort(it, "网络连接失败") }

                if (t is EOFException) {
                    Log.e(TAG, "EOFException: URL=${call.request().url}")
                    context?.let { CustomToast.showLong(it, "服务器返回数据格式错误，请联系客服") }
                }
                resetPaymentStatus()
            }
        })
    }

    /**
     * Unit 2 means hours, and every other value means days. getSubmitTimeType sends the same
     * choice as a word.
     */
    private fun getDurationUnitLabel(): String {
        return if (packageItem.duration_unit == 2) "小时" else "天"
    }

    private fun getSubmitTimeType(): String {
        return if (packageItem.duration_unit == 2) "hour" else "day"
    }

    /**
     * Falls back from package_id to actually_package_id (a Long narrowed to Int) to
     * systemPackage.id, each used only when positive.
     */
    private fun getSubmitPackageId(): Int {
        return when {
            packageItem.package_id > 0 -> packageItem.package_id
            packageItem.actually_package_id > 0L -> packageItem.actually_package_id.toInt()
            else -> systemPackage.id
        }
    }

    /**
     * Saves the order number and the current Activity's class name together in app_prefs.
     */
    private fun saveOrderInfo(paymentMeta: OrderPaymentMeta) {
        val orderId = paymentMeta.orderNum ?: ""
        // With no order number, nothing is written and any earlier values are left in place.
        if (orderId.isNotEmpty()) {
            requireActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("current_order_id", orderId)
                .putString("payment_source_activity", requireActivity().javaClass.name)
                .apply()
            Log.d(TAG, "保存订单号: $orderId")
        }
    }

    /**
     * A null or blank app id writes nothing, and any stored wx_app_id stays.
     */
    private fun saveWechatAppId(appId: String?) {
        if (!appId.isNullOrBlank()) {
            requireActivity().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("wx_app_id", appId)
                .apply()
        }
    }

    /**
     * Checks that WeChat is installed, logs this app's signing details, registers the server's app
     * id, and copies the server values into a PayReq. The timestamp is the only value adjusted.
     */
    private fun callWechatPay(payParams: WechatPayParams) {
        Log.d(TAG, "开始调用微信支付: $payParams")

        val wxapi = WXAPIFactory.createWXAPI(context, payParams.appid, false)

        // Without WeChat installed, the attempt ends here and the button is unlocked.
        if (!wxapi.isWXAppInstalled) {
            context?.let { CustomToast.showShort(it, "请先安装微信客户端") }
            resetPaymentStatus()
            return
        }

        // 获取并打印应用签名信息
        try {
            // This block only logs the signing-certificate MD5 and package name; a failure is
            // logged and the payment continues.
            val packageInfo = requireContext().packageManager.getPackageInfo(
                requireContext().packageName,
                PackageManager.GET_SIGNATURES
            )
            val signatures = packageInfo.signatures
            if (signatures != null && signatures.isNotEmpty()) {
                val signature = signatures[0]
                val md5 = MessageDigest.getInstance("MD5")
                // Hashes the raw bytes of the first signing certificate only.
                md5.update(signature.toByteArray())
                val digest = md5.digest()
                val hexDig = StringBuilder()
                for (b in digest) {
                    // Masking with 0xFF turns negative bytes into 00-ff, and single digits get a
                    // leading zero, so 0x0A becomes "0a".
                    val hex = Integer.toHexString(0xFF and b.toInt())
                    if (hex.length == 1) hexDig.append('0')
                    hexDig.append(hex)
                }
                // Printed in upper case, two hex digits per byte, 32 characters in all.
                val signMd5 = hexDig.toString().uppercase()
                Log.d(TAG, "应用签名MD5: $signMd5")
                Log.d(TAG, "包名: ${requireContext().packageName}")
                Log.d(TAG, "===== 微信开放平台配置检查 =====")
                Log.d(TAG, "请确认微信开放平台配置：")
                Log.d(TAG, "AppID: ${payParams.appid}")
                Log.d(TAG, "包名: ${requireContext().packageName}")
                Log.d(TAG, "应用签名: $signMd5")
                Log.d(TAG, "================================")
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取应用签名失败", e)
        }

        // 注册AppID
        val registerResult = wxapi.registerApp(payParams.appid)
        // registerApp's result is only logged, and the request is sent either way.
        Log.d(TAG, "微信API注册结果: $registerResult")

        // 创建支付请求对象
        val req = PayReq()
        // partnerId, prepayId, packageValue, nonceStr and sign are all copied unchanged from the
        // server, since the server's sign covers those values.
        req.appId = payParams.appid
        req.partnerId = payParams.partnerid
        req.prepayId = payParams.prepayid
        req.packageValue = payParams.packageValue

        // 生成参数
        val originalTimestamp = System.currentTimeMillis()
        val generatedTimestamp = (originalTimestamp / 1000).toString()  // 转换为10位秒级时间戳
        val generatedNonce = generateRandomString(32)

        req.nonceStr = payParams.noncestr    // 使用服务器提供的noncestr
        // A 13-digit millisecond value is divided by 1000, so 1234567890123 becomes 1234567890. A
        // 13-character value that is not a number is kept unchanged.
        req.timeStamp = if (payParams.timestamp.length == 13) {
            (payParams.timestamp.toLongOrNull()?.div(1000))?.toString() ?: payParams.timestamp
        } else {
            payParams.timestamp              // 否则直接使用
        }
        req.sign = payParams.sign            // 使用服务器提供的sign

        // 参数完整性校验
        val requiredParams = listOf(
            "appId" to req.appId,
            "partnerId" to req.partnerId,
            "prepayId" to req.prepayId,
            "packageValue" to req.packageValue,
            "nonceStr" to req.nonceStr,
            "timeStamp" to req.timeStamp,
            "sign" to req.sign
        )

        // The first null or empty field ends the attempt with a toast naming it, and the button is
        // unlocked.
        for ((key, value) in requiredParams) {
            if (value.isNullOrEmpty()) {
                Log.e(TAG, "错误: $key 为空或null")
                context?.let { CustomToast.showShort(it, "支付参数错误: $key 缺失") }
                resetPaymentStatus()
                return
            }
        }

        // 记录发送给微信的参数
        Log.d(TAG, "发送给微信SDK的参数:")
        Log.d(TAG, "appId: ${req.appId} (${req.appId.javaClass.simpleName})")
        Log.d(TAG, "partnerId: ${req.partnerId} (${req.partnerId.javaClass.simpleName})")
        Log.d(TAG, "prepayId: ${req.prepayId} (${req.prepayId.javaClass.simpleName})")
        Log.d(TAG, "packageValue: ${req.packageValue} (${req.packageValue.javaClass.simpleName})")
        Log.d(TAG, "nonceStr: ${req.nonceStr} (${req.nonceStr.javaClass.simpleName})")
        Log.d(TAG, "timeStamp: ${req.timeStamp} (${req.timeStamp.javaClass.simpleName})")
        Log.d(TAG, "sign: ${req.sign} (${req.sign.javaClass.simpleName})")

        // 时间戳长度校验
        val requestTimestamp = req.timeStamp.length
        Log.d(TAG, "时间戳长度: $requestTimestamp 位")
        // A timestamp that is not 10 characters only triggers a warning, and the request is still
        // sent.
        if (requestTimestamp != 10) {
            Log.w(TAG, "警告: 时间戳长度不是10位，微信要求是10位秒级时间戳")
        }

        // 发送微信SDK请求
        val requestResult = wxapi.sendReq(req)
        // sendReq's result says whether the request was handed to WeChat; the payment outcome
        // comes back to the app separately.
        Log.d(TAG, "微信支付请求发送结果: $requestResult")

        if (!requestResult) {
            Log.e(TAG, "微信支付请求发送失败")
            context?.let { CustomToast.showShort(it, "调起微信支付失败") }
            resetPaymentStatus()
        } else {
            // 跳转成功
            hasJumpedToWechat = true
            Log.d(TAG, "已跳转到微信支付，等待用户返回")
            // Closing right after a successful hand-off means the sheet does not wait for WeChat's
            // result.
            dismiss()
        }
    }

    /**
     * Runs the checks on the main thread, then calls PayTask.payV2 on a new thread and posts the
     * result, or any exception, back to the main looper.
     */
    private fun callAlipay(payParams: AlipayPayParams) {
        val activity = getActivity()
        if (activity == null) {
            context?.let { CustomToast.showShort(it, "当前页面不可用，请稍后重试") }
            resetPaymentStatus()
            return
        }

        // A blank string from resolveOrderString stops here, before any thread is started.
        val orderString = payParams.resolveOrderString()
        if (orderString.isBlank()) {
            context?.let { CustomToast.showShort(it, "支付宝支付参数缺失") }
            resetPaymentStatus()
            return
        }

        Thread {
            try {
                Log.d(TAG, "开始调用支付宝支付: orderNum=${payParams.orderNum}")
                val payTask = PayTask(activity)
                // The activity captured on the main thread is used for PayTask, even if the
                // fragment detaches while Alipay is open.
                val result = payTask.payV2(orderString, true)
                Log.d(TAG, "支付宝支付结果: $result")

                Handler(Looper.getMainLooper()).post {
                    handleAlipayResult(activity, result)
                }
            } catch (e: Exception) {
                Log.e(TAG, "调用支付宝支付失败", e)
                Handler(Looper.getMainLooper()).post {
                    context?.let { CustomToast.showShort(it, "调起支付宝失败") }
                    resetPaymentStatus()
                }
            }
        }.start()
    }

    /**
     * Closes the sheet on the success and pending statuses and unlocks the button on the rest.
     * Some branches show their toast through the captured activity, so they still appear if the
     * fragment has detached, while context?.let skips the toast in that case.
     */
    private fun handleAlipayResult(activity: Activity, result: Map<String, String>) {
        when (result["resultStatus"].orEmpty()) {
            "9000" -> {
                context?.let { CustomToast.showShort(it, "支付宝支付成功") }
                dismiss()
            }

            "6001" -> {
                CustomToast.showShort(activity, "已取消支付宝支付")
                resetPaymentStatus()
            }

            "6002" -> {
                CustomToast.showShort(activity, "网络异常，请稍后重试")
                resetPaymentStatus()
            }

            "6004", "8000" -> {
                context?.let { CustomToast.showLong(it, "支付结果确认中，请稍后查看订单状态") }
                dismiss()
            }

            else -> {
                // Unknown statuses show Alipay's memo, or a fixed failure text when the memo is
                // blank.
                val memo = result["memo"].orEmpty().ifBlank { "支付宝支付失败" }
                CustomToast.showShort(activity, memo)
                resetPaymentStatus()
            }
        }
    }

    /**
     * Uses the same key and fallback title as the link text set in initViews. Any exception from
     * the helper becomes a toast instead of a crash.
     */
    private fun openMemberAgreement() {
        try {
            PublicAgreementHelper.openAgreement(
                requireContext(),
                "agreement.auth_service",
                "示例科技用户使用许可协议"
            )
            Log.d(TAG, "打开购买协议页面")
        } catch (e: Exception) {
            Log.e(TAG, "打开购买协议失败", e)
            context?.let { CustomToast.showShort(it, "打开协议页面失败") }
        }
    }
}
