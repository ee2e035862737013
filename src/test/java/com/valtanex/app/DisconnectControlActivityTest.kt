package com.valtanex.app

import android.content.Context
import com.valtanex.app.utils.StreamSettingsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DisconnectControlActivityTest {

    @Test
    fun choosingAnOptionStoresItsMinutesAndCloses() {
        val activity = Robolectric.buildActivity(DisconnectControlActivity::class.java).setup().get()

        activity.findViewById<android.view.View>(R.id.btn_20m).performClick()

        val context: Context = RuntimeEnvironment.getApplication()
        assertEquals(20, StreamSettingsHelper.getDisconnectMinutes(context))
        assertTrue(activity.isFinishing)
    }
}
