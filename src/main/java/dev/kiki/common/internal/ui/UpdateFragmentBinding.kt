/*
 * Wraps kiki_fragment_update: inflate looks up the item container and the action view container
 * once, so callers get typed views without repeated lookups.
 */
package dev.kiki.common.internal.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.view.ViewCompat
import dev.kiki.common.R

/**
 * The views of R.layout.kiki_fragment_update; [root] has the id rootView.
 */
internal class UpdateFragmentBinding private constructor(
    val root: FrameLayout,
    val itemContainer: LinearLayout,
    val actionViewContainer: FrameLayout,
) {
    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?): UpdateFragmentBinding {
            // Not attached to parent, because the fragment returns root itself; a root that is not
            // a FrameLayout fails the cast, and a missing id makes requireViewById throw.
            val root = inflater.inflate(R.layout.kiki_fragment_update, parent, false) as FrameLayout
            return UpdateFragmentBinding(
                root = root,
                itemContainer = ViewCompat.requireViewById(root, R.id.kiki_item_container),
                actionViewContainer = ViewCompat.requireViewById(root, R.id.kiki_action_view_container),
            )
        }
    }
}
