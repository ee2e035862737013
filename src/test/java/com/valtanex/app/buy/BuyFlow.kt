package com.valtanex.app.buy

import android.app.Activity
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.valtanex.app.R
import com.valtanex.app.network.RetrofitManager
import com.valtanex.app.network.model.DeviceInfo
import com.valtanex.app.network.model.OrderRecordItem
import com.valtanex.app.testing.AppFlow
import com.valtanex.app.testing.StandIn
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the buy and codes tests share: clicks, list rows, toasts and the stand-in's state. */
object BuyFlow {
    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** Lays the list out (the paused looper draws no frames) and returns its rows. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(6000, MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 6000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun awaitRows(list: RecyclerView, count: Int = 1): List<View> {
        StandIn.awaitMain { rows(list).size >= count }
        return rows(list)
    }

    /** Opens the device picker [from] asked a result of, picks the row of [designation] and hands the result back. */
    fun pickDevice(from: Activity, rows: Int, designation: String) {
        val request = shadowOf(from).nextStartedActivityForResult
        @Suppress("UNCHECKED_CAST")
        val picker = AppFlow.launch(Class.forName(request.intent.component!!.className) as Class<Activity>, request.intent)
        awaitRows(picker.findViewById(R.id.recycler_view), rows).first { text(it, R.id.tv_device_id) == "ID:$designation" }.performClick()
        click(picker, R.id.btn_confirm)
        shadowOf(from).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    }

    /** The view of the fragment shown under [tag], once it is there. */
    fun sheet(activity: AppCompatActivity, tag: String): View {
        StandIn.awaitMain { activity.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        return activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView()
    }

    fun toasts(): List<String> = shadowOf(RuntimeEnvironment.getApplication()).shownToasts.mapNotNull {
        it.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString()
    }

    fun awaitToast(text: String) = try {
        StandIn.awaitMain { toasts().any { it.contains(text) } }
    } catch (e: AssertionError) {
        throw AssertionError("no toast \"$text\" among ${toasts()}")
    }

    fun orders(): List<OrderRecordItem> = RetrofitManager.apiService.getOrderRecords().execute().body()!!.data

    fun devices(): List<DeviceInfo> =
        RetrofitManager.apiService.getAllPhones(AppFlow.USER_ID).execute().body()!!.data.nonExpiredIDsData.orEmpty()
}
