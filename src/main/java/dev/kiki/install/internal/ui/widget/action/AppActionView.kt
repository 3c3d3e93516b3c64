/*
 * Shows one app's install action, either as a primary button or as a progress row with a status
 * text and a small action button, depending on the state of a DownloadableApp. Each value from
 * appInfoLiveData goes through appInfoObserver into setState, which stores the app and its state;
 * setViewState then picks a per-state method that sets visibility, texts, icons, tint and
 * progress. Clicks go to onActionButtonCommunicator, and the primary click is routed by the last
 * stored entityState. Observation starts when appInfoLiveData is assigned and again on attach, and
 * it stops on detach, which also cancels any running progress animation.
 */
package dev.kiki.install.internal.ui.widget.action

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import dev.kiki.common.R
import dev.kiki.common.internal.extension.gone
import dev.kiki.common.internal.extension.humanizeSize
import dev.kiki.common.internal.extension.setIndeterminateTint
import dev.kiki.common.internal.extension.visible
import dev.kiki.common.internal.helper.getKikiResources
import dev.kiki.install.databinding.KikiAppActionViewBinding
import dev.kiki.install.internal.download.progress.model.DownloadProgressInfo

class AppActionView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Inflated without attaching to this view; init adds the root itself after removeAllViews.
     */
    private val bindingLazy = lazy {
        KikiAppActionViewBinding.inflate(layoutInflater, this, false)
    }

    private inline val binding
        get() = bindingLazy.value

    /**
     * Resolved once, on first use in setupProgressBar during init, and reused whenever a state
     * restores the accent tint.
     */
    private val progressBarColorLazy = lazy {
        ContextCompat.getColor(binding.root.context, R.color.kiki_accent_color)
    }

    private inline val progressBarColor
        get() = progressBarColorLazy.value

    private inline val layoutInflater: LayoutInflater
        get() {
            return context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater
        }

    /**
     * When null, taps on either button do nothing.
     */
    internal var onActionButtonCommunicator: OnActionButtonCommunicator? = null

    // Label shown in the NONE state. When empty, the update action text is shown instead.
    private var noneLabel: String = ""

    // Entity state of the associated DownloadableApp.
    // Represents current state of this button.
    private var entityState: EntityState = EntityState.NONE

    /**
     * Kept so that the DOWNLOADING branch can read the progress of the latest emission.
     */
    private var currentApp: DownloadableApp? = null

    /**
     * The setter removes the observer from the old LiveData before the swap, so only one source
     * drives the view at a time. observeForever is not tied to a lifecycle, so the removal in
     * onDetachedFromWindow is what stops updates.
     */
    internal var appInfoLiveData: LiveData<DownloadableApp>? = null
        set(value) {
            field?.removeObserver(appInfoObserver)
            field = value
            value?.observeForever(appInfoObserver)
        }

    /**
     * Every emission, including the current value sent when observing starts, re-renders the whole
     * view.
     */
    private val appInfoObserver = Observer<DownloadableApp> {
        setState(it)
    }

    private var progressAnimator: ValueAnimator? = null

    /**
     * The order matters: the binding root must be in the view before the tint and click listeners
     * are set on its children.
     */
    init {
        removeAllViews()
        addView(binding.root)
        setupProgressBar()
        setupClickListeners()
    }

    /**
     * Updates the button text right away instead of waiting for the next emission. For example,
     * with state NONE and label "Get" the text becomes "Get"; with an empty label, or in any state
     * other than UP_TO_DATE, it becomes the update action text, even when the button is hidden.
     */
    internal fun setNoneLabel(label: String) {
        this.noneLabel = label
        binding.primaryButton.text = when {
            entityState == EntityState.NONE && noneLabel.isNotEmpty() -> noneLabel

            entityState == EntityState.UP_TO_DATE -> getKikiResources()
                .getString(R.string.kiki_no_update_available_action)

            else -> getKikiResources().getString(R.string.kiki_update_action)
        }
    }

    /**
     * Registers again after a detach, because onDetachedFromWindow removed the observer.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        appInfoLiveData?.observeForever(appInfoObserver)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        appInfoLiveData?.removeObserver(appInfoObserver)
        progressAnimator?.cancel()
        progressAnimator = null
    }

    private fun setupProgressBar() {
        binding.progressbar.setIndeterminateTint(progressBarColor)
    }

    private fun setState(app: DownloadableApp) {
        currentApp = app
        // requireNotNull throws IllegalArgumentException if an emission has no state.
        entityState = requireNotNull(app.entityState)
        setViewState(entityState)
    }

    /**
     * The primary button has two meanings: in FAILED_STORAGE it asks for storage to be freed, and
     * in every other state it runs the primary action.
     */
    private fun setupClickListeners() {
        binding.primaryButton.setOnClickListener {
            if (entityState == EntityState.FAILED_STORAGE) {
                onActionButtonCommunicator?.onFreeUpStorageButtonClicked()
            } else {
                onActionButtonCommunicator?.onPrimaryActionButtonClicked()
            }
        }

        binding.downloadActionButton.setOnClickListener {
            onActionButtonCommunicator?.onDownloadActionButtonClicked()
        }
    }

    /**
     * States not listed fall into else and leave the view as it was.
     */
    private fun setViewState(value: EntityState) {
        when (value) {
            EntityState.NONE -> setNoneState()

            EntityState.PREPARING -> setPreparingState()

            // A completed download looks the same as checking: an indeterminate bar, with no
            // action button.
            EntityState.CHECKING,
            EntityState.DOWNLOAD_COMPLETED -> setCheckingState()

            EntityState.DOWNLOADING -> setDownloadingAppState(
                downloadProgressInfo = currentApp?.progressInfo
            )

            EntityState.DOWNLOAD_FAILED -> setDownloadFailedState()

            EntityState.FAILED_STORAGE -> setFailedStorageState()

            // Hides both the button and the progress row.
            EntityState.INSTALLED -> {
                setButtonVisibility(primaryButtonVisibility = false, false)
            }

            EntityState.INSTALLING -> setInstallingState()

            EntityState.INSTALL_FAILED -> setInstallFailedState()

            // The button text is not changed here, so the label from the previous state stays.
            EntityState.CANCELED -> {
                setButtonVisibility(primaryButtonVisibility = true, false)
            }

            EntityState.UP_TO_DATE -> setUpToDateState()

            else -> {
                // do nothing
            }
        }
    }

    private fun setUpToDateState() {
        setButtonVisibility(primaryButtonVisibility = true, false)
        binding.primaryButton.text = getKikiResources().getString(R.string.kiki_no_update_available_action)
    }

    private fun setNoneState() {
        setButtonVisibility(primaryButtonVisibility = true, false)
        binding.primaryButton.text = noneLabel.ifEmpty {
            getKikiResources().getString(R.string.kiki_update_action)
        }
    }

    private fun setInstallFailedState() {
        setButtonVisibility(primaryButtonVisibility = true, false)
        binding.primaryButton.text = getKikiResources().getString(R.string.kiki_try_again)
    }

    /**
     * The download action button is hidden, so an install cannot be cancelled or retried from this
     * view.
     */
    private fun setInstallingState() {
        setButtonVisibility(primaryButtonVisibility = false, downloadViewVisibility = true)
        with(binding) {
            setDownloadStateText(
                binding = this,
                stateText = getKikiResources().getString(R.string.kiki_installing)
            )
            progressbar.isIndeterminate = true
            downloadActionButton.gone()
        }
    }

    private fun setFailedStorageState() {
        setButtonVisibility(true, false)
        binding.primaryButton.text = getKikiResources().getString(R.string.kiki_freeup_storage_space)
    }

    private fun setCheckingState() {
        setButtonVisibility(primaryButtonVisibility = false, downloadViewVisibility = true)
        binding.downloadActionButton.gone()
        setDownloadStateText(
            binding,
            getKikiResources().getString(R.string.kiki_download_checking)
        )
        binding.progressbar.isIndeterminate = true
    }

    private fun setPreparingState() {
        setButtonVisibility(primaryButtonVisibility = false, downloadViewVisibility = true)
        // Sets the accent tint again, which undoes the red tint left by a failed download.
        setProgressBarColorTint(progressBarColor)
        binding.downloadActionButton.setImageResource(R.drawable.kiki_ic_round_close_24)
        binding.downloadActionButton.visible()
        with(binding) {
            progressbar.isIndeterminate = true
            setDownloadStateText(
                this,
                getKikiResources().getString(R.string.kiki_download_preparing)
            )
        }
    }

    private fun setDownloadingAppState(
        downloadProgressInfo: DownloadProgressInfo?
    ) {
        // With no progress info the method returns early and the previous view state stays on
        // screen.
        if (downloadProgressInfo == null) return
        setButtonVisibility(false, true)
        binding.downloadActionButton.visible()
        updateProgressBar(binding, downloadProgressInfo)
        // The string resource takes the downloaded size and the total size, both already formatted
        // for display.
        val stateText = getKikiResources().getString(
            R.string.kiki_downloading_percentage,
            downloadProgressInfo.downloadedSize.humanizeSize(context),
            downloadProgressInfo.totalSize.humanizeSize(context)
        )
        setDownloadStateText(binding, stateText)
    }

    private fun setDownloadFailedState() {
        setButtonVisibility(false, true)
        binding.progressbar.isIndeterminate = false
        setProgressBarColorTint(Color.RED)
        // If the current text contains a slash, such as the size line from downloading, it is
        // kept; only the color turns red below.
        if (!binding.downloadStateTextView.text.contains("/")) {
            // Keep the size text if it is already shown
            setDownloadStateText(
                binding,
                getKikiResources().getString(R.string.kiki_failed_download)
            )
        }
        binding.downloadStateTextView.setTextColor(Color.RED)
        binding.downloadActionButton.setImageResource(
            R.drawable.kiki_ic_round_refresh_24
        )
        binding.downloadActionButton.visible()
    }

    
    /**
     * Tint lists need API 21; older versions tint the drawables with SRC_IN color filters instead.
     */
    private fun setProgressBarColorTint(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            binding.progressbar.indeterminateTintList = ColorStateList.valueOf(color)
            binding.progressbar.progressTintList = ColorStateList.valueOf(color)
        } else {
            // For APIs < Lollipop
            binding.progressbar.progressDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            binding.progressbar.indeterminateDrawable.setColorFilter(
                color,
                PorterDuff.Mode.SRC_IN
            )
        }
    }

    private fun updateProgressBar(
        binding: KikiAppActionViewBinding,
        downloadProgressInfo: DownloadProgressInfo?
    ) {
        binding.progressbar.isIndeterminate = false
        // Zero or missing progress becomes 4 so the bar still shows a sliver. For example, 0 gives
        // 4 and 37 gives 37.
        val targetProgress = (downloadProgressInfo?.progress ?: 0)
            .let { if (it == 0) 4 else it }

        // From API 24 the platform animates the change; older versions use a ValueAnimator of 80
        // ms that starts from the current progress, and any earlier animation is cancelled first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            binding.progressbar.setProgress(targetProgress, true)
        } else {
            progressAnimator?.cancel()
            // The max is forced to 100 only on this pre-N path.
            binding.progressbar.max = 100
            progressAnimator = ValueAnimator.ofInt(
                binding.progressbar.progress, targetProgress
            ).apply {
                addUpdateListener { animation ->
                    binding.progressbar.progress = animation.animatedValue as Int
                }
                duration = 80
                interpolator = DecelerateInterpolator()
                start()
            }
        }
    }

    /**
     * Every caller passes this.binding. The text color is reset on each call, which clears the red
     * color set by a failed download.
     */
    private fun setDownloadStateText(binding: KikiAppActionViewBinding, stateText: String) {
        val color = ContextCompat.getColor(
            this.binding.root.context,
            R.color.kiki_text_color
        )
        with(binding.downloadStateTextView) {
            text = stateText.boldBeforeSeparator()
            setTextColor(color)
            visible()
        }
    }

    /**
     * Bolds the text before the first slash. For "12 MB/40 MB", "12 MB" is bold; with no slash the
     * span covers 0 to 0, so nothing is bold.
     */
    private fun String.boldBeforeSeparator(): Spannable {
        val slashIndex = indexOf("/")
        return SpannableString.valueOf(this).apply {
            setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                if (slashIndex < 0) 0 else slashIndex,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    /**
     * Uses GONE instead of INVISIBLE, so a hidden part takes no space in the layout.
     */
    private fun setButtonVisibility(
        primaryButtonVisibility: Boolean,
        downloadViewVisibility: Boolean
    ) {
        binding.primaryButton.visibility = if (primaryButtonVisibility) {
            View.VISIBLE
        } else {
            View.GONE
        }
        binding.progressParent.visibility = if (downloadViewVisibility) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    companion object
}
