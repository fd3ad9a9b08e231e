/*
 * Shows a list of path strings as clickable rows, each labelled with the file name of its entry's
 * root part. Binding applies theme drawables and the ThemeUtils.palette colors, adjusted by
 * AppSettings.getColorMode. Clicks and long clicks on a row's main layout go to clickListener and
 * longClickListener with the row position and its path. The items list is public and filled from
 * outside, and whoever fills it is responsible for notifying the adapter.
 */
package com.alvario.easyview.viewer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.catalog.AppUtils;
import app.catalog.FileEntry;

import com.alvario.easyview.R;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.StoragePaths;
import com.alvario.easyview.settings.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class PathAdapter extends RecyclerView.Adapter<PathAdapter.PathHolder> {

    public final List<String> items = new ArrayList<>();

    public PathAdapter()
    {
        items.clear();
    }

    /**
     * Also covers -1 (RecyclerView.NO_POSITION) from getAdapterPosition, giving "" for a row not
     * bound to a position.
     */
    public String getPath(int index) {
        if (index < 0 || index >= items.size()) return "";
        return items.get(index);
    }

    /**
     * Returns early if any widget is missing or the path does not parse as a FileEntry, in which
     * case a recycled row keeps its earlier text and colors.
     */
    @Override
    public void onBindViewHolder(final PathHolder holder, int position) {
        // position 에 따라서 데이터 설정
        LinearLayout layerList = holder.getPathLayout() ;
        LinearLayout layout = holder.getMainLayout() ;
        TextView mainPath = holder.getPathText();
        TextView divider = holder.getDivider();
        ImageView imgList = holder.getIcon() ;
        if (layerList == null) return;
        if (layout == null) return;
        if (mainPath == null) return;
        if (divider == null) return;
        if (imgList == null) return;

        FileEntry entry = FileEntry.parse(this.items.get(position));
        if (entry == null) return;
        ThemeUtils.applyBackgroundDrawables(layerList.getContext(), "btn_rect_gray", false, mainPath);
        ThemeUtils.applyBackgroundDrawables(layerList.getContext(), "btn_rect_trans2", true, divider);
        String realPath = entry.getRootPart();

            // The label comes from the root part mapped through StoragePaths.toCachePath, with any
            // trailing slash removed before taking the file name; an empty name leaves the text
            // unchanged.
            String fname = AppUtils.getFileName( AppUtils.stripTrailingSlash(StoragePaths.toCachePath( layerList.getContext(), realPath) ));
            if ( !fname.isEmpty() )
            {
                fname = AppUtils.stripTrailingSlash(fname);
                mainPath.setText(fname);
            }
        // The divider appears on every row once there are two or more paths.
        if (getItemCount() <= 1) {
            AppUtils.hideViewGone(divider);
        } else {
            AppUtils.showView(divider);
        }
        String backColor = ThemeUtils.palette.backColor;
        String foreColor = ThemeUtils.palette.textColor;
        try {
            // Mode 1 replaces only the text color with a contrasting one, mode 2 inverts both
            // colors, and any other mode keeps the palette colors; a failure here also keeps them.
            int backColorMode = AppSettings.getColorMode();
            if (backColorMode == 1) {
                foreColor = AppUtils.contrastColor( foreColor, false);
            } else if (backColorMode == 2) {
                backColor = AppUtils.invertColor(backColor);
                foreColor = AppUtils.invertColor(foreColor);
            }
        } catch (Exception ex) {
        }

        try {
            // Both colors are parsed before either is applied, so one bad color string leaves the
            // background and the text color unchanged.
            int bColor = Color.parseColor( backColor );
            int nColor = Color.parseColor(foreColor);

            layerList.setBackgroundColor(bColor);
            mainPath.setTextColor( nColor );
        } catch (Exception ex) {

        }
    }

    @Override
    public PathHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.lv_path, parent, false);
        PathHolder vh = new PathHolder(view);
        return vh;
    }

    public PathClickListener clickListener;
    /**
     * setOnItemClickListener sets only clickListener, so long clicks are wired by assigning this
     * public field.
     */
    public PathClickListener longClickListener;

    public void setOnItemClickListener(PathClickListener listener) {
        clickListener = listener;
    }

    @Override
    public int getItemCount() {
        // 전체 아이템 갯수 리턴
        return items.size();
    }

    /**
     * An inner (non-static) class, so its handlers can read the adapter's listeners and getPath.
     */
    public class PathHolder extends RecyclerView.ViewHolder {
        // 커스텀 뷰홀더
        // item layout 에 존재하는 위젯들을 들고 있으면서
        // 외부 리스너로부터 클릭 이벤트 처리
        private final LinearLayout pathLayout ;
        private final LinearLayout mainLayout;
        private final TextView pathText;
        private final TextView dividerText ;
        private final ImageView pathIcon;

        public PathHolder(View view) {
            super(view);
            pathLayout = (LinearLayout) view.findViewById(R.id.layerPath);
            mainLayout = (LinearLayout) view.findViewById(R.id.layerPathMain);
            pathText = view.findViewById(R.id.txtPath);
            dividerText = view.findViewById(R.id.txtPath_Divider);
            pathIcon = view.findViewById(R.id.imgPath);
            // Clicks are taken on mainLayout, not on the whole row view.
            mainLayout.setOnClickListener(this::onItemClick);
            mainLayout.setOnLongClickListener(this::onItemLongClick);
        }

        private void onItemClick(View view) {
            if (clickListener != null) {
                int position = getAdapterPosition();
                clickListener.onPathClick(view, position, getPath(position));
            }
        }

        private boolean onItemLongClick(View view) {
            if (longClickListener != null) {
                int position = getAdapterPosition();
                // Passes on the listener's answer; true marks the long click as consumed.
                return longClickListener.onPathClick(view, position, getPath(position));
            }
            return false;
        }


        public ImageView getIcon() {
            return pathIcon;
        }

        public LinearLayout getPathLayout() {
            return pathLayout;
        }
        public LinearLayout getMainLayout() {
            return mainLayout;
        }
        public TextView getDivider() {
            return dividerText;
        }

        public TextView getPathText()
        {
            return pathText;
        }

    }
}
