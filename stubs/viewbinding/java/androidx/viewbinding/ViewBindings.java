/*
 * Stand-in for androidx.viewbinding's ViewBindings, which no registry here serves: only the member
 * that the generated binding classes call.
 */
package androidx.viewbinding;

import android.view.View;
import android.view.ViewGroup;

/** Lookups for generated bindings. */
public final class ViewBindings {
  private ViewBindings() {}

  /** The first view below rootView (not rootView itself) with the id, or null. */
  @SuppressWarnings("unchecked")
  public static <T extends View> T findChildViewById(View rootView, int id) {
    if (!(rootView instanceof ViewGroup)) {
      return null;
    }
    ViewGroup group = (ViewGroup) rootView;
    for (int i = 0; i < group.getChildCount(); i++) {
      View child = group.getChildAt(i).findViewById(id);
      if (child != null) {
        return (T) child;
      }
    }
    return null;
  }
}
