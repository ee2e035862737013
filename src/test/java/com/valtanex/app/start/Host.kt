package com.valtanex.app.start

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.os.Looper
import com.valtanex.app.R
import com.valtanex.app.testing.StandIn
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The host's part, as Android does it: builds the activity an Intent names and moves the screen
 * below it through its lifecycle (paused and stopped, destroyed when it finished). Robolectric only
 * records startActivity; the app's own classes decide which screen comes next.
 */
class Host {
    private val app = RuntimeEnvironment.getApplication()
    private var top: ActivityController<out Activity>? = null

    val screen: Activity get() = top!!.get()

    /** The launcher's Intent for the package, resolved through the PackageManager as a launcher does. */
    fun launcherIntent(): Intent {
        val query = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(query, 0).single().activityInfo
        return Intent(query).setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val below = top
        below?.pause()
        top = Robolectric.buildActivity(type, intent).setup()
        below?.let { if (it.get().isFinishing) it.stop().destroy() else it.stop() }
        return screen
    }

    /** Starts the screen the app asked for last, or null when it asked for none. */
    fun next(): Activity? = shadowOf(app).nextStartedActivity?.let { start(it) }

    /** From the launcher past the splash (consent given) to the screen it routes to. */
    fun launch(): Activity {
        start(launcherIntent())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        return awaitNext()
    }

    /** Waits for the app's replies until it asks for a screen, and starts that screen. */
    fun awaitNext(): Activity {
        var started: Activity? = null
        StandIn.awaitMain(10_000) { next()?.also { started = it } != null }
        return started!!
    }

    fun click(id: Int, on: View = screen.window.decorView) {
        on.findViewById<View>(id).performClick()
    }

    fun type(id: Int, text: String) = screen.findViewById<EditText>(id).setText(text)

    fun text(id: Int, on: View = screen.window.decorView): String = on.findViewById<TextView>(id).text.toString()

    fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toast_text)?.text?.toString()

    /** Runs [action] and waits until it ends in a new toast saying [text]. */
    fun expectToast(text: String, action: () -> Unit) {
        val before = shadowOf(app).shownToasts.size
        action()
        StandIn.awaitMain { shadowOf(app).shownToasts.size > before && toast() == text }
    }

    fun dialog(): Dialog = shownDialogs().last()

    /** The screen's visible text, one string. */
    fun visibleText(): String = texts(screen.window.decorView).joinToString("\n")

    fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** The screen's visible text, then each open dialog's, as lines. */
    fun describe(): String = buildString {
        append("== ").append(screen.javaClass.simpleName).append('\n')
        texts(screen.window.decorView).forEach { append("   ").append(it).append('\n') }
        shownDialogs().forEach { dialog ->
            append("   [dialog]\n")
            texts(dialog.window!!.decorView).forEach { append("      ").append(it).append('\n') }
        }
        val toasts = shadowOf(app).shownToasts
        toasts.drop(toastsSeen).forEach { toast ->
            val lines = toast.view?.let { texts(it) } ?: listOfNotNull(toastText.get(shadowOf(toast)) as String?)
            lines.forEach { append("   [toast] ").append(it).append('\n') }
        }
        toastsSeen = toasts.size
    }

    private var toastsSeen = 0

    /** A plain Toast.makeText toast has no view at target SDK 30 and up; Robolectric keeps its text here. */
    private val toastText = ShadowToast::class.java.getDeclaredField("text").apply { isAccessible = true }

    private fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val own = (view as? TextView)?.let {
            val text = it.text?.toString()?.trim().orEmpty()
            when {
                it is CheckBox -> "[${if (it.isChecked) "x" else " "}] $text".trim()
                it is EditText && text.isEmpty() -> "(${it.hint ?: ""})"
                it is EditText -> "[$text]"
                else -> text
            }
        }
        val children = (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { texts(group.getChildAt(it)) } }
        return listOfNotNull(own?.takeIf { it.isNotBlank() }?.replace("\n", " / ")) + children.orEmpty()
    }

    /** Draws the screen, and each open dialog over it, into [file] as PNG. */
    fun screenshot(file: File) {
        val metrics = app.resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        draw(screen.window.decorView, canvas, width, height, 0, 0)
        shownDialogs().forEach { dialog ->
            canvas.drawColor(Color.argb(128, 0, 0, 0))
            val decor = dialog.window!!.decorView
            decor.measure(
                View.MeasureSpec.makeMeasureSpec(width * 9 / 10, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST)
            )
            draw(decor, canvas, decor.measuredWidth, decor.measuredHeight, (width - decor.measuredWidth) / 2, (height - decor.measuredHeight) / 2)
        }
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Lays the screen out at the display's size now, as the next frame would (list rows appear). */
    fun layout() = app.resources.displayMetrics.let { layout(screen.window.decorView, it.widthPixels, it.heightPixels) }

    private fun layout(view: View, width: Int, height: Int) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
    }

    private fun draw(view: View, canvas: Canvas, width: Int, height: Int, left: Int, topY: Int) {
        layout(view, width, height)
        // Checkboxes and other animated state drawables show their end state, as after the animation.
        view.jumpDrawablesToCurrentState()
        canvas.save()
        canvas.translate(left.toFloat(), topY.toFloat())
        view.draw(canvas)
        canvas.restore()
    }
}
