/*
 * Shows a moment's images as full-screen horizontal pages and lets the user copy the caption or
 * save one or all images to the gallery. The companion start() packs URLs, index, title, subtitle,
 * episode and caption into the launch Intent, and onCreate reads them back. Saving passes through
 * withStoragePermission, which either runs the save at once or parks it in pendingAction until the
 * permission result arrives. The save runs in lifecycleScope, and its results update the UI only
 * if the activity is still alive.
 */
package com.evlalia.taqucompanion.ui.moments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.evlalia.taqucompanion.App
import com.evlalia.taqucompanion.R
import com.evlalia.taqucompanion.data.ApiClient
import com.evlalia.taqucompanion.data.Moment
import com.evlalia.taqucompanion.databinding.ActivityMomentViewerBinding
import com.evlalia.taqucompanion.databinding.ItemViewerImageBinding
import com.evlalia.taqucompanion.ui.BaseActivity
import com.evlalia.taqucompanion.ui.Ui
import com.evlalia.taqucompanion.util.CopyUtil
import com.evlalia.taqucompanion.util.GallerySaver
import com.evlalia.taqucompanion.util.PhotoLoader
import kotlinx.coroutines.launch

/**
 * 图片查看器：横向翻页大图（ViewPager2 + PhotoLoader）。
 *
 * 单击大图切换界面态（顶栏+底栏隐藏/恢复）；
 * 底栏：复制文案 / 保存本张 / 保存全部。
 */
class MomentViewerActivity : BaseActivity() {

    private lateinit var binding: ActivityMomentViewerBinding

    /**
     * Assigned in onCreate before any other member reads it; the activity finishes early when no
     * usable URL remains.
     */
    private lateinit var urls: List<String>
    private var episode = ""
    private var caption = ""
    /**
     * Holds the save request while the runtime permission dialog is shown; the launcher callback
     * consumes it.
     */
    private var pendingAction: (() -> Unit)? = null

    /**
     * Registered as a property initializer because activity result launchers must be registered
     * before the activity reaches STARTED.
     */
    private val permLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val action = pendingAction
        // Cleared before running, so a later permission result cannot replay an old action.
        pendingAction = null
        if (granted) action?.invoke()
        else Ui.toast(this, getString(R.string.circle_need_permission))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMomentViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Blank URLs are dropped. The early return matters: with an empty list, coerceIn(0, -1)
        // below would throw.
        urls = intent.getStringArrayListExtra(EXTRA_URLS)?.filter { it.isNotBlank() } ?: emptyList()
        if (urls.isEmpty()) {
            finish()
            return
        }
        episode = intent.getStringExtra(EXTRA_EPISODE) ?: ""
        caption = intent.getStringExtra(EXTRA_CAPTION) ?: ""

        // A missing title and a blank title both fall back to the default viewer title.
        binding.title.text = intent.getStringExtra(EXTRA_TITLE)
            ?.ifBlank { getString(R.string.circle_viewer_title) }
            ?: getString(R.string.circle_viewer_title)
        val subtitle = intent.getStringExtra(EXTRA_SUBTITLE) ?: ""
        binding.subtitle.text = subtitle
        binding.subtitle.visibility = if (subtitle.isBlank()) View.GONE else View.VISIBLE

