package com.valtanex.app.files

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.valtanex.app.FilePushSelectActivity
import com.valtanex.app.FileUploadActivity
import com.valtanex.app.R
import com.valtanex.app.batch.Ui
import com.valtanex.app.manager.UploadTaskManager
import com.valtanex.app.manager.UploadType
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules uploads and pushes rest on. */
@RunWith(RobolectricTestRunner::class)
class FilesRulesTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        StandIn.reset()
        AppFlow.signIn()
        // Empties the queue, so the type assertions below see only this test's tasks.
        UploadTaskManager.getAllTasks().forEach { UploadTaskManager.removeTask(it.id) }
    }

    @Test
    fun documentsListFoldersBeforeFilesAndEachUploadsAsItsKind() {
        allowStorage(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // The storage root is created first, so the documents tab opens on a folder that exists.
        val root = Environment.getExternalStorageDirectory().apply { mkdirs() }
        File(root, "Download").mkdirs()
        // A dot-folder, expected to be left out of the list.
        File(root, ".thumbnails").mkdirs()
        listOf("report.pdf", "game.apk", "photo.PNG").forEach { File(root, it).writeBytes(ByteArray(100)) }

        val upload = AppFlow.launch(FileUploadActivity::class.java)
        upload.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        val list = upload.findViewById<RecyclerView>(R.id.recycler_view)
        Ui.awaitRow(list, "report.pdf")
        val names = Ui.rows(list).map { it.findViewById<TextView>(R.id.tv_file_name).text.toString() }
        // The go-up row comes first, then folders, then files in name order. .thumbnails is not
        // listed.
        assertEquals(listOf("返回上一级", "Download", "game.apk", "photo.PNG", "report.pdf"), names)

        listOf("game.apk", "photo.PNG", "report.pdf").forEach { Ui.row(list, it).performClick() }
        upload.findViewById<View>(R.id.btn_upload_confirm).performClick()
        assertEquals("文件已加入上传队列", Ui.toast())
        val kinds = UploadTaskManager.getAllTasks().associate { it.fileName to it.type }
        // The type follows the extension, without regard to case: apk gives APK, PNG gives IMAGE
        // and pdf gives DOC.
        assertEquals(mapOf("game.apk" to UploadType.APK, "photo.PNG" to UploadType.IMAGE, "report.pdf" to UploadType.DOC), kinds)
    }

    @Test
    fun imagesComeFromTheMediaStoreAndOnlyThoseStillOnDiskUpload() {
        allowStorage(Manifest.permission.READ_MEDIA_IMAGES)
        val kept = File(app.cacheDir, "kept.jpg").apply { writeBytes(ByteArray(10)) }
        // Each row's four values must line up with the columns of the app's projection. gone.png
        // has no file on disk. The dates 200 and 100 put kept.jpg's row ahead.
        MediaImages.rows = listOf(
            arrayOf(kept.path, "kept.jpg", 10L, 200L),
            arrayOf(File(app.cacheDir, "gone.png").path, "gone.png", 20L, 100L)
        )
        // Queries the app sends to the media store's authority now reach MediaImages.
        Robolectric.setupContentProvider(MediaImages::class.java, MediaStore.AUTHORITY)

        val upload = AppFlow.launch(FileUploadActivity::class.java)
        upload.findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.select()
        val list = upload.findViewById<RecyclerView>(R.id.recycler_view)
        // Both images are listed and both are tapped.
        Ui.awaitRow(list, "gone.png").performClick()
        Ui.row(list, "kept.jpg").performClick()
        upload.findViewById<View>(R.id.btn_upload_confirm).performClick()
        assertEquals("图片已加入上传队列", Ui.toast())
        // Only kept.jpg is queued, because a row whose file is missing is dropped at upload.
        assertEquals(listOf("kept.jpg" to UploadType.IMAGE), UploadTaskManager.getAllTasks().map { it.fileName to it.type })
    }

    /** The device's media store, holding the images of a test. */
    class MediaImages : ContentProvider() {
        companion object {
            /**
             * A companion field, so a test can set the rows before Robolectric creates the
             * provider.
             */
            var rows = emptyList<Array<Any?>>()
        }

        /**
         * Ignores the uri, selection and sort, and returns every row under the caller's
         * projection. MatrixCursor.addRow throws if a row's length differs from the projection's.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(projection).apply { rows.forEach { addRow(it) } }

        /**
         * Reports success so the provider can be registered. The other operations do nothing,
         * because only query is used.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun pushStatusPollingEndsOnFailureAndAfterFiveFailedPolls() {
        val intent = Intent(app, FilePushSelectActivity::class.java)
            .putExtra(FilePushSelectActivity.EXTRA_FILE_ID, 602).putExtra(FilePushSelectActivity.EXTRA_FILE_NAME, "banner.png")
        // Opened straight for the seed's image, file 602 named banner.png.
        val page = AppFlow.launch(FilePushSelectActivity::class.java, intent)
        val list = page.findViewById<RecyclerView>(R.id.recycler_view)
        val confirm = page.findViewById<View>(R.id.btn_confirm)

        // A failed task (422) gives the first device's reason; the screen stays for another try.
        Ui.awaitRow(list, "CP1005").performClick()
        confirm.performClick()
        Ui.awaitToast("推送失败：设备维护中", 15_000)
        assertFalse(page.isFinishing)
        // The confirm button is enabled again, so the same push can be retried.
        assertTrue(confirm.isEnabled)

        // The session ends after the task was accepted: five failed status polls end the wait.
        confirm.performClick()
        Ui.awaitToast("推送任务已提交")
        StandIn.kickUser(AppFlow.USER_ID)
        Ui.awaitToast("推送失败：账户已在其他设备登录", 20_000)
        // Like a failed task, this leaves the screen open.
        assertFalse(page.isFinishing)
    }
}
