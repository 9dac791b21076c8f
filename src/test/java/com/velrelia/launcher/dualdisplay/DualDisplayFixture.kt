package com.velrelia.launcher.dualdisplay

import android.app.Activity
import android.os.Looper
import android.view.Display
import com.velrelia.launcher.LauncherHarness
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDisplayManager
import java.lang.reflect.Modifier
import java.time.Duration

/**
 * What the dual-display tests share. Robolectric keeps one class loader for all tests, so the
 * process-wide objects are put back to a new process's state before each test.
 */
internal object DualDisplayFixture {
    fun newProcess() {
        for (type in listOf(DualDisplayCoordinator::class.java, SecondarySurface::class.java, ActivityPlacement::class.java, SecondaryHomeActivity::class.java)) {
            for (field in type.declaredFields) {
                if (!Modifier.isStatic(field.modifiers) || field.name == "INSTANCE" || field.name == "Companion") continue
                field.isAccessible = true
                val value = field.get(null)
                when {
                    value is MutableCollection<*> -> value.clear()
                    value is MutableMap<*, *> -> value.clear()
                    Modifier.isFinal(field.modifiers) -> Unit
                    field.type == Boolean::class.javaPrimitiveType -> field.setBoolean(null, false)
                    !field.type.isPrimitive -> field.set(null, null)
                }
            }
        }
    }

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the main looper's clock run until a message matches. */
    fun LauncherHarness.awaitAdvancing(match: (JSONObject) -> Boolean): JSONObject {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idleFor(16)
            messages().firstOrNull(match)?.let { return it }
            Thread.sleep(2)
        }
        throw AssertionError("no matching message")
    }

    /** Adds a second display that can show a presentation, as a monitor or a second panel. */
    fun addPanel(qualifiers: String = "w200dp-h300dp"): Int {
        val id = ShadowDisplayManager.addDisplay(qualifiers)
        shadowOf(DualDisplayCoordinator.displayManager.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION)
        shadowOf(Looper.getMainLooper()).idle()
        return id
    }

    /** Starts, with its launch options, the next screen that [from] asked Android to start and [type] can show. */
    fun <T : Activity> startNext(from: Activity, type: Class<T>): ActivityController<T> {
        while (true) {
            val started = shadowOf(from).nextStartedActivityForResult ?: throw AssertionError("${type.simpleName} was not started")
            val component = started.intent.component?.className ?: type.name
            if (component == type.name) return Robolectric.buildActivity(type, started.intent, started.options).setup()
        }
    }

    fun JSONObject.routing(): JSONObject = getJSONObject("data").let { if (it.has("routing")) it.getJSONObject("routing") else it }
}
