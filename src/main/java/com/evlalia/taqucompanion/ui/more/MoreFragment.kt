/*
 * The fragment inflates its view binding in onCreateView, wires three rows in onViewCreated and
 * drops the binding in onDestroyView, so view access only works between those calls. Two rows pass
 * a sub-page index to the host activity. The third row hands the update tag and row to
 * UpdateFlow.check. The version line is redrawn when the view is created and on every resume.
 */
package com.evlalia.taqucompanion.ui.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evlalia.taqucompanion.R
import com.evlalia.taqucompanion.databinding.FragmentMoreBinding
import com.evlalia.taqucompanion.ui.BaseTabFragment
import com.evlalia.taqucompanion.ui.MainActivity
import com.evlalia.taqucompanion.ui.UpdateFlow
import com.evlalia.taqucompanion.update.UpdateManager

/**
 * Navigation hub tab: rows that open the quick-reply and "me" sub-pages via
 * [MainActivity.openSubPage], plus a row that checks for updates and shows the current version.
 */
class MoreFragment : BaseTabFragment() {

    private var _binding: FragmentMoreBinding? = null
    /**
     * Throws if read while _binding is null, that is, before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentMoreBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        binding.rowQuick.setOnClickListener { openSub(MainActivity.SUB_QUICK) }
        binding.rowMe.setOnClickListener { openSub(MainActivity.SUB_ME) }
        binding.rowMoreUpdate.setOnClickListener { UpdateFlow.check(this, binding.tvMoreUpdateTag, binding.rowMoreUpdate) }
        renderVersion()
    }

    override fun onResume() {
        super.onResume()
        renderVersion()
    }

    override fun onDestroyView() {
        // Clearing before super lets the destroyed view hierarchy be released, since the fragment
        // can outlive its view.
        _binding = null
        super.onDestroyView()
    }

    /**
     * When hostActivity is null the tap does nothing.
     */
    private fun openSub(index: Int) = hostActivity?.openSubPage(index)

    private fun renderVersion() {
        // onResume can run without a live binding, so this return keeps the throwing getter from
        // being reached.
        if (_binding == null) return
        val ctx = requireContext()
        binding.tvMoreVersion.text = getString(
            R.string.me_version_fmt,
            UpdateManager.currentVersionName(ctx),
            UpdateManager.currentVersionCode(ctx),
        )
        // Keep the "checking" label while a check is running; otherwise show the plain update label.
        if (binding.tvMoreUpdateTag.text != getString(R.string.me_version_checking)) {
            binding.tvMoreUpdateTag.text = getString(R.string.me_update)
        }
    }
}
