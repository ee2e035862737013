/*
 * Shows the signed-in user's upload and push records, combining in-progress upload tasks from
 * UploadTaskManager with cloud log entries fetched from the server. The selected tab sets
 * currentActionType, and every data change ends in rebuildDisplayItems, which refills the
 * displayItems list the adapter reads and switches between the list and the empty state. Active
 * tasks are re-read on create, on resume and on each listener callback, while logs are requested
 * again on create and on resume. The activity registers as a listener once its views exist and
 * unregisters in onDestroy.
 */
package com.valtanex.app

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.manager.UploadStatus
import com.valtanex.app.manager.UploadTask
import com.valtanex.app.manager.UploadTaskListener
import com.valtanex.app.manager.UploadTaskManager
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.BaseResponse
import com.valtanex.app.network.model.CloudFileLog
import com.valtanex.app.utils.CustomToast
import com.google.android.material.tabs.TabLayout
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UploadProgressActivity : AppCompatActivity(), UploadTaskListener {

    private lateinit var tabLayout: TabLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyStateLayout: View
    private lateinit var emptyTextView: TextView
    private lateinit var adapter: CloudRecordAdapter

    /**
     * Holds fetched logs of both action types; filtering happens only when items are rebuilt, so
     * switching tabs needs no new request.
     */
    private val allLogs = mutableListOf<CloudFileLog>()
    private val activeUploadTasks = mutableListOf<UploadTask>()
    /**
     * This same list instance is handed to the adapter in setupRecyclerView, so it is cleared and
     * refilled in place rather than reassigned.
     */
    private val displayItems = mutableListOf<CloudRecordItem>()

    /**
     * Compared with CloudFileLog.action_type; starts as upload to match the tab preselected in
     * setupTabs.
     */
    private var currentActionType = ACTION_UPLOAD

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        setContentView(R.layout.activity_upload_progress)

        // Views and the adapter must exist before refreshActiveTasks and loadLogs run, because
        // both end in rebuildDisplayItems, which touches recyclerView, the empty-state views and
        // the adapter.
        initViews()
        setupRecyclerView()
        setupTabs()
        // Registered after the tabs are added, so the initial selection made by addTab does not
        // reach this listener.
        setupListeners()
        refreshActiveTasks()
        loadLogs()
        UploadTaskManager.addListener(this)
    }

    override fun onResume() {
        super.onResume()
        refreshActiveTasks()
        loadLogs()
    }

    override fun onDestroy() {
        super.onDestroy()
        UploadTaskManager.removeListener(this)
    }

    private fun initViews() {
        tabLayout = findViewById(R.id.tab_layout)
        recyclerView = findViewById(R.id.rv_upload_tasks)
        emptyStateLayout = findViewById(R.id.tv_empty_state)
        emptyTextView = findViewById(R.id.tv_empty_text)

        findViewById<View>(R.id.btn_back).setOnClickListener {
            finish()
        }
    }

    private fun setupRecyclerView() {
        adapter = CloudRecordAdapter(displayItems)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun setupTabs() {
        tabLayout.removeAllTabs()
        tabLayout.addTab(tabLayout.newTab().setText("上传记录"), true)
        tabLayout.addTab(tabLayout.newTab().setText("推送记录"))
    }

    private fun setupListeners() {
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Position 0 is the first tab added in setupTabs, so it maps to upload; any other
                // position maps to push.
                currentActionType = if (tab.position == 0) {
                    ACTION_UPLOAD
                } else {
                    ACTION_PUSH
                }
                rebuildDisplayItems()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    private fun loadLogs() {
        val userId = getUserId()
        // getUserId returns 0 when no id is stored; the logs are cleared so records from an
        // earlier load are not left on screen.
        if (userId == 0) {
            CustomToast.showShort(this, "用户信息无效")
            allLogs.clear()
            rebuildDisplayItems()
            return
        }

        RetrofitManager.apiService.getCloudLogs(userId)
            .enqueue(object : Callback<BaseResponse<List<CloudFileLog>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<CloudFileLog>>>,
                    response: Response<BaseResponse<List<CloudFileLog>>>
                ) {
                    // On an HTTP error or a network failure, allLogs is left unchanged, so
                    // previously loaded records stay visible.
                    if (!response.isSuccessful) {
                        CustomToast.showShort(this@UploadProgressActivity, "获取记录失败: HTTP ${response.code()}")
                        return
                    }

                    val body = response.body()
                    // A null body or any code other than 200 falls to the else branch. In the sort
                    // below, created_at is compared as a string, and a null value counts as an
                    // empty string, so it sorts after every dated entry.
                    if (body?.code == 200) {
                        allLogs.clear()
                        // Newest first; ties broken by the higher id
                        allLogs.addAll(
                            body.data.sortedWith(
                                compareByDescending<CloudFileLog> { it.created_at ?: "" }
                                    .thenByDescending { it.id }
                            )
                        )
                        rebuildDisplayItems()
                    } else {
                        CustomToast.showShort(this@UploadProgressActivity, body?.msg ?: "获取记录失败")
                    }
                }

                override fun onFailure(call: Call<BaseResponse<List<CloudFileLog>>>, t: Throwable) {
                    CustomToast.showShort(this@UploadProgressActivity, "获取记录失败")
                }
            })
    }

    private fun refreshActiveTasks() {
        activeUploadTasks.clear()
        // Only PREPARING and UPLOADING tasks are listed; a task in any other status drops out on
        // the next refresh.
        val tasks = UploadTaskManager.getAllTasks().filter {
            it.status == UploadStatus.PREPARING || it.status == UploadStatus.UPLOADING
        }
        // Most recently started first; for example, a task with startTime 2000 is listed before
        // one with startTime 1000.
        activeUploadTasks.addAll(tasks.sortedByDescending { it.startTime })

        rebuildDisplayItems()
    }

    private fun rebuildDisplayItems() {
        displayItems.clear()

        // Active tasks appear only on the upload tab and are placed above the log entries.
        if (currentActionType == ACTION_UPLOAD) {
            displayItems.addAll(activeUploadTasks.map { CloudRecordItem.UploadingTaskItem(it) })
        }

        displayItems.addAll(
            allLogs
                .filter { it.action_type == currentActionType }
                .map { CloudRecordItem.LogItem(it) }
        )

        val isEmpty = displayItems.isEmpty()
        recyclerView.visibility = if (isEmpty) View.GONE else View.VISIBLE
        emptyStateLayout.visibility = if (isEmpty) View.VISIBLE else View.GONE
        emptyTextView.text = if (currentActionType == ACTION_UPLOAD) "暂无上传记录" else "暂无推送记录"

        // A full refresh is used because the whole list is rebuilt from scratch on each call.
        adapter.notifyDataSetChanged()
    }

    private fun getUserId(): Int {
        return getSharedPreferences("app_prefs", MODE_PRIVATE).getInt("user_id", 0)
    }

    /**
     * runOnUiThread keeps every list and view change on the main thread, whichever thread the
     * manager calls from.
     */
    override fun onTaskAdded(task: UploadTask) {
        runOnUiThread { refreshActiveTasks() }
    }

    override fun onTaskUpdated(task: UploadTask) {
        runOnUiThread { refreshActiveTasks() }
    }

    override fun onTaskRemoved(task: UploadTask) {
        runOnUiThread { refreshActiveTasks() }
    }

    companion object {
        private const val ACTION_UPLOAD = 1
        private const val ACTION_PUSH = 2
    }

}
