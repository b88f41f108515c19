// Stand-in for com.google.android.material (not served by any registry here): the framework's
// own Button.
package com.google.android.material.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Lacks the library's three-argument (defStyleAttr) constructor.
 */
public class MaterialButton extends Button {
  public MaterialButton(Context context) {
    super(context);
  }

  public MaterialButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
