/*
 * Starts a local RoomServer, points the "server" preference at it and launches MainActivity under
 * Robolectric. It then lets the main looper run for a set number of seconds so that network
 * results reach the screen. Afterwards it prints the visible view tree with any text and writes a
 * PNG of the window. The "seconds" and "shot" system properties set the run time and the output
 * file.
 */
package com.lorlafen.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorlafen.server.RoomServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host, Robolectric: the room server stand-in on 127.0.0.1, the app's "server" preference
 * pointed at it, MainActivity launched as Android would. Not part of the suite (surefire excludes *Launcher).
 * Run: mvn -q test -Dtest=AppLauncher [-Dseconds=5] [-Dshot=target/launch.png]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test fun launch() {
        RoomServer().use { server ->
            val app = RuntimeEnvironment.getApplication()
            val base = server.start()
            app.getSharedPreferences("lorlafen", 0).edit().putString("server", base).commit()
            println("room server stand-in at $base")
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Defaults to 5 seconds.
            val end = System.currentTimeMillis() + 1000L * (System.getProperty("seconds") ?: "5").toLong()
            while (System.currentTimeMillis() < end) {
                // Robolectric's main looper only runs queued work when idled; the sleep gives the
                // server and IO threads time to answer.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(20)
            }
            // Hidden views are not printed, but their children are still visited and printed if
            // visible.
            fun dump(v: View, depth: Int) {
                val extra = if (v is TextView) " '${v.text}'" else ""
                if (v.visibility == View.VISIBLE) println("  ".repeat(depth) + v.javaClass.simpleName + extra)
                if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
            }
            val root = activity.window.decorView
            dump(root, 0)
            // The NATIVE graphics mode on the class lets the window draw real pixels into this
            // bitmap.
            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bmp))
            val out = File(System.getProperty("shot") ?: "target/launch.png")
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("wrote ${out.absolutePath}")
        }
    }
}
