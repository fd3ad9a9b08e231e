/*
 * Lets the user pick a colour, all of it held in one hsv array. The hue bar writes the hue,
 * touches on the square write saturation and value, and each change repaints the preview through
 * showColor. The dialog is built once in the constructor and shown by show(). The listener then
 * gets either onColorSelected with the current colour or onCancelled.
 */
package com.alvario.easyview.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Picks a colour: a hue bar, the saturation/value square of that hue (TEzColorDialogSquare) and a
 * preview of the colour chosen. OK hands the colour to the listener; Cancel or Back tells it so.
 */
public class ColorPickerDialog {
    public interface Listener {
        void onColorSelected(ColorPickerDialog dialog, int color);

        void onCancelled(ColorPickerDialog dialog);
    }

    private final AlertDialog dialog;
    /**
     * Hue 0..360, then saturation and value 0..1, in Color.colorToHSV's layout.
     */
    private final float[] hsv = new float[3];
    private final View preview;

    public ColorPickerDialog(Activity activity, int color, Listener listener) {
        // The starting colour's alpha is not kept, since HSVToColor(float[]) always returns an
        // opaque colour.
        Color.colorToHSV(color, hsv);
        float density = activity.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Sizes are dp turned into pixels. At density 2 the padding is 32 px and the square 400 px
        // high.
        int pad = (int) (16 * density);
        root.setPadding(pad, pad, pad, pad);

        TEzColorDialogSquare square = new TEzColorDialogSquare(activity, null);
        square.setHue(hsv[0]);
        root.addView(square, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (200 * density)));

        SeekBar hue = new SeekBar(activity);
        hue.setMax(360);
        // The int progress truncates the hue, so 210.7 shows as 210. hsv keeps 210.7 until the bar
        // moves.
        hue.setProgress((int) hsv[0]);
        root.addView(hue, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        preview = new View(activity);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (32 * density)));
        // Called before any listener fires, so the preview opens on the starting colour.
        showColor();

        hue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                hsv[0] = progress;
                square.setHue(progress);
                showColor();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // Left to right is saturation, top to bottom is value from full to none.
        square.setOnTouchListener((v, event) -> {
            // performClick on release keeps accessibility click handling. Returning true consumes
            // every event, so the square keeps getting moves while the finger drags.
            if (event.getAction() == MotionEvent.ACTION_UP) v.performClick();
            // Math.max(1, width) avoids dividing by zero before layout. With width 400 and x 100,
            // saturation is 0.25; with y 300 of height 400, value is 0.25.
            hsv[1] = Math.max(0f, Math.min(1f, event.getX() / Math.max(1, v.getWidth())));
            hsv[2] = 1f - Math.max(0f, Math.min(1f, event.getY() / Math.max(1, v.getHeight())));
            showColor();
            return true;
        });

        // Both the Cancel button and a Back press or outside tap report onCancelled; OK passes the
        // colour made from hsv at that moment.
        dialog = new AlertDialog.Builder(activity)
                .setView(root)
                .setPositiveButton(android.R.string.ok, (d, which) -> listener.onColorSelected(this, getColor()))
                .setNegativeButton(android.R.string.cancel, (d, which) -> listener.onCancelled(this))
                .setOnCancelListener(d -> listener.onCancelled(this))
                .create();
    }

    public void show() {
        dialog.show();
    }

    private int getColor() {
        return Color.HSVToColor(hsv);
    }

    private void showColor() {
        preview.setBackgroundColor(getColor());
    }
}
