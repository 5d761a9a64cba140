/*
 * Shows one friend's detail screen, opened through the companion's intent() with the friend id and
 * an optional name as extras. onCreate wires the click handlers, then load() starts two
 * independent coroutine requests: one fills the header, note, type badge, stage, score and turns,
 * and the other fills the profile rows. The screen keeps its own copies of the note, person type,
 * score, profile and avatar URL, so each dialog or sheet opens with current values. Each save
 * callback writes the new value back into both the field and the views. Load failures go through
 * handle(), while avatar changes report the repository result's error in a toast.
 */
package com.evlalia.taqucompanion.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.evlalia.taqucompanion.App
import com.evlalia.taqucompanion.R
import com.evlalia.taqucompanion.data.ApiClient
import com.evlalia.taqucompanion.data.ApiException
import com.evlalia.taqucompanion.data.Friend
import com.evlalia.taqucompanion.data.Profile
import com.evlalia.taqucompanion.databinding.ActivityFriendDetailBinding
import com.evlalia.taqucompanion.ui.detail.ProfileEditDialog
import com.evlalia.taqucompanion.ui.friends.WealthDialog
import com.evlalia.taqucompanion.util.AvatarLoader
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 朋友详情页：头像、备注、人物类型、关系进展、信用值与资料字段；
 * 各项编辑都通过弹窗完成，保存后原地回填。
 */
class FriendDetailActivity : BaseActivity() {

