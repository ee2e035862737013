/*
 * Decides which app notices a user sees and pages them in a dialog, picks and remembers a stream
 * quality, loads VIP levels into the list adapter and runs a periodic screenshot refresh. Notices
 * pass isAppNoticeRelevantToCurrentUser and shouldShowAppNotice, then show one after another in a
 * single non-cancelable dialog. Its confirm button records each notice's show time in
 * SharedPreferences under a per-user key. Stream quality comes from a per-config list, the global
 * list or a built-in fallback, and the chosen name is saved so the next pick prefers it. VIP
 * levels arrive asynchronously and require listAdapter to be initialized first.
 */
package com.valtanex.app

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.valtanex.app.adapter.DeviceListAdapter
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.BitrateConfig
import com.valtanex.app.network.model.PurchasePackageLevel
import com.valtanex.app.network.model.VipLevel
import com.valtanex.app.utils.DevicePreferenceStore
import com.valtanex.app.utils.PublicPreviewImageHelper
import com.google.gson.Gson
import java.util.Calendar
import org.json.JSONArray
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeviceListActivity : AppCompatActivity() {
    private var screenshotRefreshHandler: Handler? = null
    /**
     * Starts at the 5 second default, 5000 ms, and refreshScreenshotRefreshInterval replaces it
     * whenever periodic refresh starts.
     */
    private var screenshotRefreshIntervalMs: Long = DEFAULT_SCREENSHOT_REFRESH_INTERVAL_SECONDS * 1000L
    /**
     * Non-null only while a notice dialog exists; the dismiss listener clears it, and
     * showAppNoticeDialog refuses to open a second dialog while this one is showing.
     */
    private var appNoticeDialog: android.app.AlertDialog? = null
    private val deviceList = mutableListOf<Device>()
    private var filteredList = mutableListOf<Device>()
    private val favoriteDeviceIds = mutableSetOf<String>()
    private var showFavoritesOnly = false
    private var keyword = ""
    private var currentAppliedSortLabel: String = ""
    private var currentSortAsc: Boolean = true
    lateinit var listAdapter: DeviceListAdapter
    private lateinit var fastScrollerView: FastScrollerView
    private var bitrateConfigList = mutableListOf<BitrateConfig>()
    /**
     * Quality lists keyed by config id; resolveBitrateConfigs uses an entry only when it is
     * non-empty and otherwise falls back to bitrateConfigList.
     */
    private val bitrateConfigsByConfigId = mutableMapOf<Int, MutableList<BitrateConfig>>()
    /**
     * Rewritten by resolvePreferredBitrateConfig on each pick and by applyFallbackBitrateConfig,
     * so it holds the last quality chosen rather than a fixed default.
     */
    private var defaultBitrateConfig: BitrateConfig? = null
    /**
     * Replaced wholesale by handleVipLevelData and then handed to listAdapter.
     */
    private var vipLevelList = mutableListOf<VipLevel>()

    /**
     * Reads targetUserIdsJson as a user id array, a level name array or an expression, depending
     * on targetType. Any parse failure makes the notice irrelevant, while an unrecognized
     * targetType makes it relevant to everyone.
     */
    private fun isAppNoticeRelevantToCurrentUser(config: AppNoticeConfig, userId: Int, vipLevel: String, accountDays: Int): Boolean {
        return when (config.targetType) {
            "selected" -> {
                // Users without a positive id (anonymous) can never be in a selected list.
                if (userId <= 0) {
                    false
                } else {
                    try {
                        val raw = config.targetUserIdsJson.trim()
                        if (raw.isBlank() || raw == "[]" || raw == "{}") {
                            false
                        } else {
                            // Example: "[12, 34]" with userId 34 matches on the second element;
                            // non-numeric entries read as -1 and so never equal a positive id.
                            val arr = JSONArray(raw)
                            var matched = false
                            for (i in 0 until arr.length()) {
                                if (arr.optInt(i, -1) == userId) {
                                    matched = true
                                    break
                                }
                            }
                            matched
                        }
                    } catch (_: Exception) {
                        false
                    }
                }
            }
            "vip_level" -> {
                // Level names are compared trimmed and case-sensitively, e.g. ["Gold", " Silver "]
                // matches vipLevel "Silver".
                if (vipLevel.isBlank()) {
                    false
                } else {
                    try {
                        val arr = JSONArray(config.targetUserIdsJson)
                        var matched = false
                        for (i in 0 until arr.length()) {
                            if (arr.optString(i).trim() == vipLevel.trim()) {
                                matched = true
                                break
                            }
                        }
                        matched
                    } catch (_: Exception) {
                        false
                    }
                }
            }
            "boolean_expression" -> {
                try {
                    val expr = config.targetUserIdsJson.trim()
                    // This return leaves the whole method, so an empty expression hides the
                    // notice.
                    if (expr.isEmpty()) return false
                    fun parsePrimary(raw: String): Pair<String, String?> {
                        val eqIndex = raw.indexOf('=')
                        if (eqIndex <= 0) return raw.trim() to null
                        val variable = raw.substring(0, eqIndex).trim()
                        val value = raw.substring(eqIndex + 1).trim().trim('\'', '"')
                        return variable to value
                    }

                    // Evaluates one comparison term. Keywords are matched on a lowercased copy,
                    // but numbers and vip values are read from the original term, so "VIP=Gold"
                    // compares against "Gold".
                    fun evalPrimary(raw: String): Boolean {
                        val term = raw.trim()
                        if (term.isEmpty()) return false
                        val lower = term.lowercase()
                        // Order matters: "days>=5" also starts with "days>", and if that branch
                        // came first it would parse "=5", get null and compare against
                        // Int.MAX_VALUE.
                        return when {
                            lower == "vip=true" || lower == "is_vip" -> vipLevel.isNotBlank()
                            lower == "vip=false" || lower == "!is_vip" -> vipLevel.isBlank()
                            lower == "vip" -> vipLevel.isNotBlank()
                            lower == "uid=0" -> userId <= 0
                            // An unparsable number falls back to Int.MAX_VALUE for greater-than
                            // tests and Int.MIN_VALUE for less-than and equality tests, which
                            // makes the term false for any ordinary count.
                            lower.startsWith("days>=") -> accountDays >= (term.substringAfter(">=").trim().toIntOrNull() ?: Int.MAX_VALUE)
                            lower.startsWith("days>") -> accountDays > (term.substringAfter(">").trim().toIntOrNull() ?: Int.MAX_VALUE)
                            lower.startsWith("days<=") -> accountDays <= (term.substringAfter("<=").trim().toIntOrNull() ?: Int.MIN_VALUE)
                            lower.startsWith("days<") -> accountDays < (term.substringAfter("<").trim().toIntOrNull() ?: Int.MIN_VALUE)
                            lower.startsWith("days=") -> accountDays == (term.substringAfter("=").trim().toIntOrNull() ?: Int.MIN_VALUE)
                            // "uid>0" and "uid=0" are checked before the general uid prefixes;
                            // "uid=0" matches any id of zero or below.
                            lower == "uid>0" -> userId > 0
                            lower.startsWith("uid>=") -> userId >= (term.substringAfter(">=").trim().toIntOrNull() ?: Int.MAX_VALUE)
                            lower.startsWith("uid>") -> userId > (term.substringAfter(">").trim().toIntOrNull() ?: Int.MAX_VALUE)
                            lower.startsWith("uid<=") -> userId <= (term.substringAfter("<=").trim().toIntOrNull() ?: Int.MIN_VALUE)
                            lower.startsWith("uid<") -> userId < (term.substringAfter("<").trim().toIntOrNull() ?: Int.MIN_VALUE)
                            lower.startsWith("uid=") -> userId == (term.substringAfter("=").trim().toIntOrNull() ?: Int.MIN_VALUE)
                            // Reached only after the vip=true and vip=false keywords are ruled
                            // out; the level must equal the value exactly once quotes are
                            // stripped.
                            lower.startsWith("vip=") -> {
                                val expect = term.substringAfter("=").trim().trim('\'', '"')
                                vipLevel == expect
                            }
                            else -> false
                        }
                    }

                    // Recursive-descent parser over single-character operators: '|' is OR, '&' is
                    // AND and binds tighter, parentheses group. Example: for a 45-day VIP,
                    // "days>=30&vip|uid=0" is (true and true) or false, which is true.
                    fun evalLogicExpr(raw: String): Boolean {
                        var index = 0
                        // Removing spaces lets "days >= 30 & vip" parse the same as
                        // "days>=30&vip".
                        val text = raw.replace(" ", "")

                        // Both helpers return the NUL character at end of input, which matches no
                        // operator or parenthesis, so every loop stops there.
                        fun peek() = if (index < text.length) text[index] else '\u0000'
                        fun next(): Char = if (index < text.length) text[index++] else '\u0000'

                        fun atom(): Boolean {
                            if (peek() == '(') {
                                next()
                                val value = orExpr()
                                // A missing closing parenthesis is tolerated; the group simply
                                // ends at end of input.
                                if (peek() == ')') next()
                                return value
                            }
                            val sb = StringBuilder()
                            // Collects the raw term up to the next operator or closing
                            // parenthesis, so a term itself cannot contain '&', '|' or ')'.
                            while (index < text.length) {
                                val ch = peek()
                                if (ch == '&' || ch == '|' || ch == ')') break
                                sb.append(next())
                            }
                            return evalPrimary(sb.toString())
                        }

                        fun andExpr(): Boolean {
                            var value = atom()
                            while (peek() == '&') {
                                next()
                                // The right-hand atom is parsed before combining so the cursor
                                // always moves past it; value && atom() would skip parsing it when
                                // value is false and leave its text behind.
                                val rhs = atom()
                                value = value && rhs
                            }
                            return value
                        }

                        fun orExpr(): Boolean {
                            var value = andExpr()
                            while (peek() == '|') {
                                next()
                                // Same reasoning as andExpr: the right side is parsed even when
                                // value is already true.
                                val rhs = andExpr()
                                value = value || rhs
                            }
                            return value
                        }

                        // Parsing stops at the first character no rule consumes, and anything
                        // after it is ignored.
                        return orExpr()
                    }

                    evalLogicExpr(expr)
                } catch (_: Exception) {
                    false
                }
            }
            else -> true
        }
    }

    /**
     * Gates by config.showMode using the last-shown time stored under
     * buildAppNoticeLastShownAtKey, where 0 means never shown.
     */
    private fun shouldShowAppNotice(config: AppNoticeConfig, userId: Int): Boolean {
        val sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val key = buildAppNoticeLastShownAtKey(userId, config)
        val lastShownAt = sp.getLong(key, 0L)
        // "every" shows on each call regardless of history, so it is tested before the stored time
        // matters.
        if (config.showMode == "every") return true
        if (lastShownAt <= 0L) return true
        // Every mode shows the first time; "once" never shows again after that.
        if (config.showMode == "once") return false
        if (config.showMode == "daily") {
            val last = Calendar.getInstance().apply { timeInMillis = lastShownAt }
            val now = Calendar.getInstance()
            // Compares calendar year and day of year in the device's default time zone, so a
            // notice shown at 23:50 can show again ten minutes later.
            val sameDay = last.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                last.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
            return !sameDay
        }
        // Other modes use showIntervalDays, e.g. 3 days is 259,200,000 ms; zero or less passes
        // whenever the current time is not earlier than the stored one.
        val intervalMs = config.showIntervalDays * 24L * 60L * 60L * 1000L
        return System.currentTimeMillis() - lastShownAt >= intervalMs
    }

    /**
     * Called per page from the confirm button, so notices the user never reaches keep their
     * previous record.
     */
    private fun markAppNoticeShown(config: AppNoticeConfig, userId: Int) {
        val sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        sp.edit().putLong(buildAppNoticeLastShownAtKey(userId, config), System.currentTimeMillis()).apply()
    }

    /**
     * Scoped by user id (or "anonymous" for ids of zero or less), notice id and the hash of
     * config.signature, so a changed signature normally gives a new key and the notice counts as
     * never shown.
     */
    private fun buildAppNoticeLastShownAtKey(userId: Int, config: AppNoticeConfig): String {
        val uidKey = if (userId > 0) userId.toString() else "anonymous"
        return "app_notice_last_shown_at_${uidKey}_${config.id}_${config.signature.hashCode()}"
    }

    /**
     * Pages through configs in the given order inside one dialog, assuming the caller has already
     * filtered them.
     */
    private fun showAppNoticeDialog(configs: List<AppNoticeConfig>, userId: Int) {
        if (configs.isEmpty()) return
        // Skips when the activity can no longer host a window, and when a notice dialog is already
        // visible, so overlapping calls do not stack dialogs.
        if (isFinishing || isDestroyed) return
        if (appNoticeDialog?.isShowing == true) return
        val view = layoutInflater.inflate(R.layout.dialog_app_notice, null)
        val dialog = android.app.AlertDialog.Builder(this).setView(view).setCancelable(false).create()
        val title = view.findViewById<android.widget.TextView>(R.id.tv_dialog_title)
        val progress = view.findViewById<android.widget.TextView>(R.id.tv_dialog_progress)
        val contentScrollView = view.findViewById<android.widget.ScrollView>(R.id.sv_dialog_message)
        val contentText = view.findViewById<android.widget.TextView>(R.id.tv_dialog_message)
        val image = view.findViewById<android.widget.ImageView>(R.id.iv_dialog_notice)
        val imageContainer = view.findViewById<View>(R.id.layout_dialog_image)
        val cancelButton = view.findViewById<android.widget.TextView>(R.id.btn_dialog_cancel)
        val buttonDivider = view.findViewById<View>(R.id.view_dialog_action_divider)
        val confirmButton = view.findViewById<android.widget.TextView>(R.id.btn_dialog_confirm)
        val notices = configs
        // Current page, read by bindNotice and both click listeners and advanced only by the
        // confirm button.
        var index = 0

        fun bindNotice() {
            val current = notices[index]
            title.text = current.title
            progress.visibility = if (notices.size > 1) View.VISIBLE else View.GONE
            progress.text = "${index + 1}/${notices.size}"
            // The confirm label switches on the last page, where a tap dismisses instead of
            // advancing.
            confirmButton.text = if (index < notices.lastIndex) "下一条  →" else "我知道了"

            // The secondary button appears only for notices whose activateInfoId is greater than
            // zero.
            val hasActivateButton = current.activateInfoId > 0
            cancelButton.visibility = if (hasActivateButton) View.VISIBLE else View.GONE
            buttonDivider.visibility = if (hasActivateButton) View.VISIBLE else View.GONE
            cancelButton.text = "查看活动"

            // Image layout needs type "image" and a non-blank imageUrl; otherwise the text layout
            // is used, preferring contentHtml in compact HTML mode over plain content.
            if (current.type == "image" && current.imageUrl.isNotBlank()) {
                imageContainer.visibility = View.VISIBLE
                image.visibility = View.VISIBLE
                if (current.content.isBlank()) {
                    contentScrollView.visibility = View.GONE
                } else {
                    contentScrollView.visibility = View.VISIBLE
                    contentText.text = current.content
                }
                Glide.with(this)
                    .load(current.imageUrl)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(image)
            } else {
                // Clearing the Glide request keeps an earlier page's image or pending load from
                // appearing on a text notice.
                Glide.with(this).clear(image)
                imageContainer.visibility = View.GONE
                image.visibility = View.GONE
                contentScrollView.visibility = View.VISIBLE
                contentText.text = if (current.contentHtml.isNotBlank()) {
                    HtmlCompat.fromHtml(current.contentHtml, HtmlCompat.FROM_HTML_MODE_COMPACT)
                } else {
                    current.content
                }
            }
        }

        // Opens DiscoveryActivity with the current notice's activate_info_id but neither marks the
        // notice shown nor closes the dialog.
        cancelButton.setOnClickListener {
            val activity = notices[index].activateInfoId
            if (activity > 0) {
                startActivity(Intent(this, DiscoveryActivity::class.java).also {
                    it.putExtra("activate_info_id", activity)
                })
            }
        }

        confirmButton.setOnClickListener {
            // Recorded before advancing, so each confirmed page counts as shown even if the last
            // page is never reached.
            markAppNoticeShown(notices[index], userId)
            if (index < notices.lastIndex) {
                index++
                bindNotice()
            } else {
                dialog.dismiss()
            }
        }

        // Clearing the field here re-enables showAppNoticeDialog for later calls.
        dialog.setOnDismissListener {
            appNoticeDialog = null
        }
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        appNoticeDialog = dialog
        // Binding before show means the first page is populated when the dialog appears.
        bindNotice()
        dialog.show()
    }

    /**
     * 兼容三种配置格式:
     * 1) 完整URL: https://host/path/name.jpg
     * 2) 域名相对路径: /test/static/preview_image/name.jpg
     * 3) 仅路径段: static/preview_image/name.jpg
     */
    private fun resolvePublicSettingUrl(rawUrl: String): String {
        // Blank input yields an empty string rather than the bare base URL.
        if (rawUrl.isBlank()) return ""
        if (rawUrl.startsWith("http://") || rawUrl.startsWith("https://")) return rawUrl
        // Trimming the trailing slash lets "static/a.jpg" get exactly one slash inserted, while a
        // path starting with '/' is appended as is.
        val baseUrl = "https://backend.example/test/".trimEnd('/')
        return if (rawUrl.startsWith("/")) {
            baseUrl + rawUrl
        } else {
            "$baseUrl/$rawUrl"
        }
    }

    // 文本格式: 名称 帧率 码率
    private fun parseClarityConfigText(raw: String, configId: Int, fallbackName: String, fallbackVideoWidth: Int = 1080): BitrateConfig? {
        // Splits on runs of whitespace; the last two tokens are frame rate and bitrate, the rest
        // is the name. Example: "Ultra HD 60 1500000" gives name "Ultra HD", 60 fps, bitrate
        // 1500000.
        val parts = raw.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        // Fewer than three tokens, or a non-integer in either numeric position, yields null, e.g.
        // "60 1500000" or "HD sixty 800000".
        if (parts.size < 3) return null
        val fps = parts[parts.lastIndex - 1].toIntOrNull() ?: return null
        val bitrate = parts.last().toIntOrNull() ?: return null
        val name = parts.dropLast(2).joinToString(" ").ifBlank { fallbackName }
        // Width falls back to 1080 when zero or negative, and the fifth argument is always 128000
        // for parsed entries.
        return BitrateConfig(configId, name, fallbackVideoWidth.takeIf { it > 0 } ?: 1080, bitrate, 128000, fps)
    }

    /**
     * Installs three built-in qualities only when the list is empty or no default has been picked.
     */
    private fun applyFallbackBitrateConfig() {
        if (bitrateConfigList.isNotEmpty() && defaultBitrateConfig != null) return
        val fallbackDefault = BitrateConfig(1, "高清", 1080, 800000, 128000, 45)
        val fallbackList = listOf(
            fallbackDefault,
            BitrateConfig(2, "超清", 1080, 1500000, 128000, 60),
            BitrateConfig(3, "标清", 1080, 300000, 128000, 30)
        )
        // Replaces rather than appends, so a non-empty list without a default is discarded too.
        bitrateConfigList.clear()
        bitrateConfigList.addAll(fallbackList)
        defaultBitrateConfig = fallbackList.firstOrNull()
        // Persisting the fallback name overwrites any saved preference, so later picks prefer that
        // name.
        defaultBitrateConfig?.name?.let { saveLastStreamQualityName(it) }
        Log.d("DeviceListActivity", "已应用兜底画质配置: ${defaultBitrateConfig?.name}")
    }

    /**
     * Returns a trimmed name, or an empty string when nothing is stored.
     */
    private fun getLastStreamQualityName(): String {
        return DevicePreferenceStore.preferences(this).getString(PREF_LAST_STREAM_QUALITY_NAME, "")?.trim().orEmpty()
    }

    private fun saveLastStreamQualityName(name: String) {
        // Blank names are ignored so an unnamed config never erases the stored preference.
        if (name.isBlank()) return
        DevicePreferenceStore.preferences(this).edit().putString(PREF_LAST_STREAM_QUALITY_NAME, name).apply()
    }

    private fun resolveBitrateConfigs(configId: Int): List<BitrateConfig> {
        return bitrateConfigsByConfigId[configId]?.takeIf { it.isNotEmpty() } ?: bitrateConfigList
    }

    /**
     * Prefers the quality whose name exactly equals the saved one, else the first entry. Example:
     * saved "HD" with [Ultra, HD] picks HD; saved "4K" picks Ultra. The pick becomes
     * defaultBitrateConfig and is saved again.
     */
    private fun resolvePreferredBitrateConfig(configId: Int): BitrateConfig? {
        val configs = resolveBitrateConfigs(configId)
        // With no configs at all, the previous default is returned unchanged and nothing is
        // persisted.
        if (configs.isEmpty()) return defaultBitrateConfig
        val lastQualityName = getLastStreamQualityName()
        val picked = configs.firstOrNull { it.name == lastQualityName } ?: configs.firstOrNull()
        defaultBitrateConfig = picked
        picked?.name?.let { saveLastStreamQualityName(it) }
        Log.d("DeviceListActivity", "本次连接使用画质: ${picked?.name}")
        return picked
    }

    /**
     * Only an HTTP success whose body has code 200 reaches handleVipLevelData; other outcomes are
     * logged and leave vipLevelList unchanged.
     */
    private fun loadVipLevelList() {
        RetrofitManager.apiService.getPurchasePackageAll(1).enqueue(object : Callback<BaseResponse<List<PurchasePackageLevel>>> {
            override fun onResponse(
                call: Call<BaseResponse<List<PurchasePackageLevel>>>,
                response: Response<BaseResponse<List<PurchasePackageLevel>>>
            ) {
                if (response.isSuccessful) {
                    val baseResponse = response.body()
                    if (baseResponse != null && baseResponse.code == 200) {
                        handleVipLevelData(mapToVipLevels(baseResponse.data))
                    } else {
                        Log.e("DeviceListActivity", "获取VIP等级列表失败: ${baseResponse?.msg}")
                    }
                } else {
                    Log.e("DeviceListActivity", "获取VIP等级列表网络请求失败: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<BaseResponse<List<PurchasePackageLevel>>>, t: Throwable) {
                Log.e("DeviceListActivity", "获取VIP等级列表网络连接失败", t)
            }
        })
    }

    /**
     * Serializes each level's device_json map to a JSON string; a null map becomes "{}" and a null
     * list gives an empty result.
     */
    private fun mapToVipLevels(levels: List<PurchasePackageLevel>?): List<VipLevel> {
        val source = levels ?: emptyList()
        return source.map { packageLevel ->
            VipLevel(
                id = packageLevel.id,
                vip_name = packageLevel.vip_name,
                level = packageLevel.level,
                device_json = Gson().toJson(packageLevel.device_json ?: emptyMap<String, Any>())
            )
        }
    }

    private fun handleVipLevelData(levels: List<VipLevel>?) {
        // A null or empty result keeps the previous list and adapter data.
        if (levels.isNullOrEmpty()) {
            Log.e("DeviceListActivity", "VIP等级列表为空")
            return
        }
        vipLevelList.clear()
        vipLevelList.addAll(levels)
        Log.d("DeviceListActivity", "VIP等级列表数量: ${vipLevelList.size}")
        vipLevelList.forEach { vipLevel ->
            Log.d("DeviceListActivity", "VIP等级: id=${vipLevel.id}, name=${vipLevel.vip_name}, device_json=${vipLevel.device_json}")
        }
        // Requires listAdapter to be initialized before the response arrives, since it is
        // lateinit.
        listAdapter.setVipLevelList(vipLevelList)
    }

    /**
     * Each run refreshes all visible screenshots, then reposts itself with the current interval,
     * continuing until removeCallbacks stops it.
     */
    private val screenshotRefreshRunnable = object : Runnable {
        override fun run() {
            refreshVisibleDevicesScreenshots(refreshAllVisible = true)
            screenshotRefreshHandler?.postDelayed(this, screenshotRefreshIntervalMs)
        }
    }

    /**
     * The Handler uses the main looper, so refreshes run on the UI thread.
     */
    private fun startPeriodicScreenshotRefresh() {
        if (screenshotRefreshHandler == null) {
            screenshotRefreshHandler = Handler(Looper.getMainLooper())
        }
        refreshScreenshotRefreshInterval()
        // Removing pending callbacks first keeps repeated starts from running parallel refresh
        // chains.
        stopPeriodicScreenshotRefresh()
        // The first refresh comes after one full interval, not immediately.
        screenshotRefreshHandler?.postDelayed(screenshotRefreshRunnable, screenshotRefreshIntervalMs)
        Log.d("DeviceListActivity", "开始定时刷新设备截图, interval=${screenshotRefreshIntervalMs}ms")
    }

    private fun stopPeriodicScreenshotRefresh() {
        screenshotRefreshHandler?.removeCallbacks(screenshotRefreshRunnable)
        Log.d("DeviceListActivity", "停止定时刷新设备截图")
    }

    /**
     * Falls back to 5000 ms if reading the cached interval throws.
     */
    private fun refreshScreenshotRefreshInterval() {
        screenshotRefreshIntervalMs = try {
            PublicPreviewImageHelper.getCachedPreviewImageIntervalMs(this)
        } catch (error: Exception) {
            Log.e("DeviceListActivity", "读取预览图轮询间隔失败，使用默认值", error)
            DEFAULT_SCREENSHOT_REFRESH_INTERVAL_SECONDS * 1000L
        }
    }

    companion object {
        private const val TAG = "DeviceListActivity"
        private const val PREFS_NAME = "app_prefs"
        private const val PREF_LAST_STREAM_QUALITY_NAME = "last_stream_quality_name"
        /**
         * Multiplied by 1000 wherever used to get milliseconds.
         */
        private const val DEFAULT_SCREENSHOT_REFRESH_INTERVAL_SECONDS = 5L
    }
}
