/*
 * Shows an update sheet as a fragment. onCreateView inflates UpdateFragmentBinding, initUI puts
 * the subclass's action view in a hidden container, and LiveData observers on the view model then
 * rebuild the item list and reveal that container. Every item signal rebuilds all item views from
 * viewModel.itemList, so the observed values themselves are never read. The binding and the action
 * view exist only between onCreateView and onDestroyView, and reading binding outside that window
 * throws IllegalStateException.
 */
package dev.kiki.common.internal.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import dev.kiki.common.R
import dev.kiki.common.internal.extension.gone
import dev.kiki.common.internal.extension.visible
import dev.kiki.common.internal.helper.getKikiResources

/**
 * The update sheet: it renders the view model's item list and, below it, the action view [T]
 * that the subclass builds. The action view is added under the id actionView and shows once the
 * view model gives the button's label.
 */
internal abstract class UpdateFragment<T : View> : Fragment() {

    abstract val viewModel: UpdateViewModel

    /**
     * Set in onCreateView and cleared in onDestroyView; binding throws while this is null.
     */
    private var _binding: UpdateFragmentBinding? = null

    protected val binding: UpdateFragmentBinding
        get() = checkNotNull(_binding) { "The view of $this is not created" }

    private var callToActionView: T? = null

    /**
     * Once true, it stays true for this fragment instance, so every later render shows full
     * release notes and hides the release-note button.
     */
    private var isReleaseNoteExpanded = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val binding = UpdateFragmentBinding.inflate(inflater, container)
        _binding = binding
        return binding.root
    }

    /**
     * Sets the view up, then tells the view model the view is ready.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initUI runs before the observers are attached, so the action view container exists and
        // is hidden before a label can make it visible.
        initUI()
        observeUpdateViewModel()
        viewModel.onViewCreated(requireContext())
    }

    /**
     * Adds the action view, hidden until the view model shows it. Subclasses call this first.
     */
    open fun initUI() {
        val actionView = getActionView()
        actionView.id = R.id.actionView
        // Clearing first leaves the action view as the container's only child.
        binding.actionViewContainer.removeAllViews()
        binding.actionViewContainer.addView(actionView)
        binding.actionViewContainer.gone()
        callToActionView = actionView
    }

    /**
     * Builds the action view shown below the items.
     */
    abstract fun getActionView(): T

    /**
     * The action view that [getActionView] built for the current view.
     */
    fun getCallToActionView(): View = checkNotNull(callToActionView) { "The view of $this is not created" }

    /**
     * Labels the action button with the view model's label.
     */
    abstract fun updateActionButtonTitle(label: String)

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        // Dropping these keeps the fragment from holding the destroyed view tree.
        callToActionView = null
    }

    private fun observeUpdateViewModel() {
        viewModel.itemLiveData.observe(viewLifecycleOwner) { renderItems() }
        // The changed index is ignored and the whole list is rebuilt.
        viewModel.notifyLiveData.observe(viewLifecycleOwner) { renderItems() }
        viewModel.showUpdateButtonLiveData.observe(viewLifecycleOwner) { label ->
            if (label != null) {
                binding.actionViewContainer.visible()
                updateActionButtonTitle(label)
            }
        }
        viewModel.onReleaseButtonLiveData.observe(viewLifecycleOwner) { event ->
            if (event != null) {
                isReleaseNoteExpanded = true
                renderItems()
            }
        }
    }

    private fun renderItems() {
        // Returns when no view exists, rather than throwing as binding would.
        val container = _binding?.itemContainer ?: return
        container.removeAllViews()
        viewModel.itemList.forEach { item -> container.addView(createItemView(item, container)) }
    }

    /**
     * Each Item subtype gets its own layout, and only EmptyItem makes the whole row clickable.
     */
    private fun createItemView(item: Item, parent: ViewGroup): View = when (item) {
        is Item.EmptyItem -> inflate(R.layout.kiki_item_empty, parent).apply {
            setOnClickListener { item.onClick() }
        }

        is Item.LoadingItem -> inflate(R.layout.kiki_item_loading, parent)

        is Item.DataItem -> inflate(R.layout.kiki_item_update, parent).also { bindDataItem(it, item) }

        is Item.ErrorItem -> inflate(R.layout.kiki_item_error, parent).also { bindErrorItem(it, item) }
    }

    private fun inflate(layout: Int, parent: ViewGroup): View =
        layoutInflater.inflate(layout, parent, false)

    private fun bindDataItem(view: View, item: Item.DataItem) {
        val resources = requireContext().getKikiResources()
        val model = item.model
        ViewCompat.requireViewById<TextView>(view, R.id.kiki_update_title).text = model.title
        ViewCompat.requireViewById<TextView>(view, R.id.kiki_update_version).text = model.version
        ViewCompat.requireViewById<View>(view, R.id.kiki_close_button).apply {
            contentDescription = resources.getString(R.string.kiki_close)
            if (model.isCloseable) visible() else gone()
            setOnClickListener { item.onCloseButtonClicked() }
        }
        val releaseNoteView = ViewCompat.requireViewById<TextView>(view, R.id.kiki_release_note)
        releaseNoteView.text = model.releaseNote
        // Each render inflates fresh views, so only the blank case needs hiding.
        if (model.releaseNote.isBlank()) releaseNoteView.gone()
        if (isReleaseNoteExpanded) releaseNoteView.maxLines = Int.MAX_VALUE
        ViewCompat.requireViewById<Button>(view, R.id.kiki_release_note_button).apply {
            text = resources.getString(R.string.kiki_release_notes)
            // Example: before any release event, a non-blank note shows this button and keeps the
            // layout's line limit; after the event, the render shows every line and hides the
            // button.
            if (isReleaseNoteExpanded || model.releaseNote.isBlank()) gone() else visible()
            setOnClickListener { item.onReleaseNoteButtonClicked() }
        }
    }

    private fun bindErrorItem(view: View, item: Item.ErrorItem) {
        val resources = requireContext().getKikiResources()
        ViewCompat.requireViewById<TextView>(view, R.id.kiki_error_message).text =
            resources.getString(R.string.kiki_update_info_failed)
        ViewCompat.requireViewById<Button>(view, R.id.kiki_retry_button).apply {
            text = resources.getString(R.string.kiki_try_again)
            setOnClickListener { item.onRetryButtonClicked() }
        }
    }
}
