/*
 * Gives typed access to the views of the kiki_app_action_view layout so callers avoid repeated
 * lookups. Both inflate overloads inflate the layout without attaching it, add it to the parent
 * only when asked, then pass the view to bind. bind looks up each of the five required children by
 * ID and builds the binding, throwing if any is absent.
 */
package dev.kiki.install.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import dev.kiki.install.R;

/**
 * Class for binding to layout resource R.layout.kiki_app_action_view
 */
public final class KikiAppActionViewBinding implements ViewBinding {
  /**
   * Set from the view given to bind, which casts it, so the layout's top-level view must be a
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout root;

  @NonNull
  public final AppCompatImageView downloadActionButton;

  @NonNull
  public final AppCompatTextView downloadStateTextView;

  @NonNull
  public final AppCompatButton primaryButton;

  @NonNull
  public final LinearLayout progressParent;

  @NonNull
  public final ProgressBar progressbar;

  private KikiAppActionViewBinding(@NonNull FrameLayout root,
      @NonNull AppCompatImageView downloadActionButton,
      @NonNull AppCompatTextView downloadStateTextView, @NonNull AppCompatButton primaryButton,
      @NonNull LinearLayout progressParent, @NonNull ProgressBar progressbar) {
    this.root = root;
    this.downloadActionButton = downloadActionButton;
    this.downloadStateTextView = downloadStateTextView;
    this.primaryButton = primaryButton;
    this.progressParent = progressParent;
    this.progressbar = progressbar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return root;
  }

  @NonNull
  public static KikiAppActionViewBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, nothing is attached and no parent layout params are applied during
    // inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static KikiAppActionViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToRoot) {
    // Inflating with attachToRoot false returns the inflated view itself rather than the parent,
    // which bind needs. When attachToRoot is true, parent must be non-null for the addView call
    // below.
    View view = inflater.inflate(R.layout.kiki_app_action_view, parent, false);
    if (attachToRoot) {
          parent.addView(view);
        }
    return bind(view);
  }

  @NonNull
  public static KikiAppActionViewBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so after any break id still names the view
    // that was missing.
    missingId: {
      id = R.id.download_action_button;
      AppCompatImageView downloadActionButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadActionButton == null) {
        break missingId;
      }

      id = R.id.download_state_textView;
      AppCompatTextView downloadStateTextView = ViewBindings.findChildViewById(rootView, id);
      if (downloadStateTextView == null) {
        break missingId;
      }

      id = R.id.primary_button;
      AppCompatButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.progress_parent;
      LinearLayout progressParent = ViewBindings.findChildViewById(rootView, id);
      if (progressParent == null) {
        break missingId;
      }

      id = R.id.progressbar;
      ProgressBar progressbar = ViewBindings.findChildViewById(rootView, id);
      if (progressbar == null) {
        break missingId;
      }

      return new KikiAppActionViewBinding((FrameLayout) rootView, downloadActionButton,
          downloadStateTextView, primaryButton, progressParent, progressbar);
    }
    // Reached only through a break; turns the missing numeric ID into its resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
