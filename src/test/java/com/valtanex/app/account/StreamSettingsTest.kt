/*
 * Exercises the stream settings reached from the profile: the two prompt switches, the
 * idle-disconnect choice and the Compose screen of control buttons, reading results back through
 * StreamSettingsHelper and ControlButtonPreferenceStore. settings() opens SettingsActivity from
 * the profile's settings row. The control-button screen has no view ids, so nodes walks the view
 * tree to the first RootForTest and flattens its unmerged semantics tree, withText finds a node by
 * text, and click runs the OnClick of that node or its nearest clickable ancestor and then drains
 * the main looper.
 */
package com.valtanex.app.account

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.valtanex.app.ProfileActivity
import com.valtanex.app.R
import com.valtanex.app.SettingsActivity
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import com.valtanex.app.utils.ControlButtonKey
import com.valtanex.app.utils.ControlButtonPreferenceStore
import com.valtanex.app.utils.StreamSettingsHelper
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The stream settings: prompts, idle disconnect, control buttons. */
@RunWith(RobolectricTestRunner::class)
class StreamSettingsTest {

    /**
     * A getter, so each use reads the application of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIn.reset()
        AppFlow.signIn()
    }

    private fun settings() = AccountFlow.open(AppFlow.launch(ProfileActivity::class.java), R.id.layout_settings)

    @Test
    fun promptSwitchesTurnTheStreamPromptsOff() {
        val settings = settings()
        // One click on each switch is expected to leave its prompt off, so both prompts start on.
        settings.findViewById<View>(R.id.switch_control).performClick()
        settings.findViewById<View>(R.id.switch_traffic).performClick()

        assertFalse(StreamSettingsHelper.isControlHintEnabled(app))
        assertFalse(StreamSettingsHelper.isTrafficHintEnabled(app))
    }

    @Test
    fun idleDisconnectChosenFromSettingsIsStoredAndShownOnReturn() {
        val profile = AppFlow.launch(ProfileActivity::class.java)
        profile.findViewById<View>(R.id.layout_settings).performClick()
        // Building the screen with Robolectric.buildActivity keeps its controller, which the pause
        // and resume below need.
        val controller = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(profile).nextStartedActivity).setup()
        val label = controller.get().findViewById<TextView>(R.id.tv_disconnect_time)
        // Ten minutes is the label before any choice is made.
        assertEquals("10分钟", label.text.toString())

        val choice = AccountFlow.open(controller.get(), R.id.btn_disconnect_time)
        choice.findViewById<View>(R.id.btn_20m).performClick()
        assertTrue(choice.isFinishing)
        // The same label object is read after a pause and resume of the settings screen, the path
        // a return from the choice screen takes, so it must be updated in place.
        controller.pause().resume()

        assertEquals(20, StreamSettingsHelper.getDisconnectMinutes(app))
        assertEquals("20分钟", label.text.toString())
    }

    private fun nodes(root: View): List<SemanticsNode> {
        // Walks the view tree level by level, stopping when a level has no children; the first
        // view implementing RootForTest is the Compose host, and first throws if there is none.
        val compose = generateSequence(listOf(root)) { level -> level.flatMap { (it as? ViewGroup)?.let { g -> (0 until g.childCount).map(g::getChildAt) }.orEmpty() }.ifEmpty { null } }
            .flatten().first { it is RootForTest } as RootForTest
        // The same level-by-level walk over the unmerged semantics tree, so a row's label and
        // switch appear as separate nodes.
        return generateSequence(listOf(compose.semanticsOwner.unmergedRootSemanticsNode)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten().toList()
    }

    private fun List<SemanticsNode>.withText(text: String) =
        first { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }

    /** Clicks the node, or the clickable node that holds it. */
    private fun SemanticsNode.click() {
        // Walks up through parents because a text node inside a clickable row may not carry
        // OnClick itself; action!! fails if the action holds no lambda.
        generateSequence(this) { it.parent }.first { SemanticsActions.OnClick in it.config }
            .config[SemanticsActions.OnClick].action!!.invoke()
        // Idling lets the click's state change settle before callers read the store or the tree.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun controlButtonSwitchedOffIsHiddenUntilDefaultsAreRestored() {
        val screen = AccountFlow.open(settings(), R.id.btn_control_buttons)
        // Idled once so the content has been composed before its semantics tree is read.
        ShadowLooper.idleMainLooper()
        val nodes = nodes(screen.window.decorView)
        // The switch on the row of "上传文件".
        val label = nodes.withText(ControlButtonKey.UPLOAD.displayName)
        nodes.filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .minBy { abs(it.boundsInRoot.center.y - label.boundsInRoot.center.y) }.click()
        // One switch turned off leaves UPLOAD as the only hidden key.
        assertEquals(setOf(ControlButtonKey.UPLOAD), ControlButtonPreferenceStore.load(app).hidden)

        // The tree is read again after the toggle, and the dialog's button of the same text is
        // found in the dialog's own window, which is not under the screen's decor view.
        nodes(screen.window.decorView).withText("恢复默认").click()
        nodes(ShadowDialog.getLatestDialog().window!!.decorView).withText("恢复默认").click()
        // Restoring brings the whole stored state, hidden set included, back to defaults().
        assertEquals(ControlButtonPreferenceStore.defaults(), ControlButtonPreferenceStore.load(app))
    }
}
