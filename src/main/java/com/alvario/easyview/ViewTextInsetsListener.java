/*
 * Forwards every window-insets dispatch to the actViewText activity's onApplyWindowInsets2 and
 * returns the same insets object unchanged, leaving consumption to later handling.
 */
package com.alvario.easyview;

import android.view.View;
import android.view.WindowInsets;

public final class ViewTextInsetsListener implements View.OnApplyWindowInsetsListener {

  public final actViewText viewText;

  public ViewTextInsetsListener(actViewText viewText) {
    this.viewText = viewText;
  }

  @Override
  public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
    viewText.onApplyWindowInsets2(view, insets);
    return insets;
  }
}
