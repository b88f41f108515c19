/*
 * Binds the item_client layout, whose root is a LinearLayout, to four TextView fields. inflate
 * creates the view and passes it to bind. bind finds clientIp, clientMeta, clientPath and
 * clientState in that order and throws as soon as one is absent, so a binding exists only when all
 * four are present.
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

public final class ItemClientBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView clientIp;

  @NonNull
  public final TextView clientMeta;

  @NonNull
  public final TextView clientPath;

  @NonNull
  public final TextView clientState;

  private ItemClientBinding(@NonNull LinearLayout rootView, @NonNull TextView clientIp,
      @NonNull TextView clientMeta, @NonNull TextView clientPath, @NonNull TextView clientState) {
    this.rootView = rootView;
    this.clientIp = clientIp;
    this.clientMeta = clientMeta;
    this.clientPath = clientPath;
    this.clientState = clientState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemClientBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemClientBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached so that root stays the layout's own top view instead of
    // parent, and it is added afterwards when requested. A true attachToParent with a null parent
    // throws at addView.
    View root = inflater.inflate(R.layout.item_client, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemClientBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The id variable is updated before each search, so a break out of this block carries the
    // missing id down to the message.
    missingId: {
      id = R.id.clientIp;
      TextView clientIp = ViewBindings.findChildViewById(rootView, id);
      if (clientIp == null) {
        break missingId;
      }

      id = R.id.clientMeta;
      TextView clientMeta = ViewBindings.findChildViewById(rootView, id);
      if (clientMeta == null) {
        break missingId;
      }

      id = R.id.clientPath;
      TextView clientPath = ViewBindings.findChildViewById(rootView, id);
      if (clientPath == null) {
        break missingId;
      }

      id = R.id.clientState;
      TextView clientState = ViewBindings.findChildViewById(rootView, id);
      if (clientState == null) {
        break missingId;
      }

      // The cast requires the root view to be a LinearLayout; any other class throws
      // ClassCastException after all four lookups succeed.
      return new ItemClientBinding((LinearLayout) rootView, clientIp, clientMeta, clientPath,
          clientState);
    }
    // getResourceName turns the int id into its full resource name, so the message names the view
    // rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