        binding.pager.adapter = PagerAdapter(urls)
        // Keeps one neighbouring page bound on each side, so the next image can start loading
        // before it is swiped in.
        binding.pager.offscreenPageLimit = 1
        binding.pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = renderIndex(position)
        })
        // The index is clamped again here, e.g. an extra of 7 with 3 URLs opens page 2.
        val start = intent.getIntExtra(EXTRA_INDEX, 0).coerceIn(0, urls.size - 1)
        // The pager already starts at page 0, so it only needs moving for later pages. renderIndex
        // is also called directly so the counter is set even when no page change fires.
        if (start > 0) binding.pager.setCurrentItem(start, false)
        renderIndex(start)

        binding.btnBack.setOnClickListener { finish() }
        binding.btnCopy.setOnClickListener { copyCaption() }
        binding.btnSaveOne.setOnClickListener { saveCurrent() }
        binding.btnSaveAll.setOnClickListener { saveAll() }
    }

    private fun renderIndex(position: Int) {
        // Position is zero-based, so the first of 5 images passes 1 and 5 to the format string.
        binding.index.text = getString(R.string.circle_index_fmt, position + 1, urls.size)
    }

    private fun toggleChrome() {
        // Visibility is derived from the top bar alone, and the bottom bar is forced to match it.
        val show = binding.topBar.visibility != View.VISIBLE
        binding.topBar.visibility = if (show) View.VISIBLE else View.GONE
        binding.bottomBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun copyCaption() {
        if (caption.isBlank()) {
            Ui.toast(this, getString(R.string.circle_no_caption))
            return
        }
        CopyUtil.copyAndNotify(this, caption, binding.btnCopy, getString(R.string.circle_caption_copied))
    }

    private fun saveCurrent() {
        // Uses the page currently shown; getOrNull makes an out-of-range index a silent no-op.
        val url = urls.getOrNull(binding.pager.currentItem) ?: return
        withStoragePermission { doSave(listOf(url)) }
    }

    private fun saveAll() = withStoragePermission { doSave(urls) }

    private fun doSave(targets: List<String>) {
        Ui.toast(this, getString(R.string.circle_saving))
        binding.progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            // The returned pair is split into ok and fail, which resultMessage turns into the
            // final toast.
            val (ok, fail) = MomentSaver.save(this@MomentViewerActivity, episode, targets)
            // The activity may have been closed while saving, so its views are left untouched in
            // that case.
            if (isFinishing || isDestroyed) return@launch
            binding.progress.visibility = View.GONE
            Ui.toast(this@MomentViewerActivity, MomentSaver.resultMessage(this@MomentViewerActivity, ok, fail))
        }
    }

    private fun withStoragePermission(action: () -> Unit) {
        // Permission is only checked when GallerySaver reports the legacy storage path; otherwise
        // the action runs immediately.
        val ok = !GallerySaver.needsLegacyPermission() ||
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        if (ok) action() else {
            pendingAction = action
            permLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    private inner class PagerAdapter(private val items: List<String>) :
        RecyclerView.Adapter<PagerAdapter.VH>() {

        inner class VH(val binding: ItemViewerImageBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(ItemViewerImageBinding.inflate(layoutInflater, parent, false))

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val photo: ImageView = holder.binding.photo
            // The listener is reattached on every bind, so recycled holders still toggle the bars.
            photo.setOnClickListener { toggleChrome() }
            // Screen width in pixels is passed to PhotoLoader together with the URL.
            PhotoLoader.load(photo, items[position], resources.displayMetrics.widthPixels)
        }
    }

    companion object {
        private const val EXTRA_URLS = "urls"
        private const val EXTRA_INDEX = "index"
        private const val EXTRA_EPISODE = "episode"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_SUBTITLE = "subtitle"
        private const val EXTRA_CAPTION = "caption"

        /**
         * Image URLs are made absolute through ApiClient with the app preferences, and nothing is
         * launched when the moment has no images. The subtitle joins the trimmed date and source
         * with " · ", dropping whichever is empty.
         */
        fun start(activity: Activity, m: Moment, index: Int) {
            val urls = ArrayList(m.images.map { ApiClient.absolute(App.prefs, it.url) })
            if (urls.isEmpty()) return
            val subtitle = listOf(m.date.trim(), m.source.trim())
                .filter { it.isNotEmpty() }
                .joinToString(" · ")
            activity.startActivity(
                Intent(activity, MomentViewerActivity::class.java).apply {
                    putStringArrayListExtra(EXTRA_URLS, urls)
                    putExtra(EXTRA_INDEX, index.coerceIn(0, urls.size - 1))
                    putExtra(EXTRA_EPISODE, m.episode)
                    putExtra(EXTRA_TITLE, m.displayTitle)
                    putExtra(EXTRA_SUBTITLE, subtitle)
                    putExtra(EXTRA_CAPTION, m.copyText)
                }
            )
        }
    }
}
