/*
 * Shows the outcome of a batch code exchange in a bottom sheet, with success and failure totals
 * and a per-category list of failed codes that the user can copy. newInstance packs the counts and
 * three index-aligned string lists into arguments, onCreate rebuilds them into FailureItem
 * records, and onViewCreated wires the views. Every category tap goes through updateCategoryState,
 * which restyles the four pills, refills the adapter, resizes or hides the list and enables or
 * dims copy-all. selectedCategory is the one piece of UI state shared by the click handlers and
 * that refresh.
 */
package com.valtanex.app.dialog

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Build it through newInstance so arguments exist; without arguments every count stays 0 and the
 * failure list stays empty.
 */
class ExchangeResultDialog : BottomSheetDialogFragment() {

    /**
     * The counts come from the caller and are shown as given; they are never derived from
     * failureItems, so a pill can read (2) while its list is empty.
     */
    private var successCount = 0
    private var failCount = 0
    private var invalidCount = 0
    private var expiredCount = 0
    private var usedCount = 0
    private var noDeviceCount = 0
    private var failureItems: List<FailureItem> = emptyList()
    /**
     * Overwritten by defaultCategory() in onViewCreated, so every new view starts from that choice
     * rather than this initial value.
     */
    private var selectedCategory: String = CATEGORY_INVALID

    private lateinit var btnInvalid: TextView
    private lateinit var btnExpired: TextView
    private lateinit var btnUsed: TextView
    private lateinit var btnNoDevice: TextView
    private lateinit var btnCopyAll: TextView
    private lateinit var tvEmptyState: TextView
    private lateinit var rvFailureList: RecyclerView
    private lateinit var failureAdapter: FailureAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            successCount = it.getInt(ARG_SUCCESS_COUNT, 0)
            failCount = it.getInt(ARG_FAIL_COUNT, 0)
            invalidCount = it.getInt(ARG_INVALID_COUNT, 0)
            expiredCount = it.getInt(ARG_EXPIRED_COUNT, 0)
            usedCount = it.getInt(ARG_USED_COUNT, 0)
            noDeviceCount = it.getInt(ARG_NO_DEVICE_COUNT, 0)

            // Missing lists become empty, which yields no items rather than a crash.
            val categories = it.getStringArrayList(ARG_FAILURE_CATEGORIES) ?: arrayListOf()
            val codes = it.getStringArrayList(ARG_FAILURE_CODES) ?: arrayListOf()
            val messages = it.getStringArrayList(ARG_FAILURE_MESSAGES) ?: arrayListOf()
            // Only indices present in all three lists are used; blank codes are skipped
            failureItems = (0 until minOf(categories.size, codes.size, messages.size)).mapNotNull { index ->
                val code = codes[index].trim()
                // Example: codes ["A1", "  "] with two categories and messages give one item, A1;
                // the blank second entry is dropped. Categories are not trimmed, so they must
                // equal the CATEGORY_ constants exactly to show up under any pill.
                if (code.isBlank()) {
                    null
                } else {
                    FailureItem(
                        category = categories[index],
                        code = code,
                        message = messages[index].trim()
                    )
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_exchange_result, container, false)

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.tv_stats).text = "成功：$successCount 失败：$failCount"
        btnInvalid = view.findViewById(R.id.btn_invalid)
        btnInvalid.text = "无效 ($invalidCount)"
        btnExpired = view.findViewById(R.id.btn_expired)
        btnExpired.text = "已过期 ($expiredCount)"
        btnUsed = view.findViewById(R.id.btn_used)
        btnUsed.text = "已使用 ($usedCount)"
        btnNoDevice = view.findViewById(R.id.btn_no_device)
        btnNoDevice.text = "无设备分配 ($noDeviceCount)"
        btnCopyAll = view.findViewById(R.id.btn_copy_all)
        tvEmptyState = view.findViewById(R.id.tv_empty_state)
        rvFailureList = view.findViewById(R.id.rv_failure_list)

        // The adapter must be attached before updateCategoryState runs, since that method calls
        // submitList on it.
        failureAdapter = FailureAdapter(
            onCopyClick = { item ->
                copyToClipboard(item.code)
            }
        )
        rvFailureList.layoutManager = LinearLayoutManager(requireContext())
        rvFailureList.adapter = failureAdapter

