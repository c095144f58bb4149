/*
 * Test helpers that run under Robolectric's paused main looper. startStubServer makes sure a local
 * HTTP server answers, waitFor polls a condition while advancing the looper's clock, and
 * AppLauncher uses both to bring the screen up and dump it. Background threads, such as a config
 * fetch, progress in real time. Work posted to the main looper runs only when the clock is
 * advanced, so each step that depends on either goes through waitFor.
 */
package com.valmeto.newapp

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.io.IOException
import java.net.Socket
import java.time.Duration

/** Starts stubs/server/StubServer.java on this machine unless something already serves its port. */
fun startStubServer(port: Int = 8765) {
    // A TCP connect that succeeds means a server is there. Any IOException, such as a refused
    // connection, counts as none.
    fun serving() = try { Socket("localhost", port).close(); true } catch (e: IOException) { false }
    if (serving()) return
    // Uses the java binary of the running JVM, which can run a single .java source file directly.
    // The path is relative to the working directory.
    val java = File(System.getProperty("java.home"), "bin/java").path
    val server = ProcessBuilder(java, "stubs/server/StubServer.java", "$port").inheritIO().start()
    // The child process ends with this JVM. A server that was already running is neither started
    // nor stopped here.
    Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
    // Polls up to 300 times, 100 ms apart, which is about 30 s before giving up.
    repeat(300) { if (serving()) return; Thread.sleep(100) }
    error("the stub server did not start")
}

/** Runs the main looper, and the clock, until the condition holds. */
fun waitFor(condition: () -> Boolean) {
    // Runs up to 250 rounds. The 20 ms sleep lets background threads progress, and idleFor runs
    // main-looper tasks due within the next 100 ms of its clock. The limit is therefore about 5 s
    // of real time and 25 s of looper time.
    repeat(250) {
        if (condition()) return
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
    error("timed out")
}

/**
 * Starts the app as its host would: the stub server, then App and MainActivity through their lifecycle.
 * With -Dusername=NAME it types the name, taps Connect, and allows the phone permission and the VPN, as a
 * user would.
 * Prints what the screen shows and saves it to target/screen.png. Not part of the test run: see README.md.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        startStubServer()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The tests take a visible snackbar as the sign that start-up is done.
        waitFor { activity.getSnackbar().visibility == View.VISIBLE }
        System.getProperty("username")?.let { name ->
            shadowOf(activity.application).grantPermissions(Manifest.permission.READ_PHONE_STATE)
            activity.findViewById<TextView>(R.id.edUsername).text = name
            activity.findViewById<View>(R.id.btnConnect).performClick()
            val consent = shadowOf(activity)
            // No consent result is preset, so Connect opens the VPN consent screen for a result.
            // RESULT_OK answers it as a user who allows.
            waitFor { consent.peekNextStartedActivityForResult() != null }
            consent.receiveResult(consent.nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
            // The expiry text is filled once the account lookup returns.
            waitFor { !activity.findViewById<TextView>(R.id.tvExpired).text.isNullOrEmpty() }
            // One more second of looper time lets posted work that is due, such as traffic
            // updates, run before the dump.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        val root = activity.window.decorView
        fun show(view: View) {
            if (view is TextView) println("${view.javaClass.simpleName}: ${view.text}")
            // Walks depth-first, so TextViews and their subclasses print in view-tree order.
            if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
        }
        show(root)
        // Width and height come from the layout done by setup(). In native graphics mode, draw
        // paints real pixels into the bitmap.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The target directory must already exist, or the stream fails to open. The quality value
        // is ignored for PNG, which is lossless.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/screen.png")
    }
}
