/*
 * Shows the signed-in user's coupons under four tabs and lets the user claim unclaimed ones.
 * onCreate sets up the window, views and listeners, then loads tab 0. Each tab selection first
 * shows that tab's cached list and then refetches it. A successful claim clears every cached tab
 * and refetches the current one. Shared state ties this together: couponCache and currentTabIndex
 * hold the lists, listRequestToken drops answers to superseded list requests, and claimingCouponId
 * allows only one claim in flight at a time.
 */
package com.valtanex.app

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.adapter.Coupon
import com.valtanex.app.adapter.CouponAdapter
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.UCouponClaimData
import com.valtanex.app.network.model.UCouponClaimRequest
import com.valtanex.app.network.model.UCouponItem
import com.valtanex.app.network.model.UCouponListData
import com.valtanex.app.network.model.UCouponListRequest
import com.valtanex.app.network.model.UCouponWhere
import com.valtanex.app.utils.CustomToast
import com.google.android.material.tabs.TabLayout
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CouponActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var tabLayout: TabLayout
    private lateinit var couponAdapter: CouponAdapter

    /**
     * Keyed by tab index 0 to 3. Only successful list responses write to it, and a successful
     * claim clears it completely.
     */
    private val couponCache = mutableMapOf<Int, List<Coupon>>()
    private var currentTabIndex = 0
    /**
     * Set only from responses for tab 0, which has no status filter, and shown only in that tab's
     * title.
     */
    private var allCouponCount = 0
    private var userId: Int = 0
    /**
     * Non-null while a claim request is in flight. claimCoupon ignores further taps until
     * finishClaiming resets it.
     */
    private var claimingCouponId: Int? = null
    /**
     * Each list request takes the next value, and its callbacks act only if no newer request has
     * started since.
     */
    private var listRequestToken = 0

    companion object {
        private const val TAG = "CouponActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupon)
        setupImmersion()
        initViews()
        setupListeners()
        // Tab 0 gets a null filter from buildTabWhere, so the first request asks for all coupons.
        loadCoupons(force = true)
    }

    private fun setupImmersion() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = true
    }

    private fun initViews() {
        recyclerView = findViewById(R.id.rv_coupons)
        tabLayout = findViewById(R.id.tab_layout)

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter starts empty, and taps on an item's action are routed to handleCouponAction.
        couponAdapter = CouponAdapter(emptyList<Coupon>().toMutableList()) { coupon ->
            handleCouponAction(coupon)
        }
        recyclerView.adapter = couponAdapter
    }

    private fun setupListeners() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab falls back to index 0.
                currentTabIndex = tab?.position ?: 0
                // The cached list, or an empty one if none is cached, shows at once; the refetch
                // below replaces it if it succeeds.
                displayCachedCoupons()
                loadCoupons(force = true)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) = Unit

            override fun onTabReselected(tab: TabLayout.Tab?) = Unit
        })
    }

    private fun loadCoupons(force: Boolean = false) {
        // Read again on each load. The default 0, or any non-positive id, counts as not signed in,
        // so the method shows a message and sends no request.
        userId = getSharedPreferences("app_prefs", MODE_PRIVATE).getInt("user_id", 0)
        if (userId <= 0) {
            CustomToast.showShort(this, "用户信息异常，请重新登录")
            return
        }

        if (!force) {
            couponCache[currentTabIndex]?.let {
                couponAdapter.updateData(it)
                return
            }
        }

        // Responses from superseded requests are ignored via this token
        val token = ++listRequestToken
        val request = UCouponListRequest(userId, buildTabWhere(currentTabIndex))
        RetrofitManager.apiService.getUCouponList(request).enqueue(object : Callback<BaseResponse<UCouponListData>> {
            override fun onResponse(
                call: Call<BaseResponse<UCouponListData>>,
                response: Response<BaseResponse<UCouponListData>>
            ) {
                // For example, tab 1's request takes token 3, then the user switches to tab 2,
                // which takes token 4. When token 3's response arrives it is dropped, so it cannot
                // overwrite tab 2's list.
                if (token != listRequestToken) return

                // For a non-2xx response, the message comes from the error body if it has one;
                // otherwise a fixed text with the HTTP code is shown.
                if (!response.isSuccessful) {
                    val errorMsg = parseErrorMsg(response)
                    CustomToast.showShort(this@CouponActivity, errorMsg ?: "加载优惠券失败(${response.code()})")
                    return
                }

                val body = response.body()
                if (body == null) {
                    CustomToast.showShort(this@CouponActivity, "优惠券数据为空")
                    return
                }
                // An HTTP success still fails unless the body's own code is 200.
                if (body.code != 200) {
                    CustomToast.showShort(this@CouponActivity, body.msg.ifBlank { "获取优惠券列表失败" })
                    return
                }

                val coupons = body.data.list.map { mapToUiCoupon(it) }
                // currentTabIndex still matches the tab this request was for, because any tab
                // change would have started a newer request and failed the token check above.
                couponCache[currentTabIndex] = coupons
                if (currentTabIndex == 0) {
                    allCouponCount = body.data.total
                }
                updateTabTitles()
                couponAdapter.updateData(coupons)
            }

            override fun onFailure(call: Call<BaseResponse<UCouponListData>>, t: Throwable) {
                // Failures of superseded requests are also dropped silently.
                if (token != listRequestToken) return
                Log.e(TAG, "loadCoupons failed", t)
                CustomToast.showShort(this@CouponActivity, parseThrowableMessage(t, "网络异常，请稍后重试"))
            }
        })
    }

    private fun handleCouponAction(coupon: Coupon) {
        // Status 0 (unclaimed) starts a claim, and 1 (unused) shows a hint. Statuses 2 and 3 do
        // nothing.
        when (coupon.status) {
            0 -> claimCoupon(coupon.id)
            1 -> CustomToast.showShort(this, "下单时可自动使用优惠券")
        }
    }

    private fun claimCoupon(couponId: Int) {
        // A second tap while a claim is pending is ignored, even on a different coupon.
        if (claimingCouponId != null) return

        claimingCouponId = couponId
        couponAdapter.setClaimingCouponId(couponId)

        val request = UCouponClaimRequest(userId, couponId)
        RetrofitManager.apiService.claimUCoupon(request).enqueue(object : Callback<BaseResponse<UCouponClaimData>> {
            override fun onResponse(
                call: Call<BaseResponse<UCouponClaimData>>,
                response: Response<BaseResponse<UCouponClaimData>>
            ) {
                // Runs first so that every outcome, including HTTP and body errors, unblocks
                // claiming again.
                finishClaiming()

                if (!response.isSuccessful) {
                    val errorMsg = parseErrorMsg(response)
                    CustomToast.showShort(this@CouponActivity, errorMsg ?: "领取失败(${response.code()})")
                    return
                }

                val body = response.body()
                if (body == null) {
                    CustomToast.showShort(this@CouponActivity, "领取失败，请稍后重试")
                    return
                }

                if (body.code == 200) {
                    CustomToast.showShort(this@CouponActivity, body.msg.ifBlank { "领取成功" })
                    // A claim changes a coupon's status, and so the tabs it belongs to, so every
                    // tab's cache is dropped before the current tab is reloaded.
                    couponCache.clear()
                    loadCoupons(force = true)
                } else {
                    CustomToast.showShort(this@CouponActivity, body.msg.ifBlank { "领取失败" })
                }
            }

            override fun onFailure(call: Call<BaseResponse<UCouponClaimData>>, t: Throwable) {
                finishClaiming()
                Log.e(TAG, "claimCoupon failed", t)
                CustomToast.showShort(this@CouponActivity, parseThrowableMessage(t, "网络异常，请稍后重试"))
            }
        })
    }

    private fun updateTabTitles() {
        // Only the first tab shows a count, and the other titles are fixed. getTabAt returns null
        // for a missing tab, so fewer tabs cause no crash.
        tabLayout.getTabAt(0)?.text = "全部($allCouponCount)"
        tabLayout.getTabAt(1)?.text = "未使用"
        tabLayout.getTabAt(2)?.text = "已使用"
        tabLayout.getTabAt(3)?.text = "已过期"
    }

    private fun displayCachedCoupons() {
        couponAdapter.updateData(couponCache[currentTabIndex] ?: emptyList())
    }

    private fun mapToUiCoupon(raw: UCouponItem): Coupon {
        // A null type becomes empty, and matching ignores case. Unknown types get the generic
        // title.
        val couponType = (raw.coupon_type ?: "").uppercase()
        val title = when (couponType) {
            "DISCOUNT" -> "折扣券"
            "FULL_DISCOUNT" -> "代金券"
            else -> "优惠券"
        }

        val valuePair = buildDisplayValue(couponType, raw.discount_value)
        val displayValue = valuePair.first
        val displayUnit = valuePair.second

        // Zero or a negative minimum means no threshold; for example, 100.0 becomes the "满100可用"
        // form.
        val limit = if (raw.min_order_amount > 0.0) {
            "满${formatNumber(raw.min_order_amount)}可用"
        } else {
            "无门槛"
        }

        // A recognised backend status wins. Otherwise the flags decide, with expired checked
        // before claimed: status null with is_expired and is_claimed both true gives 3.
        val mappedStatus = when (raw.status?.uppercase()) {
            "UNCLAIMED" -> 0
            "UNUSED" -> 1
            "USED" -> 2
            "EXPIRED" -> 3
            else -> if (raw.is_expired) 3 else if (raw.is_claimed) 1 else 0
        }
        // The title falls back from the name to the code, then to an empty string.
        return Coupon(
            id = raw.coupon_id,
            userCouponId = raw.user_coupon_id,
            type = title,
            title = (raw.coupon_name ?: "").ifBlank { raw.coupon_code ?: "" },
            validity = formatEndDate(raw.end_date),
            desc = (raw.description ?: "").ifBlank { "购买设备可用，以确认订单页为准" },
            valueNum = displayValue,
            valueUnit = displayUnit,
            condition = limit,
            status = mappedStatus,
            backendStatus = raw.status?.uppercase()
        )
    }

    private fun buildDisplayValue(couponType: String, discountValue: Double): Pair<String, String> {
        return if (couponType == "DISCOUNT") {
            // Values up to 1.0 are read as fractions and scaled by ten: 0.85 gives 8.5 and "8.5折",
            // and 1.0 gives "10折". Values above 1.0, such as 8.5, are used as they are.
            val folded = if (discountValue <= 1.0) discountValue * 10 else discountValue
            formatNumber(folded) to "折"
        } else {
            // Every non-DISCOUNT type, including unknown ones, is shown as an amount with the ¥
            // unit.
            formatNumber(discountValue) to "¥"
        }
    }

    private fun formatNumber(value: Double): String {
        // Whole values drop the decimals, so 100.0 gives "100". Others keep one decimal, so 8.5
        // gives "8.5". The default locale decides the decimal separator.
        return if (value % 1.0 == 0.0) {
            value.toInt().toString()
        } else {
            String.format(Locale.getDefault(), "%.1f", value)
        }
    }

    private fun formatEndDate(raw: String?): String {
        if (raw.isNullOrBlank()) return "--"

        val target = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault())
        // Patterns are tried in order; the first one that parses wins, and each failure is caught
        // so the next can be tried. The XXX part reads offsets such as Z or +08:00.
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd HH:mm:ss"
        )
        for (pattern in patterns) {
            try {
                val parser = SimpleDateFormat(pattern, Locale.getDefault())
                val date = parser.parse(raw) ?: continue
                return target.format(date)
            } catch (_: Exception) {
            }
        }
        // Text that matches no pattern is shown unchanged.
        return raw
    }

    private fun parseErrorMsg(response: Response<*>): String? {
        return try {
            // The error body is read here. Any exception while reading or parsing yields null, so
            // callers use their fixed fallback.
            val errorText = response.errorBody()?.string().orEmpty()
            if (errorText.isBlank()) null else parseJsonMessage(errorText)
        } catch (_: Exception) {
            null
        }
    }

    private fun parseThrowableMessage(throwable: Throwable, fallback: String): String {
        // Looks for a JSON message inside the throwable's own message text; a missing or blank
        // result gives the fallback.
        val fromBody = parseJsonMessage(throwable.message)
        return fromBody?.takeIf { it.isNotBlank() } ?: fallback
    }

    private fun parseJsonMessage(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        return try {
            // Text before the first '{' is skipped. For example, HTTP 500 {"msg":"x"} is parsed
            // from the brace and yields "x".
            val jsonStart = raw.indexOf('{')
            val content = if (jsonStart >= 0) raw.substring(jsonStart) else raw
            val json = JSONObject(content)
            val msg = json.optString("msg")
            // optString returns an empty string for a missing key, so "msg" is tried, then
            // "message", then null.
            if (msg.isNullOrBlank()) json.optString("message").ifBlank { null } else msg
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Tab 0 and any unknown index give null, meaning the request carries no status filter.
     */
    private fun buildTabWhere(tabIndex: Int): UCouponWhere? {
        return when (tabIndex) {
            1 -> UCouponWhere("UNUSED")
            2 -> UCouponWhere("USED")
            3 -> UCouponWhere("EXPIRED")
            else -> null
        }
    }

    /**
     * Clears both the activity's guard and the id held by the adapter, so the two stay in step.
     */
    private fun finishClaiming() {
        claimingCouponId = null
        couponAdapter.setClaimingCouponId(null)
    }
}
