// Stand-in for androidx.viewbinding (not served by any registry here): the one member the bindings call.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
