package com.obnovan.android.host

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * Starts the app under Robolectric and plays the Dart side from a calls file:
 * `mvn test -Dtest=Launcher -Dcalls=examples/calls.json`. The file is a JSON array of
 * {"method": …, "args": {…}}; a call that opens a player may also give "keys" and "runMs", how long
 * the player runs before its result goes back to MainActivity. Each entry of "keys", in order, is a
 * key to press in the player, a number (milliseconds to run it) or a call {"method", "args"} sent
 * over the channel while it is open.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun run() {
        val calls = JSONArray(File(System.getProperty("calls") ?: error("-Dcalls=<file> is needed")).readText())
        val dart = DartSide()
        for (i in 0 until calls.length()) send(dart, calls.getJSONObject(i))
    }

    private fun send(dart: DartSide, call: JSONObject) {
        val method = call.getString("method")
        val args = toMap(call.optJSONObject("args") ?: JSONObject())
        println(">> $method $args")
        val reply = if (!method.startsWith("launch")) dart.call(method, args) else {
            val player = dart.launch(method, args)
            println("   opened ${player.activity.javaClass.simpleName}")
            val keys = call.optJSONArray("keys") ?: JSONArray()
            for (k in 0 until keys.length()) when (val key = keys.get(k)) {
                is Number -> player.run(key.toLong())
                is JSONObject -> send(dart, key)
                else -> player.press(key.toString())
            }
            player.run(call.optLong("runMs", 1000))
            player.handBack()
        }
        println("<< $method: $reply")
    }

    private fun toMap(o: JSONObject): Map<String, Any?> =
        o.keys().asSequence().associateWith { k -> o.get(k).takeUnless { it == JSONObject.NULL } }
}
