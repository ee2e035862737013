/*
 * Shows a bottom sheet that prices a renewal for a set of devices on one package and submits it
 * for payment. parsePriceRanges turns the package's price map into PriceRange tiers. The device
 * count picks a tier, which gives the unit price and total. The user's coupons are then loaded and
 * re-checked against that total to give the payable price. The pay button builds a RenewRequest
 * from this state and enqueues it. RenewOrderCallback reads the reply and either hands off to the
 * WeChat or Alipay SDK, or closes the sheet for payment types that need no client step. initViews
 * must run before most other methods, because they read its lateinit views.
 */
package com.valtanex.app

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.alipay.sdk.app.PayTask
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.PackageItem
import com.valtanex.app.network.model.RenewRequest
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

import java.security.MessageDigest

/**
 * Takes the package, its system package and the ids of the devices being renewed. deviceIds.size
 * is the quantity behind every price, label and request built here.
 */
class RenewBottomSheetDialog(
    private val systemPackage: SystemPackage,
    private val packageItem: PackageItem,
    private val deviceIds: List<Int>
) : BottomSheetDialogFragment() {

    /** The system recreates a shown sheet through this; the sheet then closes, as its package and devices don't survive. */
    constructor() : this(SystemPackage(0, "", "", emptyList()), PackageItem("", 0, 0, 0.0, emptyMap(), "", title = "", renew_display = false), emptyList())

    /**
     * View references bound in initViews. They stay unset if onCreateView returned no view, so
     * nothing may read them in that case.
     */
    private lateinit var tvVipTitle: TextView
    private lateinit var tvAndroidVersion: TextView
    private lateinit var tvSelectedDevices: TextView
    private lateinit var rowCoupon: LinearLayout
    private lateinit var tvCouponValue: TextView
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
    private lateinit var btnPayNow: AppCompatButton

    private lateinit var detailSection: LinearLayout
    private lateinit var detailToggle: LinearLayout
    private lateinit var ivDetailToggle: ImageView
    private lateinit var tvDetailUnitPrice: TextView
    private lateinit var tvDetailPackageTitle: TextView
    private lateinit var tvDetailPackageMeta: TextView
    private lateinit var tvDetailTotal: TextView
    private lateinit var tvDetailCoupon: TextView
    private lateinit var tvDetailFinalTotal: TextView

    /**
     * Starts on WeChat and is kept in step by both the option rows and the radio buttons. The pay
     * button maps it to pay_channel, where any value other than PAYMENT_WECHAT is sent as
     * "alipay".
     */
    internal var paymentMethod = PAYMENT_WECHAT
    /**
     * Tiers in ascending min order once parsePriceRanges has run. Each entry keeps the row view
     * inflated for it so that updatePriceRangeSelection can highlight it.
     */
    private val priceRanges = mutableListOf<PriceRange>()
    /**
     * Quantity times unit price before any coupon; it is sent as total_price.
     */
    private var totalPrice = 0.0
    private var unitPrice = 0.0
    /**
     * Total after the selected coupon's discount, as computed by
     * OrderCouponSupport.calculatePayableAmount. It is shown as the price to pay and sent as
     * discount_price.
     */
    private var payablePrice = 0.0
    private var isDetailExpanded = false
    /**
     * hasLoadedCoupons and isCouponLoading together stop repeat fetches. pendingOpenCouponPicker
     * remembers a tap on the coupon row so the picker opens once a fetch succeeds, and it is
     * cleared on error.
     */
    private var hasLoadedCoupons = false
    private var isCouponLoading = false
    private var pendingOpenCouponPicker = false
    /**
     * Raw coupons from the last successful fetch; couponOptions is rebuilt from them whenever the
     * total changes.
     */
    private var couponSourceList: List<UCouponItem> = emptyList()
    private var couponOptions: List<OrderCouponOption> = emptyList()
    /**
     * Only kept while a coupon with the same id is still marked available for the current total.
     */
    private var selectedCoupon: OrderCouponOption? = null
    /**
     * Mirrors selectedCoupon's discountAmount, or 0.0 when nothing is selected.
     */
    private var couponDiscountAmount = 0.0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // When the sheet is being restored, returning null means onViewCreated is never called, so
        // none of the lateinit views are touched before the dismiss completes.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss()
            return null
        }
        return inflater.inflate(R.layout.bottom_sheet_renew, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view paints its own background drawable, while its parent and the design bottom
        // sheet are made transparent so that they do not cover it.
        view.setBackgroundResource(R.drawable.bottom_sheet_background)

        val parent = view.parent
        if (parent is View) {
            parent.setBackgroundColor(Color.TRANSPARENT)
        }

        // Runs once the dialog is shown. It opens the sheet fully expanded, and skipCollapsed
        // makes a downward drag hide the sheet rather than stop at a collapsed height.
        dialog?.setOnShowListener { dialogInterface ->
            val bottomSheetDialog = dialogInterface as BottomSheetDialog
            val bottomSheet =
                bottomSheetDialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.let {
                it.setBackgroundColor(Color.TRANSPARENT)
                val behavior = BottomSheetBehavior.from(it)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.skipCollapsed = true
                behavior.isDraggable = true
                behavior.isFitToContents = true
                behavior.isHideable = true
            }
        }

        // Order matters here. Views are bound first, then initData builds the tiers and a first
        // price. Listeners follow, then updateSelectedPackage fills the texts, and only then are
        // coupons requested, since their callbacks update those views.
        initViews(view)
        initData()
        setupListeners()
        updateSelectedPackage()
        loadCoupons()
        // Posted so that it runs after the first layout pass, when the header, footer and content
        // have real heights to measure.
        view.post { adjustScrollableArea() }
    }

    private fun initViews(view: View) {
        view.findViewById<View>(R.id.btn_close).setOnClickListener {
            dismiss()
        }

        tvVipTitle = view.findViewById(R.id.tv_vip_title)
        tvAndroidVersion = view.findViewById(R.id.tv_android_version)
        tvSelectedDevices = view.findViewById(R.id.tv_selected_devices)
        rowCoupon = view.findViewById(R.id.row_coupon)
        tvCouponValue = view.findViewById(R.id.tv_coupon_value)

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
        // The Alipay row is always shown, whatever the layout declares.
        alipayLayout.visibility = View.VISIBLE
        cbAgreement = view.findViewById(R.id.cb_agreement)
        tvAgreementLink = view.findViewById(R.id.tv_agreement_link)
        // The title is resolved by PublicAgreementHelper from the same key and fallback that
        // openMemberAgreement opens. The pay button's warning also repeats this text.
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
     * Fills the header texts and inflates one row per price tier into priceRangeContainer. It
     * clears the container first, so a repeat call does not duplicate the rows.
     */
    private fun initData() {
        tvVipTitle.text = buildPackageTitle()
        tvAndroidVersion.text = systemPackage.system_version_name
        tvSelectedDevices.text = "已选${deviceIds.size}台设备"

        parsePriceRanges()
        priceRangeContainer.removeAllViews()
        priceRanges.forEach { range ->
            val rangeView = layoutInflater.inflate(
                R.layout.item_price_range,
                priceRangeContainer,
                false
            )
            // Any ASCII "<" in the label is swapped for the full-width "＜".
            rangeView.findViewById<TextView>(R.id.tv_range_low).text =
                formatPriceRangeLabel(range)
                    .replace("<", "＜")
            // For example, a tier price of 8.0 shows as "¥8.00/台".
            rangeView.findViewById<TextView>(R.id.tv_price_low).text =
                "¥${String.format("%.2f", range.price)}/台"
            priceRangeContainer.addView(rangeView)
            // The row view is stored on its tier so that the highlight can be toggled later
            // without searching the container.
            range.view = rangeView
        }

        // Prices from the freshly parsed tiers; updateSelectedPackage runs calculatePrice again
        // right after.
        calculatePrice()
    }

    /**
     * Rebuilds priceRanges from packageItem.price, using one of two paths. If every key parses as
     * an integer, the keys become consecutive tier starts. Otherwise every entry goes through
     * parseLegacyPriceRange.
     */
    private fun parsePriceRanges() {
        priceRanges.clear()
        // When every key is a plain number, each key is the lower bound of a quantity tier
        val rawDurationEntries = packageItem.price.entries
            .mapNotNull { (key, value) ->
                key.trim().toIntOrNull()?.let { durationKey -> durationKey to value }
            }
            .sortedBy { it.first }

        // The numeric path is all or nothing. For example, {"1":10.0,"5":8.0,"10":6.0} gives tiers
        // [1,5), [5,10) and [10,∞). A single non-numeric key such as "1~4" sends the whole map
        // down the legacy path.
        if (rawDurationEntries.isNotEmpty() && rawDurationEntries.size == packageItem.price.size) {
            rawDurationEntries.forEachIndexed { index, (durationKey, price) ->
                val nextDurationKey = rawDurationEntries.getOrNull(index + 1)?.first
                priceRanges.add(
                    PriceRange(
                        min = durationKey,
                        max = nextDurationKey ?: Int.MAX_VALUE,
                        price = price,
                        rangeText = buildThresholdLabel(durationKey, nextDurationKey),
                        isRangeView = false,
                        originalRangeStr = durationKey.toString()
                    )
                )
            }
            return
        }

        // Legacy entries are added in the map's iteration order and only then sorted.
        packageItem.price.forEach { (rangeStr, price) ->
            priceRanges.add(parseLegacyPriceRange(rangeStr, price))
        }

        // Sorted by min so that calculatePrice's first-match search finds the lowest matching tier
        // first.
        if (priceRanges.size > 1) {
            priceRanges.sortWith(PriceRangeMinComparator())
        }
    }

    /**
     * Wires the sheet's interactions. Payment rows and radio buttons keep exactly one method
     * checked, and the pay button validates input before building and submitting the order.
     */
    private fun setupListeners() {
        // Tapping a row sets the method and both radios directly. The radio listeners below then
        // fire and repeat the same assignment, which is harmless.
        wechatPayLayout.setOnClickListener {
            paymentMethod = PAYMENT_WECHAT
            rbWechatPay.isChecked = true
            rbAlipay.isChecked = false
        }

        alipayLayout.setOnClickListener {
            paymentMethod = PAYMENT_ALIPAY
            rbWechatPay.isChecked = false
            rbAlipay.isChecked = true
        }

        // Checking one radio unchecks the other. The other radio's listener then runs with
        // isChecked false and does nothing, so the calls do not loop.
        rbWechatPay.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                paymentMethod = PAYMENT_WECHAT
                rbAlipay.isChecked = false
            }
        }

        rbAlipay.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                paymentMethod = PAYMENT_ALIPAY
                rbWechatPay.isChecked = false
            }
        }

        tvAgreementLink.setOnClickListener {
            openMemberAgreement()
        }

        detailToggle.setOnClickListener {
            toggleDetailSection()
        }

        rowCoupon.setOnClickListener {
            onCouponRowClicked()
        }

        // Stops first if the agreement box is unchecked, then if no user id is stored. Only after
        // both checks does it build the request.
        btnPayNow.setOnClickListener {
            if (!cbAgreement.isChecked) {
                context?.let {
                    CustomToast.showShort(it, "请先勾选并同意${tvAgreementLink.text}")
                }
                return@setOnClickListener
            }

            val userId = getUserId()
            if (userId <= 0) {
                context?.let {
                    CustomToast.showShort(it, "用户未登录，请先登录")
                }
                return@setOnClickListener
            }

            // The level sent is config_id if positive, otherwise vip_id if positive, otherwise the
            // value mapped from the level name by getVipLevelFromName.
            val vipLevel = when {
                systemPackage.config_id > 0 -> systemPackage.config_id
                systemPackage.vip_id > 0 -> systemPackage.vip_id
                else -> getVipLevelFromName(systemPackage.vip_level)
            }

            // total_price is the pre-coupon total and discount_price is the payable amount after
            // the coupon. coupon_id is null when no coupon is selected. tag_sides, renew_way,
            // pay_scene and seller_id are fixed values.
            val renewRequest = RenewRequest(
                id_list = deviceIds,
                user_id = userId,
                renew_way = true,
                total_price = totalPrice,
                buy_day = packageItem.day,
                package_id = getSubmitPackageId(),
                tag_sides = 4,
                vip_level = vipLevel,
                android_version = systemPackage.system_version_name,
                pay_channel = if (paymentMethod == PAYMENT_WECHAT) "wechat" else "alipay",
                pay_scene = "app",
                discount_price = payablePrice,
                coupon_id = selectedCoupon?.couponId,
                time_type = getSubmitTimeType(),
                seller_id = 0,
                activate_name = packageItem.activate_name,
                actually_package_id = packageItem.actually_package_id
            )

            submitRenewOrder(renewRequest)
        }
    }

    /**
     * duration_unit 2 is labelled hours. Every other value, including 0, is labelled days.
     */
    private fun getDurationUnitLabel(): String {
        return if (packageItem.duration_unit == 2) "小时" else "天"
    }

    /**
     * Uses the same duration_unit test as getDurationUnitLabel, so the label shown and the
     * time_type sent always agree.
     */
    private fun getSubmitTimeType(): String {
        return if (packageItem.duration_unit == 2) "hour" else "day"
    }

    /**
     * Prefers the item's package_id, then its actually_package_id (narrowed to Int), then the
     * system package's id. A source counts only when it is positive.
     */
    private fun getSubmitPackageId(): Int {
        return when {
            packageItem.package_id > 0 -> packageItem.package_id
            packageItem.actually_package_id > 0 -> packageItem.actually_package_id.toInt()
            else -> systemPackage.id
        }
    }

    /**
     * Recalculates the price, which also re-syncs the coupon, then rewrites every price and
     * quantity text and the tier highlight. Coupon changes end here so that the texts never show a
     * stale total.
     */
    private fun updateSelectedPackage() {
        calculatePrice()
        val quantity = deviceIds.size
        val totalPriceText = formatAmount(totalPrice)
        val payableAmountText = formatAmount(payablePrice)
        tvSelectedDevices.text = "已选${quantity}台设备"
        tvTotalQuantity.text = "共计${quantity}台设备"
        tvTotalPrice.text = "¥${payableAmountText}"
        tvDetailUnitPrice.text = "¥${formatAmount(unitPrice)}"
        tvDetailPackageTitle.text = "${buildPackageTitle()}-续费"
        tvDetailPackageMeta.text = "共${quantity}台设备"
        tvDetailTotal.text = "¥$totalPriceText"
        updateCouponSummaryViews()
        tvDetailFinalTotal.text = "¥$payableAmountText"
        btnPayNow.text = "确认购买"
        updatePriceRangeSelection()
    }

    /**
     * Highlights the tier whose [min, max) holds the device count. Unlike calculatePrice it has no
     * fallback, so when calculatePrice falls back to the last tier, no row is highlighted.
     */
    private fun updatePriceRangeSelection() {
        val quantity = deviceIds.size
        priceRanges.forEach { priceRange ->
            val isSelected = quantity >= priceRange.min &&
                (quantity < priceRange.max || priceRange.max == Int.MAX_VALUE)
            priceRange.view?.isSelected = isSelected
            priceRange.view?.setBackgroundResource(
                if (isSelected) {
                    R.drawable.selected_price_range_background
                } else {
                    R.drawable.price_range_item_background
                }
            )
        }
    }

    /**
     * Picks the first tier containing the device count, or the last tier when none contains it.
     * For example, with tiers [1,5), [5,10) and [10,∞), 7 devices match [5,10) at 8.0, giving a
     * total of 56.0. With no tiers at all, the unit price and total are 0.0.
     */
    private fun calculatePrice() {
        val quantity = deviceIds.size
        val matchedPriceRange = priceRanges.find { priceRange ->
            quantity >= priceRange.min &&
                (quantity < priceRange.max || priceRange.max == Int.MAX_VALUE)
        } ?: priceRanges.lastOrNull()
        unitPrice = matchedPriceRange?.price ?: 0.0
        totalPrice = quantity * unitPrice
        // Coupon eligibility depends on the total, so the options and the payable price are
        // rebuilt after every recalculation.
        syncCouponSelectionWithCurrentTotal()
    }

    /**
     * Fetches the user's coupons unless a fetch is already running or a list is already held and
     * forceRefresh is false. In that last case it only re-syncs the held list and opens any
     * pending picker.
     */
    private fun loadCoupons(forceRefresh: Boolean = false) {
        val userId = getUserId()
        // Without a stored user id, all coupon state is cleared, so the payable price equals the
        // total.
        if (userId <= 0) {
            hasLoadedCoupons = false
            couponSourceList = emptyList()
            couponOptions = emptyList()
            selectedCoupon = null
            couponDiscountAmount = 0.0
            payablePrice = OrderCouponSupport.calculatePayableAmount(totalPrice, couponDiscountAmount)
            updateCouponSummaryViews()
            return
        }

        if (isCouponLoading) {
            return
        }

        // Reuses the cached list, for example when it is called again after the total has changed.
        if (hasLoadedCoupons && !forceRefresh) {
            syncCouponSelectionWithCurrentTotal()
            updateCouponSummaryViews()
            if (pendingOpenCouponPicker) {
                pendingOpenCouponPicker = false
                showCouponPicker()
            }
            return
        }

        // Set before the request so that the row shows its loading text and further calls return
        // early.
        isCouponLoading = true
        updateCouponSummaryViews()

        // On success the new list is re-synced and the whole price display refreshed before any
        // pending picker opens. On error the cache is marked unloaded, so the next tap on the row
        // fetches again.
        OrderCouponSupport.loadUserCoupons(
            userId = userId,
            onSuccess = { coupons ->
                isCouponLoading = false
                hasLoadedCoupons = true
                couponSourceList = coupons
                syncCouponSelectionWithCurrentTotal()
                updateSelectedPackage()
                if (pendingOpenCouponPicker) {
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
     * Needs a stored user id. If no list is loaded, the tap is remembered and a forced fetch
     * starts; if that fetch is already running, loadCoupons returns early but the remembered tap
     * is still honoured on success.
     */
    private fun onCouponRowClicked() {
        if (getUserId() <= 0) {
            context?.let { CustomToast.showShort(it, "请先登录后再选择优惠券") }
            return
        }

        if (!hasLoadedCoupons) {
            pendingOpenCouponPicker = true
            loadCoupons(forceRefresh = true)
            return
        }

        // Only reached when a list is loaded and a refresh is in flight; the picker then opens
        // when the refresh succeeds.
        if (isCouponLoading) {
            pendingOpenCouponPicker = true
            return
        }

        showCouponPicker()
    }

    /**
     * Shows the current couponOptions with the selected id marked. Clearing or choosing recomputes
     * the payable price from the current total and refreshes the whole display.
     */
    private fun showCouponPicker() {
        val context = context ?: return
        OrderCouponPickerDialog(
            context = context,
            coupons = couponOptions,
            selectedCouponId = selectedCoupon?.couponId,
            onClearSelection = {
                selectedCoupon = null
                couponDiscountAmount = 0.0
                payablePrice = OrderCouponSupport.calculatePayableAmount(totalPrice, couponDiscountAmount)
                updateSelectedPackage()
            },
            onCouponSelected = { selected ->
                selectedCoupon = selected
                couponDiscountAmount = selected.discountAmount
                payablePrice = OrderCouponSupport.calculatePayableAmount(totalPrice, couponDiscountAmount)
                updateSelectedPackage()
            }
        ).show()
    }

    /**
     * Rebuilds couponOptions for the current total and keeps the selected coupon only if an option
     * with the same id is still available.
     */
    private fun syncCouponSelectionWithCurrentTotal() {
        couponOptions = OrderCouponSupport.buildCouponOptions(couponSourceList, totalPrice)
        // For example, if a coupon applies only above some amount and removing devices drops the
        // total below it, the selection becomes null and the discount falls back to 0.0.
        selectedCoupon = selectedCoupon?.couponId?.let { selectedId ->
            couponOptions.find { it.couponId == selectedId && it.available }
        }
        couponDiscountAmount = selectedCoupon?.discountAmount ?: 0.0
        payablePrice = OrderCouponSupport.calculatePayableAmount(totalPrice, couponDiscountAmount)
    }

    private fun updateCouponSummaryViews() {
        // Skips the update when the views are not bound yet or the fragment has no context, as can
        // happen when a coupon callback arrives after detach.
        if (!::tvCouponValue.isInitialized || !::tvDetailCoupon.isInitialized || context == null) {
            return
        }

        val blueColor = ContextCompat.getColor(requireContext(), R.color.coupon_blue)
        val secondaryColor = ContextCompat.getColor(requireContext(), R.color.colorTextSecondary)

        // The row's text is chosen in priority order: loading, then the selected coupon, then a
        // count of the available coupons, then a none message.
        when {
            isCouponLoading -> {
                tvCouponValue.text = "优惠券加载中..."
                tvCouponValue.setTextColor(secondaryColor)
            }

            selectedCoupon != null -> {
                tvCouponValue.text = "已选 ${selectedCoupon?.buildSummaryText()}"
                tvCouponValue.setTextColor(blueColor)
            }

            couponOptions.any { it.available } -> {
                tvCouponValue.text = "${couponOptions.count { it.available }}张可用"
                tvCouponValue.setTextColor(blueColor)
            }

            else -> {
                tvCouponValue.text = "没有可用优惠券"
                tvCouponValue.setTextColor(secondaryColor)
            }
        }

        if (selectedCoupon != null) {
            tvDetailCoupon.text = selectedCoupon?.buildDetailText()
            tvDetailCoupon.setTextColor(blueColor)
        } else {
            tvDetailCoupon.text = "未使用优惠券"
            tvDetailCoupon.setTextColor(secondaryColor)
        }
    }

    /**
     * Parses one key from a map that is not purely numeric. A lone integer N gives [N,∞) and a
     * pair "a~b" (ASCII or full-width tilde) gives [a, b+1). Anything else becomes a catch-all
     * [1,∞) tier that shows the raw key as its text.
     */
    private fun parseLegacyPriceRange(rangeStr: String, price: Double): PriceRange {
        if (!rangeStr.contains("~") && !rangeStr.contains("～")) {
            if (rangeStr.toIntOrNull() != null) {
                val value = rangeStr.toInt()
                return PriceRange(
                    min = value,
                    max = Int.MAX_VALUE,
                    price = price,
                    rangeText = "≥${value}台",
                    isRangeView = false,
                    originalRangeStr = rangeStr
                )
            }

            // A key with no tilde that is not an integer still prices every quantity from 1
            // upward.
            return PriceRange(
                min = 1,
                max = Int.MAX_VALUE,
                price = price,
                rangeText = rangeStr,
                isRangeView = false,
                originalRangeStr = rangeStr
            )
        }

        // The ASCII tilde is checked first, so a key holding both kinds splits only on the ASCII
        // one.
        val parts = if (rangeStr.contains("~")) {
            rangeStr.split("~")
        } else {
            rangeStr.split("～")
        }

        // Covers keys such as "1~4~9" that split into more or fewer than two parts.
        if (parts.size != 2) {
            return PriceRange(
                min = 1,
                max = Int.MAX_VALUE,
                price = price,
                rangeText = rangeStr,
                isRangeView = false,
                originalRangeStr = rangeStr
            )
        }

        // A missing or non-numeric side widens the tier, for example "~10" gives min 1 and "5~"
        // gives max Int.MAX_VALUE.
        val minVal = parts[0].toIntOrNull() ?: 1
        val maxVal = parts[1].toIntOrNull() ?: Int.MAX_VALUE
        // Legacy ranges are inclusive, so the exclusive upper bound is one past the end
        val max = if (maxVal == Int.MAX_VALUE) Int.MAX_VALUE else maxVal + 1

        return PriceRange(
            min = minVal,
            max = max,
            price = price,
            rangeText = "$minVal-${maxVal}台",
            isRangeView = true,
            originalRangeStr = rangeStr
        )
    }

    /**
     * Builds the row label from the original key rather than rangeText. A plain integer key N
     * gives "≥ N台", so key "5" shows "≥ 5台". A key without a tilde shows rangeText. A two-part
     * tilde key shows its start and end around "台", with missing sides as 1 and Int.MAX_VALUE.
     */
    private fun formatPriceRangeLabel(range: PriceRange): String {
        val rangeStr = range.originalRangeStr
        if (rangeStr.toIntOrNull() != null) {
            return "≥ ${rangeStr}台"
        }

        if (!rangeStr.contains("~") && !rangeStr.contains("～")) {
            return range.rangeText
        }

        val parts = if (rangeStr.contains("~")) {
            rangeStr.split("~")
        } else {
            rangeStr.split("～")
        }

        if (parts.size == 2) {
            val start = parts[0].toIntOrNull() ?: 1
            val end = parts[1].toIntOrNull() ?: Int.MAX_VALUE
            return "$start ≤ 台 < $end"
        }

        return rangeStr
    }

    /**
     * Labels a numeric tier from its start and the next tier's start. For example, (1, 5) gives
     * "1-4台", (4, 5) gives "4台" and (10, null) gives "≥10台".
     */
    private fun buildThresholdLabel(min: Int, nextMin: Int?): String {
        return when {
            nextMin == null -> "≥${min}台"
            min == nextMin - 1 -> "${min}台"
            else -> "${min}-${nextMin - 1}台"
        }
    }

    /**
     * Flips the expanded flag, rotates the arrow to 180° or back to 0°, and animates the detail
     * section. Expanding takes 320 ms and collapsing takes 240 ms.
     */
    private fun toggleDetailSection() {
        isDetailExpanded = !isDetailExpanded
        val animationDuration = if (isDetailExpanded) 320L else 240L
        val targetRotation = if (isDetailExpanded) 180f else 0f

        ivDetailToggle.animate()
            .rotation(targetRotation)
            .setDuration(animationDuration)
            .setInterpolator(DecelerateInterpolator())
            .start()

        if (isDetailExpanded) {
            expandDetailSection(animationDuration)
        } else {
            collapseDetailSection(animationDuration)
        }
    }

    /**
     * Prefixes the title with the VIP level unless it already starts with it. For example, level
     * "VIP", a blank title, day 30 and a day unit give "VIP30天". A blank level becomes "套餐".
     */
    private fun buildPackageTitle(): String {
        val fallbackTitle = "${packageItem.day}${getDurationUnitLabel()}"
        val rawTitle = packageItem.title.ifBlank { fallbackTitle }
        val vipLevel = systemPackage.vip_level.ifBlank { "套餐" }
        return if (rawTitle.startsWith(vipLevel)) rawTitle else "$vipLevel$rawTitle"
    }

    private fun formatAmount(amount: Double): String {
        return String.format("%.2f", amount)
    }

    /**
     * Converts dp to pixels, truncating the result; 12 dp at density 2.75 gives 33 px.
     */
    private fun dp(value: Int): Int {
        return (value * resources.displayMetrics.density).toInt()
    }

    /**
     * Grows the section from zero height to its measured height while fading it in and sliding it
     * down from 12 dp above. Each frame resizes the scroll area and scrolls so the growing section
     * stays in view.
     */
    private fun expandDetailSection(animationDuration: Long) {
        val slideOffset = dp(12).toFloat()
        // Measured before the section is shown, so the target is its full natural height.
        val targetHeight = measureDetailContentHeight()
        detailSection.visibility = View.VISIBLE
        detailSection.alpha = 0f
        detailSection.translationY = -slideOffset
        // Fixed at zero height so the section does not jump to its full size for a frame before
        // the animation starts.
        detailSection.layoutParams = detailSection.layoutParams.apply { this.height = 0 }

        ValueAnimator.ofInt(0, targetHeight).apply {
            duration = animationDuration
            interpolator = DecelerateInterpolator()
            addUpdateListener { animator ->
                val progress = animator.animatedFraction
                detailSection.layoutParams = detailSection.layoutParams.apply {
                    height = animator.animatedValue as Int
                }
                detailSection.alpha = progress
                detailSection.translationY = -slideOffset * (1f - progress)
                adjustScrollableArea()
                syncDetailVisibility(animator.animatedValue as Int)
            }
            // Restored to WRAP_CONTENT at the end so later text changes can resize the section.
            // The final scroll is posted because the new height is only known after the next
            // layout.
            doOnEnd {
                detailSection.layoutParams = detailSection.layoutParams.apply {
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                detailSection.alpha = 1f
                detailSection.translationY = 0f
                paymentScrollView.post { syncDetailVisibility() }
            }
            start()
        }
    }

    /**
     * Shrinks the section from its current height to zero while fading it out and sliding it up.
     * At the end it is set to GONE and its size, alpha and offset are reset for the next expand.
     */
    private fun collapseDetailSection(animationDuration: Long) {
        val slideOffset = dp(12).toFloat()
        // Falls back to a measured height when the section has not been laid out yet and reports
        // zero.
        val startHeight = detailSection.height.takeIf { it > 0 } ?: measureDetailContentHeight()
        ValueAnimator.ofInt(startHeight, 0).apply {
            duration = animationDuration
            interpolator = DecelerateInterpolator()
            addUpdateListener { animator ->
                val progress = animator.animatedFraction
                detailSection.layoutParams = detailSection.layoutParams.apply {
                    height = animator.animatedValue as Int
                }
                detailSection.alpha = 1f - progress
                detailSection.translationY = -slideOffset * progress
                adjustScrollableArea()
            }
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                // The scroll area is resized once more because the GONE section no longer takes
                // space.
                override fun onAnimationEnd(animation: Animator) {
                    detailSection.visibility = View.GONE
                    detailSection.layoutParams = detailSection.layoutParams.apply {
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    detailSection.alpha = 1f
                    detailSection.translationY = 0f
                    adjustScrollableArea()
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })
            start()
        }
    }

    /**
     * Measures the section at an exact width and unbounded height, which yields its full content
     * height even while it is collapsed.
     */
    private fun measureDetailContentHeight(): Int {
        // Uses the content width minus padding when the content has been laid out; otherwise it
        // uses the screen width minus 32 dp.
        val width = paymentContent.width
            .minus(paymentContent.paddingStart + paymentContent.paddingEnd)
            .takeIf { it > 0 }
            ?: (resources.displayMetrics.widthPixels - dp(32))
        val widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        detailSection.measure(widthSpec, heightSpec)
        return detailSection.measuredHeight
    }

    /**
     * Scrolls down just enough that the section's bottom edge plus a 12 dp margin is visible. For
     * example, a top of 400, height of 200 and margin of 33 give a bottom of 633; with scrollY 0
     * and a view height of 500, it scrolls to 133. It never scrolls up.
     */
    private fun syncDetailVisibility(currentDetailHeight: Int = detailSection.height) {
        val bottomInset = dp(12)
        val detailBottom = detailSection.top + currentDetailHeight + bottomInset
        val visibleBottom = paymentScrollView.scrollY + paymentScrollView.height
        if (detailBottom > visibleBottom) {
            paymentScrollView.scrollTo(0, detailBottom - paymentScrollView.height)
        }
    }

    /**
     * Adds only an end action; a cancelled animation skips nothing, because onAnimationEnd is also
     * delivered after a cancel.
     */
    private fun ValueAnimator.doOnEnd(action: () -> Unit) {
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) = action()
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    /**
     * Caps the scroll view at the screen height minus 28 dp, less the header and footer. For
     * example, 2000 − 84 − (200 + 300) leaves 1416 px, so content measuring 1800 px gets a 1416 px
     * scroll view and content measuring 900 px gets exactly 900.
     */
    private fun adjustScrollableArea() {
        val maxSheetHeight = resources.displayMetrics.heightPixels - dp(28)
        val staticHeight = paymentHeader.height + paymentFooter.height
        val availableScrollHeight = maxSheetHeight - staticHeight
        // Leaves the layout alone if the header and footer alone already fill the allowed height.
        if (availableScrollHeight <= 0) {
            return
        }

        // Reads the content's measuredHeight, so it gives useful results only after a measure
        // pass; this is why the first call is posted.
        val targetScrollHeight = minOf(paymentContent.measuredHeight, availableScrollHeight)
        paymentScrollView.layoutParams = paymentScrollView.layoutParams.apply {
            height = targetScrollHeight
        }
        paymentScrollView.requestLayout()
        paymentSheetRoot.requestLayout()
    }

    /**
     * A missing key reads as 0, which every caller treats as not logged in.
     */
    private fun getUserId(): Int {
        val sharedPref = requireActivity().getSharedPreferences("app_prefs", Activity.MODE_PRIVATE)
        return sharedPref.getInt("user_id", 0)
    }

    /**
     * The match ignores case, and unknown names map to 1, the same as "vip".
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
     * Stores the order number and the hosting activity's class name for later payment-result
     * handling. It does nothing when the order number is empty, and apply() writes asynchronously.
     */
    internal fun saveOrderInfo(paymentMeta: OrderPaymentMeta) {
        val orderNum = paymentMeta.orderNum.orEmpty()
        if (orderNum.isEmpty()) {
            return
        }

        val sharedPref = requireActivity().getSharedPreferences("app_prefs", Activity.MODE_PRIVATE)
        sharedPref.edit()
            .putString("current_order_id", orderNum)
            .putString("payment_source_activity", requireActivity().javaClass.name)
            .apply()
        Log.d(TAG, "保存续费订单号: $orderNum")
    }

    /**
     * Keeps the WeChat app id for later use when one is present; a blank or null id leaves the
     * stored value untouched.
     */
    internal fun saveWechatAppId(appId: String?) {
        if (appId.isNullOrBlank()) {
            return
        }

        val sharedPref = requireActivity().getSharedPreferences("app_prefs", Activity.MODE_PRIVATE)
        sharedPref.edit().putString("wx_app_id", appId).apply()
    }

    /**
     * A quantity tier: min is inclusive and max is exclusive, with Int.MAX_VALUE meaning no upper
     * bound. As an inner class, each instance holds a reference to the sheet.
     */
    inner class PriceRange(
        val min: Int,
        val max: Int,
        val price: Double,
        val rangeText: String,
        val isRangeView: Boolean,
        val originalRangeStr: String = "",
        var view: View? = null
    )

    /**
     * Orders tiers by min ascending. MutableList.sortWith is stable, so tiers with equal min keep
     * their map order.
     */
    class PriceRangeMinComparator : Comparator<PriceRange> {
        override fun compare(o1: PriceRange, o2: PriceRange): Int =
            compareValues(o1.min, o2.min)
    }

    /**
     * Shows a short progress toast, logs the request fields and its JSON, then enqueues the
     * renewal call. A failure to serialize the request only skips the JSON log line.
     */
    private fun submitRenewOrder(request: RenewRequest) {
        val toast = Toast.makeText(context, "续费请求提交中...", Toast.LENGTH_SHORT)
        toast.show()

        Log.d(
            TAG,
            """续费请求详细数据: 
                |id_list: ${request.id_list}
                |user_id: ${request.user_id}
                |seller_id: ${request.seller_id}
                |renew_way: ${request.renew_way}
                |total_price: ${request.total_price}
                |discount_price: ${request.discount_price}
                |time_type: ${request.time_type}
                |pay_channel: ${request.pay_channel}
                |pay_scene: ${request.pay_scene}
                |buy_day: ${request.buy_day}
                |package_id: ${request.package_id}
                |tag_sides: ${request.tag_sides}
                |coupon_id: ${request.coupon_id}
                |vip_level: ${request.vip_level}
                |android_version: ${request.android_version}
                |activate_name: ${request.activate_name}
                |actually_package_id: ${request.actually_package_id}""".trimMargin()
        )

        try {
            val json = Gson().toJson(request)
            Log.d(TAG, "续费请求JSON数据: $json")
        } catch (e: Exception) {
            Log.e(TAG, "JSON序列化失败", e)
        }

        // The callback gets the toast so it can cancel it as soon as any reply or failure arrives.
        RetrofitManager.getApiService().renewRentPhone(request).enqueue(
            RenewOrderCallback(
                toast = toast,
                dialog = this
            )
        )
    }

    /**
     * Handles the renewal reply in stages: HTTP status, then body presence, then the server
     * statusCode, then the payment type. Each failing stage shows a toast and stops. It reaches
     * the sheet only through dialog, so toasts are skipped once the fragment has no context.
     */
    private class RenewOrderCallback(
        private val toast: Toast,
        private val dialog: RenewBottomSheetDialog
    ) : retrofit2.Callback<OrderResponse> {

        override fun onResponse(call: retrofit2.Call<OrderResponse>, response: retrofit2.Response<OrderResponse>) {
            toast.cancel()
            Log.d(TAG, "续费API响应码: ${response.code()}")

            // Covers HTTP codes outside 2xx; the body is not read in that case.
            if (!response.isSuccessful) {
                Log.e(TAG, "续费请求失败，错误码: ${response.code()}")
                context()?.let {
                    CustomToast.showShort(it, "续费请求失败: ${response.code()}")
                }
                return
            }

            val orderResponse = response.body()
            if (orderResponse == null) {
                Log.e(TAG, "续费响应体为空")
                context()?.let {
                    CustomToast.showShort(it, "续费响应为空")
                }
                return
            }

            Log.d(TAG, "续费响应体: $orderResponse")
            // Both 200 and 0 count as success. Any other code builds a message with the errors
            // appended, for example 500 with ["a","b"] gives "续费失败(500): a, b".
            if (orderResponse.statusCode != 200 && orderResponse.statusCode != 0) {
                Log.e(TAG, "服务器返回状态码: ${orderResponse.statusCode}")
                var errorMessage = "续费失败(${orderResponse.statusCode})"
                if (orderResponse.errors.isNotEmpty()) {
                    errorMessage += ": ${orderResponse.errors.joinToString(", ")}"
                }
                context()?.let { CustomToast.showShort(it, errorMessage) }
                return
            }

            // Exceptions from resolving or converting the payment data land in the catch below and
            // are shown with their message.
            try {
                val paymentMeta = orderResponse.resolvePayment()
                Log.d(TAG, "续费解析后的支付信息: type=${paymentMeta.type}, resolvedPayParams=${paymentMeta.resolvedPayParams}")

                if (!paymentMeta.orderNum.isNullOrEmpty()) {
                    dialog.saveOrderInfo(paymentMeta)
                }

                // WeChat and Alipay hand off to their SDKs on the main thread. Wallet, free and
                // payPoint results count as already paid and close the sheet. Any other type only
                // shows an error.
                when (paymentMeta.type) {
                    "wechat" -> {
                        // The app id is read from the raw params before conversion, so it is
                        // stored even if the later conversion throws.
                        dialog.saveWechatAppId(paymentMeta.resolvedPayParams?.get("appid"))
                        val payParams = convertToWxPayParams(paymentMeta)
                        context()?.let { ctx ->
                            CustomToast.showShort(ctx, "续费请求成功，正在打开微信...")
                        }
                        Handler(Looper.getMainLooper()).post {
                            dialog.callWechatPay(payParams)
                        }
                    }

                    "alipay" -> {
                        val payParams = convertToAlipayPayParams(paymentMeta)
                        context()?.let {
                            CustomToast.showShort(it, "续费请求成功，正在打开支付宝...")
                        }
                        Handler(Looper.getMainLooper()).post {
                            dialog.callAlipay(payParams)
                        }
                    }

                    "wallet" -> {
                        context()?.let {
                            CustomToast.showLong(it, "余额支付成功")
                        }
                        // Closing the sheet is the only client-side step for this type.
                        dialog.dismiss()
                    }

                    "free", "payPoint" -> {
                        context()?.let {
                            CustomToast.showShort(it, "续费成功")
                        }
                        dialog.dismiss()
                    }

                    else -> {
                        Log.e(TAG, "未知支付类型: ${paymentMeta.type}")
                        context()?.let {
                            CustomToast.showShort(it, "续费失败，未知支付方式")
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "解析续费响应异常", e)
                context()?.let {
                    CustomToast.showShort(it, "续费失败: ${e.message}")
                }
            }
        }

        /**
         * Network or conversion failures end here; the sheet stays open so the user can retry.
         */
        override fun onFailure(call: retrofit2.Call<OrderResponse>, t: Throwable) {
            toast.cancel()
            Log.e(TAG, "续费请求异常", t)
            context()?.let {
                CustomToast.showShort(it, "网络请求异常: ${t.message}")
            }
        }

        // Maps the resolved pay params onto the serialized field names of the param classes
        private fun convertToWxPayParams(paymentMeta: OrderPaymentMeta): WechatPayParams {
            val gson = Gson()
            return gson.fromJson(gson.toJson(paymentMeta.resolvedPayParams), WechatPayParams::class.java)
        }

        /**
         * Like the WeChat conversion, a conversion failure throws into onResponse's catch.
         */
        private fun convertToAlipayPayParams(paymentMeta: OrderPaymentMeta): AlipayPayParams {
            val gson = Gson()
            return gson.fromJson(gson.toJson(paymentMeta.resolvedPayParams), AlipayPayParams::class.java)
        }

        /**
         * Null once the fragment is detached, which is why every toast in this callback is guarded
         * with let.
         */
        private fun context() = dialog.context
    }

    /**
     * Checks that WeChat is installed, logs the app's signing digest for checking the
     * configuration, and registers the app id. It then builds a PayReq, refuses to send it if any
     * field is empty, and closes the sheet only if sendReq reports success.
     */
    internal fun callWechatPay(payParams: WechatPayParams) {
        Log.d(TAG, "开始调用微信支付: $payParams")

        val wxApi = WXAPIFactory.createWXAPI(context, payParams.appid, false)
        if (!wxApi.isWXAppInstalled) {
            context?.let {
                CustomToast.showShort(it, "请先安装微信客户端")
            }
            return
        }

        // Hashes the first signing certificate into uppercase hex and logs it with the app id and
        // package name. Any error here is only logged and payment continues.
        try {
            val packageInfo = requireContext().packageManager.getPackageInfo(
                requireContext().packageName,
                PackageManager.GET_SIGNATURES
            )
            val signatures = packageInfo.signatures
            if (!signatures.isNullOrEmpty()) {
                val signature = signatures[0]
                val md = MessageDigest.getInstance("MD5")
                md.update(signature.toByteArray())
                val digest = md.digest()
                val hexString = StringBuilder()
                for (b in digest) {
                    val hex = Integer.toHexString(b.toInt() and 0xFF)
                    if (hex.length == 1) {
                        hexString.append('0')
                    }
                    hexString.append(hex)
                }
                val currentSignature = hexString.toString().uppercase()
                Log.d(TAG, "应用签名MD5: $currentSignature")
                Log.d(TAG, "包名: ${requireContext().packageName}")
                Log.d(TAG, "===== 微信开放平台配置检查 =====")
                Log.d(TAG, "请确认微信开放平台配置：")
                Log.d(TAG, "AppID: ${payParams.appid}")
                Log.d(TAG, "包名: ${requireContext().packageName}")
                Log.d(TAG, "应用签名: $currentSignature")
                Log.d(TAG, "================================")
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取应用签名失败", e)
        }

        // The result is only logged; a false value does not stop the request.
        val registerResult = wxApi.registerApp(payParams.appid)
        Log.d(TAG, "微信API注册结果: $registerResult")

        // Copies each field across; the timestamp is normalised to seconds when it has 13 digits,
        // as in "1234567890123" → "1234567890".
        val request = PayReq().apply {
            appId = payParams.appid
            partnerId = payParams.partnerid
            prepayId = payParams.prepayid
            packageValue = payParams.packageValue
            nonceStr = payParams.noncestr
            // A 13-digit millisecond timestamp is reduced to seconds
            timeStamp = if (payParams.timestamp.toString().length == 13) {
                payParams.timestamp.toString().toLongOrNull()?.let { (it / 1000).toString() }
                    ?: payParams.timestamp.toString()
            } else {
                payParams.timestamp.toString()
            }
            sign = payParams.sign
        }

        // The return inside this inline forEach leaves callWechatPay itself, so the first empty
        // field shows a toast naming it and nothing is sent.
        listOf(
            "appId" to request.appId,
            "partnerId" to request.partnerId,
            "prepayId" to request.prepayId,
            "packageValue" to request.packageValue,
            "nonceStr" to request.nonceStr,
            "timeStamp" to request.timeStamp,
            "sign" to request.sign
        ).forEach { (name, value) ->
            if (value.isNullOrEmpty()) {
                Log.e(TAG, "错误: $name 为空或null")
                context?.let {
                    CustomToast.showShort(it, "支付参数错误: $name 缺失")
                }
                return
            }
        }

        Log.d(TAG, "发送给微信SDK的参数:")
        Log.d(TAG, "appId: ${request.appId}")
        Log.d(TAG, "partnerId: ${request.partnerId}")
        Log.d(TAG, "prepayId: ${request.prepayId}")
        Log.d(TAG, "packageValue: ${request.packageValue}")
        Log.d(TAG, "nonceStr: ${request.nonceStr}")
        Log.d(TAG, "timeStamp: ${request.timeStamp}")
        Log.d(TAG, "sign: ${request.sign}")

        val timestampLength = request.timeStamp.length
        Log.d(TAG, "时间戳长度: $timestampLength 位")
        // A length other than 10 is only logged as a warning; the request is still sent.
        if (timestampLength != 10) {
            Log.w(TAG, "警告: 时间戳长度不是10位，微信要求是10位秒级时间戳")
        }

        val result = wxApi.sendReq(request)
        Log.d(TAG, "微信支付请求发送结果: $result")

        if (!result) {
            Log.e(TAG, "微信支付请求发送失败")
            context?.let {
                CustomToast.showShort(it, "调起微信支付失败")
            }
        } else {
            dismiss()
        }
    }

    /**
     * Needs an attached activity and a non-blank order string. PayTask.payV2 blocks, so it runs on
     * a new thread and its result is posted back to the main thread.
     */
    internal fun callAlipay(payParams: AlipayPayParams) {
        val activity = getActivity()
        if (activity == null) {
            context?.let { CustomToast.showShort(it, "当前页面不可用，请稍后重试") }
            return
        }

        // A blank result means neither source in resolveOrderString produced a value.
        val orderString = payParams.resolveOrderString()
        if (orderString.isBlank()) {
            context?.let { CustomToast.showShort(it, "支付宝支付参数缺失") }
            return
        }

        // The activity is captured before the thread starts, so PayTask and the result handler use
        // it even if the fragment detaches meanwhile.
        Thread {
            try {
                Log.d(TAG, "开始调用续费支付宝支付: orderNum=${payParams.orderNum}")
                val alipay = PayTask(activity)
                val result = alipay.payV2(orderString, true)
                Log.d(TAG, "续费支付宝支付结果: $result")
                Handler(Looper.getMainLooper()).post {
                    handleAlipayResult(activity, result)
                }
            } catch (e: Exception) {
                Log.e(TAG, "调用续费支付宝支付失败", e)
                Handler(Looper.getMainLooper()).post {
                    context?.let { CustomToast.showShort(it, "调起支付宝失败") }
                }
            }
        }.start()
    }

    /**
     * Branches on resultStatus. 9000 shows success and closes the sheet, 8000 and 6004 say the
     * result is being confirmed and close it, and 6001 and 6002 show their own messages but keep
     * it open. Any other status shows the memo, or a default failure text.
     */
    private fun handleAlipayResult(activity: Activity, result: Map<String, String>) {
        when (result["resultStatus"].orEmpty()) {
            "9000" -> {
                context?.let { CustomToast.showShort(it, "支付宝支付成功") }
                dismiss()
                return
            }
            "8000", "6004" -> {
                context?.let { CustomToast.showLong(it, "支付结果确认中，请稍后查看订单状态") }
                dismiss()
                return
            }
            "6001" -> {
                // These toasts use the captured activity rather than the fragment context.
                CustomToast.showShort(activity, "已取消支付宝支付")
                return
            }
            "6002" -> {
                CustomToast.showShort(activity, "网络异常，请稍后重试")
                return
            }
        }

        // Also reached when resultStatus is missing, since a missing status reads as an empty
        // string.
        val message = result["memo"].orEmpty().ifBlank { "支付宝支付失败" }
        CustomToast.showShort(activity, message)
    }

    /**
     * Opens the agreement with the same key and fallback title used for the link text. Any
     * exception is logged and shown as a toast.
     */
    private fun openMemberAgreement() {
        try {
            PublicAgreementHelper.openAgreement(
                requireContext(),
                "agreement.auth_service",
                "示例科技用户使用许可协议"
            )
            Log.d(TAG, "打开续费协议页面")
        } catch (e: Exception) {
            Log.e(TAG, "打开续费协议失败", e)
            context?.let {
                CustomToast.showShort(it, "打开协议页面失败")
            }
        }
    }

    /**
     * Alipay parameters read from the resolved pay params. Every field is optional, so a reply
     * missing any of them still converts.
     */
    data class AlipayPayParams(
        @SerializedName("orderNum") val orderNum: String? = null,
        @SerializedName("order_string") val orderString: String? = null,
        @SerializedName("credential") val credential: AlipayCredential? = null
    ) {
        /**
         * Prefers a non-blank order_string. Otherwise it uses the credential's value when the type
         * is exactly "app_order_string" and the value is non-blank, and returns an empty string if
         * neither applies.
         */
        fun resolveOrderString(): String {
            orderString?.takeIf { it.isNotBlank() }?.let { return it }
            val credential = credential
            if (credential?.type == "app_order_string" && !credential.value.isNullOrBlank()) {
                return credential.value
            }
            return ""
        }
    }

    data class AlipayCredential(
        @SerializedName("type") val type: String? = null,
        @SerializedName("value") val value: String? = null
    )

    /**
     * WeChat parameters keyed by the reply's lowercase names; "package" is read into packageValue.
     * The timestamp stays a string, and callWechatPay normalises its length.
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
     * PAYMENT_WECHAT and PAYMENT_ALIPAY are the only values paymentMethod takes, and the pay
     * button sends them as "wechat" and "alipay".
     */
    companion object {
        private const val TAG = "RenewBottomSheet"
        const val PAYMENT_WECHAT = 1
        const val PAYMENT_ALIPAY = 2
    }
}
