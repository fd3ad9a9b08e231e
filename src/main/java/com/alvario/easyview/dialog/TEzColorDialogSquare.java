/*
 * Draws the saturation/value square of a color picker for the current hue. A vertical
 * white-to-black gradient is multiplied with a horizontal white-to-hue gradient, so the top-left
 * corner is white, the top-right is the pure hue, and the bottom edge is black. setHue changes
 * hsv[0] and triggers a redraw.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class TEzColorDialogSquare extends View {
  final float[] hsv = new float[]{1, 1, 1};
  Shader shader;
  Paint paint;

  public TEzColorDialogSquare(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @SuppressLint("DrawAllocation")
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The vertical shader is made once, from the first measured height; only the horizontal one is
    // rebuilt on each draw to follow the hue.
    if (paint == null) {
      paint = new Paint();
      shader = new LinearGradient(0, 0, 0, getMeasuredHeight(), Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
    }

    int rgb = Color.HSVToColor(hsv);

    Shader shader2 = new LinearGradient(0, 0, getMeasuredWidth(), 0, Color.WHITE, rgb, Shader.TileMode.CLAMP);
    Shader shader3 = new ComposeShader(shader, shader2, PorterDuff.Mode.MULTIPLY);
    paint.setShader(shader3);
    canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
  }

  void setHue(float hue) {
    hsv[0] = hue;
    invalidate();
  }
}
