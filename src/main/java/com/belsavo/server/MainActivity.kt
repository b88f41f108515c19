/*
 * Runs the phone-side control screen. Buttons start or stop ServerService, save the login password
 * and subtitle token through AuthConfig and SubtitleConfig, and add or remove shared folders
 * through DirConfig. A main-thread ticker is posted in onResume and removed in onPause. While the
 * screen is visible it polls ServerService.state and ClientTracker every second, so the status
 * chip, listen address and device list follow the server. Each editing action writes the config
 * first and then rebuilds its hint or list from the stored values, so the screen shows what was
 * saved rather than what was typed.
 */
package com.belsavo.server

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.DocumentsContract
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.belsavo.server.databinding.ActivityMainBinding
import com.belsavo.server.databinding.ItemClientBinding
import com.belsavo.server.databinding.ItemDirBinding
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 主界面：口令、共享文件夹、在线字幕 Token，启动/停止服务，显示地址与已连接设备。
 */
class MainActivity : Activity() {

    /**
     * Assigned in onCreate, which always runs before onResume posts the ticker that reads it.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Bound to the main looper, so the ticker and every view update it triggers run on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Only used from refreshClients, which only runs on the main thread, so the shared formatter
     * is never used concurrently.
     */
    private val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.US)

    /** 界面显示期间约每秒刷新一次状态与设备列表 */
    private val ticker = object : Runnable {
        override fun run() {
            // One snapshot feeds both refreshes, so the chip colour and the device list come from
            // the same client list.
            val clients = ClientTracker.snapshot()
            refreshStatus(clients)
            refreshClients(clients)
            // The runnable re-posts itself, so the one-second chain keeps running until onPause
            // removes it.
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnStart.setOnClickListener { startServer() }
        binding.btnStop.setOnClickListener {
            stopService(Intent(this, ServerService::class.java))
            // The ticker catches later state changes, because the service may not have reached
            // IDLE yet when this refresh runs.
            refreshStatus()
        }
        binding.btnCopyUrl.setOnClickListener {
            val cm = getSystemService(ClipboardManager::class.java)
            cm.setPrimaryClip(ClipData.newPlainText(getString(R.string.listen_label), binding.urlText.text))
            Toast.makeText(this, R.string.url_copied, Toast.LENGTH_SHORT).show()
        }
        // refreshStatus only fills the address while the field is empty, so this button is the way
        // to re-read the current URL while the server keeps running.
        binding.btnRefreshIp.setOnClickListener { binding.urlText.text = ServerService.url() }
        binding.btnSavePwd.setOnClickListener { savePassword() }
        binding.btnSubToken.setOnClickListener { editSubToken() }
        binding.btnAddDir.setOnClickListener {
            // The chosen tree comes back through onActivityResult under REQ_TREE.
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_TREE)
        }
        binding.btnAddPath.setOnClickListener { addPathDialog() }
        binding.btnPerm.setOnClickListener { requestStorage() }
        binding.btnBattery.setOnClickListener { requestBattery() }

        // The hints are built once here. After that, only the save, add and delete actions rebuild
        // them, not the ticker.
        refreshAuth()
        refreshSubs()
        refreshDirs()
    }

    override fun onResume() {
        super.onResume()
        // post rather than postDelayed, so the first refresh happens immediately on return to the
        // screen.
        handler.post(ticker)
    }

    override fun onPause() {
        // The callback must be removed, because the self-re-posting runnable would otherwise keep
        // running while the screen is hidden.
        handler.removeCallbacks(ticker)
        super.onPause()
    }

    private fun startServer() {
        // On Android 13+ the notification permission is requested, but the request is asynchronous
        // and the service is started below without waiting for the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFY)
        }
        val intent = Intent(this, ServerService::class.java)
        // API 26+ requires startForegroundService for this start; older versions use a plain
        // startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(intent) else startService(intent)
        refreshStatus()
    }

    // ==== 状态 ============================================

    private fun refreshStatus(clients: List<ConnectedClient> = ClientTracker.snapshot()) {
        val state = ServerService.state
        // A client only counts as playing while the server is RUNNING, so stale tracker entries
        // cannot colour the chip after a stop.
        val playing = state == ServerService.State.RUNNING && clients.any { it.playing }
        binding.statusText.setText(
            when (state) {
                ServerService.State.IDLE -> R.string.status_idle
                ServerService.State.STARTING -> R.string.status_starting
                ServerService.State.RUNNING -> R.string.status_running
            },
        )
        // The chip takes the first matching case: playing, then running, then idle. STARTING
        // therefore gets the idle chip, while the dot below already shows as running.
        binding.statusChip.setBackgroundResource(
            when {
                playing -> R.drawable.bg_chip_playing
                state == ServerService.State.RUNNING -> R.drawable.bg_chip_running
                else -> R.drawable.bg_chip_idle
            },
        )
        binding.statusDot.setBackgroundResource(
            if (state == ServerService.State.IDLE) R.drawable.dot_idle else R.drawable.dot_running,
        )
        val running = state == ServerService.State.RUNNING
        // The address box is visible only in RUNNING.
        binding.listenBox.visibility = if (running) View.VISIBLE else View.GONE
        if (running && binding.urlText.text.isNullOrEmpty()) binding.urlText.text = ServerService.url()
        // Clearing the text when not running makes the next RUNNING tick fetch a fresh URL, since
        // the line above only fills an empty field.
        if (!running) binding.urlText.text = ""
    }

    private fun refreshClients(clients: List<ConnectedClient>) {
        binding.clientCount.text = "${clients.size} 台设备"
        // The list is rebuilt from scratch on every tick, with one inflated row per client.
        binding.clientList.removeAllViews()
        clients.forEach { c ->
            val row = ItemClientBinding.inflate(layoutInflater, binding.clientList, true)
            row.clientIp.text = c.ip
            row.clientMeta.text = "${c.userAgent} · 最后活动 ${timeFmt.format(Date(c.lastSeenMs))}"
            row.clientPath.text = c.lastPath
            row.clientState.text = if (c.playing) "播放中" else "空闲"
        }
        binding.clientHint.visibility = if (clients.isEmpty()) View.VISIBLE else View.GONE
    }

    // ==== 口令与字幕 ======================================

    private fun savePassword() {
        try {
            // Null text becomes an empty string and validation is left to AuthConfig. Its
            // IllegalArgumentException message is shown as the field error, and the input is
            // cleared only on success so a rejected entry stays editable.
            AuthConfig.setPassword(this, binding.passwordInput.text?.toString().orEmpty())
            binding.passwordLayout.error = null
            binding.passwordInput.setText("")
            Toast.makeText(this, "口令已保存", Toast.LENGTH_SHORT).show()
        } catch (e: IllegalArgumentException) {
            binding.passwordLayout.error = e.message
        }
        // The hint is refreshed after both success and failure.
        refreshAuth()
    }

    private fun refreshAuth() {
        binding.authHint.text = if (AuthConfig.isPasswordSet(this)) {
            "已设置口令：车机登录后即可访问"
        } else {
            "尚未设置口令：在设置之前所有请求都会被拒绝"
        }
    }

    private fun editSubToken() {
        val input = EditText(this).apply {
            hint = "ASSRT Token"
            // The dialog is pre-filled with the stored token, so pressing save without edits keeps
            // it.
            setText(SubtitleConfig.assrtToken(this@MainActivity))
        }
        AlertDialog.Builder(this)
            .setTitle("在线字幕 Token")
            .setView(input)
            .setPositiveButton("保存") { _, _ ->
                SubtitleConfig.setAssrtToken(this, input.text.toString())
                refreshSubs()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun refreshSubs() {
        binding.subHint.text = if (SubtitleConfig.isConfigured(this)) "在线字幕已配置" else "在线字幕未配置"
    }

    // ==== 文件夹 ==========================================

    private fun addPathDialog() {
        // The form is built in code. "Include subfolders" starts checked and "create if missing"
        // starts unchecked.
        val path = EditText(this).apply { hint = "目录路径，如 /sdcard/Movies" }
        val id = EditText(this).apply { hint = "ID（可选）" }
        val recursive = CheckBox(this).apply {
            text = "包含子目录"
            isChecked = true
        }
        val create = CheckBox(this).apply { text = "不存在时创建" }
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            listOf(path, id, recursive, create).forEach { addView(it) }
        }
        // An empty ID field is passed as an empty string, while the folder picker passes null.
        AlertDialog.Builder(this)
            .setTitle("按路径添加文件夹")
            .setView(form)
            .setPositiveButton("添加") { _, _ ->
                addDir(path.text.toString(), id.text.toString(), recursive.isChecked, create.isChecked)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun addDir(path: String, id: String?, recursive: Boolean, create: Boolean) {
        try {
            // DirConfig.add reports rejected input as IllegalArgumentException, whose message
            // becomes a long toast. The list is refreshed in both cases.
            val dir = DirConfig.add(this, path, id, recursive, create)
            Toast.makeText(this, "已添加: ${dir.id}", Toast.LENGTH_SHORT).show()
        } catch (e: IllegalArgumentException) {
            Toast.makeText(this, e.message, Toast.LENGTH_LONG).show()
        }
        refreshDirs()
    }

    private fun refreshDirs() {
        val dirs = DirConfig.list(this)
        binding.dirList.removeAllViews()
        dirs.forEach { d ->
            val row = ItemDirBinding.inflate(layoutInflater, binding.dirList, true)
            // Non-recursive folders get a suffix on their label.
            row.dirId.text = if (d.recursive) d.id else "${d.id}（不含子目录）"
            row.dirPath.text = d.path
            // Each row captures its own folder id. After removal the whole list is rebuilt from
            // DirConfig.
            row.dirDelete.setOnClickListener {
                DirConfig.remove(this, d.id)
                refreshDirs()
            }
        }
        binding.dirHint.visibility = if (dirs.isEmpty()) View.VISIBLE else View.GONE
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and cancelled picks are ignored.
        if (requestCode != REQ_TREE || resultCode != RESULT_OK) return
        val uri = data?.data ?: return
        // 内部存储的目录树 "primary:Movies" 对应 /storage/emulated/0/Movies
        val docId = DocumentsContract.getTreeDocumentId(uri)
        // Only the primary volume can be mapped to a filesystem path; trees on any other volume
        // are rejected.
        if (!docId.startsWith("primary:")) {
            Toast.makeText(this, "仅支持内部存储中的文件夹", Toast.LENGTH_LONG).show()
            return
        }
        // For example, "primary:Movies/Kids" becomes the external storage directory plus
        // "Movies/Kids".
        val path = File(Environment.getExternalStorageDirectory(), docId.removePrefix("primary:")).absolutePath
        // Picked folders are always added recursively and never created.
        addDir(path, null, recursive = true, create = false)
    }

    // ==== 系统权限 ========================================

    private fun requestStorage() {
        // Android 11+ sends the user to the all-files-access settings screen. Older versions ask
        // for the READ_EXTERNAL_STORAGE runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                Toast.makeText(this, "已获得全部文件访问权限", Toast.LENGTH_SHORT).show()
            } else {
                startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:$packageName")))
            }
        } else {
            requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQ_STORAGE)
        }
    }

    private fun requestBattery() {
        val pm = getSystemService(PowerManager::class.java)
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            Toast.makeText(this, "已忽略电池优化", Toast.LENGTH_SHORT).show()
            return
        }
        // This opens the system prompt to exempt this package from battery optimisation.
        startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
    }

    companion object {
        /**
         * These distinct codes keep folder-picker, notification and storage results apart.
         */
        private const val REQ_TREE = 1
        private const val REQ_NOTIFY = 2
        private const val REQ_STORAGE = 3
    }
}
