/*
 * Runs the login screen: onCreate prefills the server, remember flag and saved password from
 * App.prefs, wires the buttons and the password field's Done key, then calls silentEnter before
 * the user acts. silentEnter, doLogin and doTest each run their work in lifecycleScope. The login
 * paths lock the form through setBusy and leave through goMain on success, or unlock it and show
 * an error on failure. applyServerField runs before a manual login or a connection test so the
 * request uses the typed server, and a changed server wipes the stored token.
 */
package com.evlalia.taqucompanion.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.lifecycle.lifecycleScope
import com.evlalia.taqucompanion.App
import com.evlalia.taqucompanion.R
import com.evlalia.taqucompanion.databinding.ActivityLoginBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 登录页：
 * - 服务器地址收进「高级」，可展开/收起；
 * - 已有有效 token → 直接进入；可静默登录时 → 自动重登直达首页，失败再露出手动登录提示。
 */
class LoginActivity : BaseActivity() {

    lateinit var b: ActivityLoginBinding
    /**
     * Manufacturer and model are joined and trimmed, so "Google" and "Pixel 7" give "Google Pixel
     * 7"; if both are empty the fallback label is used. It is sent with repo.login.
     */
    val device: String by lazy {
        val m = Build.MANUFACTURER?.trim().orEmpty()
        val md = Build.MODEL?.trim().orEmpty()
        "$m $md".trim().ifBlank { "Android 设备" }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(b.root)

        // 预填（密码仅在记住登录时回填）
        b.etServer.setText(App.prefs.serverUrl)
        b.cbRemember.isChecked = App.prefs.rememberMe
        if (App.prefs.rememberMe && App.prefs.savedPassword.isNotBlank()) {
            b.etPwd.setText(App.prefs.savedPassword)
        }

        b.btnAdvanced.setOnClickListener { toggleAdvanced() }
        b.btnLogin.setOnClickListener { doLogin() }
        b.btnTest.setOnClickListener { doTest() }
        b.etPwd.setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE) { doLogin(); true } else false
        }

        // Runs after prefill and listeners are set, so a failed silent attempt leaves a ready,
        // prefilled form.
        silentEnter()
    }

    private fun toggleAdvanced() {
        // Any state other than VISIBLE counts as closed, so the first click opens the box.
        val open = b.serverBox.visibility != View.VISIBLE
        b.serverBox.visibility = if (open) View.VISIBLE else View.GONE
        b.btnAdvanced.text = getString(if (open) R.string.login_advanced_hide else R.string.login_advanced)
    }

    /**
     * Text replaces the loading label only when non-null, so calls that unlock with a label reset
     * it for the next busy phase.
     */
    fun setBusy(busy: Boolean, text: String? = null) {
        b.loadingBox.visibility = if (busy) View.VISIBLE else View.GONE
        text?.let { b.tvLoading.text = it }
        b.btnLogin.isEnabled = !busy
        b.btnTest.isEnabled = !busy
        b.btnAdvanced.isEnabled = !busy
        b.etPwd.isEnabled = !busy
        b.cbRemember.isEnabled = !busy
    }

    /** 把输入框里的服务器地址落地（带变更才清 token）。 */
    private fun applyServerField() {
        val raw = b.etServer.text?.toString()?.trim().orEmpty()
        // Blank input leaves the stored server untouched.
        if (raw.isBlank()) return
        // Trailing slashes are stripped so "host/" and "host" compare equal and don't trigger a
        // token reset.
        val url = raw.trimEnd('/')
        // A token belongs to the old server, so clearing the token and its expiry forces a fresh
        // login.
        if (url != App.prefs.serverUrl) {
            App.prefs.serverUrl = url
            App.prefs.token = ""
            App.prefs.tokenExpireAt = 0L
        }
    }

    fun goMain() {
        // CLEAR_TASK with NEW_TASK empties the back stack, so Back from the main screen cannot
        // return here.
        startActivity(Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    /** 启动静默入口：token 有效 → 直进；否则可静默登录时 → 自动重登直进；否则露出手动登录提示。 */
    private fun silentEnter() {
        if (App.api.tokenValid()) {
            goMain()
            return
        }
        val canLogin = "673b650c8e320e273c3f9d93fbd8e4a5bfbdbf57346707aed9bca5dd3fa38297".isNotBlank() ||
            (App.prefs.rememberMe && App.prefs.savedPassword.isNotBlank())
        // With no way to log in silently, only the manual hint appears and the form stays enabled.
        if (!canLogin) {
            b.tvManualHint.visibility = View.VISIBLE
            return
        }
        setBusy(true, getString(R.string.login_logging_in))
        lifecycleScope.launch {
            val ok = App.repo.autoLogin()
            if (ok) goMain()
            else {
                setBusy(false, getString(R.string.loading))
                b.tvManualHint.visibility = View.VISIBLE
                Ui.toast(this@LoginActivity, getString(R.string.login_autofail))
            }
        }
    }

    private fun doLogin() {
        val pwd = b.etPwd.text?.toString().orEmpty()
        if (pwd.isBlank()) {
            // A blank password stops here, before any server or preference change.
            b.tilPwd.error = getString(R.string.login_need_pwd); return
        }
        b.tilPwd.error = null
        applyServerField()
        // The remember choice is stored before the request, so it persists even if login fails.
        App.prefs.rememberMe = b.cbRemember.isChecked
        setBusy(true, getString(R.string.login_logging_in))
        lifecycleScope.launch {
            val r = App.repo.login(pwd, device)
            if (r.ok) goMain()
            else {
                setBusy(false, getString(R.string.loading))
                // r.error may be null, which clears the field error while the toast falls back to
                // the generic failure text.
                b.tilPwd.error = r.error
                Ui.toast(this@LoginActivity, r.error ?: getString(R.string.login_fail_fmt, ""))
            }
        }
    }

    /** 测试连接：调用 health()，展示数据库状态与好友/短语数量。 */
    private fun doTest() {
        applyServerField()
        // Only the test button is locked during the test, so its label is saved to restore
        // afterwards.
        val originalLabel = b.btnTest.text
        b.btnTest.isEnabled = false
        b.btnTest.text = getString(R.string.login_testing)
        lifecycleScope.launch {
            // The health call runs on the IO dispatcher inside runCatching, so network errors
            // become a failed Result; the button and toast updates after it run back on the main
            // thread.
            val r = withContext(Dispatchers.IO) { runCatching { App.api.health() } }
            b.btnTest.isEnabled = true
            b.btnTest.text = originalLabel
            // Missing counts or keys default to 0, and the counts are shown only when the db flag
            // is true.
            r.fold(
                onSuccess = { h ->
                    val counts = h.optJSONObject("counts")
                    val friends = counts?.optInt("friends", 0) ?: 0
                    val quick = counts?.optInt("quick", 0) ?: 0
                    val dbOk = h.optBoolean("db", false)
                    val extra = if (dbOk) "好友 $friends · 短语 $quick" else getString(R.string.me_disconnected)
                    Ui.toast(this@LoginActivity, getString(R.string.login_ok_fmt, extra))
                },
                onFailure = { e ->
                    Ui.toast(this@LoginActivity, getString(R.string.login_fail_fmt, e.message ?: "未知错误"))
                },
            )
        }
    }
}
