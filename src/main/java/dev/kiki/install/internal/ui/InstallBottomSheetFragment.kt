/*
 * Shows the install bottom sheet and connects its buttons and activity results to view models. The
 * sheet view model and InstallViewModel are scoped to the activity and shared with it, while
 * StorageViewModel belongs to this fragment alone. When the host intent asks to hide the UI, the
 * sheet is hidden and the update starts at once. Otherwise the action view shows the downloadable
 * data. InstallViewModel events either open the legacy installer or launch a confirm intent, whose
 * result comes back through onActivityResult.
 */
package dev.kiki.install.internal.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import dev.kiki.common.internal.extension.gone
import dev.kiki.common.internal.extension.visible
import dev.kiki.common.internal.ui.UpdateFragment
import dev.kiki.install.R
import dev.kiki.install.internal.alias.RequestCode
import dev.kiki.install.internal.installer.legacy.LegacyInstallActivity
import dev.kiki.install.internal.installer.viewmodel.InstallViewModel
import dev.kiki.install.internal.storage.StorageViewModel
import dev.kiki.install.internal.ui.widget.action.AppActionView
import dev.kiki.install.internal.ui.widget.action.OnActionButtonCommunicator

internal class InstallBottomSheetFragment : UpdateFragment<AppActionView>() {

    override val viewModel: InstallBottomSheetViewModel by activityViewModels()

    private val storageViewModel: StorageViewModel by viewModels()

    private val installViewModel: InstallViewModel by activityViewModels()

    /**
     * Reads the flag from the activity's intent; missing extras or a missing key both give false.
     */
    private fun shouldHideUi() = requireActivity().intent.extras?.getBoolean(InstallUiActivity.SHOULD_HIDE_UI_KEY, false)
        ?: false

    /**
     * Both observers bind to viewLifecycleOwner, so this must run after the view exists. The view
     * model's onViewCreated is called only after both observers are registered.
     */
    private fun observeViewModel() {
        installViewModel.run {
            installPackageObservable.observe(viewLifecycleOwner) { downloadablePart ->
                startActivity(LegacyInstallActivity.getInstallIntent(requireContext(), downloadablePart))
            }

            openConfirmInstallIntentForResult.observe(viewLifecycleOwner) { confirmInstallModel ->
                startActivityForResult(confirmInstallModel.confirmIntent, confirmInstallModel.requestCode)
            }

            onViewCreated()
        }
    }

    override fun initUI() {
        super.initUI()
        if (shouldHideUi()) {
            binding.root.gone()
            binding.root.findViewById<View>(R.id.rootView)?.gone()
            // With the sheet hidden, no button can be pressed, so the update action is triggered
            // directly.
            viewModel.onUpdateButtonClicked()
        } else {
            binding.root.visible()
            binding.root.findViewById<View>(R.id.rootView)?.visible()
        }
        binding.root.findViewById<AppActionView>(R.id.actionView)?.run {
            appInfoLiveData = viewModel.downloadableData
        }
    }

    override fun onResume() {
        super.onResume()
        // Passes the hide flag on every resume, not only the first.
        viewModel.onViewResumed(shouldHideUi())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeViewModel()
    }

    override fun getActionView(): AppActionView = AppActionView(requireContext()).apply {
        layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        onActionButtonCommunicator = object : OnActionButtonCommunicator {
            override fun onFreeUpStorageButtonClicked() = storageViewModel.onFreeUpSpaceClicked()

            override fun onPrimaryActionButtonClicked() = viewModel.onUpdateButtonClicked()

            override fun onDownloadActionButtonClicked() = viewModel.onDownloadActionButtonClicked()
        }
    }

    /**
     * The cast throws if the call-to-action view is not an AppActionView.
     */
    override fun updateActionButtonTitle(label: String) = (getCallToActionView() as AppActionView).setNoneLabel(label)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only SAI_INSTALL_USER_CONFIRM is forwarded. Other codes are ignored, and resultCode is
            // not checked.
            RequestCode.SAI_INSTALL_USER_CONFIRM -> installViewModel.onInstallationUserConfirmationResult()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
