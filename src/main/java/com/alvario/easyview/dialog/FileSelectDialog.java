/*
 * Shows a file or folder picker over local storage, removable storage and configured network
 * devices, with optional background-image controls. The constructor picks the name filter, start
 * path and image settings from the mode and derives a root folder. setUp then wires every view,
 * builds the AlertDialog and opens that root. All navigation goes through loadPath. loadPath
 * resolves a usable folder and asks ImageStorage settings to list it, passing a handler on the
 * main looper. Messages on that handler reach handleFileList, which on code 5010 reads the stored
 * path and file list, fills the list, updates the path text and scrolls to the start entry. File
 * clicks go to the listener, folder clicks go back into loadPath, and the activity theme is
 * switched to black while the dialog exists.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.catalog.ExpandableListHelper;
import app.catalog.FileEntry;
import app.catalog.FileExtensions;
import app.catalog.ServerProfile;
import app.catalog.AppUtils;

import com.alvario.easyview.R;
import com.alvario.easyview.ezview.ImageFit;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.StoragePaths;
import com.alvario.easyview.settings.ThemeUtils;
import com.alvario.easyview.viewer.DeviceListAdapter;
import com.alvario.easyview.viewer.DeviceListModel;
import com.alvario.easyview.other.FileListItemBinder;
import com.alvario.easyview.themes.Theme;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Its public fields hold the dialog's current state, so a listener that receives this dialog in a
 * callback can read values such as imageAlpha or currentPath directly.
 */
public class FileSelectDialog extends BaseDialog
{
	/**
	 * Passed to the base constructor as the dialog style for every instance.
	 */
	private static final DialogStyle DEFAULT_THEME = DialogStyle.DARK_FULL;

	/*==========================================================================
	 * タイヤルタイプの設定
	 *=========================================================================*/
	public static enum FileSelectMode
	{
		/** フォルダー選択モード */ ffFolder,
		/** すべてを表示するモード */ ffAll,
		/** フォントのみを表示するモード */ ffFont,
		/** 画像のみを表示するモード */ ffImage,
		/** 設定用ファイルのみを表示するモード */ ffConfig
	}

	/*==========================================================================
	 * オプションイベントの受け取り
	 *=========================================================================*/
	public interface FileSelectListener
	{
		/*======================================================================
		 * ファイルが選択された
		 *
		 * @param dialog ダイヤログクラス
		 * @param selectedFile 選択されたファイル
		 *=====================================================================*/
        boolean onFileChosen(FileSelectDialog dialog,String selectedFile);

		/*======================================================================
		 * Cancel または 閉じる を選択した
		 *
		 * @param dialog ダイヤログクラス
		 *=====================================================================*/
	    void onDismissed(FileSelectDialog dialog);

		/*======================================================================
		 * 背景画像が選択されたときの処理
		 *
		 * @param dialog ダイヤログクラス
		 * @param drawable 選択されたドローワブル
		 * @param canStrch true=自由にリサイズ／false=自由リサイズ禁止
		 *=====================================================================*/
		boolean onBackgroundSelected(FileSelectDialog dialog,int drawable, boolean canStrch);

		/*======================================================================
		 * 背景なしが選択されたときの処理
		 *
		 * @param dialog ダイヤログクラス
		 *=====================================================================*/
		boolean onNoUseSelected(FileSelectDialog dialog);

		/*======================================================================
		 * フォルダー選択モードの場合にOkを押したときの処理
		 *
		 * @param dialog ダイヤログクラス
		 * @param selectedPath 選択されたパス
		 *=====================================================================*/
		boolean onOkSelected(FileSelectDialog dialog,String selectedPath);

		/*======================================================================
		 * 画像表示モードが変更された
		 *
		 * @param dialog ダイヤログクラス
		 * @param imageFitMode 画像表示モード
		 *=====================================================================*/
		boolean onImageModeChanged(FileSelectDialog dialog, ImageFit imageFitMode);

		/*======================================================================
		 * 画像透過率が選択された
		 *
		 * @param dialog ダイヤログクラス
		 * @param alpha アルファ値
		 *=====================================================================*/
		boolean onImageAlphaChanged(FileSelectDialog dialog,int alpha);

		/*======================================================================
		 * 白黒切り替わり
		 *
		 * @param dialog ダイヤログクラス
		 * @param isBlackWhite 色のオンオフ
		 *=====================================================================*/
		boolean onBwToggled(FileSelectDialog dialog,boolean isBlackWhite);
	}

	/*===========================================================================
	 * フィールド
	 *==========================================================================*/

	public final FileSelectMode mode;                       	// フォルダーの形状
	/**
	 * Normalised in setUp to an absolute, FTP-relative form without a trailing slash. loadPath
	 * uses it as a fallback only when both its argument and currentPath are empty.
	 */
	public String rootPath = "";											// 最上位フォルダー
	public boolean folderOnly = false;									// フォルダーのみ選択
    public boolean imageMenuVisible = false;							// 画面メニュー
    public int imageAlpha = 100;										// 画像透過率
    public boolean blackWhite = false;									// 白黒モード
    public ImageFit imageMode = ImageFit.STRETCH;				// 画像表示モード
	/**
	 * Lowercased and trimmed in setUp, then passed unchanged to every listFolder call; it stays
	 * empty in folder and all-files modes.
	 */
	public String nameFilter = "";										// フィルター
	/**
	 * Assigned only when a 5010 message arrives with a non-null list, so it tracks the last folder
	 * actually shown; reload and back navigation start from it.
	 */
	public String currentPath = "";										// 現在のパス選択

    /**
     * Set to the start path by the constructor and replaced by the chosen file path on each file
     * click. After a listing it decides which row is scrolled to, and its parent directory is one
     * of loadPath's fallbacks.
     */
    public String initialPath = "";
    /**
     * Updated by loadPath to the trailing-slash folder it requested, and by folder clicks. The
     * folder-mode OK button reports this value, so OK can report a folder whose listing has not
     * arrived yet.
     */
    public String selectedPath = "";
    public String startPath = "";
	private FileSelectListener listener;

	// ファイルリスト
    private ExpandableListHelper fileList = null;
	/**
	 * Created on the main looper in setUp and handed to listFolder. Its messages run
	 * handleFileList on the UI thread, whichever thread sends them.
	 */
	private Handler handler = null;										// ハンドラ
	private DeviceListAdapter deviceListPresenter;

	private int selectedIndex = -1;										// 選択された位置
	/**
	 * The activity theme captured before the constructor switches to black; the dismiss callback
	 * restores it.
	 */
	private final Theme themeColor;

