/*
 * Forwards every window-insets dispatch to the owning actViewImage activity and returns the same
 * insets object, so this listener itself consumes nothing.
 */
package com.alvario.easyview;

import android.view.View;
import android.view.WindowInsets;

public final class ViewImageInsetsListener implements View.OnApplyWindowInsetsListener {

  public final actViewImage viewImage;

  public ViewImageInsetsListener(actViewImage viewImage) {
    this.viewImage = viewImage;
  }

  @Override
  public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
    viewImage.onApplyWindowInsets(view, insets);
    return insets;
  }
}
