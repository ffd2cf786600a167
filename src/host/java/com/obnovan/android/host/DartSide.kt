package com.obnovan.android.host

import android.app.Activity
import android.os.Looper
import android.view.KeyEvent
import com.obnovan.android.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** One answer to a channel call: a value, an error, or "not implemented". */
class Reply(
    val value: Any?,
    val errorCode: String? = null,
    val errorMessage: String? = null,
    val notImplemented: Boolean = false
) {
    override fun toString() = when {
        notImplemented -> "not implemented"
        errorCode != null -> "error $errorCode: $errorMessage"
        else -> "value $value"
    }
}

/**
 * The host's part of the Flutter side, under Robolectric: starts MainActivity, sends it method calls
 * over the channel as Dart would, and runs the players that it opens.
 */
class DartSide {
    val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    val main: MainActivity get() = controller.get()

    /** Sends the call and returns a getter of its reply, which stays null until the call is answered. */
    fun send(method: String, args: Map<String, Any?>): () -> Reply? {
        var reply: Reply? = null
        main.flutterEngine.dartExecutor.binaryMessenger.send(CHANNEL, MethodCall(method, args), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Reply(null, errorCode, errorMessage) }
            override fun notImplemented() { reply = Reply(null, notImplemented = true) }
        })
        return { reply }
    }

    /** Sends the call and waits, running the main looper, until it is answered (10 s at most). */
    fun call(method: String, args: Map<String, Any?> = emptyMap()): Reply = await(send(method, args))

    fun await(reply: () -> Reply?): Reply {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            reply()?.let { return it }
            Thread.sleep(10)
        }
        error("no reply")
    }

    /** Sends a call that opens a player, and starts that player from the intent MainActivity sent. */
    fun launch(method: String, args: Map<String, Any?> = emptyMap()): PlayerRun {
        val reply = send(method, args)
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(main).nextStartedActivityForResult ?: error("$method opened no player: ${reply()}")
        controller.pause()
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(started.intent.component!!.className) as Class<Activity>
        val player = Robolectric.buildActivity(type, started.intent).setup()
        controller.stop()
        return PlayerRun(this, player, started, reply)
    }

    companion object {
        const val CHANNEL = "samples.flutter.dev/device"
    }
}

/** A player opened by [DartSide.launch]. */
class PlayerRun(
    private val dart: DartSide,
    val controller: ActivityController<out Activity>,
    private val started: org.robolectric.shadows.ShadowActivity.IntentForResult,
    private val reply: () -> Reply?
) {
    val activity: Activity get() = controller.get()

    /** Presses each key (a KEYCODE_ name without its prefix), down then up, running the looper after each. */
    fun press(vararg keys: String) {
        for (key in keys) {
            val code = KeyEvent.keyCodeFromString("KEYCODE_$key")
            require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key $key" }
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Lets the main looper run for ms of its clock, in steps, with real time between them for other threads. */
    fun run(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(50L, left)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            Thread.sleep(5)
            left -= step
        }
    }

    /** Runs as [run] does until done() holds; fails after timeoutMs of real time. */
    fun runUntil(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            run(50)
        }
    }

    /** Closes the player as Android would, hands its result to MainActivity and returns the launch call's reply. */
    fun handBack(): Reply {
        val shadow = shadowOf(activity)
        controller.pause()
        dart.controller.restart()
        shadowOf(dart.main).receiveResult(started.intent, shadow.resultCode, shadow.resultIntent)
        dart.controller.resume()
        controller.stop().destroy()
        return dart.await(reply)
    }

    fun back(): Reply {
        press("BACK")
        return handBack()
    }
}