        // Each pill's listener captures its own category constant; a tap stores it and refreshes
        // all dependent views.
        bindCategoryButton(btnInvalid, CATEGORY_INVALID)
        bindCategoryButton(btnExpired, CATEGORY_EXPIRED)
        bindCategoryButton(btnUsed, CATEGORY_USED)
        bindCategoryButton(btnNoDevice, CATEGORY_NO_DEVICE)

        // Copies every code of the current category, one per line, e.g. A1 and B2 become "A1\nB2";
        // it does nothing when the category has no items.
        btnCopyAll.setOnClickListener {
            val items = getItemsForCategory(selectedCategory)
            if (items.isEmpty()) return@setOnClickListener
            val content = items.joinToString("\n") { it.code }
            copyToClipboard(content)
        }

        view.findViewById<TextView>(R.id.btn_confirm).setOnClickListener { dismiss() }

        // Must run after all lateinit views and the adapter are assigned, because
        // updateCategoryState touches each of them.
        selectedCategory = defaultCategory()
        updateCategoryState()
    }

    /**
     * The listener reads no state at bind time, so it always acts on the latest failureItems.
     */
    private fun bindCategoryButton(button: TextView, category: String) {
        button.setOnClickListener {
            selectedCategory = category
            updateCategoryState()
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateCategoryState() {
        updateCategoryButtonStyle(btnInvalid, selectedCategory == CATEGORY_INVALID)
        updateCategoryButtonStyle(btnExpired, selectedCategory == CATEGORY_EXPIRED)
        updateCategoryButtonStyle(btnUsed, selectedCategory == CATEGORY_USED)
        updateCategoryButtonStyle(btnNoDevice, selectedCategory == CATEGORY_NO_DEVICE)

        val items = getItemsForCategory(selectedCategory)
        failureAdapter.submitList(items)
        if (items.isEmpty()) {
            rvFailureList.visibility = View.GONE
            tvEmptyState.visibility = View.VISIBLE
            // The wording depends on the overall failCount, not on this category's count, so it
            // separates "nothing in this category" from "no failures at all".
            tvEmptyState.text = if (failCount > 0) "该分类暂无失败明细" else "暂无失败明细"
        } else {
            rvFailureList.visibility = View.VISIBLE
            tvEmptyState.visibility = View.GONE
            // The list is sized for at most three 84dp rows, and anything beyond that scrolls
            // inside it. Example: five items give 3 rows, 252dp, which is 504px at density 2.0;
            // one item gives 84dp.
            val rows = items.size.coerceAtMost(3)
            rvFailureList.layoutParams = rvFailureList.layoutParams.apply {
                height = dpToPx(rows * 84)
            }
        }

        val enableCopyAll = items.isNotEmpty()
        btnCopyAll.isEnabled = enableCopyAll
        btnCopyAll.alpha = if (enableCopyAll) 1f else 0.5f
    }

    private fun getItemsForCategory(category: String): List<FailureItem> {
        // A linear scan over all items on each call; an unknown category returns an empty list.
        return failureItems.filter { it.category == category }
    }

    // First category that has a count or items, falling back to invalid
    private fun defaultCategory(): String {
        // A category with a positive count but no items can still win here, so the first view may
        // show the empty state.
        return when {
            invalidCount > 0 || getItemsForCategory(CATEGORY_INVALID).isNotEmpty() -> CATEGORY_INVALID
            expiredCount > 0 || getItemsForCategory(CATEGORY_EXPIRED).isNotEmpty() -> CATEGORY_EXPIRED
            usedCount > 0 || getItemsForCategory(CATEGORY_USED).isNotEmpty() -> CATEGORY_USED
            noDeviceCount > 0 || getItemsForCategory(CATEGORY_NO_DEVICE).isNotEmpty() -> CATEGORY_NO_DEVICE
            else -> CATEGORY_INVALID
        }
    }

    /**
     * Selected pills get the error background and the first color, all others the plain background
     * and grey, so exactly one pill is highlighted.
     */
    private fun updateCategoryButtonStyle(button: TextView, selected: Boolean) {
        button.setBackgroundResource(
            if (selected) R.drawable.bg_category_pill_error else R.drawable.bg_category_pill
        )
        val color = if (selected) Color.parseColor("#FF3B30") else Color.parseColor("#666666")
        button.setTextColor(color)
    }

    private fun copyToClipboard(text: String) {
        // requireContext throws if the fragment is detached, so this must only run from live view
        // callbacks.
        val cm = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("兑换码", text))
        Toast.makeText(requireContext(), "已复制", Toast.LENGTH_SHORT).show()
    }

    private fun dpToPx(dp: Int): Int {
        // Truncates toward zero, e.g. 84dp at density 1.5 gives 126px and 85dp gives 127px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * One failed code; message may be empty and is shown as "--" when blank.
     */
    private data class FailureItem(
        val category: String,
        val code: String,
        val message: String
    )

    /**
     * Holds its own copy of the rows; the copy action is delegated to the fragment through
     * onCopyClick.
     */
    private class FailureAdapter(
        private val onCopyClick: (FailureItem) -> Unit
    ) : RecyclerView.Adapter<FailureAdapter.FailureViewHolder>() {

        private val items = mutableListOf<FailureItem>()

        /**
         * Replaces the whole list and redraws everything, which fits these small per-category
         * lists.
         */
        @SuppressLint("NotifyDataSetChanged")
        fun submitList(newItems: List<FailureItem>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FailureViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_exchange_failure_detail, parent, false)
            return FailureViewHolder(view)
        }

        override fun onBindViewHolder(holder: FailureViewHolder, position: Int) {
            val item = items[position]
            holder.tvCode.text = item.code
            holder.tvMessage.text = if (item.message.isBlank()) "--" else item.message
            // The listener is reset on every bind because holders are recycled and would otherwise
            // copy a code from an earlier row.
            holder.btnCopy.setOnClickListener { onCopyClick(item) }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Looks up the row views once per holder so binding does not repeat findViewById.
         */
        class FailureViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvCode: TextView = itemView.findViewById(R.id.tv_failure_code)
            val tvMessage: TextView = itemView.findViewById(R.id.tv_failure_message)
            val btnCopy: TextView = itemView.findViewById(R.id.btn_copy_single)
        }
    }

    companion object {
        private const val ARG_SUCCESS_COUNT = "success_count"
        private const val ARG_FAIL_COUNT = "fail_count"
        private const val ARG_INVALID_COUNT = "invalid_count"
        private const val ARG_EXPIRED_COUNT = "expired_count"
        private const val ARG_USED_COUNT = "used_count"
        private const val ARG_NO_DEVICE_COUNT = "no_device_count"
        private const val ARG_FAILURE_CATEGORIES = "failure_categories"
        private const val ARG_FAILURE_CODES = "failure_codes"
        private const val ARG_FAILURE_MESSAGES = "failure_messages"
        private const val CATEGORY_INVALID = "invalid"
        private const val CATEGORY_EXPIRED = "expired"
        private const val CATEGORY_USED = "used"
        private const val CATEGORY_NO_DEVICE = "no_device"

        /**
         * The three lists must be aligned by index, with entry i of each describing one failure;
         * extra entries in a longer list are ignored. The counts are independent of the lists and
         * default to 0.
         */
        fun newInstance(
            successCount: Int,
            failCount: Int,
            invalidCount: Int = 0,
            expiredCount: Int = 0,
            usedCount: Int = 0,
            noDeviceCount: Int = 0,
            failureCategories: List<String>,
            failureCodes: List<String>,
            failureMessages: List<String>
        ): ExchangeResultDialog {
            return ExchangeResultDialog().apply {
                arguments = Bundle().also {
                    it.putInt(ARG_SUCCESS_COUNT, successCount)
                    it.putInt(ARG_FAIL_COUNT, failCount)
                    it.putInt(ARG_INVALID_COUNT, invalidCount)
                    it.putInt(ARG_EXPIRED_COUNT, expiredCount)
                    it.putInt(ARG_USED_COUNT, usedCount)
                    it.putInt(ARG_NO_DEVICE_COUNT, noDeviceCount)
                    // Copied into ArrayList because putStringArrayList accepts only that type;
                    // later changes to the caller's lists do not reach the dialog.
                    it.putStringArrayList(ARG_FAILURE_CATEGORIES, ArrayList(failureCategories))
                    it.putStringArrayList(ARG_FAILURE_CODES, ArrayList(failureCodes))
                    it.putStringArrayList(ARG_FAILURE_MESSAGES, ArrayList(failureMessages))
                }
            }
        }
    }
}
