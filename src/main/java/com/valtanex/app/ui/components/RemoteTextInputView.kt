/*
 * Captures soft-keyboard input without keeping the text, and turns it into callbacks: committed
 * text goes to onCommitText, deletions to onDelete, and Enter or editor actions to onEnter. The
 * input connection's buffer is emptied after each commit, so it holds at most uncommitted
 * composing text. showKeyboard focuses the view and raises the keyboard.
 */
package com.valtanex.app.ui.components

import android.content.Context
import android.text.InputType
import android.text.Selection
import android.text.SpannableStringBuilder
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager

internal class RemoteTextInputView(context: Context) : View(context) {
    var onCommitText: (String) -> Unit = {}
    var onDelete: () -> Unit = {}
    var onEnter: () -> Unit = {}

    init {
        isFocusable = true
        isFocusableInTouchMode = true
    }

    /**
     * Returning true lets the input method treat this plain view as a text editor, so it attaches
     * and shows a keyboard.
     */
    override fun onCheckIsTextEditor(): Boolean = true

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            InputType.TYPE_TEXT_FLAG_MULTI_LINE
        outAttrs.imeOptions = EditorInfo.IME_ACTION_NONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI
        return object : BaseInputConnection(this, false) {
            private val inputBuffer = SpannableStringBuilder()

            override fun getEditable(): SpannableStringBuilder = inputBuffer

            override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
                val content = text?.toString().orEmpty()
                // The base commit runs first so its result is returned. The buffer is then cleared
                // so it never accumulates text that was already sent.
                val result = super.commitText(text, newCursorPosition)
                if (content.isNotEmpty()) {
                    onCommitText(content)
                }
                inputBuffer.clear()
                Selection.setSelection(inputBuffer, 0)
                return result
            }

            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                if (inputBuffer.isNotEmpty()) {
                    // While composing text is in the buffer, deletions edit it locally instead of
                    // reaching the remote side.
                    return super.deleteSurroundingText(beforeLength, afterLength)
                }
                // Nothing buffered locally: forward each deletion to the remote side
                repeat(beforeLength.coerceAtLeast(1)) {
                    onDelete()
                }
                return true
            }

            override fun sendKeyEvent(event: KeyEvent): Boolean {
                // Only key-down events are acted on, and key-up is swallowed, so one press
                // triggers one callback.
                if (event.action != KeyEvent.ACTION_DOWN) return true
                when (event.keyCode) {
                    KeyEvent.KEYCODE_ENTER -> onEnter()
                    KeyEvent.KEYCODE_DEL -> onDelete()
                }
                return true
            }

            override fun performEditorAction(actionCode: Int): Boolean {
                onEnter()
                return true
            }
        }
    }

    fun showKeyboard() {
        requestFocus()
        // Posting defers restart and show until after focus is taken, so the manager targets this
        // view.
        post {
            val manager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            manager?.restartInput(this)
            manager?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
        }
    }
}
