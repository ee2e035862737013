/*
 * Checks the pricing and package rules that buying depends on. Most tests call OrderCouponSupport
 * and PurchasePackageUiMapper directly with hand-built models. Two tests instead show real pay
 * sheets on a bare AppCompatActivity. The tiers helper drives PurchaseBottomSheetDialog through
 * its quantity field and reads back the chip labels and the unit price, so the tier rules are
 * checked through what the sheet shows. The coupon tests share the coupon builder, so each case
 * changes only the fields it is about.
 */
package com.valtanex.app.buy

import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.valtanex.app.DeviceUpgradePayBottomSheetDialog
import com.valtanex.app.OrderCouponSupport
import com.valtanex.app.PurchaseBottomSheetDialog
import com.valtanex.app.R
import com.valtanex.app.RenewBottomSheetDialog
import com.valtanex.app.buy.BuyFlow.sheet
import com.valtanex.app.buy.BuyFlow.text
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.PackageChangePreviewData
import com.valtanex.app.network.model.PackageItem
import com.valtanex.app.network.model.PurchaseDisplayCompare
import com.valtanex.app.network.model.PurchaseDisplayCompareRow
import com.valtanex.app.network.model.PurchaseDisplayPackage
import com.valtanex.app.network.model.PurchaseDisplayTab
import com.valtanex.app.network.model.PurchaseDisplayVersion
import com.valtanex.app.network.model.PurchasePackageDisplay
import com.valtanex.app.network.model.PurchasePackageLevel
import com.valtanex.app.network.model.PurchasePackageResponse
import com.valtanex.app.network.model.PurchasePackageUiMapper
import com.valtanex.app.network.model.PurchasePhonePackage
import com.valtanex.app.network.model.SystemPackage
import com.valtanex.app.network.model.UCouponItem
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules buying rests on: price tiers, coupons, and the package display mapping. */
@RunWith(RobolectricTestRunner::class)
class BuyRulesTest {

    /** The order sheet for a package priced by [price]: chip labels, and the unit price per quantity. */
    private fun tiers(price: Map<String, Double>, priceActive: Double = 0.0, originPrice: Double = 0.0, quantities: List<Int>): Pair<List<String>, List<String>> {
        // setup() takes the host through create, start and resume, so its fragment manager can
        // show the sheet at once.
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val item = PackageItem("卡", 1L, 30, originPrice, price, "", title = "月卡", renew_display = true, package_id = 1, price_active = priceActive)
        PurchaseBottomSheetDialog(SystemPackage(1, "安卓12", "标准型", emptyList()), item).show(host.supportFragmentManager, "sheet")
        // show() only commits a transaction, so sheet() waits on the main looper until the
        // fragment's view exists.
        val view = sheet(host, "sheet")
        val chips = view.findViewById<LinearLayout>(R.id.price_range_container)
        // Each chip's label comes from its tv_range_low text. Chips come out in ascending
        // threshold order whatever the key order of the price map, as the first case shows with
        // keys 5, 2 and 10.
        val labels = (0 until chips.childCount).map { text(chips.getChildAt(it), R.id.tv_range_low) }
        val units = quantities.map {
            // The unit price is read straight after setText, so the sheet must recompute it while
            // the quantity text changes. Each quantity yields one entry, in the order given.
            view.findViewById<EditText>(R.id.et_quantity).setText(it.toString())
            text(view, R.id.tv_detail_unit_price)
        }
        return labels to units
    }

