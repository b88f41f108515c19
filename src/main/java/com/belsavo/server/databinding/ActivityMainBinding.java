/*
 * Binds the activity_main layout to typed fields. inflate turns the layout resource into a view
 * tree, bind looks up each child view by its R.id constant, and the private constructor stores the
 * results in public final fields next to the ConstraintLayout root. Callers use inflate, or bind
 * when they already hold an inflated tree. Either path returns a binding only when every listed
 * view is present; otherwise it throws an exception that names the first absent id. The binding
 * holds no other state, so its fields point at the same views for as long as it exists.
 */
package com.belsavo.server.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belsavo.server.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Implementing ViewBinding lets generic code reach any binding's root through getRoot. Because the
 * constructor is private, instances come only from bind, either directly or through inflate.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * This is the view passed to bind, cast to ConstraintLayout. It is the top of the tree that
   * every other field points into, and getRoot returns it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView authHint;

  @NonNull
  public final TextView brandTagline;

  @NonNull
  public final MaterialButton btnAddDir;

  @NonNull
  public final MaterialButton btnAddPath;

  @NonNull
  public final MaterialButton btnBattery;

  @NonNull
  public final MaterialButton btnCopyUrl;

  @NonNull
  public final MaterialButton btnPerm;

  @NonNull
  public final MaterialButton btnRefreshIp;

  @NonNull
  public final MaterialButton btnSavePwd;

  @NonNull
  public final MaterialButton btnStart;

  @NonNull
  public final MaterialButton btnStop;

  @NonNull
  public final MaterialButton btnSubToken;

  @NonNull
  public final TextView clientCount;

  @NonNull
  public final TextView clientHint;

  @NonNull
  public final LinearLayout clientList;

  @NonNull
  public final TextView dirHint;

  @NonNull
  public final LinearLayout dirList;

  @NonNull
  public final LinearLayout listenBox;

  /**
   * The edit text and its TextInputLayout are looked up separately by id, and bind never checks
   * that one sits inside the other.
   */
  @NonNull
  public final TextInputEditText passwordInput;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final LinearLayout statusChip;

  /**
   * The field is typed as plain View, so any view class placed under this id passes the lookup in
   * bind.
   */
  @NonNull
  public final View statusDot;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView subHint;

  @NonNull
  public final TextView title;

  @NonNull
  public final ScrollView topScroll;

  @NonNull
  public final TextView urlText;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so each argument is non-null
   * as annotated. Each final field is set exactly once here.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull TextView authHint,
      @NonNull TextView brandTagline, @NonNull MaterialButton btnAddDir,
      @NonNull MaterialButton btnAddPath, @NonNull MaterialButton btnBattery,
      @NonNull MaterialButton btnCopyUrl, @NonNull MaterialButton btnPerm,
      @NonNull MaterialButton btnRefreshIp, @NonNull MaterialButton btnSavePwd,
      @NonNull MaterialButton btnStart, @NonNull MaterialButton btnStop,
      @NonNull MaterialButton btnSubToken, @NonNull TextView clientCount,
      @NonNull TextView clientHint, @NonNull LinearLayout clientList, @NonNull TextView dirHint,
      @NonNull LinearLayout dirList, @NonNull LinearLayout listenBox,
      @NonNull TextInputEditText passwordInput, @NonNull TextInputLayout passwordLayout,
      @NonNull LinearLayout statusChip, @NonNull View statusDot, @NonNull TextView statusText,
      @NonNull TextView subHint, @NonNull TextView title, @NonNull ScrollView topScroll,
      @NonNull TextView urlText) {
    this.rootView = rootView;
    this.authHint = authHint;
    this.brandTagline = brandTagline;
    this.btnAddDir = btnAddDir;
    this.btnAddPath = btnAddPath;
    this.btnBattery = btnBattery;
    this.btnCopyUrl = btnCopyUrl;
    this.btnPerm = btnPerm;
    this.btnRefreshIp = btnRefreshIp;
    this.btnSavePwd = btnSavePwd;
    this.btnStart = btnStart;
    this.btnStop = btnStop;
    this.btnSubToken = btnSubToken;
    this.clientCount = clientCount;
    this.clientHint = clientHint;
    this.clientList = clientList;
    this.dirHint = dirHint;
    this.dirList = dirList;
    this.listenBox = listenBox;
    this.passwordInput = passwordInput;
    this.passwordLayout = passwordLayout;
    this.statusChip = statusChip;
    this.statusDot = statusDot;
    this.statusText = statusText;
    this.subHint = subHint;
    this.title = title;
    this.topScroll = topScroll;
    this.urlText = urlText;
  }

  /**
   * Returns the same ConstraintLayout on every call; it is the view to display or to add to a
   * parent.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and stays
   * unattached. The caller must add it somewhere itself.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToRoot true, LayoutInflater would return parent instead of the new root. The layout
   * is therefore always inflated unattached and added by hand, which keeps root as the layout's
   * own top view for bind. A non-null parent still lets the inflater build layout params for root.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Passing attachToParent as true requires a non-null parent; with null, parent.addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the view is attached, so if a lookup fails, the exception is thrown while
    // root is already inside parent.
    return bind(root);
  }

  /**
   * Works on any tree whose root is a ConstraintLayout holding views with these ids, including one
   * inflated elsewhere. If the root is of another class, the cast at the return throws
   * ClassCastException, but only after all lookups have succeeded.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before searching, so a break leaves id holding the id that was missing.
    // Reaching the return inside the block means every lookup succeeded. Lookups run in field
    // order, so the first absent id in that order is reported: if btnStop and urlText are both
    // absent, the message names btnStop.
    missingId: {
      id = R.id.authHint;
      // findChildViewById returns null, without throwing, when no view under rootView has this id.
      // The result takes its type from the variable, so a view of another class under this id
      // throws ClassCastException here instead of breaking out.
      TextView authHint = ViewBindings.findChildViewById(rootView, id);
      if (authHint == null) {
        break missingId;
      }

      id = R.id.brandTagline;
      TextView brandTagline = ViewBindings.findChildViewById(rootView, id);
      if (brandTagline == null) {
        break missingId;
      }

      id = R.id.btnAddDir;
      MaterialButton btnAddDir = ViewBindings.findChildViewById(rootView, id);
      if (btnAddDir == null) {
        break missingId;
      }

      id = R.id.btnAddPath;
      MaterialButton btnAddPath = ViewBindings.findChildViewById(rootView, id);
      if (btnAddPath == null) {
        break missingId;
      }

      id = R.id.btnBattery;
      MaterialButton btnBattery = ViewBindings.findChildViewById(rootView, id);
      if (btnBattery == null) {
        break missingId;
      }

      id = R.id.btnCopyUrl;
      MaterialButton btnCopyUrl = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyUrl == null) {
        break missingId;
      }

      id = R.id.btnPerm;
      MaterialButton btnPerm = ViewBindings.findChildViewById(rootView, id);
      if (btnPerm == null) {
        break missingId;
      }

      id = R.id.btnRefreshIp;
      MaterialButton btnRefreshIp = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshIp == null) {
        break missingId;
      }

      id = R.id.btnSavePwd;
      MaterialButton btnSavePwd = ViewBindings.findChildViewById(rootView, id);
      if (btnSavePwd == null) {
        break missingId;
      }

      id = R.id.btnStart;
      MaterialButton btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.btnStop;
      MaterialButton btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.btnSubToken;
      MaterialButton btnSubToken = ViewBindings.findChildViewById(rootView, id);
      if (btnSubToken == null) {
        break missingId;
      }

      id = R.id.clientCount;
      TextView clientCount = ViewBindings.findChildViewById(rootView, id);
      if (clientCount == null) {
        break missingId;
      }

      id = R.id.clientHint;
      TextView clientHint = ViewBindings.findChildViewById(rootView, id);
      if (clientHint == null) {
        break missingId;
      }

      id = R.id.clientList;
      LinearLayout clientList = ViewBindings.findChildViewById(rootView, id);
      if (clientList == null) {
        break missingId;
      }

      id = R.id.dirHint;
      TextView dirHint = ViewBindings.findChildViewById(rootView, id);
      if (dirHint == null) {
        break missingId;
      }

      id = R.id.dirList;
      LinearLayout dirList = ViewBindings.findChildViewById(rootView, id);
      if (dirList == null) {
        break missingId;
      }

      id = R.id.listenBox;
      LinearLayout listenBox = ViewBindings.findChildViewById(rootView, id);
      if (listenBox == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.passwordLayout;
      TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.statusChip;
      LinearLayout statusChip = ViewBindings.findChildViewById(rootView, id);
      if (statusChip == null) {
        break missingId;
      }

      id = R.id.statusDot;
      View statusDot = ViewBindings.findChildViewById(rootView, id);
      if (statusDot == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.subHint;
      TextView subHint = ViewBindings.findChildViewById(rootView, id);
      if (subHint == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.topScroll;
      ScrollView topScroll = ViewBindings.findChildViewById(rootView, id);
      if (topScroll == null) {
        break missingId;
      }

      id = R.id.urlText;
      TextView urlText = ViewBindings.findChildViewById(rootView, id);
      if (urlText == null) {
        break missingId;
      }

      // The arguments follow the constructor's parameter order. Swapping two arguments of the same
      // type would still compile but would bind the wrong views to the fields.
      return new ActivityMainBinding((ConstraintLayout) rootView, authHint, brandTagline,
          btnAddDir, btnAddPath, btnBattery, btnCopyUrl, btnPerm, btnRefreshIp, btnSavePwd,
          btnStart, btnStop, btnSubToken, clientCount, clientHint, clientList, dirHint, dirList,
          listenBox, passwordInput, passwordLayout, statusChip, statusDot, statusText, subHint,
          title, topScroll, urlText);
    }
    // getResourceName gives the full name, for example "com.belsavo.server:id/urlText" when
    // urlText is absent, so the message names the id instead of its number.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so neither inflate nor bind declares it. A layout missing
    // a view fails at run time, when the binding is built.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