	/**
	 * Called once, from the constructor, after the base class has supplied view. The listener may
	 * be null, because each callback checks it. nameFilter must not be null, since it is
	 * lowercased here. The last step opens rootPath, so the list starts loading before the dialog
	 * is shown.
	 */
	@SuppressLint("InflateParams")
    private void setUp(AppCompatActivity context, String startPath, String rootPath, String nameFilter, boolean folderOnly, boolean imageMenuVisible
    					, ImageFit imageFitMode, int imageAlpha, boolean willBlackWite, FileSelectListener listener)
	{
		// 1. Set class variables.
        this.listener = listener;                                       		// リスナー
		this.startPath = startPath;													// スタートパス
        this.folderOnly = folderOnly;                                           // フォルダーのみ表示
        this.imageMenuVisible = imageMenuVisible;									// screenMenu
        this.imageMode = imageFitMode;												// Image display mode.
        this.imageAlpha = imageAlpha;												// Image alpha value.
        this.blackWhite = willBlackWite;
        this.nameFilter = nameFilter.toLowerCase().trim();    					// フィルター

        // A null root leaves the field at its empty default, which sends it through the fallback
        // chain below.
        if(rootPath != null)
        {
            this.rootPath = rootPath.trim();                            		// 指定のあったルートパス
        }

        // まだrootPath が無かったら
        if(this.rootPath.isEmpty())
        {
            String appRootPath = AppSettings.lastFolderPath;

            // Fallback chain for an empty root: last folder, last SD path, default folder, home
            // folder, then the resolved "#SD". A candidate that is "/" or a remote path is dropped
            // and the next one is tried. The final "#SD" value is not filtered.
            if(appRootPath.equals("/") || StoragePaths.isRemote(context,appRootPath))
                appRootPath = "";

            if(appRootPath.isEmpty())
            {
                appRootPath = AppSettings.sdLastPath;
            }

            if(appRootPath.equals("/") || StoragePaths.isRemote(context,appRootPath))
                appRootPath = "";

            if(appRootPath.isEmpty())
            {
                appRootPath = AppSettings.getDefaultFolder(context);
            }

            if(appRootPath.equals("/") || StoragePaths.isRemote(context,appRootPath))
                appRootPath = "";

            if(appRootPath.isEmpty())
            {
                appRootPath = AppSettings.getHomeFolder();
            }

            if(appRootPath.equals("/") || StoragePaths.isRemote(context,appRootPath))
                appRootPath = "";

            if(appRootPath.isEmpty())
            {
                appRootPath = AppUtils.resolveStoragePath(context,"#SD");
            }

            // The "#SD" result at the end of the chain is accepted as is, even when empty;
            // loadPath handles that case.
            this.rootPath = appRootPath;
        }

        // The order matters: the path is made absolute first, then converted to FTP-relative form,
        // then its trailing slash is removed, so the stored root has the same shape as the paths
        // shown in the path text.
        this.rootPath = StoragePaths.toAbsolutePath(context, this.rootPath);
        this.rootPath = StoragePaths.toFtpRelative(context, this.rootPath);
        this.rootPath = AppUtils.stripTrailingSlash(this.rootPath);

		// ハンドラ創成
        handler = new Handler(Looper.getMainLooper(),this::handleMessage);

		// 画像メニュー
		LinearLayout btnMenuImageLayout = view.findViewById(R.id.layoutImageMenu);

		// Only image mode sets imageMenuVisible, so the wallpaper, fit, alpha and black-and-white
		// controls appear only when picking a background image.
		if(imageMenuVisible)
		{
			AppUtils.showView(btnMenuImageLayout);
		}
		else
		{
			AppUtils.hideViewGone(btnMenuImageLayout);
		}

		// Reload パスリロード
		Button btnReload = view.findViewById(R.id.btnFile_PathReload);

		if(btnReload != null)
		{
            btnReload.setOnClickListener(viewx -> onReloadClicked(context,viewx));
		}

		// パス端末内部に戻る
		Button btnHome = view.findViewById(R.id.btnFile_PathPrev);

		if(btnHome != null)
		{
            btnHome.setOnClickListener(viewx -> onPrevClicked(context,viewx));
		}

		// Default Storage SD0
		final String sddir = AppUtils.resolveStoragePath(context,"#EXT_SD");
        Button btnDefault = view.findViewById(R.id.btnFile_Path_SD);
		Button btnDefaultExt = view.findViewById(R.id.btnFile_Path_ExtSD);

		// 外部SDがない場合はSDボタンを非表示にする
		if(sddir.isEmpty())
		{
            AppUtils.hideViewGone(btnDefault);
            AppUtils.hideViewGone(btnDefaultExt);
		}

		if(btnDefault != null)
		{
            btnDefault.setOnClickListener(viewx -> onSdClicked(context,viewx));
		}

		if(btnDefaultExt != null)
		{
            btnDefaultExt.setOnClickListener(viewx -> onExtSdClicked(context,viewx));
		}

		// 壁紙選択
		ImageButton btn1 = view.findViewById(R.id.btnBackImage01);

		// The first wallpaper reports canStrch as false and the other three report true; each one
		// only notifies the listener and leaves the dialog open.
		if(btn1 != null)
		{
            btn1.setOnClickListener(this::onPaperOneClicked);
		}

		ImageButton btn2 = view.findViewById(R.id.btnBackImage02);

		if(btn2 != null)
		{
            btn2.setOnClickListener(this::onPaperTwoClicked);
		}

		ImageButton btn3 = view.findViewById(R.id.btnBackImage03);

		if(btn3 != null)
		{
            btn3.setOnClickListener(this::onPaperThreeClicked);
		}

		ImageButton btn4 = view.findViewById(R.id.btnBackImage04);

		if(btn4 != null)
		{
            btn4.setOnClickListener(this::onPaperFourClicked);
		}

		// No Use
		Button btnNoUse = view.findViewById(R.id.btnFile_NoUse);

		if(btnNoUse != null)
		{
            btnNoUse.setOnClickListener(viewx -> onNoUseClicked(viewx));
		}

		// 画像表示モード
		Spinner spinnerImageMode = view.findViewById(R.id.spinImageMode);

		if(spinnerImageMode != null)
		{
			try
			{
				// The spinner position comes from the ImageFit value. A value outside the
				// spinner's item range falls back to position 0, and any exception leaves the
				// spinner's own default selection.
				int imageSpinIndex = this.imageMode.getValue();

				if(imageSpinIndex < 0 || imageSpinIndex >= spinnerImageMode.getCount())
				{
					imageSpinIndex = 0;
				}

				spinnerImageMode.setSelection(imageSpinIndex);
			}
			catch (Exception ignore){}

			// The listener is attached after the selection is set. Android spinners can still
			// report the initial selection once on first layout, so the listener may receive the
			// current mode without any user action.
			spinnerImageMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					// The position is mapped back with fromValue, the inverse of getValue above.
					// The result is only reported; the imageMode field is not updated here.
					ImageFit imgFitMode = ImageFit.fromValue(position);

					if(listener != null)
					{
						listener.onImageModeChanged(FileSelectDialog.this, imgFitMode);
					}
				}

				@Override public void onNothingSelected(AdapterView<?> parent){}
			});
		}

		// 透過率
		Spinner spinnerImageAlpha = view.findViewById(R.id.spinImageAlpha);

		if(spinnerImageAlpha != null)
		{
			// Selects the item whose text matches the number, for example "100" for the default
			// alpha of 100; what happens when nothing matches depends on selectSpinnerItemSafe.
			AppUtils.selectSpinnerItemSafe(spinnerImageAlpha, String.valueOf(this.imageAlpha));

			spinnerImageAlpha.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					try
					{
						// Unlike the mode spinner, this stores the parsed value in imageAlpha
						// before notifying the listener. If the text cannot be parsed, the field
						// keeps its old value and the listener is not called.
						String selectedAlpha = (String)parent.getItemAtPosition(position);
						selectedAlpha = AppUtils.toNumericString(selectedAlpha);

						FileSelectDialog.this.imageAlpha = Integer.parseInt(selectedAlpha);

						try
						{
							if(listener != null)
							{
								listener.onImageAlphaChanged(FileSelectDialog.this, FileSelectDialog.this.imageAlpha);
							}
						}
						catch (Exception ignore) {}
					}
					catch (Exception ignore){}
				}

				@Override public void onNothingSelected(AdapterView<?> parent){}
			});
		}

		CheckBox chkImageBW = view.findViewById(R.id.chkImageBW);

		if(chkImageBW != null)
		{
			// The initial state comes from the saved setting, not from the blackWhite field. It is
			// applied before the listener is attached, so setting it does not fire onBwChanged.
			chkImageBW.setChecked(AppSettings.isBackImageBW());
            chkImageBW.setOnCheckedChangeListener((buttonView, isChecked) -> onBwChanged(buttonView, isChecked));
		}

		// ファイルリスト
        ExpandableListView lvFiles = view.findViewById(R.id.lvFile_File);
        // The same small row layout is used for group rows and child rows.
        fileList = new ExpandableListHelper(view.getContext(),lvFiles , false,R.layout.lv_file_list_small,R.layout.lv_file_list_small);
        fileList.setSelectedGroup(0);
        fileList.setSortKey(themeName);

        fileList.setListener(new ExpandableListHelper.ExpandListener()
			{
				@Override
				public void onFilterChanged(ExpandableListHelper expandableListHelper,String itemName,boolean isChild,List<String> groupNames,HashMap<String, List<String>> childDataMap)
				{
					// When both lists are supplied, the item is added as a child under its own
					// name.
					if(groupNames == null || childDataMap == null)
						return;

					try
					{
						expandableListHelper.addChild(itemName,itemName);
					}
					catch (Exception ignore){}
				}

				@Override
				public boolean onGroupClick(ExpandableListHelper helper,View view, String itemName, int groupPos, long id)
				{
					try
					{
						// Returning false for a group with children lets ExpandableListView expand
						// or collapse it. A childless group is an ordinary file or folder row and
						// goes to onFileClicked.
						if(helper.hasChildren(groupPos))
						{
							return false;
						}

						return onFileClicked(context, helper, itemName);
					}
					catch (Exception ignore){ return false;}
				}

				@Override
				public boolean onChildLongClick(ExpandableListHelper helper,View view, String itemName, int groupPos, int childPos, long id)
				{
					try
					{
						// A child long-click is converted to a flat position and forwarded to
						// onItemLongClick below, which consumes it without acting.
						int flatPosition = helper.toFlatPosition(groupPos, childPos);
						return onItemLongClick(helper, view, itemName, flatPosition, id);
					}
					catch (Exception ignore){return false;}
				}

				@Override
				public void onGroupView(ExpandableListHelper expandableListHelper, String groupName, int groupPos, boolean isExpanded, View convertView, ViewGroup parent)
				{
					if(convertView == null)
						return;

					try
					{
						// ファイル情報に分割
						FileEntry file = FileEntry.parse(groupName);

						if(file == null)
							return;

						ImageView imageView = convertView.findViewById(R.id.imgTree);

						// The tree icon is blank for a group with no children and shows minus or
						// plus by expansion state. It is hidden when grouping is off, and both
						// loadPath and handleFileList turn grouping off.
						if(expandableListHelper.isGroupingEnabled())
						{
							if (expandableListHelper.getChildCount(groupPos) == 0)
							{
								imageView.setImageResource(0);
							}
							else
							{
								if (isExpanded)
								{
									imageView.setImageResource(R.drawable.ic_btn_menu_minus);
								}
								else
								{
									imageView.setImageResource(R.drawable.ic_btn_menu_plus);
								}
							}

							AppUtils.showView(imageView);
						}
						else
						{
                            AppUtils.hideViewGone(imageView);
						}

						// 制限線
                        View viewLine = convertView.findViewById(R.id.txtLineVert);
                        // The vertical connector line is always hidden on group rows.
                        AppUtils.hideViewGone(viewLine);

						// group
						FileListItemBinder.bindView(false,expandableListHelper, convertView,
								groupPos, -1, true,file, "");
					}
					catch(Exception ignore){}
				}

				@Override
				public void onChildView(ExpandableListHelper expandableListHelper, String groupName, int groupPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent)
				{
					if(convertView == null)
						return;

					try
					{
						// This branch sets the tree icon and line, but the line is hidden again
						// just below, so on child rows it always ends up hidden.
						if(expandableListHelper.isGroupingEnabled())
						{
                            ImageView imageView = convertView.findViewById(R.id.imgTree);
                            AppUtils.toggleVisibility(imageView, false);

                            View viewLine = convertView.findViewById(R.id.txtLineVert);

							// 線を表示
							AppUtils.showView(viewLine);
						}
						else
						{
                            AppUtils.hideViewGone(convertView.findViewById(R.id.imgTree));
                            AppUtils.hideViewGone(convertView.findViewById(R.id.txtLineVert));
						}

						// 線を消して
                        View viewLine = convertView.findViewById(R.id.txtLineVert);
                        AppUtils.hideViewGone(viewLine);

						// ファイル情報に分割
						FileEntry file = FileEntry.parse(groupName);

						if(file == null)
							return;

						// child
						FileListItemBinder.bindView(false, expandableListHelper, convertView, groupPos, childPos,
								false,file, "");
					}
					catch(Exception ignore){}
				}

				@Override
				public boolean onItemLongClick(ExpandableListHelper expandableListHelper,View view, String itemName, int position, long id)
				{
					// Consumes every long-click without acting on it.
					return true;
				}

				@Override
				public boolean onChildClick(ExpandableListHelper helper,View view, String itemName, int groupPos, int childPos, long id)
				{
					try
					{
						return onFileClicked(context, helper, itemName);
					}
					catch(Exception ignore){ return false;}
				}

				@Override
				public boolean onViewLongClick(ExpandableListHelper expandableListHelper,View view, String itemName)
				{
					return false;
				}
			});

		// デバイスリスト
		setUpDevices(context);

		// ベース部分の作成
		AlertDialog.Builder builder = getBuilder().setOnCancelListener(this::onCancelled);

		// ボタンをクリックしてフォルダーを選択するタイプは或る
		LinearLayout btnMenuLayout = view.findViewById(R.id.layoutButtonMenu);

		// Only folder mode shows the OK and Cancel row. Other modes close through cancel, or
		// through whatever the listener does when a file is chosen.
		if(this.folderOnly)
        {
            AppUtils.showView(btnMenuLayout);

			if(btnMenuLayout != null)
			{
				// okボタンのセット
				Button btnOk = view.findViewById(R.id.btnOk);

				if (btnOk != null)
				{
                    btnOk.setOnClickListener(viewx -> onOkClicked(viewx));
				}

				// cancelボタンのセット
				Button btnCancel = view.findViewById(R.id.btnCancel);

				if (btnCancel != null)
				{
                    btnCancel.setOnClickListener(viewx -> onCancelClicked(viewx));
				}
			}
		}
		else
		{
            AppUtils.hideViewGone(btnMenuLayout);
		}

		// The content view is attached after create() but before the dialog is shown.
		alertDialog = builder.create();
		alertDialog.setView(view);

		// 表示しようとするとき
		callback = new DialogCallback()
		{
			@Override
			public void onShow(BaseDialog dialog)
			{
				try
				{
					// ベースダイヤログを取得
					if(getDialog() == null)
					{
						return;
					}

					// ウインドの取得
					Window window = getDialog().getWindow();

					if(window == null)
					{
						return;
					}

					// In folder mode the content is centred and the layer is as tall as the
					// visible display frame, so the button row fits inside it.
					if(FileSelectDialog.this.folderOnly)
					{
						// ボタンがある場合は上に詰めて表示する
						LinearLayout layerDialog = view.findViewById(R.id.layerDialog_FileSelect);

						if(layerDialog != null)
						{
							layerDialog.setGravity(Gravity.CENTER);

							// サイズを調整
							// スクリーンのサイズを取得する
							Rect r = new Rect();
							window.getDecorView().getWindowVisibleDisplayFrame(r);

							// 縦のサイズを設定する
							layerDialog.getLayoutParams().height = r.height();
						}
					}
					else
					{
						// In other modes the window is anchored bottom-end at full width. The
						// height depends on aspect ratio: for a 1920×1080 frame, 1920 > 1296, so
						// the height is 1080 × 4/5 = 864. A 1080×1920 frame takes the portrait
						// branch and gets 1152. Frames near square also get 3/5 of their height.
						window.setGravity(Gravity.END | Gravity.BOTTOM);

						// サイズを調整
						// スクリーンのサイズを取得する
						Rect r = new Rect();
						window.getDecorView().getWindowVisibleDisplayFrame(r);

						// 自分の最小サイズを設定
						view.setMinimumWidth(r.width());
						view.setMinimumHeight(r.height());

						// 縦横比の判断
						float w = r.width();
						float h = r.height();

						LinearLayout layerDialog = view.findViewById(R.id.layerDialog_FileSelect);

						if(layerDialog != null)
						{
							if (w > h * 1.2f)
							{
								// 横長の時の対応
								int height = (int) (h * 4 / 5);
								window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, height);
								layerDialog.getLayoutParams().height = height;
							}

							else if(h > w * 1.2f)
							{
								// 縦長の場合
								int height = (int) (h * 3 / 5);
								window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, height);
								layerDialog.getLayoutParams().height = height;
							}
							else
							{
								// 中間
								int height = (int) (h * 3 / 5);
								window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, height);
								layerDialog.getLayoutParams().height = height;
							}
						}
					}
				}
				catch (Exception ignore){}
			}

			@Override
			public void onDismiss(BaseDialog dialog)
			{
				ThemeUtils.applyTheme(context, themeColor);
			}
		};

        // Navigate to root path
        navigateTo(context, this.rootPath);
	}

	/*==========================================================================
	 * コンストラクタ
	 *==========================================================================*/
	public FileSelectDialog(AppCompatActivity context, FileSelectMode mode,
				String startPath, FileSelectListener listener)
	{
		// The base class receives the layout, banner id and style. From here on, view refers to
		// the content built from this layout.
		super
		(
			context, R.layout.dialog_file_select, 
			R.id.layoutBannerMain, DEFAULT_THEME, false
		);

        this.mode = mode;
		// The current theme is captured before it is replaced with black, so onDismiss can put it
		// back.
		this.themeColor = ThemeUtils.getCurrentTheme(context);
		ThemeUtils.applyTheme(context, Theme.BLACK);
		boolean folderOnly = false;
		boolean imageMenuVisible = false;
        ImageFit imageFitMode = ImageFit.CENTER;
        // Field initialisers have already run by this point, so these copies start at 100 and
        // false unless image mode overwrites them below.
        int imageAlpha = this.imageAlpha;
        boolean blackWhite = this.blackWhite;
        String nameFilter = "";

    	// Folder mode turns on folderOnly. Font, image and config modes set a name filter. Image
    	// mode also replaces the caller's start path with the saved background image path and
    	// loads fit, alpha and black-and-white from settings. ffAll keeps every default.
    	if(mode == FileSelectMode.ffFolder)
		{
			folderOnly = true;
		}
		else if(mode == FileSelectMode.ffFont)
		{
            nameFilter = FileExtensions.getFontExts();
		}
        else if(mode == FileSelectMode.ffImage)
        {
            nameFilter = FileExtensions.getImageExts();
            startPath = AppSettings.getBackImagePath();
            imageMenuVisible = true;
            imageFitMode = AppSettings.getBackImageFit();
            imageAlpha = AppSettings.getBackImageAlpha();
            blackWhite = AppSettings.isBackImageBW();
        }
        else if(mode == FileSelectMode.ffConfig)
		{
			nameFilter = ".ezvcfg";
		}

        // Captured after image mode may have replaced startPath, so list positioning aims at the
        // saved background image.
        initialPath = startPath;
		// 最大サイズを取得する
		if(!folderOnly && context.getWindow() != null)
		{
			Rect rect = new Rect();
			context.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			view.setMinimumWidth(rect.width());
			view.setMinimumHeight(rect.height());

			float w = rect.width();
			float h = rect.height();

			// ナビゲートバーが見えている場合はナビゲートバーを有効にするサイズ
			if(h > w * 1.2f)
			{
				Space spaceNavibar = view.findViewById(R.id.spaceNaviBar);
                AppSettings.setNaviBarSpace(context, spaceNavibar, false);
			}
		}

		// デバイスのルートパス（表示するデバイスファイルのルートパスが変わる
		// 一階層上は表示されるようにする必要があるのと、ディレクトリの場合はその
		// ディレクトリの中は表示されるようにしたい
		String deviceRootPath = "";

		// ルートパスを取得する
		FileEntry file = FileEntry.parse(startPath);

		if(file != null)
		{
			if(folderOnly)
			{
				// フォルダの場合はそのフォルダがルートパス
                deviceRootPath = file.getRootPart();
			}
			else
			{
				// ファイルの場合は親フォルダがルートパス
                String parentPath = AppUtils.getParentDirectory(file.getRootPart());
                deviceRootPath = parentPath;
			}
		}

        setUp(context,startPath, deviceRootPath, nameFilter, folderOnly, imageMenuVisible, imageFitMode, imageAlpha, blackWhite,listener);
	}
	
	/*==========================================================================
	 * コンストラクタ
	 *==========================================================================*/
	public FileSelectDialog(AppCompatActivity context, FileSelectMode mode,
		FileSelectListener listener)
	{
		this(context, mode, AppSettings.getFileSelectPath(), listener);
	}

	/**
	 * The storage shortcuts are always set up. The device list is built only in folder, all-files
	 * and config modes. In font and image modes deviceListPresenter stays null, so refreshDevices
	 * does nothing there.
	 */
	private void setUpDevices(AppCompatActivity context)
	{
		try
		{
            setUpDeviceShortcuts(context);

			// ボタンが有効時の色を背景に設定する
			ThemeUtils.applyBackgroundDrawablesByIds(
					view.getContext(),
					"btn_rect_trans_device",
					true,
					R.id.layerMainDevice_SD,
					R.id.layerMainDevice_ExtSD,
					R.id.layerMainDevice_USB,
					R.id.btnMainDevice_Add
			);

			// デバイスのイメージをセットする
			ThemeUtils.setViewDrawable(view.getContext(),R.id.imgMainDevice_SD,"ic_device_sd");
			ThemeUtils.setViewDrawable(view.getContext(),R.id.imgMainDevice_USB,"ic_device_usb");

			TextView txtMainDevice_SD = view.findViewById(R.id.txtMainDevice_SD);
				
			if(txtMainDevice_SD != null)
			{
				String sdName = txtMainDevice_SD.getText().toString();
				// Long storage names are cut to 12 characters by truncateText.
				txtMainDevice_SD.setText(AppUtils.truncateText(sdName, 12));
			}

			// デバイスの表示
			if(mode == FileSelectMode.ffFolder || mode == FileSelectMode.ffAll || mode == FileSelectMode.ffConfig)
			{
                setUpDeviceList(context);
				refreshDevices();
			}
		}
		catch(Exception ignore){}
	}

	private void setUpDeviceList(AppCompatActivity context)
	{
		try
		{
			RecyclerView deviceListView = view.findViewById(R.id.lvDevice);
			AppUtils.showView(deviceListView);

			// プレゼンターとアダプターをセット
			DeviceListModel deviceListModel = new DeviceListModel();
			deviceListPresenter = new DeviceListAdapter(view.getContext(), deviceListView, deviceListModel);

            deviceListPresenter.setOnItemClickListener((itemView, pos, itemPath) -> onDeviceItemClicked(context, itemView, pos, itemPath));
		}
		catch(Exception ignore){}
	}

	/**
	 * Resolves the internal, external and USB storage paths and shows a shortcut only for those
	 * that exist. The shared static AppUtils paths are cleared first. An external or USB path
	 * equal to the SD path is treated as absent. Each remembered last path is seeded only if it is
	 * still empty.
	 */
	private void setUpDeviceShortcuts(AppCompatActivity context)
	{
		try
		{
			// SDカード、外部SDカードの取得
			String sdPath = "";
			String externalSdCardPath = "";
			String usbStoragePath = "";
            AppUtils.sdCardPath = "";
            AppUtils.extSdCardPath = "";
            AppUtils.usbPath = "";

            sdPath = AppUtils.resolveStoragePath(view.getContext(),"#SD");
            externalSdCardPath = AppUtils.resolveStoragePath(view.getContext(),"#EXT_SD");
            usbStoragePath = AppUtils.resolveStoragePath(view.getContext(),"#USB");

			// SDと外部SD
			if(!externalSdCardPath.isEmpty())
			{
				// The comparison ignores case. When the external path matches the SD path, its
				// shortcut is hidden instead of showing the same storage twice.
				if(externalSdCardPath.equalsIgnoreCase(sdPath))
					externalSdCardPath = "";
			}

			// SDとUSB
			if(!usbStoragePath.isEmpty())
			{
				if(usbStoragePath.equalsIgnoreCase(sdPath))
					usbStoragePath = "";
			}

			if(!externalSdCardPath.isEmpty())
			{
				// Seeding only an empty value keeps a deeper folder remembered from earlier; the
				// shortcut handler below opens that folder.
				if(AppSettings.extSdLastPath.isEmpty())
				{
					AppSettings.extSdLastPath = externalSdCardPath;
				}
			}

			if(!usbStoragePath.isEmpty())
			{
				if(AppSettings.usbLastPath.isEmpty())
				{
					AppSettings.usbLastPath = usbStoragePath;
				}
			}

            LinearLayout layoutSd = view.findViewById(R.id.layerMainDevice_SD);

			if(layoutSd != null)
			{
				layoutSd.setOnClickListener((View v) -> onSdLayerClicked(context, v));
			}

            LinearLayout layerExtSd = view.findViewById(R.id.layerMainDevice_ExtSD);

			// 外部SDを無効時とみなす
			if(!externalSdCardPath.isEmpty())
			{
                AppUtils.showView(layerExtSd);

				if(layerExtSd != null)
				{
                    layerExtSd.setOnClickListener((View v) -> onExtSdLayerClicked(context, v));
				}
			}
			else
			{
                AppUtils.hideViewGone(layerExtSd);
			}

            LinearLayout layerUsb = view.findViewById(R.id.layerMainDevice_USB);

			if(!usbStoragePath.isEmpty())
			{
                AppUtils.showView(layerUsb);

				if(layerUsb != null)
				{
					layerUsb.setOnClickListener((viewx)->onUsbLayerClicked(context, viewx));
				}
			}
			else
			{
                AppUtils.hideViewGone(layerUsb);
			}

		}
		catch(Exception ignore){}
	}

	private boolean handleMessage(Message msg)
	{
        return handleFileList(msg.what);
	}

	/*==========================================================================
	 * 【Event】リロードのクリック
	 *=========================================================================*/
	private void onReloadClicked(AppCompatActivity context,View viewx)
	{
		reloadCurrent(context);
	}

	/*==========================================================================
	 * 【Event】イメージ2値化のチェックボックス
	 *=========================================================================*/
	private void onBwChanged(CompoundButton buttonView, boolean isChecked)
	{
		try
		{
			// The field is updated before the listener runs, so the listener can read the new
			// state from the dialog.
			blackWhite = isChecked;

			try
			{
				if(listener != null)
				{
					listener.onBwToggled(FileSelectDialog.this, isChecked);
				}
			}
			catch (Exception ignore){}
		}
		catch (Exception ignore){}
	}

	/*==========================================================================
	 * 【Event】閉じるボタンのクリック
	 *=========================================================================*/
	private void onCancelled(DialogInterface dialog)
	{
		try
		{
			try
			{
				if(listener != null)
				{
					// 閉じる、Cancel
					listener.onDismissed(FileSelectDialog.this);
				}
			}
			catch (Exception ignore){}
		}
		catch (Exception ignore){}
	}

	/*==========================================================================
	 * 【Event】OKボタンのクリック
	 *=========================================================================*/
	private void onOkClicked(View viewx)
	{
		try
		{
			// The dialog is dismissed after reporting, even without a listener. If the listener
			// throws, the shared try skips the dismiss and the dialog stays open.
			if(listener != null)
			{
				// フォルダーのOkボタン
				listener.onOkSelected(FileSelectDialog.this, selectedPath);
			}

			getDialog().dismiss();
		}
		catch (Exception ignore){}
	}

	/*==========================================================================
	 * 【Event】CancelButton のクリック
	 *=========================================================================*/
	private void onCancelClicked(View viewx)
	{
		try
		{
			if(listener != null)
			{
				// フォルダーのCancelボタン
				listener.onDismissed(FileSelectDialog.this);
			}

			// This dismiss goes straight to the dialog, not through the cancel listener, so
			// onDismissed is reported only once here.
			getDialog().dismiss();
		}
		catch (Exception ignore){}
	}

	/*==========================================================================
	 * 【Event】前パスクリック
	 *=========================================================================*/
	private void onPrevClicked(AppCompatActivity context,View viewx)
	{
		navigateToPrev(context);
	}

	/*==========================================================================
	 * 【Event】SD0クリック
	 *=========================================================================*/
	private void onSdClicked(AppCompatActivity context,View viewx)
	{
		String sdPath = AppUtils.resolveStoragePath(context,"#SD");
		navigateTo(context,sdPath);
	}

	/*==========================================================================
	 * 【Event】SD1クリック
	 *=========================================================================*/
	private void onExtSdClicked(AppCompatActivity context,View viewx)
	{
		String extSdPath = AppUtils.resolveStoragePath(context,"#EXT_SD");
		navigateTo(context,extSdPath);
	}

	/*==========================================================================
	 * 【Event】壁紙１クリック
	 *=========================================================================*/
	private void onPaperOneClicked(View viewx)
	{
		if(listener != null)
		{
			// 背景ドローワブルが選択された
			listener.onBackgroundSelected(FileSelectDialog.this, R.drawable.back_paper01, false);
		}
	}

	/*==========================================================================
	 * 【Event】壁紙２クリック
	 *=========================================================================*/
	private void onPaperTwoClicked(View viewx)
	{
		if(listener != null)
		{
			// 背景ドローワブルが選択された
			listener.onBackgroundSelected(FileSelectDialog.this, R.drawable.back_paper02, true);
		}
	}

	/*==========================================================================
	 * 【Event】壁紙３クリック
	 *=========================================================================*/
	private void onPaperThreeClicked(View viewx)
	{
		if(listener != null)
		{
			// 背景ドローワブルが選択された
			listener.onBackgroundSelected(FileSelectDialog.this, R.drawable.back_paper03, true);
		}
	}

	/*==========================================================================
	 * 【Event】壁紙４クリック
	 *=========================================================================*/
	private void onPaperFourClicked(View viewx)
	{
		if(listener != null)
		{
			// 背景ドローワブルが選択された
			listener.onBackgroundSelected(FileSelectDialog.this, R.drawable.back_paper04, true);
		}
	}

	/*==========================================================================
	 * 【Event】壁紙Noneクリック
	 *=========================================================================*/
	private void onNoUseClicked(View viewx)
	{
		if(listener != null)
		{
			// 背景なしが選択された
			listener.onNoUseSelected(FileSelectDialog.this);
		}
	}

	/*==========================================================================
	 * デバイス項目のクリック
	 *=========================================================================*/
	private boolean onDeviceItemClicked(AppCompatActivity context,View itemView, int pos, String itemPath)
	{
		// Each device item is a string written by refreshDevices and parsed back here; an
		// unparseable item returns false. An APP profile launches the app named by its host and
		// returns true. Any other profile becomes the active source and is opened, preferring its
		// last visited folder.
		try
		{
			// 呼び出し可能デバイスリストから選択された項目を取得
			ServerProfile mapInfo = ServerProfile.parse(itemPath);

			if(mapInfo == null)
				return false;

			selectedIndex = pos;
			// ストレージの初期化
            ImageStorage.initialize(view.getContext());

			// ダミーアプリの場合はアプリを起動する
			if(mapInfo.getProtocol() == ServerProfile.Protocol.APP)
			{
				// アプリを起動する
                AppUtils.launchApp(view.getContext(),mapInfo.getHost());
				return true;
			}

			// 選択したデバイスを設定する
			ImageStorage.getSettings().selectSourceFor(context, mapInfo);

			// ベースパスを組み立てる
            String basePath = AppUtils.joinPath(mapInfo.getName(),mapInfo.getPath());

			// SMBの場合はサーバー名のみにする
			if(mapInfo.getProtocol() == ServerProfile.Protocol.SMB || mapInfo.getProtocol() == ServerProfile.Protocol.SMB2)
			{
				basePath = mapInfo.getName();
			}

			// 前回のフォルダがあれば、そこをベースにして再構築する
			String lastPath = ImageStorage.getSettings().getLastPath();

			// The trailing "/" in the prefix test stops a last path such as "nas2/x" from matching
			// a profile named "nas".
			if(!lastPath.isEmpty() && lastPath.startsWith(mapInfo.getName() + "/"))
			{
				basePath = lastPath;
			}

			loadPath(context,basePath, true);
		}
		catch (Exception ignore){}

		// Non-app devices return false even after loadPath has started the listing.
		return false;
	}

	/*==========================================================================
	 * 【Event】SDカードレイヤーがクリックされた
	 *=========================================================================*/
	private void onSdLayerClicked(AppCompatActivity context,View viewx)
	{
		try
		{
			// Opens the remembered SD folder. An empty or remote value falls back to the resolved
			// storage root, as in the two handlers below.
			String destPath = AppSettings.sdLastPath;

			// A remembered path that is empty or remote is replaced by the resolved storage root.
			if(destPath.isEmpty() || StoragePaths.isRemote(context,destPath))
			{
                destPath = AppUtils.resolveStoragePath(context,"#SD");
			}

			loadPath(context,destPath, true);
		}
		catch (Exception ignore){}
	}

	/*==========================================================================
	 * 【Event】外部SDカードレイヤーがクリックされた
	 *=========================================================================*/
	private void onExtSdLayerClicked(AppCompatActivity context,View viewx)
	{
		try
		{
			String destPath = AppSettings.extSdLastPath;

			if(destPath.isEmpty() || StoragePaths.isRemote(context,destPath))
			{
                destPath = AppUtils.resolveStoragePath(context,"#EXT_SD");
			}

			loadPath(context,destPath, true);
		}
		catch (Exception ignore){}
	}

	/*==========================================================================
	 * 【Event】USBレイヤーがクリックされた
	 *=========================================================================*/
	private void onUsbLayerClicked(AppCompatActivity context,View viewx)
	{
		try
		{
			String destPath = AppSettings.usbLastPath;

			if(destPath.isEmpty() || StoragePaths.isRemote(context,destPath))
			{
                destPath = AppUtils.resolveStoragePath(context,"#USB");
			}

			loadPath(context,destPath, true);
		}
		catch (Exception ignore){}
	}

	/*==========================================================================
	 * デバイスの表示
	 *=========================================================================*/
	private void refreshDevices()
	{
		if(deviceListPresenter != null)
		{
			// The list is rebuilt from scratch on each call, using each configured device's
			// toString form; onDeviceItemClicked parses those same strings.
			selectedIndex = 0;

			// デバイスリストのクリア
			deviceListPresenter.clearItems();

			// デバイスリストの構築
			for(int i = 0;i < AppSettings.getDevices().size(); i++)
			{
				String item = AppSettings.getDevices().get(i).toString();
				deviceListPresenter.addItem(item, false);
			}

			// 同期
			deviceListPresenter.refreshList();
		}
	}

	/*==========================================================================
	 * 現在のパス
	 *=========================================================================*/
	private void updatePathText(String path)
	{
		try
		{
            // The displayed path is converted to cache form and its trailing slash removed;
            // setTextIfChanged is given the result.
            path = StoragePaths.toCachePath(alertDialog.getContext(), path);
            path = AppUtils.stripTrailingSlash(path);

            TextView textView = view.findViewById(R.id.txtFilePath);
            AppUtils.setTextIfChanged(textView, path);
		}
		catch (Exception ignore){}
	}

    /*==========================================================================
     * リストの表示
     *=========================================================================*/
	private boolean handleFileList(int what)
	{
		// Code 5010 shows the listing that ImageStorage settings stored under "file_list_path" and
		// "file_list". Code 5019 is consumed without action, and any other code returns false. A
		// null list still returns true but leaves the list, path text and currentPath unchanged.
		try
		{
			switch (what)
			{
				// ファイルパスを取得していた場合はファイルリストを表示する
				case 5010:
				{
					// フォルダがセットされたのでファイルリストを表示する
					String path = ImageStorage.getSettings().getString("file_list_path");

					List<String> files = ImageStorage.getSettings().getStringList("file_list");

					if(files != null)
					{
						// グルーピングを解除
						fileList.setGroupingEnabled(false);
						fileList.setKeepGroupHeader(false);

                        // 画像はソートルーチンを入れて
                        FileListItemBinder.FileSortMode sortMode = FileListItemBinder.FileSortMode.SORT_NAME;

						// Remote paths use SORT; every other path is sorted by name.
						if(StoragePaths.isRemote(alertDialog.getContext(),path))
						{
							sortMode = FileListItemBinder.FileSortMode.SORT;
						}

                        // The list is filled before updatePathText and currentPath change, so the
                        // view and the field both describe the folder just shown.
                        FileListItemBinder.openFilesSorted(alertDialog.getContext(),fileList, files, sortMode);

						// パス情報も更新しておく
                        updatePathText(path);

						// パス情報を記録
						currentPath = path;

						// 開始パスと同じ場所を表示したければ、そこの場所に移動する
						int pos = -1;
						// The row to scroll to is searched in this order. First the parsed
						// initialPath root part without a trailing slash, then its parent with a
						// slash, then currentPath with a slash, then the parent of currentPath. If
						// none matches, pos stays -1.
						String findPath = initialPath;

						FileEntry file = FileEntry.parse(initialPath);

						// 具体的なファイルが指定されていたら
						if(file != null)
						{
							// 具体的なフォルダを探す
                            findPath = AppUtils.stripTrailingSlash(file.getRootPart());

                            pos = fileList.findPosition(findPath);

							// もし、フォルダが見つからなかったら、その上の階層を見つける
							if(pos < 0)
							{
                                findPath = AppUtils.getParentDirectory(file.getRootPart());
                                findPath = AppUtils.addTrailingSlash(findPath);
								pos = fileList.findPosition(findPath);
							}
						}

						// まだ、場所が見つかっていなかったら
						// currentPath からフォルダを見つける
						if(pos < 0)
						{
                            findPath = AppUtils.addTrailingSlash(currentPath);
							pos = fileList.findPosition(findPath);
						}


						// もし、フォルダが見つからなかったら、その上の階層を見つける
						if(pos < 0)
						{
                            // Reaching this point means the currentPath search just ran, so
                            // findPath holds currentPath with a slash and its parent is tried.
                            findPath = AppUtils.getParentPath(findPath);
                            findPath = AppUtils.addTrailingSlash(findPath);
							pos = fileList.findPosition(findPath);
						}

						// Called with -1 when no candidate was found.
						fileList.jumpToPosition(pos);
					}
				}
				return true;

				case 5019:
				{
				}
				return true;
			}

			return false;
		}
		catch (Exception ignore){}

		return false;
	}

	/*==========================================================================
	 * ファイルのクリック
	 *=========================================================================*/
	private boolean onFileClicked(AppCompatActivity context,ExpandableListHelper fileListx,String filePath)
	{
		try
		{
			boolean isFile;    	// 選択時のモード
			FileEntry entry = FileEntry.parse(filePath);

			if(entry == null)
				return false;

			// A path that is not a local directory counts as a file only if the parsed entry says
			// so. Remote paths are never local directories, so for them this decision rests on
			// entry.isFile().
			isFile = !new File(entry.getRootPart()).isDirectory();

			// ディレクトリでなければ、ファイルかどうかを確認する
			if(isFile)
			{
				isFile = entry.isFile();
			}

			// This local shadows the field and is copied into it only on the folder branch.
			String selectedPath = entry.getTabbedParts();

			if(isFile)
			{
				// In folder mode a file click returns false and reports nothing.
				if(folderOnly)
				{
					// フォルダーを開くだけなので
					return false;
				}

				// 初期フォルダとして選択したが表示しなかったパス
                this.initialPath = filePath;

				if(listener != null)
				{
					// The listener's result becomes the click's result. Without a listener the
					// method still returns true.
					return listener.onFileChosen(FileSelectDialog.this, filePath);
				}
			}
			else
			{
				// 選択したパスを保存する
                this.selectedPath = selectedPath;

				// 選択したパスから取得する
				loadPath(context,selectedPath, true);
			}

			return true;
		}
		catch (Exception ignore){}

		return false;
	}

	private void navigateToPrev(AppCompatActivity context)
	{
		// For example, if the parent of the current folder comes back empty, loadPath falls back
		// to currentPath and simply reloads it. If the parent is "/", loadPath returns without
		// loading anything.
		String basePath = AppUtils.resolveStoragePath(context,currentPath);
		String parentPath = AppUtils.getParentPath(basePath);
		loadPath(context,parentPath, true);
	}

	private void reloadCurrent(AppCompatActivity context)
	{
		// Reloads currentPath with willClear true. If no listing has arrived yet, currentPath is
		// empty and loadPath's fallbacks decide the folder.
		loadPath(context,currentPath, true);
	}

	public void navigateTo(AppCompatActivity context,String path)
	{
		loadPath(context,path,false);
	}

	/**
	 * Resolves basePath to a non-root folder and starts a listing; the result arrives later
	 * through handler. An empty argument means the current folder. If that is also empty, the
	 * fallbacks run in order: rootPath, the parent of initialPath, the last folder, the last SD
	 * path, the default folder, the home folder, then "#SD". Any candidate that is "/" or remote
	 * is skipped. Exceptions are swallowed, leaving the current listing in place.
	 */
	public void loadPath(AppCompatActivity context,String basePath, boolean willClear)
	{
		try
		{
			// 指定のパスのファイルリストを構築する
			fileList.setGroupingEnabled(false);
			fileList.setKeepGroupHeader(false);

			// The current folder is tried before any fallback, so navigation stays where it is
			// unless nothing has been shown yet.
			if(basePath.isEmpty())
			{
				basePath = currentPath;
			}

			if(basePath.isEmpty())
			{
				basePath = rootPath;

				if(basePath.equals("/") || StoragePaths.isRemote(context,basePath))
					basePath = "";

				// 前回の戻り先パス
				if(basePath.isEmpty())
				{
					basePath = AppUtils.getParentDirectory(initialPath);
				}

				if(basePath.equals("/") || StoragePaths.isRemote(context,basePath))
					basePath = "";

				if(basePath.isEmpty())
				{
					basePath = AppUtils.getParentDirectory(initialPath);
				}

				if(basePath.equals("/") || StoragePaths.isRemote(context,basePath))
					basePath = "";

				if(basePath.isEmpty())
				{
					basePath = AppSettings.lastFolderPath;
				}

				if(basePath.equals("/") || StoragePaths.isRemote(context,basePath))
					basePath = "";

				if(basePath.isEmpty())
				{
					basePath = AppSettings.sdLastPath;
				}

				if(basePath.equals("/") || StoragePaths.isRemote(context,basePath))
					basePath = "";

				// とりあえずベースとなる
				if(basePath.isEmpty())
				{
					basePath = AppSettings.getDefaultFolder(context);
				}

				if(basePath.equals("/") || StoragePaths.isRemote(context,basePath))
					basePath = "";

				// とりあえずベースとなる
				if(basePath.isEmpty())
				{
					basePath = AppSettings.getHomeFolder();
				}

				if(basePath.equals("/") || StoragePaths.isRemote(context,basePath))
					basePath = "";

				// とりあえずベースとなる
				if(basePath.isEmpty())
				{
					basePath = AppUtils.resolveStoragePath(context,"#SD");
				}
			}

			// Normalised the same way as rootPath in setUp. If normalising leaves nothing, "#SD"
			// is tried once more.
			basePath = StoragePaths.toAbsolutePath(context, basePath);
			basePath = StoragePaths.toFtpRelative(context, basePath);

			if(basePath.isEmpty())
			{
				basePath = AppUtils.resolveStoragePath(context,"#SD");
			}

			// An empty result or the filesystem root "/" ends the load with no listing and no
			// state change. Going up from a top-level folder whose parent is "/" does nothing.
			if(basePath.isEmpty() || basePath.equals("/"))
				return;

			// 最後はフォルダなのでスラッシュを付けておく
			basePath = AppUtils.addTrailingSlash(basePath);

			// パス情報を保持する
            ImageStorage.getSettings().findRootDir(context,basePath);

			// 選択したフォルダにセットする
			this.selectedPath = basePath;

			// ファイル一覧を表示する
            ImageStorage.getSettings().listFolder(context,handler, basePath, nameFilter,willClear);
		}
		catch (Exception ignore){}
	}
}
