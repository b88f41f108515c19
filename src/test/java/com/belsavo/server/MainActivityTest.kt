package com.belsavo.server

import android.app.Activity
import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.Notification
import android.content.ClipboardManager
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val activity: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val screen get() = activity.get()
    private var service: ServiceController<ServerService>? = null

    @After
    fun tearDown() {
        service?.destroy()
    }

    private fun <T : View> find(id: Int): T = screen.findViewById(id)

    private fun tick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))

    /** Taps btnStart, then lets the system run the service that the tap asked for. */
    private fun startThroughButton() {
        find<View>(R.id.btnStart).performClick()
        val intent = shadowOf(app).nextStartedService
        assertEquals(ServerService::class.java.name, intent.component!!.className)
        service = Robolectric.buildService(ServerService::class.java, intent).create().startCommand(0, 0)
        tick()
    }

    private fun http(path: String, form: String? = null): Pair<Int, String> {
        val c = URL("http://127.0.0.1:${ServerService.PORT}$path").openConnection() as HttpURLConnection
        if (form != null) {
            c.doOutput = true
            c.outputStream.use { it.write(form.toByteArray()) }
        }
        val stream = if (c.responseCode >= 400) c.errorStream else c.inputStream
        return c.responseCode to stream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    @Test
    fun startAndStopThroughTheButtons() {
        assertEquals(app.getString(R.string.status_idle), find<TextView>(R.id.statusText).text.toString())
        startThroughButton()
        assertEquals(ServerService.State.RUNNING, ServerService.state)
        assertEquals(app.getString(R.string.status_running), find<TextView>(R.id.statusText).text.toString())
        assertEquals(R.drawable.bg_chip_running, shadowOf(find<View>(R.id.statusChip).background).createdFromResId)
        assertEquals(View.VISIBLE, find<View>(R.id.listenBox).visibility)
        assertTrue(find<TextView>(R.id.urlText).text.toString().matches(Regex("http://[0-9.]+:8080/")))
        assertEquals(401, http("/api/status").first)

        find<View>(R.id.btnStop).performClick()
        assertEquals(ServerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service!!.destroy()
        service = null
        tick()
        assertEquals(ServerService.State.IDLE, ServerService.state)
        assertEquals(app.getString(R.string.status_idle), find<TextView>(R.id.statusText).text.toString())
        assertEquals(R.drawable.bg_chip_idle, shadowOf(find<View>(R.id.statusChip).background).createdFromResId)
        assertTrue(runCatching { http("/api/status") }.exceptionOrNull() is ConnectException)
    }

    @Test
    fun passwordIsSavedAndAShortOneRefused() {
        val input = find<EditText>(R.id.passwordInput)
        val layout = find<com.google.android.material.textfield.TextInputLayout>(R.id.passwordLayout)
        input.setText("12")
        find<View>(R.id.btnSavePwd).performClick()
        assertEquals("口令至少 4 位", layout.error.toString())
        assertTrue(!AuthConfig.isPasswordSet(app))

        input.setText("car-2024")
        find<View>(R.id.btnSavePwd).performClick()
        assertNull(layout.error)
        assertTrue(AuthConfig.verifyPassword(app, "car-2024"))
        assertTrue(find<TextView>(R.id.authHint).text.startsWith("已设置口令"))
    }

    @Test
    fun folderAddedThroughDialogShowsAsRowAndDeletes() {
        val dir = tmp.newFolder("Movies")
        find<View>(R.id.btnAddPath).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val fields = TestMedia.views(dialog.window!!.decorView)
        val (path, id) = fields.filterIsInstance<EditText>()
        path.setText(dir.absolutePath)
        id.setText("films")
        assertTrue(fields.filterIsInstance<CheckBox>().first().isChecked)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val list = find<ViewGroup>(R.id.dirList)
        assertEquals(1, list.childCount)
        assertEquals("films", list.getChildAt(0).findViewById<TextView>(R.id.dirId).text.toString())
        assertEquals(dir.absolutePath, list.getChildAt(0).findViewById<TextView>(R.id.dirPath).text.toString())
        assertEquals(View.GONE, find<View>(R.id.dirHint).visibility)

        // a second folder under the same id is refused with DirConfig's message
        find<View>(R.id.btnAddPath).performClick()
        val again = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        TestMedia.views(again.window!!.decorView).filterIsInstance<EditText>().let { (p, i) -> p.setText(dir.absolutePath); i.setText("films") }
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("id 已存在: films", ShadowToast.getTextOfLatestToast())

        list.getChildAt(0).findViewById<View>(R.id.dirDelete).performClick()
        assertEquals(0, list.childCount)
        assertEquals(View.VISIBLE, find<View>(R.id.dirHint).visibility)
        assertTrue(DirConfig.list(app).isEmpty())
    }

    @Test
    fun clientRequestShowsAsRow() {
        AuthConfig.setPassword(app, "car-2024")
        startThroughButton()
        assertEquals(View.VISIBLE, find<View>(R.id.clientHint).visibility)
        val token = JSONObject(http("/api/login", "password=car-2024").second).getString("token")
        assertEquals(200, http("/api/dirs?token=$token").first)
        tick()
        val list = find<ViewGroup>(R.id.clientList)
        assertEquals(1, list.childCount)
        assertEquals("127.0.0.1", list.getChildAt(0).findViewById<TextView>(R.id.clientIp).text.toString())
        assertEquals("/api/dirs", list.getChildAt(0).findViewById<TextView>(R.id.clientPath).text.toString())
        assertEquals("空闲", list.getChildAt(0).findViewById<TextView>(R.id.clientState).text.toString())
        assertEquals(View.GONE, find<View>(R.id.clientHint).visibility)
    }

    @Test
    fun copyButtonPutsUrlOnClipboard() {
        startThroughButton()
        find<View>(R.id.btnCopyUrl).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals(find<TextView>(R.id.urlText).text.toString(), clip.getItemAt(0).text.toString())
        assertEquals(app.getString(R.string.url_copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun subtitleTokenDialogSetsTheHint() {
        fun saveToken(token: String) {
            find<View>(R.id.btnSubToken).performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            TestMedia.views(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText(token)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        val hint = find<TextView>(R.id.subHint)
        assertEquals("在线字幕未配置", hint.text.toString())
        saveToken(" 0123456789abcdef ")
        assertEquals("0123456789abcdef", SubtitleConfig.assrtToken(app))
        assertEquals("在线字幕已配置", hint.text.toString())
        // 15 characters once trimmed: SubtitleConfig counts it as not set
        saveToken(" 0123456789abcde ")
        assertEquals("在线字幕未配置", hint.text.toString())
    }

    @Test
    fun folderPickerAddsPrimaryStorageTreesOnly() {
        fun pick(docId: String) {
            find<View>(R.id.btnAddDir).performClick()
            val request = shadowOf(screen).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.action)
            val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", docId)
            shadowOf(screen).receiveResult(request, Activity.RESULT_OK, Intent().setData(tree))
        }
        val list = find<ViewGroup>(R.id.dirList)
        pick("1A2B-3C4D:Movies")
        assertEquals("仅支持内部存储中的文件夹", ShadowToast.getTextOfLatestToast())
        assertEquals(0, list.childCount)

        val folder = File(Environment.getExternalStorageDirectory(), "SomeFolder").apply { mkdirs() }
        pick("primary:SomeFolder")
        assertEquals(1, list.childCount)
        assertEquals(folder.absolutePath, list.getChildAt(0).findViewById<TextView>(R.id.dirPath).text.toString())
    }

    @Test
    fun permissionButtonsOpenSettingsUntilGranted() {
        ShadowEnvironment.addExternalDir("emulated")
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        val allFiles = AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE
        ops.setMode(allFiles, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        find<View>(R.id.btnPerm).performClick()
        val storage = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, storage.action)
        assertEquals("package:${app.packageName}", storage.dataString)
        find<View>(R.id.btnBattery).performClick()
        val battery = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.action)
        assertEquals("package:${app.packageName}", battery.dataString)

        ops.setMode(allFiles, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        find<View>(R.id.btnPerm).performClick()
        assertEquals("已获得全部文件访问权限", ShadowToast.getTextOfLatestToast())
        find<View>(R.id.btnBattery).performClick()
        assertEquals("已忽略电池优化", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun serviceShowsNotificationAndSweepsCacheEveryPeriod() {
        val hlsCache = File(app.cacheDir, "hls")
        fun idleSession(name: String) = File(hlsCache, name).apply {
            mkdirs()
            setLastModified(System.currentTimeMillis() - TranscodeCacheJanitor.MAX_IDLE_MS - 60_000)
        }
        fun assertSwept(dir: File) {
            repeat(100) { if (dir.exists()) Thread.sleep(50) }
            assertTrue(dir.name, !dir.exists())
        }
        // the janitor skips a run within 15 s of the last by the wall clock, which the looper does not move
        val lastRun = TranscodeCacheJanitor::class.java.getDeclaredField("lastRunMs").apply { isAccessible = true }
        fun forgetLastRun() = (lastRun.get(null) as AtomicLong).set(0L)

        val atStart = idleSession("s1")
        forgetLastRun()
        startThroughButton()
        val note = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.notification_title), note.extras.getString(Notification.EXTRA_TITLE))
        val url = find<TextView>(R.id.urlText).text.toString()
        assertEquals(app.getString(R.string.notification_text, url), note.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(R.drawable.ic_stat_server, note.smallIcon.resId)
        assertSwept(atStart)

        val later = idleSession("s2")
        forgetLastRun()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TranscodeCacheJanitor.PERIOD_MS - 2000))
        Thread.sleep(300)
        assertTrue(later.exists())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertSwept(later)
    }
}