    /**
     * With thresholds 2, 5 and 10 priced 10, 8 and 6: quantity 4 stays in the 2 tier at ¥10.00, 5
     * moves to ¥8.00 and 50 gets ¥6.00. Quantity 1 is under every threshold and falls back to
     * ¥6.00. In the second case, 4, 9 and 10 fall inside 1~4, inside 5～9 and at 10.
     */
    @Test
    fun priceTiersHoldTheirMinimumButNotTheNextOnesAndFallBack() {
        // Numeric keys are thresholds; below the first one the last tier's price applies.
        assertEquals(
            listOf("2-4台", "5-9台", "≥10台") to listOf("¥6.00", "¥10.00", "¥8.00", "¥6.00"),
            tiers(mapOf("5" to 8.0, "2" to 10.0, "10" to 6.0), quantities = listOf(1, 4, 5, 50))
        )
        // One non-numeric key sends every key to the legacy parser: "a~b" (either tilde) is inclusive.
        assertEquals(
            listOf("1-4台", "5-9台", "≥10台") to listOf("¥10.00", "¥8.00", "¥6.00"),
            tiers(mapOf("10" to 6.0, "5～9" to 8.0, "1~4" to 10.0), quantities = listOf(4, 9, 10))
        )
        // No tiers: price_active, else the original price.
        assertEquals(emptyList<String>() to listOf("¥7.50"), tiers(emptyMap(), 7.5, 9.0, listOf(3)))
        // A price_active of 0.0 counts as unset, so quantity 3 shows the original ¥9.00. Without
        // tiers the quantity does not change the unit price.
        assertEquals(emptyList<String>() to listOf("¥9.00"), tiers(emptyMap(), 0.0, 9.0, listOf(3)))
    }

    /**
     * The defaults build a claimed, active, unexpired UNUSED AMOUNT coupon worth 5.0 with no
     * threshold. The id sets both user_coupon_id and coupon_id.
     */
    private fun coupon(type: String = "AMOUNT", value: Double = 5.0, min: Double = 0.0, status: String = "UNUSED", claimed: Boolean = true,
                       active: Boolean = true, expired: Boolean = false, id: Int = 1) =
        UCouponItem(user_coupon_id = id, coupon_id = id, coupon_type = type, discount_value = value, min_order_amount = min, status = status,
            is_active = active, is_expired = expired, is_claimed = claimed)

    @Test
    fun couponsAreRefusedForTheFirstReasonThatHolds() {
        // Each coupon gets its own option list against a 100.0 order, so reasons never mix.
        // Several coupons have more than one fault to show which reason wins. A USED coupon that
        // is also expired reports used, and a FROZEN, inactive coupon with a 500 threshold reports
        // its state rather than the threshold.
        val reasons = listOf(
            coupon(status = "USED", expired = true),
            coupon(status = "EXPIRED", claimed = false),
            coupon(status = "UNCLAIMED", claimed = false),
            coupon(status = "FROZEN", active = false, min = 500.0),
            coupon(min = 120.0),
            coupon(value = 0.0),
            coupon(min = 100.0)
        ).map { OrderCouponSupport.buildCouponOptions(listOf(it), 100.0).single().reasonText }
        // The threshold gap is 120 − 100 = ¥20.00. A 0.0 value gets the general refusal. A
        // threshold equal to the 100.0 total passes, so the check is inclusive, and the usable
        // reason names the 5.0 saving.
        assertEquals(
            listOf("该优惠券已使用", "该优惠券已过期", "该优惠券未领取", "当前状态不可使用", "订单金额未达到门槛，还差¥20.00", "当前订单不可使用", "预计减免¥5.00"),
            reasons
        )
    }

    @Test
    fun discountsReadRatiosOrTenthsAndNeverExceedTheTotal() {
        fun discount(c: UCouponItem, total: Double) = OrderCouponSupport.calculateDiscount(c, total)
        // DISCOUNT values of 1 or below are the share left to pay: 0.8 of 100 takes 20 off.
        assertEquals(20.0, discount(coupon("DISCOUNT", 0.8), 100.0), 0.0)
        // Values above 1 read as tenths: 8.5 means 0.85, so 15 comes off 100.
        assertEquals(15.0, discount(coupon("DISCOUNT", 8.5), 100.0), 0.0)
        // An AMOUNT of 50 on a 30 total is capped at 30.
        assertEquals(30.0, discount(coupon(value = 50.0), 30.0), 0.0)
        // Half of 5.35 is 2.675, which comes back as 2.68, rounded to cents.
        assertEquals(2.68, discount(coupon("DISCOUNT", 0.5), 5.35), 0.0)
        // A type in lower case reads the same under a Turkish default locale.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("tr-TR"))
        try {
            assertEquals(20.0, discount(coupon("discount", 0.8), 100.0), 0.0)
        } finally {
            // Restoring the default locale keeps later tests in the same JVM unaffected.
            Locale.setDefault(locale)
        }
        // Payable amounts floor at 0: 30 − 50 gives 0.0, and 29.994 − 5 = 24.994 rounds to 24.99.
        assertEquals(0.0, OrderCouponSupport.calculatePayableAmount(30.0, 50.0), 0.0)
        assertEquals(24.99, OrderCouponSupport.calculatePayableAmount(29.994, 5.0), 0.0)
    }

