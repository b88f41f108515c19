// Stand-in for com.google.android.material (not served by any registry here): a vertical
// LinearLayout around its edit text that shows the error text in a line below it.
package com.google.android.material.textfield;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * Only setError and getError exist here; the library class also has hints, helper text, counters
 * and end icons.
 */
public class TextInputLayout extends LinearLayout {
  @Nullable private CharSequence error;
  @Nullable private TextView errorView;

  public TextInputLayout(Context context) {
    this(context, null);
  }

  public TextInputLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(VERTICAL);
  }

  public void setError(@Nullable CharSequence error) {
    this.error = error;
    if (errorView == null) {
      errorView = new TextView(getContext());
      errorView.setTextColor(Color.rgb(0xE5, 0x48, 0x4D));
      addView(errorView);
    }
    errorView.setText(error);
    errorView.setVisibility(error == null || error.length() == 0 ? View.GONE : View.VISIBLE);
  }

  @Nullable
  public CharSequence getError() {
    return error;
  }
}
