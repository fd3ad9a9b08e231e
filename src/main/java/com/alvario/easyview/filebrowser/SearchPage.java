/*
 * Runs file searches from a text field in the panel's top bar and shows the hits in the file list.
 * The find buttons in the top and bottom bars toggle a search on and off. Starting a search clears
 * earlier results, configures the FileSearcher and hands the work of each callback to the UI
 * thread. Hits are kept in results and resultSet so that reloadCurrentFolder can list them again,
 * and the last query serves as the panel's filter text. searchGeneration ties each finish callback
 * to the search that started it.
 */
package com.alvario.easyview.filebrowser;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.FileExtensions;
import app.catalog.FileSearcher;
import app.catalog.KeyValueStore;
import app.catalog.SearchMode;

import com.alvario.easyview.R;
import com.alvario.easyview.dialog.FindOptionDialog;
import com.alvario.easyview.other.FileListItemBinder;
import com.alvario.easyview.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class SearchPage extends FilePanel {

    /**
     * Hits in the order they were first reported, with no repeats; cleared at each new search and
     * replayed by reloadCurrentFolder.
     */
    private final List<String> results = new ArrayList<String>();
    /**
     * Paths already added in the current search, each stored with the value 1; a path whose getInt
     * is not 1 counts as new.
     */
    private final KeyValueStore resultSet = new KeyValueStore();
    private final FileSearcher searcher = new FileSearcher();
    /**
     * True while no search is running. toggleSearch sets it to false when a search starts, and it
     * goes back to true on stop or when the current search finishes.
     */
    private boolean searching = true;

    private String lastQuery = "";

    /**
     * Incremented at each start. A finish callback whose captured number differs belongs to an
     * older search and is ignored.
     */
    private int searchGeneration = 0;

    public SearchPage(AppCompatActivity activity) {
        super(activity);
        layoutModeEnabled = false;
        setPanelType(4);
    }

    private void setupListeners() {

        try {
            setupFindTypeButton();
            setupFindButtons();
        } catch (Exception _e) {
            /* ignore */
        }
    }

    /**
     * Both bars have a find button that shares one click handler, and Enter in the query field
     * runs the same handler. The field is looked up only in the top bar.
     */
    private void setupFindButtons() {
        try {
            View topPanel = getTopPanel();
            View bottomPanel = getBottomPanel();
            Button btnFind_top = topPanel.findViewById(R.id.btnFile_Find);
            Button btnFind_bottom = bottomPanel.findViewById(R.id.btnFile_Find);
            EditText edFind = topPanel.findViewById(R.id.edFile_FindText);

            View.OnClickListener findClick = v -> toggleSearch(edFind, btnFind_top, btnFind_bottom, v);
            View.OnKeyListener findKey = (v, key, event) -> onSearchKey(findClick, v, key, event);

            if (btnFind_top != null) btnFind_top.setOnClickListener(findClick);
            if (btnFind_bottom != null) btnFind_bottom.setOnClickListener(findClick);
            if (edFind != null) edFind.setOnKeyListener(findKey);

        } catch (Exception _e) {
            /* ignore */
        }
    }

    private void setupFindTypeButton() {
        try {
            View topPanel = getTopPanel();
            View bottomPanel = getBottomPanel();
            // Tapping either search type button opens the search option dialog.
            Button btnType_top = topPanel.findViewById(R.id.btnFile_FindType);
            Button btnType_bottom = bottomPanel.findViewById(R.id.btnFile_FindType);

            View.OnClickListener typeClick = v -> showFindTypeDialog(v);

            btnType_top.setOnClickListener(typeClick);
            btnType_bottom.setOnClickListener(typeClick);

        } catch (Exception _e) {
            /* ignore */
        }
    }

    /**
     * Each call with a non-blank query flips searching, and a blank query changes nothing. If the
     * flag flips to true, a search was running: the cancel flag is raised and the method returns.
     * If it flips to false, a new search starts and both find buttons read stop.
     */
    private void toggleSearch(EditText edFind, Button btnFind_top, Button btnFind_bottom, View v) {
        try {
            View root = getRootView();
            if (root == null) return;

            if (edFind == null) return;
            String query = edFind.getText().toString().trim();
            if (query.isEmpty()) return;

            searching = !searching;
            if (!searching) {
                btnFind_top.setText(R.string.stop);
                btnFind_bottom.setText(R.string.stop);
            } else {
                btnFind_top.setText(R.string.find);
                btnFind_bottom.setText(R.string.find);
            }

            if (searching) {
                FileSearcher.cancel();
                return;
            }

            // The static cancel flag left by an earlier stop is cleared before the new search
            // starts.
            FileSearcher.resetCancelled();
            final int generation = ++searchGeneration;
            AppUtils.hideKeyboard(root.getContext());

            // Old hits are cleared from the lookup, the searcher and the shown list before the
            // query runs.
            resultSet.clear();
            searcher.reset();
            refreshList();
            getFileList().setExpandedAsync(treeExpanded);
            updateExpandRotation();

            lastQuery = query; // 검색 텍스트 기억
            final SearchMode mode = AppSettings.getSearchMode();
            // The scope is #ALL unless the settings limit the search to the current path. An empty
            // current path is then replaced by the resolved SD path.
            String path = "#ALL";
            if (AppSettings.isSearchCurrentPath()) {
                path = AppSettings.currentPath;
                if (path.isEmpty()) {
                    path = AppUtils.resolveStoragePath(root.getContext(), "#SD");
                }
            }

            results.clear();
            // Context size 1000 is the cap checked in onResults: once the file list holds at least
            // 1000 items, the search is cancelled.
            searcher.setContextSize(1000);
            FileSearcher.setMode(mode);
            searcher.setIncludeHidden(AppSettings.isSearchHidden()).setRecursive(true);
            searcher.startSearch(root.getContext(), path, FileExtensions.getAllExts(), FileExtensions.getTextHtmlExts(), query, new FileSearcher.SearchListener() {
                @Override
                public void onFileFound(FileSearcher searcher, String file) {
                    try {
                        if (getActivity() == null) return;
                        String hint = getFileList().hint;
                        // Outside the CONTENTS and ALL modes, the progress display shows the
                        // parent folder of a hit instead of the hit. A value equal to the list
                        // hint, ignoring case, is not shown.
                        if (mode != SearchMode.CONTENTS && mode != SearchMode.ALL)
                            file = AppUtils.stripTrailingSlash(AppUtils.getParentDirectory(file));
                        if (file.equalsIgnoreCase(hint)) return;

                        final String shown = file;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updatePathBreadcrumb(shown);
                            }
                        });
                    } catch (Exception _e) {
                        /* ignore */
                    }
                }

                @Override
                public void onResults(FileSearcher searcher, final List<String> files) {
                    try {
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A trimmed path is added at most once per search: resultSet
                                    // marks it with 1, results gets it appended, and the file list
                                    // selects it.
                                    for (int i = 0; i < files.size(); i++) {
                                        String path = files.get(i).trim();
                                        if (resultSet.getInt(path) != 1) {
                                            resultSet.putInt(path, 1);
                                            results.add(path);
                                            FileListItemBinder.selectFilePath(getActivity(), getFileList(), path, false);
                                        }
                                    }

                                    try {
                                        // Background coloring stays off while hits arrive and is
                                        // turned back on in onFinished.
                                        FileListItemBinder.setColoredBackground(false);
                                        getFileList().setExpandedAsync(treeExpanded);
                                        getFileList().postRefresh();
                                    } catch (Exception _e) {
                                        /* ignore */
                                    }

                                    FileSearcher s = getSearcher();
                                    // The search is cancelled when there is no searcher, or when
                                    // the list's item count reaches a positive context size. With
                                    // a size of 1000, the 1000th item triggers it.
                                    if (s == null || (s.getContextSize() > 0 &&
                                        getFileList().countItems() >= s.getContextSize())) {
                                        FileSearcher.cancel();
                                    }
                                } catch (Exception _e) {
                                    /* ignore */
                                }
                            }
                        });

                    } catch (Exception ignore) {
                    }
                }

                @Override
                public void onFinished(FileSearcher searcher) {
                    try {
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A finish from an earlier search must not reset the state of
                                    // the search that is running now.
                                    if (generation != searchGeneration) return;
                                    searching = true;
                                    FileListItemBinder.setColoredBackground(true);
                                    getFileList().notifyInvalidated();
                                    // The find buttons of both panels are reset here.
                                    for (View panel : new View[] { getTopPanel(), getBottomPanel() }) {
                                        Button btnFind = panel == null ? null : panel.findViewById(R.id.btnFile_Find);
                                        if (btnFind != null) {
                                            btnFind.setText(R.string.find);
                                        }
                                    }
                                    updatePathBreadcrumb("");

                                } catch (Exception _e) {
                                /* ignore */
                                }
                            }
                        });

                    } catch (Exception ignore) {
                    }
                }
            });

        } catch (Exception _e) { }
    }

    private boolean onSearchKey(final View.OnClickListener findClick,
                                View v, int k, KeyEvent e) {
        // Only the release of Enter starts the search and is consumed. Other keys and the Enter
        // press return false, so the field handles them.
        if (k != KeyEvent.KEYCODE_ENTER || e.getAction() != KeyEvent.ACTION_UP)
            return false;
        try {
            AppSettings.clearFindFocus(getTopPanel(), getBottomPanel());
            if (findClick != null) findClick.onClick(v);
        } catch (Exception _e) { /* ignore */ }
        return true;
    }

    private void showFindTypeDialog(View anchor) {
        try {
            new FindOptionDialog(getActivity(), new FindOptionDialog.FindOptionListener() {
                @Override
                public boolean onFindConfirmed(FindOptionDialog dialog, boolean isCurrentPath, SearchMode searchMode) {
                    // The chosen scope and mode are stored and saved at once, and toggleSearch
                    // reads them when the next search starts.
                    AppSettings.setSearchCurrentPath(isCurrentPath);
                    AppSettings.setSearchMode(searchMode);
                    AppSettings.saveSettings(getActivity());
                    return false;
                }

                @Override
                public void onFindCancelled(FindOptionDialog dialog) {
                    // do nothing
                }
            }).show();
        } catch (Exception ignore) { /* ignore */ }
    }

    @Override
    public void attach(View root, int pageIndex, PagerAdapter owner, Handler handler) {
        // Listeners are set up again on each attach, after the base class has attached the panel
        // to its view.
        super.attach(root, pageIndex, owner, handler);
        try {
            onPageReady();
            setupListeners();
        } catch (Exception _e) { }
    }

    @Override
    public boolean reloadCurrentFolder() {
        // Replays the stored hits. The tree expansion is re-applied only when they are accepted,
        // and the method returns true either way unless an exception occurs.
        try {
            super.reloadCurrentFolder();
            if (handleDroppedPaths(AppUtils.toStringArray(results))) {
                getFileList().setExpandedAsync(treeExpanded);
            }

        } catch (Exception _e) { return false; }
        return true;
    }

    public FileSearcher getSearcher() { return searcher; }

    public void onPageReady() {
    }

    /**
     * Returns the find button of whichever bar the settings mark as selected, or null when the
     * lookup fails.
     */
    public Button getFindButton() {
        try {
            View topPanel = getTopPanel();
            View bottomPanel = getBottomPanel();
            if (AppSettings.isTopPanelSelected())
                return topPanel.findViewById(R.id.btnFile_Find);
            else
                return bottomPanel.findViewById(R.id.btnFile_Find);

        } catch (Exception e) { }
        return null;
    }

    @Override
    public String getFilterText() { return lastQuery; }

}