    @Test
    fun usableCouponsComeFirstByLargestDiscountThenLowestThreshold() {
        // With an 80.0 total, ids 3 and 4 both take 5 off, so the lower threshold (10 before 50)
        // puts 4 first. Id 1 saves only 3, and the used id 2 comes last. The coupon whose
        // user_coupon_id is 0 is left out entirely.
        val options = OrderCouponSupport.buildCouponOptions(listOf(
            coupon(value = 3.0, id = 1), coupon(value = 9.0, status = "USED", id = 2), coupon(value = 5.0, min = 50.0, id = 3),
            coupon(value = 5.0, min = 10.0, id = 4), coupon(value = 4.0, id = 0).copy(user_coupon_id = 0)
        ), 80.0)
        assertEquals(listOf(4, 3, 1, 2), options.map { it.couponId })
    }

    /**
     * Every raw package lists at 60.0, sells at 49.9 and lasts 30. Its "1" step of 0.0 sits beside
     * a "5" step of 45.0, and the package item test shows that 0.0 being filled in.
     */
    private fun raw(id: Int, sales: Int = 1, show: Int = 1, name: String = "") =
        PurchasePhonePackage(id = id, sales_status = sales, show_status = show, name_user = name, price_list = 60.0, price_active = 49.9,
            price_step = mapOf("1" to 0.0, "5" to 45.0), duration = 30)

    @Test
    fun onlySalableShownPackagesReachTheTabsAndEmptyVersionsAndTabsGo() {
        // Level 1 holds package 101 twice, 102 not for sale and 103 hidden. Level 2 is itself
        // hidden, so its 201 must vanish too.
        val levels = listOf(
            PurchasePackageLevel(id = 1, phone_package = listOf(raw(101, name = "旧"), raw(102, sales = 0), raw(103, show = 0), raw(101, name = "新"))),
            PurchasePackageLevel(id = 2, show_status = 0, phone_package = listOf(raw(201)))
        )
        val map = PurchasePackageUiMapper.buildRawPackageMap(levels)
        // Only 101 survives, and it carries the later duplicate's name, so a later entry with the
        // same id overwrites an earlier one.
        assertEquals(mapOf(101 to "新"), map.mapValues { it.value.name_user })

        fun version(vararg ids: Int) = PurchaseDisplayVersion(packages = ids.map { PurchaseDisplayPackage(package_id = it) })
        // 102 reaches the tab builder as a known, unsalable package, while 999 has no raw entry at
        // all.
        val tabs = PurchasePackageUiMapper.buildDisplayTabs(PurchasePackageResponse(levels, PurchasePackageDisplay(listOf(
            PurchaseDisplayTab(vip_name = "标准型", versions = listOf(version(101, 999, 102), version())),
            PurchaseDisplayTab(vip_name = "空", versions = listOf(version()))
        ))), map + (102 to raw(102, sales = 0)))
        assertEquals(listOf("标准型"), tabs.map { it.vip_name })
        // The unsalable 102 is dropped, but the unknown 999 stays. The empty second version goes,
        // and so does the tab "空", whose only version is empty.
        assertEquals(listOf(listOf(101, 999)), tabs.single().versions.map { v -> v.packages.map { it.package_id } })
    }

