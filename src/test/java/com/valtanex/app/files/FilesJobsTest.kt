package com.valtanex.app.files

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.valtanex.app.AboutActivity
import com.valtanex.app.FilePushSelectActivity
import com.valtanex.app.ProfileActivity
import com.valtanex.app.R
import com.valtanex.app.ScrcpyCloudDiskActivity
import com.valtanex.app.UploadProgressActivity
import com.valtanex.app.batch.Server
import com.valtanex.app.batch.Ui
import com.valtanex.app.manager.UploadStatus
import com.valtanex.app.manager.UploadTaskManager
import com.valtanex.app.manager.UploadType
import com.valtanex.app.service.UploadService
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The jobs of uploads, the cloud disk and pushing files to devices, each from the screen that opens it. */
@RunWith(RobolectricTestRunner::class)
class FilesJobsTest {

    /**
     * A getter, so it returns whichever application Robolectric has set up for the test that is
     * running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        StandIn.reset()
        AppFlow.signIn()
        // Removes tasks by id while walking the list getAllTasks returned, which clears any tasks
        // an earlier test left in the manager.
        UploadTaskManager.getAllTasks().forEach { UploadTaskManager.removeTask(it.id) }
    }

    /**
     * Opens the profile screen, taps the view with id button, and returns the activity that the
     * tap started, as AppFlow.next finds it.
     */
    private fun profile(button: Int) = AppFlow.launch(ProfileActivity::class.java).let { profile ->
        profile.findViewById<View>(button).performClick()
        AppFlow.next(profile)
    }

    private fun cloudFiles() = Server.data("GET", "api/app/cloud/get?user_id=10001").getAsJsonArray("list").map { it.asJsonObject }

    /** The push records at the stand-in, once they have an outcome. */
    private fun pushLogs(): List<com.google.gson.JsonObject> {
        // Filled inside the wait, so the list from the last poll is the one returned.
        var logs = emptyList<com.google.gson.JsonObject>()
        // Polls for up to five seconds and fetches the logs again on each pass. It keeps only
        // records whose action_type is 2 and stops once none of them is still running.
        StandIn.awaitMain(5_000) {
            logs = Server.call("GET", "api/app/cloud/logs?user_id=10001").getAsJsonArray("data").map { it.asJsonObject }
                .filter { it.get("action_type").asInt == 2 }
            logs.none { it.get("action_status").asString == "running" }
        }
        return logs
    }

