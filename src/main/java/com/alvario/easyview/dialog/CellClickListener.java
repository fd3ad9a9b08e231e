/*
 * Click handler for one cell of the OptionTouchDialog touch-action grid. It keeps the cell's row
 * and column together with the grid, file type, gesture type, activity and button it was built
 * with. On click it forwards all of them, plus the clicked view, to openTouchActionPicker, so each
 * button tells the owner which cell was tapped.
 */
package com.alvario.easyview.dialog;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.FileType;

import com.alvario.easyview.ezview.GestureType;

public final class CellClickListener implements View.OnClickListener {
    public final OptionTouchDialog owner;
    public final int row;
    public final int column;
    /**
     * Holds the grid array reference passed in, shared by every cell listener built with it.
     */
    public final OptionTouchDialog.TouchButton[][] cells;
    public final FileType settings;
    public final GestureType gridContext;
    public final AppCompatActivity activity;
    public final Button button;

    public CellClickListener(final OptionTouchDialog owner, final OptionTouchDialog.TouchButton[][] mCells, final int row, final int column, final FileType settings, final GestureType gridContext, final AppCompatActivity activity, final Button button) {
        this.owner = owner;
        this.cells = mCells;
        this.row = row;
        this.column = column;
        this.settings = settings;
        this.gridContext = gridContext;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onClick(final View view) {
        this.owner.openTouchActionPicker(this.cells, this.row, this.column, this.settings, this.gridContext, this.activity, this.button, view);
    }
}