    @Test
    fun packageItemsFallBackForPriceTitleAndPriceSteps() {
        // Duration 6 with duration_unit 2 and a blank name_user gives "6小时" as both the title and
        // the activate name. The prices come from the raw package.
        val item = PurchasePackageUiMapper.buildPackageItem(PurchaseDisplayPackage(package_id = 7, duration = 6, duration_unit = 2), raw(7, name = ""))
        assertEquals(listOf("6小时", "6小时"), listOf(item.title, item.activate_name))
        assertEquals(49.9 to 60.0, item.price_active to item.origin_price)
        // The raw "1" step of 0.0 takes the 49.9 active price, and the "5" step keeps its 45.0.
        assertEquals(mapOf("1" to 49.9, "5" to 45.0), item.price)
        // With no raw package, duration_label supplies both names, and the display price 20.0
        // becomes the single "1" step and the original price.
        val bare = PurchasePackageUiMapper.buildPackageItem(PurchaseDisplayPackage(package_id = 8, duration_label = "包月", price = 20.0), null)
        assertEquals(listOf("包月", "包月"), listOf(bare.title, bare.activate_name))
        assertEquals(mapOf("1" to 20.0) to 20.0, bare.price to bare.origin_price)
        // The blank key and the negative "3" step are both gone. The -2.0 fallback comes out as
        // 0.0 under key "1".
        assertEquals(mapOf("1" to 0.0), PurchasePackageUiMapper.normalizePriceStep(mapOf("" to 5.0, "3" to -1.0), -2.0))
    }

    @Test
    fun compareValuesFollowTheVersionsHeaderElseTheSummarySplits() {
        // The header's first cell labels the row-name column, so values line up with headers from
        // the second cell on: "安卓10" takes "6G" and "极速版" takes "12G".
        val compare = PurchaseDisplayCompare(listOf("版本", "安卓10", "极速版"), listOf(PurchaseDisplayCompareRow("内存", listOf("6G", "12G"))))
        val tab = PurchaseDisplayTab(compare = compare)
        val named = PurchaseDisplayVersion(version_name = "极速版", system_version = 12, summary = "8G+128G")
        val android10 = PurchaseDisplayVersion(system_version = 10, summary = "8G+128G")
        // A version name that matches a header wins over system_version 12.
        assertEquals("12G", PurchasePackageUiMapper.readCompareValue(tab, named, "内存"))
        // With no version name, the value follows the header for system version 10.
        assertEquals("6G", PurchasePackageUiMapper.readCompareValue(tab, android10, "内存"))
        // A name matching the label column "版本" finds no value and yields an empty string.
        assertEquals("", PurchasePackageUiMapper.readCompareValue(tab, PurchaseDisplayVersion(version_name = "版本"), "内存"))
        val config = PurchasePackageUiMapper.buildDeviceConfig(tab, named)
        // Memory follows the compare row (12, without its unit), and storage is the summary's
        // second part, 128 from "8G+128G".
        assertEquals(listOf("12", "128"), listOf(config.memory, config.storage))
        val plain = PurchasePackageUiMapper.buildDeviceConfig(PurchaseDisplayTab(), PurchaseDisplayVersion(summary = "8G"))
        // A summary with no storage part still gives memory 8, and storage comes out as "64".
        assertEquals(listOf("8", "64"), listOf(plain.memory, plain.storage))
    }

    @Test
    fun paySheetsCloseInsteadOfCrashingWhenTheirScreenIsRecreated() {
        val item = PackageItem("卡", 1L, 30, 9.0, emptyMap(), "", title = "月卡", renew_display = true, package_id = 1)
        val level = SystemPackage(1, "安卓12", "标准型", emptyList())
        // All three pay sheets take constructor arguments, which a fragment rebuilt by the system
        // does not get back. Each sheet is checked on a fresh host.
        listOf(
            PurchaseBottomSheetDialog(level, item),
            RenewBottomSheetDialog(level, item, listOf(1001)),
            DeviceUpgradePayBottomSheetDialog(DeviceInfo(phone_id = 1001), PackageChangePreviewData(), 1, "标准型", 0) {}
        ).forEach { dialog ->
            val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
            dialog.show(host.get().supportFragmentManager, "sheet")
            sheet(host.get(), "sheet")
            // recreate() destroys and rebuilds the host, which restores its saved fragment state.
            host.recreate()
            // The main looper is paused, so idling it runs the queued lifecycle and fragment work
            // before the check.
            shadowOf(Looper.getMainLooper()).idle()
            // No fragment may remain under "sheet", so the sheet closed rather than being
            // restored.
            assertNull(host.get().supportFragmentManager.findFragmentByTag("sheet"))
        }
    }
}
