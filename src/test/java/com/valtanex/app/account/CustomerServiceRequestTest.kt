/*
 * Checks that customer-service requests queued at StandIn appear one after another as a bottom
 * sheet over the open profile screen. Approving or rejecting is checked to reach StandIn, and a
 * swap that cannot run must show a failure dialog. setUp joins CustomerServiceRequestManager to
 * the current application and clears its private polling and responding flags through reflection.
 * sheet waits until the newest dialog is a showing bottom sheet with the expected approve text.
 */
package com.valtanex.app.account

import android.app.Dialog
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.valtanex.app.CustomerServiceRequestManager
import com.valtanex.app.ProfileActivity
import com.valtanex.app.R
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Customer-service requests the user approves or rejects on whatever screen is open. */
@RunWith(RobolectricTestRunner::class)
class CustomerServiceRequestTest {

    @Before
    fun setUp() {
        StandIn.reset()
        AppFlow.signIn()
        // MyApplication installs the manager once per process, while Robolectric gives each test a
        // new application: join it to this one, with no poll left over from an earlier test.
        val app = RuntimeEnvironment.getApplication()
        // Unregistering first keeps the manager from being registered twice on an application that
        // already has it.
        app.unregisterActivityLifecycleCallbacks(CustomerServiceRequestManager)
        app.registerActivityLifecycleCallbacks(CustomerServiceRequestManager)
        // The names must match the manager's private fields. If one is renamed, getDeclaredField
        // throws and every test fails in setUp.
        listOf("polling", "responding").forEach { name ->
            CustomerServiceRequestManager::class.java.getDeclaredField(name).apply { isAccessible = true }
                .setBoolean(CustomerServiceRequestManager, false)
        }
    }

    /** The request sheet once it shows, with [approveText] on its approve button. */
    private fun sheet(approveText: String): Dialog {
        StandIn.awaitMain {
            val dialog = ShadowDialog.getLatestDialog()
            // The approve text names the device count, so matching on it tells one request's sheet
            // from the next.
            dialog is BottomSheetDialog && dialog.isShowing &&
                dialog.findViewById<TextView>(R.id.request_approve)?.text?.toString() == approveText
        }
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun requestsShowOnTheOpenScreenAndTheAnswersReachTheStandIn() {
        StandIn.customerServiceRequest(AppFlow.USER_ID, "control", listOf(1001, 1002))
        StandIn.customerServiceRequest(AppFlow.USER_ID, "control", listOf(1003))
        AppFlow.launch(ProfileActivity::class.java)

        // The first request lists two devices, so its approve text says 2 and its grid holds two
        // children.
        val first = sheet("同意 2 台")
        assertEquals("客服控制授权", first.text(R.id.request_title))
        assertEquals(2, first.findViewById<GridLayout>(R.id.request_device_grid).childCount)
        first.findViewById<View>(R.id.request_approve).performClick()
        StandIn.awaitMain { ShadowToast.getTextOfLatestToast() == "已同意客服控制" }

        // The next pending request follows at once.
        sheet("同意 1 台").findViewById<View>(R.id.request_reject).performClick()
        StandIn.awaitMain { ShadowToast.getTextOfLatestToast() == "已拒绝申请" }
        // With both requests answered, StandIn's pending list must be empty.
        assertEquals(0, AccountFlow.get("api/app/customerService/pending").getAsJsonArray("list").size())
    }

    @Test
    fun swapThatCannotRunShowsTheFailureDialog() {
        // Device 1004 has expired: the stand-in can't swap it.
        StandIn.customerServiceRequest(AppFlow.USER_ID, "swap", listOf(1004))
        AppFlow.launch(ProfileActivity::class.java)

        val request = sheet("同意 1 台")
        assertEquals("换机确认", request.text(R.id.request_title))
        request.findViewById<View>(R.id.request_approve).performClick()
        // Waits for the failure dialog, recognised by its message view.
        StandIn.awaitMain { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tv_failure_message) != null }

        val failure = ShadowDialog.getLatestDialog()
        assertEquals("换机失败：CP1004 当前不可换机", failure.text(R.id.tv_failure_message))
        failure.findViewById<View>(R.id.btn_failure_confirm).performClick()
        // Confirming must dismiss the failure dialog.
        assertEquals(false, failure.isShowing)
    }
}
