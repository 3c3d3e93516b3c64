package dev.kiki.common.internal.ui

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import dev.kiki.common.UpdateInfo
import dev.kiki.common.internal.actionlog.Analytics
import dev.kiki.common.internal.actionlog.Event
import dev.kiki.common.internal.servicelocator.CommonServiceLocator
import dev.kiki.common.internal.update.UpdateInfoRepository

/**
 * The state of an update sheet: its item list and the one-shot signals the sheet and its
 * activity react to. Each SDK extends it with its own flow.
 */
internal abstract class UpdateViewModel : ViewModel() {

    abstract val sdkType: String

    abstract var updateInfo: UpdateInfo?

    protected val updateRepository: UpdateInfoRepository by lazy {
        CommonServiceLocator.servicesMap[UpdateInfoRepository::class.java.name] as UpdateInfoRepository
    }

    /**
     * The items the sheet shows, top to bottom.
     */
    internal val itemList = mutableListOf<Item>()

    protected val _itemLiveData = MutableLiveData<List<Item>>()
    internal val itemLiveData: LiveData<List<Item>> get() = _itemLiveData

    /**
     * Carries the index of an item that changed in [itemList].
     */
    protected val _notifyLiveData = MutableLiveData<Int>()
    internal val notifyLiveData: LiveData<Int> get() = _notifyLiveData

    /**
     * Carries the action button's label; the button shows from the first value on.
     */
    protected val _showUpdateButtonLiveData = MutableLiveData<String>()
    internal val showUpdateButtonLiveData: LiveData<String> get() = _showUpdateButtonLiveData

    protected val _dismissViewLiveData = MutableLiveData<Unit>()
    internal val dismissViewLiveData: LiveData<Unit> get() = _dismissViewLiveData

    protected val _onReleaseButtonLiveData = MutableLiveData<Unit>()
    internal val onReleaseButtonLiveData: LiveData<Unit> get() = _onReleaseButtonLiveData

    /**
     * True once the sheet has been asked to close; a back press after that only closes it.
     */
    var dismissCalledBefore: Boolean = false
        protected set

    /**
     * Closes the sheet and its activity.
     */
    fun dismissView() {
        dismissCalledBefore = true
        if (Looper.myLooper() == Looper.getMainLooper()) {
            _dismissViewLiveData.value = Unit
        } else {
            _dismissViewLiveData.postValue(Unit)
        }
    }

    /**
     * The sheet's view is ready: load what it shows.
     */
    abstract fun onViewCreated(context: Context)

    /**
     * The action button was pressed and no link is set to open instead; subclasses go on with
     * their own action after this.
     */
    open fun handleActionButtonClickedWhenLinkIsEmpty() {
        Analytics.log(ActionButtonClicked(sdkType))
    }

    /**
     * The user pressed back on the sheet; the activity finishes after this.
     */
    abstract fun onBackPressed()

    /**
     * A new screen opens on this view model, which outlives screens: the one-shot signals of
     * the last screen are dropped so the new one does not act on them.
     */
    internal fun onScreenOpened() {
        dismissCalledBefore = false
        _dismissViewLiveData.value = null
        _onReleaseButtonLiveData.value = null
        _showUpdateButtonLiveData.value = null
    }

    private class ActionButtonClicked(override val sdkType: String) : Event() {
        override val name = "action_button_clicked_without_link"
    }
}
