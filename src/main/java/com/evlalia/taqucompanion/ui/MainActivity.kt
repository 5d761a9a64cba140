/*
 * Hosts every page as a fragment in one container, keeps each alive once it is added, and switches
 * pages by hiding the others and showing or first adding the target. The integer current is
 * restored from the saved bundle, mapped to a nav item, tag and fragment class, and saved back.
 * The bottom bar, back handling and openSubPage all go through showPage.
 */
package com.evlalia.taqucompanion.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.evlalia.taqucompanion.App
import com.evlalia.taqucompanion.R
import com.evlalia.taqucompanion.databinding.ActivityMainBinding
import com.evlalia.taqucompanion.ui.friends.FriendsFragment
import com.evlalia.taqucompanion.ui.me.MeFragment
import com.evlalia.taqucompanion.ui.moments.MomentsFragment
import com.evlalia.taqucompanion.ui.more.MoreFragment
import com.evlalia.taqucompanion.ui.quick.QuickFragment
import com.evlalia.taqucompanion.ui.reply.ReplyFragment

/**
 * 主壳：四个主 tab 的底部导航（friends/reply/circle/more），二级页
 * “快捷回复/个人中心”（sub_quick / sub_me）作为子 Fragment 托管在同一个 container 里。
 *
 * - 所有页面 Fragment 常驻，切换时 hide/show。
 * - 主 tab 与二级页各用一个 index 区分；bottomNav 只有四个主 tab，二级页对应“更多”高亮。
 * - 离线横幅统一挂这里。
 * - 登录失效由 requireRelogin() 统一清凭据后回登录页。
 */
class MainActivity : BaseActivity() {

    private lateinit var binding: ActivityMainBinding

    /** 当前显示的 index（与 tag 一一对应）。 */
    private var current = TAB_FRIENDS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (savedInstanceState != null) {
            // After recreation the FragmentManager restores the fragments under their tags, so
            // only the index is read back, and showPage finds them instead of adding duplicates.
            current = savedInstanceState.getInt(KEY_TAB, TAB_FRIENDS)
        }

        // 先把底部导航对齐恢复的 tab（此时监听尚未挂上），再显示。
        binding.bottomNav.selectedItemId = idOf(current)
        binding.bottomNav.setOnItemSelectedListener { item ->
            showPage(tabOf(item.itemId))
            true
        }
        // 重复点已选 tab 时，若当前在二级页则拉回该 tab 根（已在根则不动）。
        binding.bottomNav.setOnItemReselectedListener { item ->
            val root = tabOf(item.itemId)
            // Example: on sub_me (11), reselecting More maps to TAB_MORE (3); 11 != 3, so the More
            // root is shown.
            if (current != root) showPage(root)
        }

        showPage(current)

        // Back：二级页先回更多根；非 friends 先回首页；friends 根才交给默认处理退出。
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Sub pages step back to the More root, which already has its nav item
                    // selected. Other tabs go to friends through the bottom bar so that its
                    // listener calls showPage. Only on the friends root does this callback disable
                    // itself and re-dispatch, so the next handler or the default acts, then
                    // re-enable.
                    when {
                        current == SUB_QUICK || current == SUB_ME -> showPage(TAB_MORE)
                        current != TAB_FRIENDS -> binding.bottomNav.selectedItemId = R.id.nav_friends
                        else -> { isEnabled = false; onBackPressedDispatcher.onBackPressed(); isEnabled = true }
                    }
                }
            },
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TAB, current)
    }

    /** 更多 tab 的二级页入口：只接受 sub_quick / sub_me。 */
    fun openSubPage(index: Int) {
        // Any other index, including the four main tabs, is ignored.
        when (index) {
            SUB_QUICK, SUB_ME -> showPage(index)
        }
    }

    /** 提供给子页的离线横幅开关。 */
    fun setOffline(offline: Boolean, msg: String? = null) {
        binding.offlineBanner.visibility = if (offline) View.VISIBLE else View.GONE
        // A blank or null message falls back to the default hint, and the text is reset even when
        // the banner is hidden.
        binding.offlineBanner.text = if (offline && !msg.isNullOrBlank()) msg else getString(R.string.offline_hint)
    }

    /** 登录失效（401）统一收口：清凭据并回登录页。 */
    fun requireRelogin() {
        // Once the first call has started finishing, repeated 401s from several fragments cannot
        // open the login screen again.
        if (isFinishing || isDestroyed) return
        App.prefs.token = ""
        App.prefs.tokenExpireAt = 0L
        App.prefs.savedPassword = ""
        // Combining NEW_TASK with CLEAR_TASK removes every activity in this task, so pressing back
        // on the login screen cannot return here.
        startActivity(
            Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
        )
        finish()
    }

    private fun tabOf(itemId: Int): Int = when (itemId) {
        R.id.nav_reply -> TAB_REPLY
        R.id.nav_circle -> TAB_CIRCLE
        R.id.nav_more -> TAB_MORE
        else -> TAB_FRIENDS
    }

    private fun idOf(index: Int): Int = when (index) {
        TAB_REPLY -> R.id.nav_reply
        TAB_CIRCLE -> R.id.nav_circle
        TAB_MORE, SUB_QUICK, SUB_ME -> R.id.nav_more
        else -> R.id.nav_friends
    }

    private fun tagOf(index: Int): String = when (index) {
        TAB_REPLY -> "tab_reply"
        TAB_CIRCLE -> "tab_circle"
        TAB_MORE -> "tab_more"
        SUB_QUICK -> "sub_quick"
        SUB_ME -> "sub_me"
        else -> "tab_friends"
    }

    private fun createFragment(index: Int): Fragment = when (index) {
        TAB_REPLY -> ReplyFragment()
        TAB_CIRCLE -> MomentsFragment()
        TAB_MORE -> MoreFragment()
        SUB_QUICK -> QuickFragment()
        SUB_ME -> MeFragment()
        else -> FriendsFragment()
    }

    /**
     * A single transaction covers all six pages: the target is added with its tag the first time
     * and shown after that, and every other existing page is hidden.
     */
    private fun showPage(index: Int) {
        val fm = supportFragmentManager
        val tx = fm.beginTransaction()
        for (i in ALL_PAGES) {
            val existing = fm.findFragmentByTag(tagOf(i))
            if (i == index) {
                if (existing == null) tx.add(R.id.container, createFragment(i), tagOf(i)) else tx.show(existing)
            } else {
                existing?.let { tx.hide(it) }
            }
        }
        tx.commit()
        // current changes only here, so saving and back handling see the last page requested.
        current = index
    }

    companion object {
        const val TAB_FRIENDS = 0
        const val TAB_REPLY = 1
        const val TAB_CIRCLE = 2
        const val TAB_MORE = 3
        /** 二级页 index：快捷回复 / 个人中心（不挂底部 tab，底部高亮“更多”）。 */
        const val SUB_QUICK = 10
        const val SUB_ME = 11

        private const val KEY_TAB = "main_tab"
        /** showPage 遍历的全部页面。 */
        private val ALL_PAGES = intArrayOf(
            TAB_FRIENDS, TAB_REPLY, TAB_CIRCLE, TAB_MORE, SUB_QUICK, SUB_ME,
        )
    }
}
