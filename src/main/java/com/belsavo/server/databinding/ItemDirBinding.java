/*
 * Binds the item_dir layout, whose root is a LinearLayout, to a delete button and two TextViews.
 * inflate builds the view and hands it to bind. bind finds dirDelete, dirId and dirPath in that
 * order and throws on the first one absent, so a binding exists only when all three are present.
 */
package com.belsavo.server.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belsavo.server.R;
import com.google.android.material.button.MaterialButton;

public final class ItemDirBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton dirDelete;

  @NonNull
  public final TextView dirId;

  @NonNull
  public final TextView dirPath;

  private ItemDirBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton dirDelete,
      @NonNull TextView dirId, @NonNull TextView dirPath) {
    this.rootView = rootView;
    this.dirDelete = dirDelete;
    this.dirId = dirId;
    this.dirPath = dirPath;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDirBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDirBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated without attaching so that root is the layout's own view rather than parent. With
    // attachToParent true, parent must be non-null, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item_dir, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDirBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup stores its id before searching, and a null result breaks straight to the
    // exception below, so later lookups are skipped.
    missingId: {
      id = R.id.dirDelete;
      MaterialButton dirDelete = ViewBindings.findChildViewById(rootView, id);
      if (dirDelete == null) {
        break missingId;
      }

      id = R.id.dirId;
      TextView dirId = ViewBindings.findChildViewById(rootView, id);
      if (dirId == null) {
        break missingId;
      }

      id = R.id.dirPath;
      TextView dirPath = ViewBindings.findChildViewById(rootView, id);
      if (dirPath == null) {
        break missingId;
      }

      // The cast is the only check on the root's class; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new ItemDirBinding((LinearLayout) rootView, dirDelete, dirId, dirPath);
    }
    // id holds the first absent view, so the message names it, for example
    // "com.belsavo.server:id/dirPath".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
