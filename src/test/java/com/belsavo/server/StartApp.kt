/*
 * Runs the real UI through Robolectric, where clicks and main-looper tasks run on the test thread.
 * Robolectric only records a startService call, so the service is built by hand from the recorded
 * intent. The main looper is then pumped forever so the service's posted work keeps running.
 */
package com.belsavo.server

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * The start (see README): runs the app under Robolectric as a user would. It types the password and
 * the folder given on the command line into the main screen, taps btnStart, runs the service the tap
 * started, prints the address and keeps serving on port 8080 until stopped. Left out of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        // A missing system property throws IllegalStateException with this message before anything
        // starts.
        val password = System.getProperty("password") ?: error("缺少 -Dpassword=口令")
        val folder = System.getProperty("dir") ?: error("缺少 -Ddir=共享文件夹")
        val app = RuntimeEnvironment.getApplication()
        // This must run before the activity is built, so nativeLibraryDir already points at the
        // host ffmpeg links.
        TestMedia.linkFfmpeg(app)
        val main = shadowOf(Looper.getMainLooper())
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        screen.findViewById<EditText>(R.id.passwordInput).setText(password)
        screen.findViewById<View>(R.id.btnSavePwd).performClick()
        // Any error text left on the password layout after saving aborts the run with that text.
        screen.findViewById<TextInputLayout>(R.id.passwordLayout).error?.let { error(it) }

        screen.findViewById<View>(R.id.btnAddPath).performClick()
        // This is the dialog opened by btnAddPath; the cast gives access to getButton.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The folder goes into the first EditText found in the dialog's view tree.
        TestMedia.views(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(folder)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Running queued main-thread tasks here makes the toast exist before it is read.
        main.idle()
        println("文件夹: ${ShadowToast.getTextOfLatestToast()}")

        screen.findViewById<View>(R.id.btnStart).performClick()
        // nextStartedService takes the intent the tap recorded; the service receives flags 0 and
        // startId 0.
        Robolectric.buildService(ServerService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 0)
        // One simulated second lets the service's delayed work fill urlText before it is printed.
        main.idleFor(Duration.ofSeconds(1))
        println("BelsaVo Server: ${screen.findViewById<TextView>(R.id.urlText).text}（本机 http://127.0.0.1:${ServerService.PORT}/），Ctrl+C 停止")
        // The loop never exits. Each pass advances the looper clock 200 ms and sleeps 200 ms,
        // keeping scheduled tasks roughly on wall-clock time.
        while (true) {
            main.idleFor(Duration.ofMillis(200))
            Thread.sleep(200)
        }
    }
}
