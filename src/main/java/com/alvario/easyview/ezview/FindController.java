/*
 * Shows search hits for a TEzViewText as a RecyclerView list. Each hit is a character position in
 * the text, listed with surrounding context and its page number, and tapping a row selects the
 * match and sets the view's row to it. The controller owns the adapter and forwards hit calls to
 * it. attach must run first: until then adapter is null, so addHit and clearHits do nothing and
 * getHitCount reports 0. Binding and clicks read the view text and search text from the
 * controller, so setViewText and setSearchText need to come before rows are shown; a failed bind
 * is swallowed and leaves the row unfilled.
 */
package com.alvario.easyview.ezview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;
import com.alvario.ezlib.text.EzTextView;

import java.util.ArrayList;
import java.util.List;

public class FindController {
    /**
     * Holds hit positions in insertion order without duplicates; a row's index is the index in
     * that list.
     */
    public class FindAdapter extends RecyclerView.Adapter<FindAdapter.FindViewHolder> {
        public class FindViewHolder extends RecyclerView.ViewHolder {
            private final EzTextView memoView;
            private final TextView rowView;
            /**
             * Text position of the hit bound to this row; set in onBindViewHolder and read when
             * the row is clicked.
             */
            private int hitPosition;

            public FindViewHolder(View view) {
                super(view);
                memoView = view.findViewById(R.id.txtFindMemo);
                rowView = view.findViewById(R.id.txtFindRow);
                // The selected span is as long as the controller's current search text, so
                // changing that text after binding changes the span.
                memoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int row = getViewText().getPageOf(getHitPosition());
                        getViewText().setRange(getHitPosition(), getHitPosition() + getSearchText().length(), false);
                        getViewText().setRow(row);
                    }
                });
            }

            public int getHitPosition() {
                return hitPosition;
            }

            public EzTextView getMemoView() {
                return memoView;
            }

            public TextView getRowView() {
                return rowView;
            }

            public void setHitPosition(int value) {
                hitPosition = value;
            }
        }

        private final List<Integer> hits = new ArrayList<Integer>();
        private Context context = null;
        private int layoutRes = 0;

        public FindAdapter(Context context, int layoutRes) {
            super();
            this.context = context;
            this.layoutRes = layoutRes;
        }

        public void addHit(Integer hitPos, boolean scrollToIt) {
            // A position already present is not added again; with scrollToIt set, the list only
            // scrolls to the existing row. A new hit is appended, and notifyDataSetChanged runs
            // only when scrollToIt is set, so hits added with false appear after refreshList.
            int foundPos = indexOfHit(hitPos);
            if (foundPos >= 0) {
                // scrollToHit is the enclosing controller's method.
                if (scrollToIt) scrollToHit(foundPos);
                return;
            }
            hits.add(hitPos);
            if (scrollToIt) notifyDataSetChanged();
        }

        public void clearHits() {
            // Notifies only when something was actually removed.
            if (hits.size() > 0) {
                hits.clear();
                notifyDataSetChanged();
            }
        }

        public Integer getHit(int pos) {
            try {
                // Out-of-range positions yield -1, which onBindViewHolder treats as nothing to
                // bind.
                if ((pos < 0) || (pos >= hits.size())) return -1;
                return hits.get(pos);
            } catch (Exception ignore) {
                return -1;
            }
        }

        public int indexOfHit(Integer hitPos) {
            // indexOf compares by Integer.equals, so an equal value counts as a duplicate even
            // when it is a different boxed object; -1 when absent.
            return hits.indexOf(hitPos);
        }

        @Override
        public void onBindViewHolder(FindViewHolder viewHolder, final int position) {
            try {
                EzTextView txtMemo = viewHolder.getMemoView();
                TextView txtRow = viewHolder.getRowView();
                if ((txtMemo == null) || (txtRow == null)) return;
                int hitPos = getHit(position);
                if (hitPos < 0) return;
                viewHolder.setHitPosition(hitPos);
                // Context around the hit comes from the text buffer with arguments 16 and 40. It
                // is shown in at most 4 lines, matched case-sensitively, with the search text set
                // as the accel string.
                String memo = getViewText().textBuffer.contextAround(hitPos, 16, 40);
                txtMemo.setMaxLine(4);
                txtMemo.setIgnoreCase(false);
                txtMemo.setAccelString(getSearchText());
                txtMemo.setText(memo);
                // The page is the row divided by lines per page, rounded up: with 30 lines, row 31
                // gives (31 + 29) / 30 = 2 and row 30 gives 1. A non-positive count is taken as 1
                // to avoid dividing by zero.
                int pageLine = getViewText().getPageLine(); if (pageLine <= 0) pageLine = 1;
                int row = getViewText().getPageOf(hitPos);
                int page = (row + (pageLine - 1)) / pageLine;
                txtRow.setText(String.valueOf(page));
            } catch (Exception ignore) {
            }
        }

        @Override
        public int getItemCount() {
            return hits.size();
        }

        @Override
        public FindViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Inflated without attaching, using the layout passed to the constructor.
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutRes, viewGroup, false);
            return new FindViewHolder(view);
        }
    }

    private AppCompatActivity activity = null;
    private TEzViewText viewText = null;
    protected LinearLayoutManager layoutManager;
    private RecyclerView recyclerView = null;
    private FindAdapter adapter = null;
    private int orientation = RecyclerView.VERTICAL;
    private String searchText = "";

    public FindController(AppCompatActivity activity) {
        super();
        this.activity = activity;
    }

    public void addHit(Integer hitPos, boolean scroll) {
        if (adapter == null) return;
        adapter.addHit(hitPos, scroll);
    }

    public void clearHits() {
        if (adapter == null) return;
        adapter.clearHits();
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    public int getHitCount() {
        return (adapter == null) ? 0 : adapter.getItemCount();
    }

    public String getSearchText() {
        return searchText;
    }

    public TEzViewText getViewText() {
        return viewText;
    }

    public void attach(AppCompatActivity activity) {
        try {
            // The list is looked up in the controller's own activity; the argument only supplies
            // the adapter's context. A new adapter replaces any earlier one, so earlier hits are
            // dropped.
            this.recyclerView = getActivity().findViewById(R.id.lvFindList);
            if (this.recyclerView == null) return;
            this.layoutManager = (LinearLayoutManager)this.recyclerView.getLayoutManager();
            this.adapter = new FindAdapter(activity, R.layout.lv_find_list);
            this.recyclerView.setClipToPadding(false);
            this.recyclerView.setAdapter(adapter);
            applyOrientation(this.orientation);
        } catch (Exception e) {
        }
    }

    public void refreshList() {
        try {
            if (this.adapter != null) this.adapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    public void invalidateList() {
        if (recyclerView != null) recyclerView.postInvalidate();
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public void applyOrientation(int orientation) {
        if (recyclerView == null) return;
        // Keeps the first visible position across the change: it is read before switching and
        // scrolled back to afterward.
        int pos = 0;
        if (this.recyclerView.getLayoutManager() != null) {
            pos = ((LinearLayoutManager)this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        }
        this.layoutManager = (LinearLayoutManager)this.recyclerView.getLayoutManager();
        // A missing layout manager is replaced by a new LinearLayoutManager, and orientation is
        // applied only when it differs from the stored one.
        if (this.layoutManager == null) {
            this.layoutManager = new LinearLayoutManager(recyclerView.getContext());
            this.recyclerView.setLayoutManager(this.layoutManager);
        }
        if (this.orientation != orientation) {
            this.orientation = orientation;
            this.layoutManager.setOrientation(orientation);
        }
        this.recyclerView.scrollToPosition(pos);
    }

    public void scrollToHit(int hitIndex) {
        if (this.recyclerView == null) return;
        // Negative indexes and indexes past the adapter's row count are ignored; the scroll is
        // animated.
        if (hitIndex < 0) return;
        if ((adapter != null) && (hitIndex >= adapter.getItemCount())) return;
        this.recyclerView.smoothScrollToPosition(hitIndex);
    }

    public void setViewText(TEzViewText viewText) {
        this.viewText = viewText;
    }
}