    /**
     * Adds a fake installed app to the app picker's list.
     */
    private fun installApp(name: String, label: String) {
        // The 4096 zero bytes give the package a real file at sourceDir, so it has a size. 4096 /
        // 1024 is the 4.00KB that the upload screen later shows.
        val apk = File(app.cacheDir, "$name.apk").apply { writeBytes(ByteArray(4096)) }
        // The package is registered with the shadow package manager and carries nonLocalizedLabel,
        // so the picker shows that label as the app's name.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            versionName = "1.0"
            applicationInfo = ApplicationInfo().apply {
                packageName = name
                sourceDir = apk.path
                nonLocalizedLabel = label
            }
        })
    }

    @Test
    fun theUploadScreensAppTabFillsTheAppCacheAndASecondOpeningReadsIt() {
        allowStorage(Manifest.permission.READ_MEDIA_IMAGES)
        installApp("com.example.local", "本地便签")
        val first = profile(R.id.btn_upload_entry)
        Ui.awaitRow(first.findViewById(R.id.recycler_view), "本地便签")
        // After the first opening, the cache file names the package that was just installed.
        assertTrue(File(app.cacheDir, "cached_apps.json").readText().contains("com.example.local"))
        // Finished, so the next profile() call builds a fresh upload screen that must read the
        // cache.
        first.finish()

        // Read from the cache, the list has no app installed since (the rescan after it updates the cache only).
        installApp("com.example.later", "后装应用")
        val second = profile(R.id.btn_upload_entry)
        Ui.awaitRow(second.findViewById(R.id.recycler_view), "本地便签")
        // Every row is checked, so the later app must be missing from the whole list and not only
        // from the first row.
        assertTrue(Ui.rowTexts(second.findViewById(R.id.recycler_view)).none { "后装应用" in it })
    }

    @Test
    fun uploadAnAppFromTheProfileEntryQueuesItButTheUploadStopsAtTheHashStep() {
        allowStorage(Manifest.permission.READ_MEDIA_IMAGES)
        installApp("com.example.local", "本地便签")
        val upload = profile(R.id.btn_upload_entry)
        Ui.awaitRow(upload.findViewById(R.id.recycler_view), "本地便签").performClick()
        val confirm = upload.findViewById<Button>(R.id.btn_upload_confirm)
        // One item of 4096 bytes gives 4096 / 1024 = 4.00KB in the confirm label.
        assertEquals("上传文件 (1项, 4.00KB)", confirm.text.toString())
        confirm.performClick()

        assertEquals("已加入上传队列", Ui.toast())
        // Queuing the task also closes the picker.
        assertTrue(upload.isFinishing)
        // The task takes its name from the app's label plus .apk. It waits in PREPARING until a
        // service runs it.
        val task = UploadTaskManager.getAllTasks().single { it.fileName == "本地便签.apk" }
        assertEquals(UploadType.APK, task.type)
        assertEquals(UploadStatus.PREPARING, task.status)

        // The upload engine runs in the service the picker started. The code hides the name of the
        // second digest it computes before any request, so the upload fails there, as it would
        // on a device, and the task is reported failed.
        val started = shadowOf(app).nextStartedService
        // The picker started exactly this service, and the intent captured here is the one handed
        // to it.
        assertEquals(UploadService::class.java.name, started.component!!.className)
        // Robolectric does not run started services by itself. The test builds the service from
        // the captured intent and delivers a single start command.
        Robolectric.buildService(UploadService::class.java, started).create().startCommand(0, 1)
        // Waits up to ten seconds on the main looper for the task to reach FAILED.
        StandIn.awaitMain(10_000) { task.status == UploadStatus.FAILED }
        assertTrue(task.message, task.message.contains("MessageDigest"))
        assertEquals(2, cloudFiles().size)
    }

    @Test
    fun uploadProgressListsActiveTasksAndRecordsWithPushFailureDetails() {
        Server.data("POST", "api/app/cloud/pushFile", """{"user_id":10001,"file_id":602,"device_id":[1005]}""")
        // Waits until that push has an outcome before the screen reads the logs.
        pushLogs()
        val text = File(app.cacheDir, "progress.txt").apply { writeText("x") }
        // Queued without starting UploadService, so the document stays an active task in the
        // preparing state.
        UploadTaskManager.startDocUpload(app, AppFlow.USER_ID, Uri.fromFile(text), "进度说明.txt")

        // Nothing in the code starts this screen: it is started as declared.
        val page = AppFlow.launch(UploadProgressActivity::class.java)
        val list = page.findViewById<RecyclerView>(R.id.rv_upload_tasks)
        Ui.awaitRow(list, "notes-3.0.apk")
        // Active tasks and finished uploads share one list. The queued document comes first and
        // the seed's uploaded app after it.
        assertEquals(listOf("进度说明.txt", "notes-3.0.apk"), Ui.rows(list).map { it.findViewById<android.widget.TextView>(R.id.tv_file_name).text.toString() })
        assertTrue("准备中" in Ui.texts(Ui.row(list, "进度说明.txt")))
        assertTrue("上传成功" in Ui.texts(Ui.row(list, "notes-3.0.apk")))

        // Tab 1 lists the push records in the same RecyclerView.
        page.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        val push = Ui.awaitRow(list, "banner.png")
        assertTrue("推送失败" in Ui.texts(push))
        // Tapping a failed status opens a dialog with the device code and the reason.
        push.findViewById<View>(R.id.tv_action_status).performClick()
        val details = Ui.texts(Ui.dialog().window!!.decorView)
        assertTrue(details.toString(), "推送失败详情" in details && "CP1005" in details && "设备维护中" in details)
    }

    @Test
    fun cloudDiskListsFilesByKindAndDeletesOne() {
        val disk = profile(R.id.btn_cloud_disk)
        val list = disk.findViewById<RecyclerView>(R.id.rv_files)
        // Opened without target devices: no install or push on the rows.
        assertEquals(View.GONE, Ui.awaitRow(list, "notes-3.0.apk").findViewById<View>(R.id.btn_push).visibility)

        // The image tab holds only banner.png. Deleting it leaves the tab empty.
        disk.findViewById<View>(R.id.tab_image).performClick()
        Ui.awaitRow(list, "banner.png").findViewById<View>(R.id.btn_delete).performClick()
        // A delete goes ahead only after the confirmation dialog.
        Ui.confirm()
        Ui.awaitToast("删除成功")
        StandIn.awaitMain { disk.findViewById<View>(R.id.tv_empty).visibility == View.VISIBLE }
        assertEquals(listOf("notes-3.0.apk"), cloudFiles().map { it.get("file_name").asString })
    }

    @Test
    fun installACloudAppOnTheDevicesChosenOnTheHomeScreen() {
        val home = Ui.home()
        // CP1001 selected on the home screen becomes the cloud disk's target, so app rows show an
        // install button.
        Ui.selectOnHome(home, "CP1001")
        home.findViewById<View>(R.id.btn_action_upload).performClick()
        val disk = AppFlow.next(home)
        val install = Ui.awaitRow(disk.findViewById(R.id.rv_files), "notes-3.0.apk").findViewById<Button>(R.id.btn_push)
        assertEquals("安装", install.text.toString())
        install.performClick()
        Ui.confirm()

        Ui.awaitToast("应用推送成功：1 台设备已处理完成", 15_000)
        assertTrue("com.example.notes3" in Server.apps(1001))
    }

    @Test
    fun streamCloudDiskPushesAnImageToTheStreamedDevice() {
        // The stream's upload button makes this call with its own user and device.
        val stream = AppFlow.launch(AboutActivity::class.java)
        // The user id is passed as a string and the device id is 1001. Any activity serves as the
        // launching context.
        ScrcpyCloudDiskActivity.startActivity(stream, AppFlow.USER_ID.toString(), "1001")
        val disk = AppFlow.next(stream)
        val list = disk.findViewById<RecyclerView>(R.id.rv_files)
        Ui.awaitRow(list, "notes-3.0.apk")
        disk.findViewById<View>(R.id.tab_image).performClick()
        // On this screen the row's download button pushes the image to the streamed device, after
        // a confirmation.
        Ui.awaitRow(list, "banner.png").findViewById<View>(R.id.btn_download).performClick()
        Ui.confirm()

        Ui.awaitToast("文件推送成功！", 15_000)
        // Exactly one push record, completed, aimed at CP1001, which is the code for device 1001.
        val log = pushLogs().single()
        assertEquals("completed", log.get("action_status").asString)
        assertEquals("CP1001", log.getAsJsonArray("target_device_nos")[0].asString)
    }

    @Test
    fun pushACloudFileToChosenDevicesReportsPartialSuccess() {
        // Nothing in the code starts this screen: it is started as declared, for the seed's image.
        val page = AppFlow.launch(FilePushSelectActivity::class.java, Intent(app, FilePushSelectActivity::class.java)
            .putExtra(FilePushSelectActivity.EXTRA_FILE_ID, 602).putExtra(FilePushSelectActivity.EXTRA_FILE_NAME, "banner.png"))
        val list = page.findViewById<RecyclerView>(R.id.recycler_view)
        // Two devices are picked. The seed has CP1005 under maintenance.
        Ui.awaitRow(list, "CP1001").performClick()
        Ui.row(list, "CP1005").performClick()
        page.findViewById<View>(R.id.btn_confirm).performClick()

        // 1005 is in maintenance: one of two devices takes the file.
        Ui.awaitToast("部分成功", 15_000)
        // Partial success closes the screen, unlike a failed push.
        assertTrue(page.isFinishing)
        assertEquals("partial_failed", pushLogs().single().get("action_status").asString)
    }
}

/**
 * Grants the storage permissions, and gives the device its shared storage, as a phone has
 * (Environment.isExternalStorageManager reads the first one; Robolectric starts with none).
 */
internal fun allowStorage(vararg permissions: String) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
    org.robolectric.shadows.ShadowEnvironment.addExternalDir("emulated")
}
