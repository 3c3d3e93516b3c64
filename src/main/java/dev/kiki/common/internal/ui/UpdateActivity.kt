package dev.kiki.common.internal.ui

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelStore
import dev.kiki.common.R
import dev.kiki.common.internal.helper.AppViewModelStoreOwner
import dev.kiki.common.internal.servicelocator.CommonServiceLocator

/**
 * Shows the update sheet of [bottomSheetFragment] and finishes when its view model dismisses it.
 * Its view models live in the app-wide [AppViewModelStoreOwner], so services reach the same
 * instances as the sheet.
 */
internal abstract class UpdateActivity : FragmentActivity() {

    private val appViewModelStoreOwner: AppViewModelStoreOwner by lazy {
        CommonServiceLocator.servicesMap[AppViewModelStoreOwner::class.java.name] as AppViewModelStoreOwner
    }

    /**
     * The framework clears this activity's store on destroy. Once ON_DESTROY arrives, the store
     * handed out is this throwaway one, so the app-wide store is never cleared with it.
     */
    private var isViewModelStoreReleased = false
    private val releasedViewModelStore by lazy { ViewModelStore() }

    init {
        // Observers receive ON_DESTROY newest first, so this runs before the framework's own
        // observer clears the store.
        lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) isViewModelStoreReleased = true
            },
        )
    }

    /**
     * The sheet this activity shows.
     */
    abstract fun bottomSheetFragment(): UpdateFragment<*>

    override fun getViewModelStore(): ViewModelStore =
        if (isViewModelStoreReleased) releasedViewModelStore else appViewModelStoreOwner.getViewModelStore()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.kiki_activity_update)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.kiki_update_container, bottomSheetFragment(), SHEET_TAG)
                .commitNow()
            sheetViewModel()?.onScreenOpened()
        }
        sheetViewModel()?.dismissViewLiveData?.observe(this) { event ->
            if (event != null) finish()
        }
    }

    /**
     * The sheet's view model hears of the back press unless the sheet is already closing; then
     * the activity finishes.
     */
    override fun onBackPressed() {
        val viewModel = sheetViewModel()
        if (viewModel != null && !viewModel.dismissCalledBefore) viewModel.onBackPressed()
        finish()
    }

    /**
     * The app-wide store is never cleared, so a finishing activity removes its sheet: that clears
     * the view models the sheet keeps for itself alone.
     */
    override fun onDestroy() {
        if (isFinishing) {
            supportFragmentManager.findFragmentByTag(SHEET_TAG)?.let { sheet ->
                supportFragmentManager.beginTransaction().remove(sheet).commitNowAllowingStateLoss()
            }
        }
        super.onDestroy()
    }

    private fun sheetViewModel(): UpdateViewModel? =
        (supportFragmentManager.findFragmentByTag(SHEET_TAG) as? UpdateFragment<*>)?.viewModel

    private companion object {
        const val SHEET_TAG = "kiki_update_sheet"
    }
}
