package br.com.torrevia.iptv.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.input.InputManager
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Host side of a TV remote under Robolectric, doing what the system does on a device: keys come
 * from a registered D-pad device and go to the topmost window's ViewRootImpl, which gets window
 * focus first; after each key the main looper runs. It also reads the screen back, as texts with
 * the focused ones marked and as a PNG. No app logic lives here.
 */
class TvRemote {
    private val device: InputDevice = InputDevice.Builder().setId(REMOTE_ID).setName("TV remote").setExternal(true)
        .setSources(InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD).setKeyboardType(InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC).build()

    init {
        val inputManager = ApplicationProvider.getApplicationContext<Context>().getSystemService(InputManager::class.java)
        shadowOf(inputManager).addInputDevice(device)
    }

    /** Presses one remote key by its name: up, down, left, right, ok, back, guide or menu. */
    fun press(name: String) {
        val code = KEYS[name] ?: throw IllegalArgumentException("unknown key: $name")
        send(code, REMOTE_ID, InputDevice.SOURCE_DPAD or InputDevice.SOURCE_KEYBOARD, device)
    }

    /** Types [text] as the keys of the virtual keyboard. */
    fun type(text: String) {
        KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()).orEmpty()
            .filter { it.action == KeyEvent.ACTION_DOWN }
            .forEach { send(it.keyCode, KeyCharacterMap.VIRTUAL_KEYBOARD, InputDevice.SOURCE_KEYBOARD, null, it.metaState) }
    }

    /** Lets the main looper run [ms] of its time in short steps, while the app's network calls answer. */
    fun settle(ms: Long = 600) {
        repeat((ms / 50).toInt()) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    private fun send(code: Int, deviceId: Int, source: Int, from: InputDevice?, meta: Int = 0) {
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { action ->
            val root = focusTopmost()
            val now = SystemClock.uptimeMillis()
            val event = KeyEvent(now, now, action, code, 0, meta, deviceId, 0, 0, source)
            if (from != null) shadowOf(event).setDevice(from)
            root.dispatchInputEvent(event)
            ShadowLooper.idleMainLooper()
        }
        settle()
    }

    // Gives window focus to the topmost window, as a window manager does.
    private fun focusTopmost(): ViewRootImpl {
        val roots = roots()
        val top = roots.last()
        if (!top.view.hasWindowFocus()) {
            roots.filter { it !== top && it.view.hasWindowFocus() }.forEach { it.windowFocusChanged(false) }
            top.windowFocusChanged(true)
            ShadowLooper.idleMainLooper()
        }
        return top
    }

    /** The texts on screen, window by window, the focused ones marked with "▶". */
    fun screenText(): List<String> = roots().flatMap { root ->
        composeRoots(root.view).flatMap { texts(it.semanticsOwner.unmergedRootSemanticsNode, false) }
    }

    private fun texts(node: SemanticsNode, inFocus: Boolean): List<String> {
        val focused = inFocus || node.config.getOrNull(SemanticsProperties.Focused) == true
        val own = (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())
            .filter { it.isNotBlank() }.map { if (focused) "▶ $it" else "  $it" }
        return own + node.children.flatMap { texts(it, focused) }
    }

    private fun composeRoots(view: View): List<RootForTest> = when {
        view is RootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Draws every window, bottom first, into one PNG at [file]. */
    fun screenshot(file: File) {
        val roots = roots()
        val base = roots.first().view
        val bitmap = Bitmap.createBitmap(base.width.coerceAtLeast(1), base.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        roots.forEach { root ->
            val at = IntArray(2).also { root.view.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            root.view.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<ViewRootImpl> {
        val field = WindowManagerGlobal::class.java.getDeclaredField("mRoots").apply { isAccessible = true }
        return (field.get(WindowManagerGlobal.getInstance()) as List<ViewRootImpl>).filter { it.view != null }
    }

    companion object {
        const val REMOTE_ID = 7
        val KEYS = mapOf(
            "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN, "left" to KeyEvent.KEYCODE_DPAD_LEFT,
            "right" to KeyEvent.KEYCODE_DPAD_RIGHT, "ok" to KeyEvent.KEYCODE_DPAD_CENTER, "back" to KeyEvent.KEYCODE_BACK,
            "guide" to KeyEvent.KEYCODE_GUIDE, "menu" to KeyEvent.KEYCODE_MENU,
        )
    }
}
