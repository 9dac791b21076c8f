package com.velrelia.launcher.dualdisplay

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowInsets
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import app.launcher.diagnosticlog.DiagnosticTrail
import com.getcapacitor.Bridge

/**
 * Shows the soft keyboard for the bridge's WebView, either directly on its own
 * window or through a hidden proxy field placed on the other display's window.
 */
class KeyboardRelay(
    private val activity: AppCompatActivity,
    private val bridge: Bridge,
    private val listener: Listener,
) {

    interface Listener {
        /** Called when the proxy field's text or selection changes. */
        fun onRelayedText(text: String, selectionStart: Int, selectionEnd: Int)

        /** Called when the proxy field reports an editor action or a key press. */
        fun onRelayedDone()
    }

    /**
     * The wire values appear in DiagnosticTrail records.
     */
    enum class Mode(val wire: String) {
        DIRECT("direct"),
        RELAY("relay"),
        NONE("none"),
    }

    /**
     * Invisible 1x1 field that receives keyboard input on another window and
     * forwards its text and selection to the listener.
     */
    class ProxyEditor(
        val window: Window,
        text: String,
        start: Int,
        end: Int,
        private val listener: Listener,
    ) : EditText(window.context) {

        /** False until the initial text and selection are set. */
        private var live = false

        init {
            setBackgroundColor(Color.TRANSPARENT)
            alpha = 0f
            isFocusable = true
            isFocusableInTouchMode = true
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // Keeps the IME from switching to a fullscreen extracted-text editor over the hidden
            // field.
            imeOptions = EditorInfo.IME_ACTION_DONE or
                    EditorInfo.IME_FLAG_NO_FULLSCREEN or
                    EditorInfo.IME_FLAG_NO_EXTRACT_UI

            setText(text)
            // Relaying starts only after the initial text and selection are in place.
            setSelection(start.coerceIn(0, text.length), end.coerceIn(0, text.length))
            live = true

            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

                override fun afterTextChanged(s: Editable?) {
                    relay()
                }
            })

            // Any key-down event, as well as DONE, counts as done. The action is always consumed.
            setOnEditorActionListener { _, actionId, event ->
                val enter = event?.action == KeyEvent.ACTION_DOWN
                if (actionId == EditorInfo.IME_ACTION_DONE || enter) {
                    listener.onRelayedDone()
                }
                true
            }
        }

        private fun relay() {
            // This check must stay before any use of listener. If the EditText constructor
            // triggers onSelectionChanged, listener is not yet assigned at that point.
            if (!live) return
            val content = text?.toString().orEmpty()
            listener.onRelayedText(content, selectionStart, selectionEnd)
        }

        public override fun onSelectionChanged(selStart: Int, selEnd: Int) {
            super.onSelectionChanged(selStart, selEnd)
            relay()
        }
    }

    private var proxy: ProxyEditor? = null

    /** Raised by each show() and hide(), so the delayed check of an earlier show() can tell it was superseded. */
    private var showGeneration = 0

    private fun name(window: Window): String = when {
        window == activity.window -> "activity"
        else -> "secondary-task"
    }

    private fun inputMethodManager(window: Window): InputMethodManager {
        // Use the context of the display the window is shown on.
        val context = window.decorView.display?.let(activity::createDisplayContext) ?: window.context
        return context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    private fun imeVisible(window: Window): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            window.decorView.rootWindowInsets?.isVisible(WindowInsets.Type.ime()) == true

    private fun keyboardShown(
        own: Window,
        secondary: Window?,
        reported: Boolean,
    ): Boolean {
        // Below Android R the IME inset type does not exist, so the showSoftInput return value is
        // used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return reported
        return imeVisible(own) || (secondary != null && imeVisible(secondary))
    }

    private fun contentRoot(window: Window): ViewGroup? {
        val decor = window.findViewById<ViewGroup>(android.R.id.content) ?: return null
        // Null when the content view has no children or its first child is not a ViewGroup.
        return decor.getChildAt(0) as? ViewGroup
    }

    fun show(
        text: String,
        selectionStart: Int,
        selectionEnd: Int,
        onResult: (Mode) -> Unit,
    ) {
        // Drops any earlier proxy first, so two proxies never compete for focus and the old one
        // stops relaying.
        dismissProxy()
        val generation = ++showGeneration

        val own = SecondarySurface.windowOf(bridge) ?: activity.window
        // The other window is the secondary surface when the WebView sits on the activity window,
        // and the activity window otherwise; it may be null.
        val secondary = when (own) {
            activity.window -> SecondarySurface.secondaryWindow()
            else -> activity.window
        }
        val ownServes = inputMethodManager(own).isActive(bridge.webView)
        // Only checked when the own window's input method manager is not serving the WebView, so
        // at most one of the two flags is true.
        val secondaryServes = secondary != null &&
            !ownServes &&
            inputMethodManager(secondary).isActive()

        val useSecondary = secondary != null && secondaryServes
        // Relay through the other window only when it holds the active input connection.
        val shown = if (useSecondary) relay(secondary, text, selectionStart, selectionEnd) else direct(own)
        val mode = if (useSecondary) Mode.RELAY else Mode.DIRECT

        // After VERIFY_MS (120 ms) the IME insets are checked. If the keyboard is not up, the
        // opposite path is tried once and onResult receives NONE if that also fails, or at once
        // when a later show() or hide() has taken over the proxy and the keyboard.
        Handler(Looper.getMainLooper()).postDelayed({
            if (keyboardShown(own, secondary, shown)) {
                DiagnosticTrail.record(
                    "dual_display_keyboard",
                    "mode=${mode.wire} own=${name(own)} ownServes=$ownServes otherServes=$secondaryServes reported=$shown",
                )
                onResult(mode)
                return@postDelayed
            }
            if (generation != showGeneration) {
                onResult(Mode.NONE)
                return@postDelayed
            }

            // Removes the proxy left by a failed relay before the direct retry.
            dismissProxy()
            val (retryShown, retryMode) = if (useSecondary) {
                direct(own) to Mode.DIRECT
            } else if (secondary != null) {
                relay(secondary, text, selectionStart, selectionEnd) to Mode.RELAY
            } else {
                false to Mode.NONE
            }
            val final = if (retryShown) retryMode else Mode.NONE
            DiagnosticTrail.record(
                "dual_display_keyboard",
                "mode=${final.wire} own=${name(own)} ownServes=$ownServes otherServes=$secondaryServes reported=$shown retried=${retryMode.wire} second=$retryShown",
            )
            onResult(final)
        }, VERIFY_MS)
    }

    fun hide() {
        showGeneration++
        dismissProxy()
        val surface = SecondarySurface.windowOf(bridge) ?: activity.window
        val token = bridge.webView.windowToken ?: surface.decorView.windowToken ?: return
        inputMethodManager(surface).hideSoftInputFromWindow(token, 0)
    }

    /**
     * Unlike dismissProxy, this neither hides the IME nor moves focus back to the parent.
     */
    fun release() {
        // Detaches the proxy without hiding the keyboard.
        val current = proxy ?: return
        proxy = null
        (current.parent as? ViewGroup)?.removeView(current)
    }

    private fun relay(window: Window, text: String, start: Int, end: Int): Boolean {
        val parent = contentRoot(window) ?: return false
        val editor = ProxyEditor(window, text, start, end, listener)
        parent.addView(editor, ViewGroup.LayoutParams(1, 1))
        editor.requestFocus()
        val manager = inputMethodManager(window)
        val accepted = manager.showSoftInput(editor, 0)
        if (accepted) {
            proxy = editor
            return true
        }

        // The rejected editor is removed and focus goes back to the content root, so nothing
        // invisible is left holding focus.
        parent.removeView(editor)
        parent.requestFocus()
        return false
    }

    private fun direct(window: Window): Boolean {
        val webView = bridge.webView
        if (window == activity.window) {
            val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Prefers the view that currently has focus and falls back to the WebView when nothing
            // is focused.
            val target = activity.currentFocus ?: webView
            return manager.showSoftInput(target, 0)
        }

        webView.requestFocus()
        return inputMethodManager(window).showSoftInput(webView, 0)
    }

    private fun dismissProxy() {
        val current = proxy ?: return
        proxy = null
        // A detached editor has no token, so only its removal is done.
        val token = current.windowToken
        if (token != null) {
            inputMethodManager(current.window).hideSoftInputFromWindow(token, 0)
        }
        (current.parent as? ViewGroup)?.let { parent ->
            parent.removeView(current)
            parent.requestFocus()
        }
    }

    private companion object {
        const val VERIFY_MS = 120L
    }
}
