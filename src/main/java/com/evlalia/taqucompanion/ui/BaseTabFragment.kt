/*
 * Shared base for the main tab fragments. consumeError sends a 401 to the host's relogin flow and
 * shows any other failure as a snackbar. offline forwards banner changes to the host. Both skip
 * the host call when the activity is not a MainActivity.
 */
package com.evlalia.taqucompanion.ui

import android.view.View
import androidx.fragment.app.Fragment
import com.evlalia.taqucompanion.R
import com.evlalia.taqucompanion.data.ApiException

/**
 * 主 tab Fragment 的公用基类。统一“宿主拿取 + 失效回登录页 + 静默切离线”三件事。
 */
abstract class BaseTabFragment : Fragment() {

    /** 窄化后的宿主；不是 MainActivity 时为 null。 */
    val hostActivity: MainActivity? get() = activity as? MainActivity

    /** 统一消化接口错误：401 回登录页，其它弹错误信息（无信息时弹“保存失败”）。始终返回 true 以吞掉错误。 */
    fun consumeError(e: Throwable, anchor: View? = null): Boolean {
        if (e is ApiException && e.status == 401) {
            hostActivity?.requireRelogin()
            return true
        }
        // The anchor defaults to this fragment's root view, which is null before onCreateView and
        // after onDestroyView.
        val target = anchor ?: view
        Ui.snack(target, e.message ?: getString(R.string.save_failed))
        return true
    }

    /** 静默切换离线提示横幅。 */
    fun offline(show: Boolean, msg: String? = null) = hostActivity?.setOffline(show, msg)
}
