/*
 * Shows a paged list of device transfer records for either the outgoing or the incoming direction,
 * narrowed by a status filter and an optional search keyword, and lets the user cancel a pending
 * outgoing transfer or accept a pending incoming one. loadTransferRecords is the only path to the
 * record list on the server. Tab switches, filter taps, searches and successful actions call it
 * with a reset to page 1, while the scroll listener calls it without a reset to fetch the next
 * page. Each load bumps recordsRequestToken so that only the newest reply updates the adapter and
 * the paging flags. The server returns one raw record per device, and buildRecordItems merges
 * these into one row per transfer number; confirmTransfer and cancelTransfer share isActionLoading
 * so only one of them is in flight at a time.
 */
package com.valtanex.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valtanex.app.adapter.TransferDeviceDetail
import com.valtanex.app.adapter.TransferRecordAdapter
import com.valtanex.app.adapter.TransferRecordItem
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.TransferCancelRequest
import com.valtanex.app.network.model.TransferConfirmData
import com.valtanex.app.network.model.TransferConfirmRequest
import com.valtanex.app.network.model.TransferRecordData
import com.valtanex.app.network.model.TransferRecordsData
import com.valtanex.app.network.model.TransferRecordsRequest
import com.valtanex.app.utils.CustomToast
import com.valtanex.app.utils.PublicAgreementHelper
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TransferRecordActivity : AppCompatActivity() {
    /**
     * True selects the outgoing direction (request direction 1) and false the incoming one
     * (direction 2). It drives the tab styling, the request, and how buildRecordItems labels the
     * counterpart account.
     */
    private var isTransferOutTab = true
    private lateinit var adapter: TransferRecordAdapter
    /**
     * One-based page index of the most recent request. Every full reload sets it back to 1, and
     * the scroll listener increments it before asking for the next page.
     */
    private var currentPage = 1
    /**
     * Also the threshold for hasMoreData: a reply carrying fewer raw records than this ends
     * paging.
     */
    private val pageSize = 50
    /**
     * Set from the size of the last successful page and reset to true by every full reload; while
     * false the scroll listener never requests another page.
     */
    private var hasMoreData = true
    /**
     * Blocks the scroll listener from starting a second page request. It is set before a page
     * request (and by every full reload) and cleared only by the callback of the current request.
     */
    private var isLoadingMore = false
    /**
     * Incremented at the start of every load. Each callback compares its captured copy against
     * this value, so replies from loads that a newer one has superseded are ignored.
     */
    private var recordsRequestToken = 0

    /**
     * Shared by confirmTransfer and cancelTransfer, which return at once while it is set. Both
     * callbacks, success and failure, clear it.
     */
    private var isActionLoading = false
    /**
     * Null means no keyword. The search handler stores blank input as null, so an empty string is
     * never sent.
     */
    private var currentKeyword: String? = null
    /**
     * Null means all statuses; the filter buttons set 0, 1 or 2. It is sent unchanged as the
     * request's status field.
     */
    private var currentStatus: Int? = null

    // 控件
    private lateinit var headerLayout: View
    private lateinit var ivBack: ImageView
    private lateinit var tabOut: LinearLayout
    private lateinit var tvTabOut: TextView
    private lateinit var lineTabOut: View
    private lateinit var tabIn: LinearLayout
    private lateinit var tvTabIn: TextView
    private lateinit var lineTabIn: View
    private lateinit var rvTransferRecords: RecyclerView
    private lateinit var btnGoTransfer: TextView
    private lateinit var etSearch: EditText
    private lateinit var ivClearSearch: ImageView
    private lateinit var tvFilterAll: TextView
    private lateinit var tvFilterPending: TextView
    private lateinit var tvFilterCompleted: TextView
    private lateinit var tvFilterCancelled: TextView

    /**
     * The order of the setup calls matters. initViews must bind headerLayout before any inset
     * dispatch reaches setupImmersion's listener, and setupRecyclerView must create the adapter
     * before loadTransferRecords, whose callbacks write to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 实现沉浸式状态栏
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        insetsController.isAppearanceLightStatusBars = true // 状态栏黑字

        setContentView(R.layout.activity_transfer_record)

        initViews()
        setupImmersion()
        setupTabs()
        setupRecyclerView()
        
        // 初始加载数据
        loadTransferRecords()
    }

    /**
     * Runs again on every inset dispatch, so the paddings follow bar size changes. The header gets
     * only a top padding, with its other sides zeroed. The bottom layout keeps its left, top and
     * right padding and gets the navigation bar height plus 12 raw pixels; for example, a 48 px
     * bar gives a bottom padding of 60. The insets are returned unconsumed.
     */
    private fun setupImmersion() {
        val bottomLayout = findViewById<View>(R.id.bottom_layout)
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { v, insets ->
            val statusBar = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navBar = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            
            // 给顶部header加padding避让状态栏
            headerLayout.setPadding(0, statusBar.top, 0, 0)
            
            // 给底部bottom_layout加padding避让导航栏
            bottomLayout.setPadding(
                bottomLayout.paddingLeft,
                bottomLayout.paddingTop,
                bottomLayout.paddingRight,
                navBar.bottom + 12
            )
            insets
        }
    }

    /**
     * Binds every view field. It then attaches the click, search and filter listeners, which must
     * exist before the first load so the user's first interaction is handled.
     */
    private fun initViews() {
        headerLayout = findViewById(R.id.header_layout)
        ivBack = findViewById(R.id.iv_back)
        tabOut = findViewById(R.id.tab_out)
        tvTabOut = findViewById(R.id.tv_tab_out)
        lineTabOut = findViewById(R.id.line_tab_out)
        tabIn = findViewById(R.id.tab_in)
        tvTabIn = findViewById(R.id.tv_tab_in)
        lineTabIn = findViewById(R.id.line_tab_in)
        rvTransferRecords = findViewById(R.id.rv_transfer_records)
        btnGoTransfer = findViewById(R.id.btn_go_transfer)
        etSearch = findViewById(R.id.et_search)
        ivClearSearch = findViewById(R.id.iv_clear_search)
        tvFilterAll = findViewById(R.id.tv_filter_all)
        tvFilterPending = findViewById(R.id.tv_filter_pending)
        tvFilterCompleted = findViewById(R.id.tv_filter_completed)
        tvFilterCancelled = findViewById(R.id.tv_filter_cancelled)

        ivBack.setOnClickListener { finish() }
        btnGoTransfer.setOnClickListener {
            startActivity(Intent(this, DeviceTransferActivity::class.java))
        }
        // Registered here because the search and filter listeners read the view fields bound just
        // above.
        setupSearchAndFilters()
    }

    /**
     * Tapping the tab that is already active does nothing. Switching tabs flips the direction,
     * restyles the tabs and reloads from page 1, keeping the current status filter and keyword.
     */
    private fun setupTabs() {
        tabOut.setOnClickListener {
            if (!isTransferOutTab) {
                isTransferOutTab = true
                updateTabUI()
                loadTransferRecords()
            }
        }

        tabIn.setOnClickListener {
            if (isTransferOutTab) {
                isTransferOutTab = false
                updateTabUI()
                loadTransferRecords()
            }
        }
    }

    /**
     * The inactive tab's underline is made INVISIBLE rather than GONE, so it keeps its space and
     * the tab height does not change when the selection moves.
     */
    private fun updateTabUI() {
        if (isTransferOutTab) {
            tvTabOut.setTextColor(Color.parseColor("#333333"))
            tvTabOut.setTypeface(null, android.graphics.Typeface.BOLD)
            lineTabOut.visibility = View.VISIBLE
            tvTabIn.setTextColor(Color.parseColor("#999999"))
            tvTabIn.setTypeface(null, android.graphics.Typeface.NORMAL)
            lineTabIn.visibility = View.INVISIBLE
        } else {
            tvTabIn.setTextColor(Color.parseColor("#333333"))
            tvTabIn.setTypeface(null, android.graphics.Typeface.BOLD)
            lineTabIn.visibility = View.VISIBLE
            tvTabOut.setTextColor(Color.parseColor("#999999"))
            tvTabOut.setTypeface(null, android.graphics.Typeface.NORMAL)
            lineTabOut.visibility = View.INVISIBLE
        }
    }

    /**
     * Item clicks are routed by direction and status. An outgoing row with status 0 and a
     * non-blank transfer code opens the cancel dialog; any other outgoing row opens the detail
     * screen. An incoming row with status 0 opens the receive dialog, and any other incoming row
     * opens the detail screen.
     */
    private fun setupRecyclerView() {
        adapter = TransferRecordAdapter(emptyList()) { item ->
            if (item.isTransferOut) {
                if (item.status == 0 && !item.transferCode.isNullOrBlank()) {
                    showCancelTransferDialog(item)
                } else {
                    openTransferDetail(item)
                }
            } else if (item.status == 0) {
                showReceiveDialog(item)
            } else {
                openTransferDetail(item)
            }
        }
        rvTransferRecords.layoutManager = LinearLayoutManager(this)
        rvTransferRecords.adapter = adapter

        // Fires when the last adapter item is on screen. For example, with 10 children visible,
        // the first at position 40 and 50 items in total, 10 + 40 >= 50 triggers a load. Requiring
        // the first position to be at least 0 skips the case where findFirstVisibleItemPosition
        // finds no visible item.
        rvTransferRecords.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                if (!isLoadingMore && hasMoreData && (visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0) {
                    // Set before the request so further scroll events during the call cannot queue
                    // a duplicate page load.
                    isLoadingMore = true
                    // Incremented before the call because loadTransferRecords(false) reads
                    // currentPage to build its request.
                    currentPage++
                    loadTransferRecords(false)
                }
            }
        })
    }

        /**
         * Passes the order number, the counterpart account text and the row's merged device list,
         * serialized with Gson under "detail_json", to the detail screen.
         */
        private fun openTransferDetail(item: TransferRecordItem) {
    
            val intent = Intent(this, TransferDetailActivity::class.java)
    
            intent.putExtra("order_no", item.orderNo)
    
            intent.putExtra("receiver", item.targetAccount)
    
            intent.putExtra("detail_json", Gson().toJson(item.detailDevices))
    
            startActivity(intent)
    
        }
    
    
    
        /**
         * Opens the accept flow for an incoming pending transfer. The agreement checkbox state is
         * local to each dialog, so it starts unchecked every time. Confirm first requires the
         * agreement, then chooses where the transfer code comes from, and passes the dialog on so
         * it can be closed only on success.
         */
        private fun showReceiveDialog(item: TransferRecordItem) {
            val dialog = BottomSheetDialog(this)
            val view = layoutInflater.inflate(R.layout.dialog_receive_transfer, null)
            dialog.setContentView(view)
            (view.parent as? View)?.setBackgroundColor(Color.TRANSPARENT)
    
            val tvOrder = view.findViewById<TextView>(R.id.tv_dialog_order)
            val tvAccount = view.findViewById<TextView>(R.id.tv_dialog_account)
            val tvCount = view.findViewById<TextView>(R.id.tv_dialog_count)
            val ivCopy = view.findViewById<ImageView>(R.id.iv_dialog_copy)
            val llAgreement = view.findViewById<View>(R.id.ll_dialog_agreement)
            val ivAgreement = view.findViewById<ImageView>(R.id.iv_dialog_agreement)
            val tvProtocol = view.findViewById<TextView>(R.id.tv_dialog_protocol)
            val btnCancel = view.findViewById<TextView>(R.id.btn_dialog_cancel)
            val btnConfirm = view.findViewById<TextView>(R.id.btn_dialog_confirm)
            val etCode = view.findViewById<EditText>(R.id.et_dialog_code)
            val llCodeContainer = view.findViewById<View>(R.id.ll_dialog_code_container)
    
            tvOrder.text = item.orderNo
            tvAccount.text = item.dialogAccount
            tvCount.text = "${item.deviceCount}台"
            // The code field appears only when the record says a code must be typed. Otherwise the
            // code carried on the record itself is used at confirmation.
            if (item.needTransferCode) {
                llCodeContainer?.visibility = View.VISIBLE
            } else {
                llCodeContainer?.visibility = View.GONE
            }
    
            // Copies the order number as plain text to the system clipboard.
            ivCopy.setOnClickListener {
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("OrderNo", item.orderNo)
                clipboard.setPrimaryClip(clip)
                CustomToast.showShort(this, "单号已复制")
            }
    
            tvProtocol.text = PublicAgreementHelper.getWrappedAgreementTitle(
                this,
                "agreement.auth_service",
                "示例科技用户使用许可协议"
            )
            tvProtocol.setOnClickListener {
                PublicAgreementHelper.openAgreement(this, "agreement.auth_service", "示例科技用户使用许可协议")
            }
    
            // A local var captured by both the checkbox and the confirm listeners, so the two
            // share the same state for this dialog only.
            var isChecked = false
            llAgreement.setOnClickListener {
                isChecked = !isChecked
                if (isChecked) {
                    ivAgreement.setImageResource(R.drawable.ic_custom_checkbox_selected)
                } else {
                    ivAgreement.setImageResource(R.drawable.ic_custom_checkbox_unselected)
                }
            }
    
            btnCancel.setOnClickListener {
                dialog.dismiss()
            }
    
            btnConfirm.setOnClickListener {
                if (!isChecked) {
                    CustomToast.showShort(this, "请先阅读并同意${tvProtocol.text}")
                    return@setOnClickListener
                }
    
                // Picks the code source: the trimmed user input when a code is required, or the
                // record's own code otherwise. Either one can be empty, and each case gets its own
                // message.
                val transferCode = if (item.needTransferCode) {
                    etCode.text.toString().trim()
                } else {
                    item.transferCode.orEmpty().trim()
                }
                if (transferCode.isEmpty()) {
                    val emptyMsg = if (item.needTransferCode) "请输入转移确认码" else "获取转移码失败，请联系转出方获取"
                    CustomToast.showShort(this, emptyMsg)
                    return@setOnClickListener
                }
    
                // The dialog stays open here. confirmTransfer dismisses it only after a successful
                // reply, so the user can retry after a failure.
                confirmTransfer(transferCode, dialog)
    
            }
            dialog.show()
        }
    /**
     * Reuses a generic confirm layout with a cancel title and the order number. Confirm closes the
     * dialog first, then checks the code again before calling cancelTransfer, because the record's
     * code may be blank.
     */
    private fun showCancelTransferDialog(item: TransferRecordItem) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_batch_confirm, null)
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        dialogView.findViewById<TextView>(R.id.tv_dialog_title).text = "撤销确认"
        dialogView.findViewById<TextView>(R.id.tv_dialog_message).text =
            "确定要撤销该转移请求吗？\n单号：${item.orderNo}"
        dialogView.findViewById<View>(R.id.btn_dialog_cancel).setOnClickListener {
            dialog.dismiss()
        }
        dialogView.findViewById<View>(R.id.btn_dialog_confirm).setOnClickListener {
            dialog.dismiss()
            val transferCode = item.transferCode
            if (transferCode.isNullOrBlank()) {
                CustomToast.showShort(this, "该记录无可撤销转移码")
            } else {
                cancelTransfer(transferCode)
            }
        }
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    /**
     * Returns silently while another action is pending. Success needs both an HTTP success and a
     * body code of 200. It then closes the receive dialog, shows the received count when it is
     * above zero, shows the timed success dialog and reloads page 1. A non-200 body shows the
     * server message or a fallback, and an HTTP error parses the error body.
     */
    private fun confirmTransfer(transferCode: String, dialog: BottomSheetDialog) {
        if (isActionLoading) return
        isActionLoading = true
        RetrofitManager.apiService.confirmTransfer(
            TransferConfirmRequest(transfer_code = transferCode)
        )
            .enqueue(object : Callback<BaseResponse<TransferConfirmData>> {
                override fun onResponse(
                    call: Call<BaseResponse<TransferConfirmData>>,
                    response: Response<BaseResponse<TransferConfirmData>>
                ) {
                    isActionLoading = false
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body != null && body.code == 200) {
                            dialog.dismiss()
                            val transferredCount = body.data.transferred_count
                            if (transferredCount > 0) {
                                CustomToast.showShort(this@TransferRecordActivity, "成功接收 ${transferredCount} 台设备")
                            }
                            showSuccessDialog()
                            loadTransferRecords()
                        } else {
                            CustomToast.showShort(this@TransferRecordActivity, body?.msg ?: "确认失败")
                        }
                    } else {
                        CustomToast.showShort(this@TransferRecordActivity, parseErrorMessage(response, "确认失败"))
                    }
                }

                override fun onFailure(call: Call<BaseResponse<TransferConfirmData>>, t: Throwable) {
                    isActionLoading = false
                    CustomToast.showShort(this@TransferRecordActivity, parseThrowableMessage(t, "网络连接失败"))
                }
            })
    }

    /**
     * Follows the same lock and reply rules as confirmTransfer. On success it shows the server
     * message, or a fallback when that message is blank, and reloads from page 1 so the row shows
     * its new status.
     */
    private fun cancelTransfer(transferCode: String) {
        if (isActionLoading) return
        isActionLoading = true
        RetrofitManager.apiService.cancelTransfer(
            TransferCancelRequest(transfer_code = transferCode)
        )
            .enqueue(object : Callback<BaseResponse<Any>> {
                override fun onResponse(
                    call: Call<BaseResponse<Any>>,
                    response: Response<BaseResponse<Any>>
                ) {
                    isActionLoading = false
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body != null && body.code == 200) {
                            CustomToast.showShort(this@TransferRecordActivity, body.msg.ifBlank { "取消成功" })
                            loadTransferRecords()
                        } else {
                            CustomToast.showShort(this@TransferRecordActivity, body?.msg ?: "取消失败")
                        }
                    } else {
                        CustomToast.showShort(this@TransferRecordActivity, parseErrorMessage(response, "取消失败"))
                    }
                }

                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    isActionLoading = false
                    CustomToast.showShort(this@TransferRecordActivity, parseThrowableMessage(t, "网络连接失败"))
                }
            })
    }

    /**
     * Shows a transparent-background dialog that closes itself after 1500 ms. The isShowing check
     * skips the dismiss if the user already closed it. The delayed task is posted on the dialog's
     * view, so it runs on the main thread.
     */
    private fun showSuccessDialog() {
        val dialog = android.app.AlertDialog.Builder(this).create()
        val view = layoutInflater.inflate(R.layout.dialog_receive_success, null)
        dialog.setView(view)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        view.postDelayed({
            if (dialog.isShowing) dialog.dismiss()
        }, 1500)
    }

    /**
     * With resetPage true it returns to page 1, re-enables paging and sets isLoadingMore so
     * scrolling cannot start a page load until this reply arrives. On success, page 1 replaces the
     * adapter contents and later pages append to them. On any failure, page 1 empties the list,
     * while later pages keep the rows already shown.
     */
    private fun loadTransferRecords(resetPage: Boolean = true) {
        // The token is taken before the request is built, so any callback still pending from an
        // earlier load now sees a mismatch.
        val requestToken = ++recordsRequestToken
        if (resetPage) {
            currentPage = 1
            hasMoreData = true
            isLoadingMore = true
        }
        val request = TransferRecordsRequest(
            page = currentPage,
            pageSize = pageSize,
            direction = if (isTransferOutTab) 1 else 2,
            status = currentStatus,
            keyword = currentKeyword
        )

        RetrofitManager.apiService.getTransferRecords(request)
            .enqueue(object : Callback<BaseResponse<TransferRecordsData>> {
                override fun onResponse(
                    call: Call<BaseResponse<TransferRecordsData>>,
                    response: Response<BaseResponse<TransferRecordsData>>
                ) {
                    // A superseded call returns before touching isLoadingMore. The newer load
                    // clears that flag when its own reply arrives.
                    if (requestToken != recordsRequestToken) return
                    isLoadingMore = false
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body != null && body.code == 200) {
                            val rawList = body.data.list
                            val listItems = buildRecordItems(rawList, isTransferOutTab)
                            // Counts raw records, not merged rows. A full page of 50 keeps paging
                            // on and 37 turns it off, even if merging leaves fewer than 50 rows on
                            // screen.
                            hasMoreData = rawList.size >= pageSize
                            if (currentPage == 1) {
                                adapter.updateData(listItems)
                            } else {
                                adapter.appendData(listItems)
                            }
                        } else {
                            CustomToast.showShort(this@TransferRecordActivity, body?.msg ?: "获取转移记录失败")
                            if (currentPage == 1) adapter.updateData(emptyList())
                        }
                    } else {
                        CustomToast.showShort(this@TransferRecordActivity, parseErrorMessage(response, "获取转移记录失败"))
                        if (currentPage == 1) adapter.updateData(emptyList())
                    }
                }

                override fun onFailure(call: Call<BaseResponse<TransferRecordsData>>, t: Throwable) {
                    if (requestToken != recordsRequestToken) return
                    isLoadingMore = false
                    CustomToast.showShort(this@TransferRecordActivity, parseThrowableMessage(t, "网络连接失败"))
                    if (currentPage == 1) adapter.updateData(emptyList())
                }
            })
    }

    /**
     * The keyword is committed only by the keyboard search action or the clear icon. Typing alone
     * never reloads, except when the field becomes empty while a keyword is active. The clear
     * icon's setText(null) already fires afterTextChanged, which reloads if a keyword was set. The
     * click handler's own reload then supersedes that one through the request token.
     */
    private fun setupSearchAndFilters() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Shows the clear icon only while the field has text.
                ivClearSearch.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
            }

            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty() && currentKeyword != null) {
                    currentKeyword = null
                    loadTransferRecords(true)
                }
            }
        })

        ivClearSearch.setOnClickListener {
            etSearch.setText(null)
            currentKeyword = null
            loadTransferRecords(true)
        }

        etSearch.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Trimmed input that ends up empty is stored as null, so searching with blank text
                // clears the keyword.
                currentKeyword = etSearch.text.toString().trim().ifEmpty { null }
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(etSearch.windowToken, 0)
                loadTransferRecords(true)
                // Returning true consumes the search action; any other action is left to the
                // default handling.
                true
            } else false
        }

        // Each filter reloads only when the selection actually changes, so tapping the active
        // filter sends no request.
        tvFilterAll.setOnClickListener {
            if (currentStatus != null) {
                currentStatus = null
                updateFilterUI()
                loadTransferRecords(true)
            }
        }
        tvFilterPending.setOnClickListener {
            if (currentStatus != 0) {
                currentStatus = 0
                updateFilterUI()
                loadTransferRecords(true)
            }
        }
        tvFilterCompleted.setOnClickListener {
            if (currentStatus != 1) {
                currentStatus = 1
                updateFilterUI()
                loadTransferRecords(true)
            }
        }
        tvFilterCancelled.setOnClickListener {
            if (currentStatus != 2) {
                currentStatus = 2
                updateFilterUI()
                loadTransferRecords(true)
            }
        }
    }

    /**
     * Highlights the one tag that matches currentStatus. Because the filter buttons only ever set
     * null, 0, 1 or 2, exactly one tag is selected.
     */
    private fun updateFilterUI() {
        val selectedRes = R.drawable.bg_filter_tag_selected
        val normalRes = R.drawable.bg_filter_tag_normal
        val selectedColor = Color.parseColor("#FFFFFF")
        val normalColor = Color.parseColor("#666666")

        tvFilterAll.setBackgroundResource(if (currentStatus == null) selectedRes else normalRes)
        tvFilterAll.setTextColor(if (currentStatus == null) selectedColor else normalColor)
        tvFilterPending.setBackgroundResource(if (currentStatus == 0) selectedRes else normalRes)
        tvFilterPending.setTextColor(if (currentStatus == 0) selectedColor else normalColor)
        tvFilterCompleted.setBackgroundResource(if (currentStatus == 1) selectedRes else normalRes)
        tvFilterCompleted.setTextColor(if (currentStatus == 1) selectedColor else normalColor)
        tvFilterCancelled.setBackgroundResource(if (currentStatus == 2) selectedRes else normalRes)
        tvFilterCancelled.setTextColor(if (currentStatus == 2) selectedColor else normalColor)
    }

    /**
     * Merges per-device records into one row per transfer number, and takes the order-level fields
     * from the first record of each group. For example, three records with the transfer number T1
     * and one with a blank number give two rows: T1 with deviceCount 3, and the blank one on its
     * own. Rows with status 0 sort first, then by time string in descending text order.
     */
    private fun buildRecordItems(records: List<TransferRecordData>, isTransferOut: Boolean): List<TransferRecordItem> {
        if (records.isEmpty()) return emptyList()
        val grouped = records.groupBy { data ->
            val orderNo = data.transfer_no?.ifBlank { null }
            // Records without a transfer number get a key built from their id and creation time,
            // so they are not merged with each other.
            if (!orderNo.isNullOrBlank()) orderNo else "record_${data.id}_${data.created_at.orEmpty()}"
        }
        val merged = grouped.values.map { group ->
            val head = group.first()
            val status = resolveGroupStatus(group)
            // For outgoing rows the counterpart is the receiving user, and for incoming rows it is
            // the sending user. A missing id shows "--".
            val targetAccount = if (isTransferOut) {
                "用户ID:${head.to_user_id ?: "--"}"
            } else {
                "用户ID:${head.from_user_id ?: "--"}"
            }
            TransferRecordItem(
                orderNo = head.transfer_no?.ifBlank { null } ?: "--",
                time = head.created_at?.ifBlank { null } ?: "--",
                isTransferOut = isTransferOut,
                status = status,
                deviceCount = group.size,
                targetAccount = targetAccount,
                dialogAccount = targetAccount,
                transferCode = head.transfer_code,
                expiredAt = head.expired_at,
                needTransferCode = head.need_transfer_code,
                detailDevices = group.map { item ->
                    TransferDeviceDetail(
                        deviceId = item.device_cloud_id?.ifBlank { null } ?: item.phone_id?.toString().orEmpty(),
                        deviceName = item.device_name?.ifBlank { null } ?: "云手机",
                        deviceType = item.device_type?.ifBlank { null } ?: "--"
                    )
                }
            )
        }
        // Items with status 0 get key 0 and all others get key 1, so every pending row comes
        // before any completed or cancelled one.
        return merged.sortedWith(compareBy<TransferRecordItem> { if (it.status == 0) 0 else 1 }.thenByDescending { it.time })
    }

    /**
     * Returns the group's status by priority 0, then 1, then 2. For example, statuses [1, 0, 2]
     * give 0, and [2, 1] give 1. A group holding none of these values also gives 0.
     */
    private fun resolveGroupStatus(group: List<TransferRecordData>): Int {
        return when {
            group.any { it.status == 0 } -> 0
            group.any { it.status == 1 } -> 1
            group.any { it.status == 2 } -> 2
            else -> 0
        }
    }

    /**
     * Reads the error body once, because string() consumes the stream. A blank body or any read or
     * parse exception gives the fallback.
     */
    private fun <T> parseErrorMessage(response: Response<T>, fallback: String): String {
        return try {
            val raw = response.errorBody()?.string().orEmpty()
            if (raw.isBlank()) fallback else parseJsonMessage(raw, fallback)
        } catch (_: Exception) {
            fallback
        }
    }

    /**
     * The throwable's message may contain a JSON payload; a blank message goes straight to the
     * fallback.
     */
    private fun parseThrowableMessage(t: Throwable, fallback: String): String {
        val raw = t.message.orEmpty()
        if (raw.isBlank()) return fallback
        return parseJsonMessage(raw, fallback)
    }

    /**
     * Parses from the first '{', so any text in front of the JSON is skipped. For example, HTTP
     * 400 followed by {"msg":"x"} gives x. A missing or blank msg field, or text that is not valid
     * JSON, gives the fallback.
     */
    private fun parseJsonMessage(raw: String, fallback: String): String {
        return try {
            val jsonStart = raw.indexOf('{')
            val json = if (jsonStart >= 0) raw.substring(jsonStart) else raw
            val obj = JSONObject(json)
            obj.optString("msg").ifBlank { fallback }
        } catch (_: Exception) {
            fallback
        }
    }

}