    private lateinit var b: ActivityFriendDetailBinding
    /**
     * Every repository call and dialog is keyed by this id, and a blank value ends the screen
     * before anything is loaded.
     */
    private var fid = ""
    /**
     * Starts from the Intent extra and may be replaced by the server nickname or an edited
     * nickname; it is also the title passed to the dialogs and the name passed to AvatarLoader.
     */
    private var friendName = ""
    /**
     * Holds the last loaded or saved profile for the edit dialog; until the second request
     * returns, the dialog starts from this empty Profile.
     */
    private var profile = Profile("")
    /**
     * Stays 0 until renderRapport runs, so editing the score before the first load completes
     * starts from 0.
     */
    private var wealth = 0L
    private var noteText = ""
    private var personType = ""
    private var avatarUrl = ""

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts; a null Uri means the picker was dismissed, and nothing happens.
     */
    private val pickAvatar = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) uploadAvatar(uri) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityFriendDetailBinding.inflate(layoutInflater)
        setContentView(b.root)

        // orEmpty turns a missing extra into an empty string, which the blank check below catches.
        fid = intent.getStringExtra(EXTRA_ID).orEmpty()
        friendName = intent.getStringExtra(EXTRA_NAME).orEmpty()

        b.toolbar.title = friendName
        b.toolbar.setNavigationOnClickListener { finish() }

        b.btnNote.setOnClickListener { openNote() }
        b.btnProfile.setOnClickListener { openProfile() }
        b.avatarBox.setOnClickListener { openAvatarSheet() }
        // 点击信用分数 = 编辑信用分数
        b.tvScore.setOnClickListener { editWealth() }

        // The listeners are already attached, but finishing here skips load(), so no request is
        // ever sent with an empty id.
        if (fid.isBlank()) { finish(); return }
        load()
    }

    // ── 加载 ─────────────────────────────────────────────

    /**
     * 两个独立请求：头部/关系进展与资料字段各自回填、各自处理错误。
     */
    private fun load() {
        // ① 头像 + 备注 + 人物类型 + 信用 + 进展：来自 friendDetail
        lifecycleScope.launch {
            try {
                // The header and the rapport block render only when this request succeeds; any
                // throw skips both.
                val (f, rap) = App.repo.friendDetail(fid).data
                renderHead(f)
                renderRapport(f, rap)
            } catch (t: Throwable) {
                handle(t)
            }
        }
        // ② 资料字段：独立请求，独立回填/独立失败
        lifecycleScope.launch {
            // Runs alongside the first request, so one part of the screen can fill in while the
            // other shows an error.
            try {
                val p = App.repo.profile(fid).data
                profile = p
                renderProfile(p)
            } catch (t: Throwable) {
                handle(t)
            }
        }
    }

    private fun handle(t: Throwable) {
        // A 401 clears the token, its expiry and the saved password, then starts LoginActivity
        // with CLEAR_TASK and NEW_TASK so the whole back stack is dropped.
        if (t is ApiException && t.status == 401) {
            App.prefs.token = ""; App.prefs.tokenExpireAt = 0; App.prefs.savedPassword = ""
            startActivity(Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
            finish(); return
        }
        // Any other error shows its own message, or save_failed when the message is null.
        Ui.snack(b.root, t.message ?: getString(R.string.save_failed))
    }

    private fun renderHead(f: Friend) {
        // Intent 未带姓名时，用接口返回的昵称作标题
        if (friendName.isBlank()) {
            friendName = f.nickname
            b.toolbar.title = friendName
        }

        // 头像
        applyAvatar(f.avatarUrl)

        // 昵称（有 nickname 用 nickname，否则回退到 friend_id）
        b.dName.text = if (f.nickname.isBlank()) f.friendId else f.nickname
        b.dSubtitle.text = f.subtitle
        b.dSubtitle.visibility = if (f.subtitle.isBlank()) View.GONE else View.VISIBLE
        applyNote(f.note)
        applyPersonType(f.personType)
    }

    /**
     * 备注卡：有备注才显示整张卡；没有则整卡隐藏。
     */
    private fun applyNote(note: String) {
        // The note is stored even when blank, so the note sheet reopens with the value currently
        // shown.
        noteText = note
        val has = note.isNotBlank()
        b.noteCard.visibility = if (has) View.VISIBLE else View.GONE
        b.dNote.text = note
    }

    /**
     * 类型徽章：有值才显示，否则隐藏。
     */
    private fun applyPersonType(type: String) {
        personType = type
        b.dPill.text = type
        b.dPill.visibility = if (type.isBlank()) View.GONE else View.VISIBLE
    }

    private fun renderRapport(f: Friend, rap: JSONObject) {
        // The stage falls back from the JSON's rapport_stage to the friend's rapportStage and then
        // to "initial"; two blank values therefore display as stage_initial.
        val stage = rap.optString("rapport_stage", "")
            .ifBlank { f.rapportStage.ifBlank { "initial" } }
        b.tvStage.text = stageLabel(stage)

        // Cached so that editWealth opens the dialog with the score currently shown.
        wealth = f.wealth
        b.tvScore.text = Ui.amount(f.wealth)

        // A present total_turns key wins even when it holds 0; for example, {"total_turns":0} with
        // a friend totalTurns of 12 shows the dash instead of 12.
        val turns = if (rap.has("total_turns")) rap.optInt("total_turns", 0) else f.totalTurns
        b.tvTurns.text = if (turns > 0) turns.toString() else "—"
    }

    /**
     * Known stages map to string resources, any other non-blank value is shown as received, and a
     * blank value falls back to stage_initial.
     */
    private fun stageLabel(raw: String): String = when (raw) {
        "close" -> getString(R.string.stage_close)
        "familiar" -> getString(R.string.stage_familiar)
        "initial" -> getString(R.string.stage_initial)
        else -> raw.ifBlank { getString(R.string.stage_initial) }
    }

    // ── 档案资料卡（字段直展，编辑交给弹窗）────

    /**
     * 把资料字段直接铺进卡片，空值整行隐藏；全空时显示引导文案。
     */
    private fun renderProfile(p: Profile) {
        // The pairs are built in display order and blank values are dropped afterwards, so the
        // index used below counts only visible rows.
        val rows = listOf(
            getString(R.string.field_nickname) to p.nickname,
            getString(R.string.field_city) to p.city,
            getString(R.string.field_age) to p.age,
            getString(R.string.field_occupation) to p.occupation,
            getString(R.string.field_height) to p.height,
            getString(R.string.field_weight) to p.weight,
            getString(R.string.field_distance) to p.distance,
            getString(R.string.field_signature) to p.signature,
            getString(R.string.field_interests) to p.interests,
            getString(R.string.field_tags) to p.tags,
            getString(R.string.field_bio) to p.bio,
        ).filter { it.second.isNotBlank() }

        // Clearing first lets this run again after an edit without duplicating rows.
        b.profileBox.removeAllViews()
        b.tvProfileEmpty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        // Only rows after the first get top padding, so the first row sits flush with the top of
        // the box.
        rows.forEachIndexed { i, (label, value) ->
            b.profileBox.addView(buildRow(label, value, top = i > 0))
        }
    }

    /**
     * 单行「字段名 + 内容」，以代码生成。内容段占满剩余宽度。
     */
    private fun buildRow(label: String, value: String, top: Boolean): View {
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            if (top) setPadding(0, Ui.dp(this@FriendDetailActivity, 9f), 0, 0)
        }
        row.addView(TextView(this).apply {
            text = label
            textSize = 12.5f
            setTextColor(ContextCompat.getColor(this@FriendDetailActivity, R.color.on_surface_dim))
            // 固定宽度对齐各行，多行内容左缘整齐
            layoutParams = LinearLayout.LayoutParams(Ui.dp(this@FriendDetailActivity, 66f), ViewGroup.LayoutParams.WRAP_CONTENT)
        })
        row.addView(TextView(this).apply {
            text = value
            textSize = 13.5f
            setTextColor(ContextCompat.getColor(this@FriendDetailActivity, R.color.on_surface))
            // Zero width with weight 1 makes the value fill the rest of the row, so long text
            // wraps inside that column.
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        return row
    }

    // ── 笔记 / 人物类型 sheet ──────────────────

    private fun openNote() {
        // The sheet gets the current note and type, and its callback returns both so they are
        // reapplied together.
        NoteSheetDialog.show(this, fid, friendName, noteText, personType, b.avatarBox) { note, type ->
            applyNote(note)
            applyPersonType(type)
        }
    }

    // ── 编辑区 ────────────────────────────────────────────

    private fun editWealth() {
        WealthDialog.show(this, fid, friendName, wealth) { newWealth ->
            wealth = newWealth
            b.tvScore.text = Ui.amount(newWealth)
        }
    }

    /** 资料编辑弹窗：保存后原地回填。 */
    private fun openProfile() {
        ProfileEditDialog.show(this, fid, profile) { p ->
            profile = p
            // A blank saved nickname leaves the title and name unchanged, while the profile rows
            // are always rebuilt from the saved profile.
            if (p.nickname.isNotBlank()) {
                friendName = p.nickname
                b.dName.text = p.nickname
                b.toolbar.title = p.nickname
            }
            renderProfile(p)
        }
    }

    // ── 头像 ────────────────────────────────────────

    private fun applyAvatar(url: String) {
        avatarUrl = url
        // The stored URL is passed through ApiClient.absolute with App.prefs before loading, and
        // friendName goes along to the loader.
        AvatarLoader.load(b.dAvatar, ApiClient.absolute(App.prefs, url), friendName)
    }

    private fun openAvatarSheet() {
        Sheet.actions(
            this, friendName,
            listOf(
                getString(R.string.avatar_change) to {
                    // Limits the system picker to images; the result arrives in pickAvatar.
                    pickAvatar.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                getString(R.string.avatar_reset) to { resetAvatar() },
            ),
        )
    }

    /** 从系统选图器拿到 Uri 后：规整成方形 JPEG，再上传。 */
    private fun uploadAvatar(uri: Uri) {
        // Shown before decoding starts, because preparing and uploading can take a while.
        Ui.toast(this, getString(R.string.avatar_uploading))
        lifecycleScope.launch {
            // Decoding, cropping and compressing run on the IO dispatcher so the main thread is
            // not blocked.
            val payload = withContext(Dispatchers.IO) { prepareAvatar(uri) }
            if (payload == null) {
                Ui.toast(this@FriendDetailActivity, getString(R.string.avatar_bad_image)); return@launch
            }
            // Sent as avatar.jpg with image/jpeg, which matches the JPEG bytes that prepareAvatar
            // produces.
            val r = App.repo.uploadAvatar(fid, payload, "avatar.jpg", "image/jpeg")
            if (r.ok) {
                // On success the returned data becomes the new avatar URL and is applied
                // immediately.
                applyAvatar(r.data!!)
                Ui.toast(this@FriendDetailActivity, getString(R.string.avatar_updated))
            } else {
                Ui.toast(this@FriendDetailActivity, r.error ?: getString(R.string.avatar_upload_failed))
            }
        }
    }

    private fun resetAvatar() {
        lifecycleScope.launch {
            val r = App.repo.resetAvatar(fid)
            if (r.ok) {
                // Reset uses the same path as an upload, applying whatever URL the server returns.
                applyAvatar(r.data!!)
                Ui.toast(this@FriendDetailActivity, getString(R.string.avatar_reset_done))
            } else Ui.toast(this@FriendDetailActivity, r.error ?: getString(R.string.avatar_upload_failed))
        }
    }

    /** 解码 → 居中裁成正方形 → 缩到 ≤640px → 按 EXIF 转正 → JPEG。解不出来或尺寸为零返回 null。 */
    private fun prepareAvatar(uri: Uri): ByteArray? {
        // The first pass reads only the dimensions, so no pixel memory is allocated; if nothing is
        // decoded, the size check rejects the image.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        } catch (_: Exception) { return null }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // 解码时按 2 的幂下采样，控制内存
        val target = 640
        var sample = 1
        // The sample size doubles while both halved sides stay at least 640. For 4000x3000, it
        // goes to 2 (2000x1500), then 4 (1000x750), then stops because 500 < 640, giving a bitmap
        // of about 1000x750.
        while (bounds.outWidth / (sample * 2) >= target && bounds.outHeight / (sample * 2) >= target) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val decoded = try {
            contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        } catch (_: Exception) { null } ?: return null
        // Camera photos often keep their pixels unrotated and name the turn in the EXIF orientation.
        val degrees = when (try {
            contentResolver.openInputStream(uri)?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) }
        } catch (_: Exception) { null }) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }

        return try {
            val side = minOf(decoded.width, decoded.height)
            val square = if (decoded.width != decoded.height)
                // The crop is centred on the longer axis; the 1000x750 example crops from x=125 to
                // a 750 square.
                Bitmap.createBitmap(decoded, (decoded.width - side) / 2, (decoded.height - side) / 2, side, side)
            else decoded
            // Only larger squares are scaled down; the 750 square becomes 640x640, while a 500x500
            // image is compressed at its own size.
            val scaled = if (side > target) Bitmap.createScaledBitmap(square, target, target, true) else square
            // The centre crop is square, so turning it afterwards gives the same picture as turning first.
            val sized = if (degrees == 0f) scaled
            else Bitmap.createBitmap(scaled, 0, 0, scaled.width, scaled.height, Matrix().apply { postRotate(degrees) }, true)
            val out = ByteArrayOutputStream()
            // Quality 88 on a 0–100 scale.
            sized.compress(Bitmap.CompressFormat.JPEG, 88, out)
            out.toByteArray()
        } catch (_: Exception) { null }
    }

    companion object {
        private const val EXTRA_ID = "friend_id"
        private const val EXTRA_NAME = "friend_name"

        /**
         * Builds the launch Intent with the extra keys that onCreate reads, so callers never
         * handle those keys directly.
         */
        fun intent(ctx: Context, friendId: String, name: String) =
            Intent(ctx, FriendDetailActivity::class.java)
                .putExtra(EXTRA_ID, friendId)
                .putExtra(EXTRA_NAME, name)
    }
}
