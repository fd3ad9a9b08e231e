/*
 * Binds file and folder entries into rows of an expandable list and loads lists of paths into that
 * list. The bindView method chooses between two row binders, bindThumbView and bindListView. Each
 * binder resets the row's views, fills in text for the current display mode, gets an icon or
 * thumbnail from loadFileIcon, colours the row by reading state and wires click listeners back to
 * the list. The openFiles family sorts the incoming paths and decides whether the current list can
 * be reused; if not, it clears the list and rebuilds it through selectFiles, then scrolls to a
 * remembered position. Static flags set through the setters, plus a small EPUB metadata cache, are
 * shared by every call.
 */
package com.alvario.easyview.other;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.catalog.AppUtils;
import app.catalog.ColorComponents;
import app.catalog.ExpandableListHelper;
import app.catalog.FileEntry;
import app.catalog.FileExtensions;
import app.catalog.FileSearcher;
import app.catalog.FileType;
import app.catalog.ServerProfile;
import app.catalog.ThemeColors;
import app.image.ThumbnailUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.alvario.easyview.R;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.BookmarkMarker;
import com.alvario.easyview.settings.DeleteScope;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.PendingQueue;
import com.alvario.easyview.settings.StoragePaths;
import com.alvario.easyview.settings.ThemeUtils;
import com.alvario.ezlib.text.EpubMetadata;
import com.alvario.ezlib.text.EpubReader;
import com.alvario.ezlib.text.EzTextView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 파일 목록 아이템 화면 반영
 */
public final class FileListItemBinder {
	/**
	 * NONE keeps the caller's order. SORT sorts with the user's sort settings, and SORT_NAME
	 * forces plain name order; both go through applySortMode.
	 */
	public enum FileSortMode {
		NONE,
		SORT,
		SORT_NAME
	}
	/**
	 * Most-recently-used cache of EPUB metadata, matched by path, with the newest entry at the
	 * end. findCachedInfo trims it back to 20 entries from the front before each lookup.
	 */
	private static final List<EpubMetadata> recentEntries = new ArrayList<>();
	private static boolean darkIcons = true; // 어두운 아이콘 사용 여부
	private static boolean thumbnailsEnabled = true; // 썸네일 표시 여부
	/**
	 * Shared by every row and set again during each bind, so its value only means something inside
	 * a single bind call. It decides whether the menu, size and progress views get click
	 * listeners.
	 */
	private static boolean clickEnabled = false; // 메뉴 클릭 여부
	/**
	 * Set here when the saved tab path changes and possibly set by callers. openFilesSorted always
	 * resets it to false in its finally block, so it only forces one rebuild.
	 */
	public static boolean needsRefresh = false; // 목록 갱신 필요 여부
	/**
	 * ANDed into the caller's allowColoring in bindView, so turning it off removes reading-state
	 * colours from every row whatever the caller asks for.
	 */
	private static boolean coloredBackground = true;

	/** Whether rows show their reading-state colours; off while search results stream in. */
	public static void setColoredBackground(boolean on) {
		coloredBackground = on;
	}

	public static void setDarkIcons(boolean useDark) {
		darkIcons = useDark;
	}

	public static void setThumbnailsEnabled(boolean enabled) {
		thumbnailsEnabled = enabled;
	}

	/**
	 * Shows an icon or thumbnail in iconView and returns what it chose. NONE means a static
	 * drawable. FILE means an image loaded without an extension badge, either the image file
	 * itself or a thumbnail of an image. ALL means a generated thumbnail that callers overlay with
	 * a text badge. Both binders pass null for sizeIcon and pass the row's imgFolderIcon view as
	 * folderIcon.
	 */
	private static DeleteScope loadFileIcon(Activity activity, ImageView iconView, ImageView sizeIcon, TextView iconText, ImageView folderIcon, String rawPath, boolean isFile, boolean showThumb, int groupPosition, int displayMode) {
		final DeleteScope[] deleteScope = { DeleteScope.NONE };
		try {
			String absPath = StoragePaths.toAbsolutePath(activity, rawPath);
			final String[] iconPath = { absPath };
			final String ext = AppUtils.getExtension(absPath).toLowerCase();
			final int[] defaultIcon = { 0 };
			String diskLabel = "FOLDER";
			// In the plain list layout every entry gets the same sub-circle drawable, so the
			// extension-based icon lookup below only runs for thumbnails.
			if (!showThumb) {
				defaultIcon[0] = ThemeUtils.getThemedDrawableId(activity, "ic_file_tree_sub_circle", isDarkIcons());
			} else {
				defaultIcon[0] = getDefaultIconResId(activity, rawPath, isFile);
				// In display mode 2 the icon comes from the matching server profile's protocol.
				// For local FILE profiles, the label is SD card, USB or phone, chosen by the
				// prefix of the ftp-relative path. Other protocols use the profile's display name.
				// diskLabel is only shown later for folders whose scope is ALL.
				if (displayMode == 2 ) {
					ServerProfile profile = AppSettings.findServerProfile(activity, rawPath);
					if (profile != null) {
						ServerProfile.Protocol protocol = profile.getProtocol();
						defaultIcon[0] = ThemeUtils.getDrawableId(activity,AppSettings.getProtocolIconName(protocol));
						if (protocol == ServerProfile.Protocol.FILE) {
							String ftpPath = AppUtils.stripTrailingSlash(StoragePaths.toFtpRelative(activity, rawPath));
							if (ftpPath.startsWith(StoragePaths.externalSdRoot)) {
								diskLabel = AppUtils.getStringResource(activity,R.string.device_sdcard);
							} else if (ftpPath.startsWith(StoragePaths.usbRoot)) {
								diskLabel = AppUtils.getStringResource(activity,R.string.device_usb);
							} else {
								diskLabel = AppUtils.getStringResource(activity,R.string.device_phone);
							}
						} else {
							diskLabel = profile.getDisplayName();
						}
					}
				}
			}

			// The global thumbnailsEnabled flag overrides the stored icon setting, so turning it
			// off always forces the static-icon path.
			DeleteScope thumbnailScope = AppSettings.getFileIconType();
			if (!isThumbnailsEnabled()) {
				thumbnailScope = DeleteScope.NONE;
			}
			if (thumbnailScope != DeleteScope.NONE && showThumb) {
				if (isFile) {
					// A missing cached thumbnail is queued for generation together with its group
					// position. Meanwhile the row shows the image file directly if it exists and
					// has a non-PDF image extension; otherwise it shows the default icon.
					iconPath[0] = ThumbnailUtils.getThumbnailPath(activity, absPath, false);
					if (new File(iconPath[0]).exists()) {
						deleteScope[0] = DeleteScope.ALL;
					} else {
						PendingQueue.push(activity, rawPath, groupPosition);
						File file = new File(absPath);
						if (absPath.isEmpty() || !AppUtils.hasExtension(absPath, FileExtensions.getImageExtsNoPdf()) || !file.exists()) {
							deleteScope[0] = DeleteScope.NONE;
						} else {
							deleteScope[0] = DeleteScope.FILE;
							iconPath[0] = absPath;
						}
					}
				} else if (thumbnailScope == DeleteScope.ALL) {
					String folderPath = AppUtils.addTrailingSlash(absPath);
					String tempPath = ThumbnailUtils.getThumbnailPath(activity, folderPath + "_temp_", true);
					if (new File(tempPath).exists()) {
						iconPath[0] = tempPath;
						deleteScope[0] = DeleteScope.ALL;
					}
				}
			}
			// Image files that do have a thumbnail are lowered to FILE so no extension badge
			// covers the picture. For example, "a.jpg" with a cached thumbnail returns FILE, while
			// "b.zip" with one returns ALL and gets the badge "ZIP".
			if (deleteScope[0] == DeleteScope.ALL && AppUtils.hasExtension(rawPath, FileExtensions.getImageExtsNoPdf())) {
				deleteScope[0] = DeleteScope.FILE;
			}
			// The folder icon shows only when the marker setting is ICON, the row uses the
			// thumbnail layout and the entry is a folder. Every other case hides it, including
			// failure to resolve the drawable.
			if (AppSettings.getFolderMarker() == BookmarkMarker.ICON) {
				if (showThumb && !isFile && folderIcon != null) {
					try {
						int folderIconId = ThemeUtils.getThemedDrawableId(activity, "ic_folder", isDarkIcons());
						folderIcon.setImageResource(folderIconId);
						AppUtils.showView(folderIcon);
					} catch (Exception e) {
						AppUtils.hideViewGone(folderIcon);
					}
				} else {
					AppUtils.hideViewGone(folderIcon);
				}
			} else {
				AppUtils.hideViewGone(folderIcon);
			}
			if (deleteScope[0] == DeleteScope.ALL) {
				// The extension's leading dot is dropped for the badge, so ".epub" becomes "EPUB".
				// Folders show diskLabel instead, which stays "FOLDER" unless mode 2 changed it.
				// Labels longer than 6 characters are squeezed to 75% width.
				String label = ext.startsWith(".") ? ext.substring(1) : ext;
				iconText.setText(label.toUpperCase());
				iconText.setTextScaleX(1.0f);
				if (!isFile) {
					iconText.setText(diskLabel);
					if (diskLabel.length() > 6) {
						iconText.setTextScaleX(0.75f);
					}
				}
			}
			if (deleteScope[0] == DeleteScope.NONE) {
				iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				iconView.setImageResource(defaultIcon[0]);
			} else {
				// Glide loads the bitmap from iconPath with both its disk and memory caches
				// skipped. Failures fall back to defaultIcon through the error drawable.
				Glide.with(iconView)
						.asBitmap()
						.load(iconPath[0])
						.error(defaultIcon[0])
						.apply(new RequestOptions()
								.diskCacheStrategy(DiskCacheStrategy.NONE)
								.skipMemoryCache(true)
								.override(120)
								.downsample(DownsampleStrategy.AT_LEAST)
								.dontAnimate())
						.override(512)
						.into(new CustomTarget<Bitmap>() {
							@Override
							public void onLoadFailed(Drawable errorDrawable) {
								super.onLoadFailed(errorDrawable);
								iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
								iconView.setImageDrawable(errorDrawable);
							}

							@Override
							public void onLoadCleared(Drawable placeholder) {
							}

							@Override
							public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
								try {
									iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
									int width = resource.getWidth();
									int height = resource.getHeight();
									if (width <= 0) {
										width = 1; // 0으로 나누기 방지
									}
									float ratio = (float) (height <= 0 ? 1 : height) / width;
									Bitmap output = resource;
									if (ratio > 2.0f) {
										// The new bitmap is twice the width in height and the
										// source is drawn at 0,0, so only the top 2:1 slice of a
										// very tall image is kept.
										Bitmap resized = Bitmap.createBitmap(width, width * 2, resource.getConfig());
										new Canvas(resized).drawBitmap(resource, 0f, 0f, null);
										output = resized;
										iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
									} else if (ratio < 0.5f) {
										iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
									} else {
										iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
									}
									iconView.setImageBitmap(output);
								} catch (Exception ignored) {
								}
							}
						});
			}
		} catch (Exception e) {
		}
		// If an exception occurs, the scope computed up to that point is still returned, even if
		// the icon was never set.
		return deleteScope[0];
	}

	/**
	 * With applySortIcon true, paths sort by name without folder-first or reverse order; otherwise
	 * the user's folder-first, sort-order and reverse settings apply. The list is sorted in place.
	 */
	public static void applySortMode(List<String> paths, boolean applySortIcon) {
		if (applySortIcon) {
			AppUtils.sortPaths(paths, false, FileSearcher.SortOrder.NAME, true, false);
		} else {
			AppUtils.sortPaths(paths, AppSettings.isFolderFirst(), AppSettings.getSortOrder(), true, AppSettings.isSortReverse());
		}
	}

	/**
	 * Entry point for binding a row. allowColoring is ANDed with the global coloredBackground
	 * before the binder is chosen by showThumb, so bindThumbView always receives showThumb true
	 * here and bindListView receives false.
	 */
	@SuppressLint("ResourceType")
	public static void bindView(boolean allowColoring,final ExpandableListHelper base, View itemView, int groupPosition, int childPosition, final boolean showThumb,  FileEntry fileEntry, String searchQuery) {
		if (base == null || itemView == null) return;
		allowColoring = allowColoring && coloredBackground;
		if (showThumb) {
			bindThumbView(allowColoring,base, itemView, groupPosition, childPosition, showThumb, fileEntry, searchQuery);
		} else {
			bindListView(allowColoring,base, itemView, groupPosition, childPosition, showThumb, fileEntry, searchQuery);
		}
	}

	/**
	 * Binds one row in the plain-list path. It reparses the entry, hides every optional view,
	 * reveals and fills the views that the display mode needs, sets the size and progress text,
	 * wires clicks, and finally colours the row and the icon container. Any exception is
	 * swallowed, leaving the row partly bound.
	 */
	public static void bindListView(boolean allowColoring,final ExpandableListHelper base, View itemView, int groupPosition, int childPosition, final boolean showThumb,  FileEntry fileEntry, String searchQuery) {
		if (base == null || itemView == null) return;
		try {
			// The list's selected group acts as the display mode; getDisplayMode falls back to the
			// default setting when no group is selected.
			int displayMode = getDisplayMode(base);
			FileEntry entry;
			// The entry is reparsed from its ftp-relative string form. A failed parse keeps the
			// caller's object, so setDirectory further down can change the caller's entry. A null
			// entry becomes an empty FileEntry.
			if (fileEntry == null) {
				entry = new FileEntry();
			} else {
				String ftpPath = StoragePaths.toFtpRelative(itemView.getContext(), fileEntry.toString());
				entry = FileEntry.parse(ftpPath);
				if (entry == null) entry = fileEntry;
			}
			ThemeColors themeColors = base.selectionModel;
			boolean darkMode = isDarkIcons();
			// applyPaletteByName receives the list's ThemeColors and sort key only while dark
			// icons are on; otherwise the colours already held in selectionModel are used as they
			// are.
			if (darkMode) {
				Activity activity = (Activity) itemView.getContext();
				ThemeUtils.applyPaletteByName(activity, themeColors, base.getSortKey(), false);
			}
			LinearLayout rowWrap = (LinearLayout) itemView.findViewById(R.id.layerFileLine);
			LinearLayout countWrap = (LinearLayout) itemView.findViewById(R.id.layerFileSize);
			CoordinatorLayout iconContainer = (CoordinatorLayout) itemView.findViewById(R.id.layerFileIcon_Thumb);
			AppUtils.hideViewGone(iconContainer);

			// If any expected view is missing, binding stops silently and the row keeps whatever a
			// previous binding left in it.
			CheckedTextView itemCheck = (CheckedTextView) itemView.findViewById(R.id.checkedTextView);
			if (itemCheck == null)
				return;

			final ImageView iconView = (ImageView) itemView.findViewById(R.id.imgFileIcon_Thumb);
			if (iconView == null)
				return;

			EzTextView labelText = (EzTextView) itemView.findViewById(R.id.txtFileName);
			if (labelText == null)
				return;

			TextView descText = (EzTextView) itemView.findViewById(R.id.txtFilePath);
			if (descText == null)
				return;

			final TextView countText = (TextView) itemView.findViewById(R.id.txtFileSize);
			if (countText == null)
				return;

			final TextView rateText = (TextView) itemView.findViewById(R.id.txtFilePer);
			if (rateText == null)
				return;

			TextView dateText = (TextView) itemView.findViewById(R.id.txtFileDate);
			if (dateText == null)
				return;

			EzTextView memoText = (EzTextView) itemView.findViewById(R.id.txtFileMemo);
			if (memoText == null)
				return;

			TextView pinnedText = (EzTextView) itemView.findViewById(R.id.txtUserMemo);
			if (pinnedText == null)
				return;

			final ImageView menuIcon = (ImageView) itemView.findViewById(R.id.imgFileMenu);
			if (menuIcon == null)
				return;

			TextView labelIcon = (TextView) itemView.findViewById(R.id.txtFileExt_Thumb);
			if (labelIcon == null)
				return;

			ImageView sizeIcon = (ImageView) itemView.findViewById(R.id.imgFolderIcon);
			if (sizeIcon == null)
				return;

			ThemeUtils.applyBackgroundDrawablesToIds(itemView, "btn_trans", true,
					R.id.txtFileSize
					,R.id.imgFileMenu
			);

			// All optional views start hidden, apart from the menu icon, so the mode branches
			// below only reveal what they need and a recycled row keeps nothing from its last
			// entry.
			AppUtils.hideViewGone(itemCheck);
			AppUtils.hideViewGone(labelText);
			AppUtils.hideViewGone(descText);
			AppUtils.hideViewGone(countText);
			AppUtils.hideViewGone(rateText);
			AppUtils.hideViewGone(dateText);
			AppUtils.hideViewGone(memoText);
			AppUtils.hideViewGone(pinnedText);
			AppUtils.showView(menuIcon);
			AppUtils.hideViewGone(sizeIcon);

			// An empty query falls back to the list's name query, so matches stay highlighted
			// while filtering. Exceptions from that lookup are ignored, and a final null becomes
			// "".
			if (searchQuery == null || searchQuery.isEmpty()) {
				try {
					searchQuery = base.getNameQuery();
				} catch (Exception ex) {
				}
			}
			if (searchQuery == null) {
				searchQuery = "";
			}
			labelText.setAccelString(searchQuery);
			labelText.setMultiLine(true);

			memoText.setAccelString(searchQuery);
			int accentColor = Color.WHITE;
			// The highlight colour for matched text comes from readOldColor. If that string fails
			// to parse, setAccelColor is never called and the highlight colour stays as it was.
			try {
				final String accentColorText = themeColors.readOldColor;
				accentColor = Color.parseColor(accentColorText);
				labelText.setAccelColor(accentColor);
				memoText.setAccelColor(accentColor);
			} catch (Exception ex) {
			}

			menuIcon.setImageResource(ThemeUtils.getThemedDrawableId(itemView.getContext(),"ic_btn_overflow",isDarkIcons()));

			// The name is the last segment of the entry's root path with any trailing slash
			// removed. folderName is the parent directory converted by toCachePath.
			String fileName = AppUtils.getFileName(AppUtils.stripTrailingSlash(entry.getRootPart()));
			fileName = AppUtils.getNormalizedFileName(fileName);
			String folderName = StoragePaths.toCachePath(itemView.getContext(), AppUtils.getParentDirectory(entry.getRootPart()));
			if (displayMode == 3) {
				AppUtils.showView(menuIcon);
			}

			clickEnabled = true;
			String imageMeta = "";
			// EPUB metadata is only considered in modes 0 and 1, and checkListOptions runs before
			// isShowEpubInfo is read in those modes.
			boolean showImageMeta = displayMode == 0 || displayMode == 1;
			if (showImageMeta) {
				AppSettings.checkListOptions();
			}
			boolean allowEpubInfo = showImageMeta && AppSettings.isShowEpubInfo();
			if (allowEpubInfo) {
				String localPath = StoragePaths.toAbsolutePath(itemView.getContext(), entry.getRootPart());
				FileType fileType = FileType.detectType(localPath);
				if (fileType == FileType.EPUB) {
					EpubReader reader = new EpubReader();
					// The memo text is built as the title, then a creator line, then a publisher
					// line. Creator and publisher are only appended after a non-empty title, so an
					// EPUB with creator "A" but no title yields "" and the memo stays hidden.
					EpubMetadata metadata = reader.readEpubMetadata(itemView.getContext(), localPath);
					if (metadata != null) {
						if (!metadata.title.isEmpty()) {
							imageMeta += metadata.title;
						}
						String creatorLabel = AppUtils.getStringResource(itemView.getContext(), R.string.str_creator);
						if (!imageMeta.isEmpty() && !metadata.creator.isEmpty()) {
							imageMeta += "\n" + creatorLabel + ": " + metadata.creator;
						}
						String publisherLabel = AppUtils.getStringResource(itemView.getContext(), R.string.str_publisher);
						if (!imageMeta.isEmpty() && !metadata.publisher.isEmpty()) {
							imageMeta += "\n" + publisherLabel + ": " + metadata.publisher;
						}
					}
				}
			}

			BookmarkMarker bookmarkMarker = AppSettings.getFolderMarker();
			// Modes 1, 3 and 999 treat every entry as a file, folders included. The directory flag
			// is then overwritten to match, so the later entry.isFile() check in mode 2 sees the
			// adjusted value.
			boolean allowFileUi = entry.isFile();
			if (displayMode == 1)
				allowFileUi = true;
			if (displayMode == 3)
				allowFileUi = true;
			if (displayMode == 999)
				allowFileUi = true;

			// The directory flag is stored on the local entry, which may be a new parsed copy.
			entry.setDirectory(!allowFileUi);

			// Folder rows hide the size area. They get "[name]" when the marker setting is
			// BRACKET, and they show the folder icon in the thumbnail layout.
			if (!allowFileUi) {
				if (bookmarkMarker == BookmarkMarker.BRACKET) {
					fileName = "[" + fileName + "]";
				}
				AppUtils.hideViewGone(countWrap);
				if (showThumb) {
					AppUtils.showView(sizeIcon);
				}
			} else {
				AppUtils.showView(countWrap);
			}

			FileType fileType = FileType.detectType(entry.getRootPart());
			// The returned scope decides further down whether the extension badge and a tinted
			// icon background are drawn.
			DeleteScope deleteScope = loadFileIcon((Activity) itemView.getContext(), iconView, null, labelIcon, sizeIcon, entry.getRootPart(), allowFileUi, showThumb, groupPosition, displayMode);
			// Mode 0 shows only the name, plus size and progress for files, and EPUB details in
			// the memo when available.
			if (displayMode == 0) {
				AppUtils.showView(labelText);
				if (allowFileUi) {
					AppUtils.showView(countText);
					AppUtils.showView(rateText);
				}
				labelText.setText(fileName);
				if (!imageMeta.isEmpty()) {
					memoText.setText(imageMeta);
					AppUtils.showView(memoText);
				}
			} else if (displayMode == 1) {
				AppUtils.showView(labelText);
				AppUtils.showView(descText);
				AppUtils.showView(countText);
				AppUtils.showView(rateText);
				labelText.setText(fileName);
				descText.setText(toDisplayPath(itemView.getContext(), folderName));
				if (!imageMeta.isEmpty()) {
					memoText.setText(imageMeta);
					AppUtils.showView(memoText);
				}
			} else if (displayMode == 2) {
				AppUtils.showView(labelText);
				AppUtils.showView(descText);
				AppUtils.showView(countText);
				AppUtils.showView(rateText);
				if (entry.isFile()) {
					labelText.setText(fileName);
					descText.setText(toDisplayPath(itemView.getContext(), folderName));
				} else {
					labelText.setText(fileName);
					String cachePath = StoragePaths.toCachePath(itemView.getContext(), entry.getTabbedParts());
					descText.setText(toDisplayPath(itemView.getContext(), cachePath));
				}
			} else if (displayMode == 3) {
				boolean allowMeta = true;
				boolean allowPinned = true;
				if (showThumb) {
					AppUtils.showView(labelText);
					AppUtils.showView(descText);
					AppUtils.showView(countWrap);
					AppUtils.showView(countText);
					AppUtils.showView(rateText);
					if (base.hasChildren(groupPosition)) {
						allowMeta = false;
						allowPinned = false;
						AppUtils.toggleVisibility(menuIcon, false);
					} else {
						if (fileType != FileType.IMAGE) {
							AppUtils.showView(memoText);
						}
						AppUtils.showView(countText);
						AppUtils.showView(rateText);
					}
					labelText.setText(fileName);
					descText.setText(toDisplayPath(itemView.getContext(), folderName));
				} else {
					AppUtils.showView(memoText);
					AppUtils.showView(rateText);
				}

				if (allowMeta) {
					String metaText = "";
					// 메타정보
					FileType infoType = FileType.detectType(entry.getLastPart());
					// Without a user label, the memo shows position details taken from the entry's
					// last part. EPUB shows the name without its extension, plus " #n" when the
					// start and end pages match (n is 1-based). PDF shows "name\n(start+1) /
					// offset", and TIFF shows "name\n##(start+1)". Other types show the shortened
					// parent path. For example, a PDF at start page 4 with offset 120 gives "5 /
					// 120" on its own line.
					String myLabels = AppSettings.decodeMemo(entry.getLabel());
					if (myLabels.isEmpty()) {
						String extName = AppUtils.getFileName(entry.getLastPartFormatted(false));
						extName = AppUtils.getNormalizedFileName(extName);
						// The last-part name is blanked when it equals the row's name, so
						// single-part entries don't repeat the name in the memo.
						if (extName.equals(fileName)) {
							extName = "";
						}
						if (infoType == FileType.EPUB) {
							int dotIndex = extName.lastIndexOf('.');
							// Requiring dotIndex >= 1 keeps a name that is only an extension, such
							// as ".epub", intact.
							if (dotIndex >= 1) extName = extName.substring(0, dotIndex);
							if (entry.getStartPage() == entry.getEndPage()) {
								extName += " #" + (entry.getStartPage() + 1);
							}
							metaText = extName;
						} else if (infoType == FileType.PDF) {
							extName += "\n" + (entry.getStartPage() + 1) + " / " + entry.getOffset();
							metaText = extName;
						} else if (infoType == FileType.TIFF) {
							extName += "\n##" + (entry.getStartPage() + 1);
							metaText = extName;
						} else {
							metaText = AppUtils.toShortPath(itemView.getContext(), entry.getParentPath());
						}
					} else {
						// When a user label exists it replaces the position details. ZIP entries
						// also keep the shortened parent path on the line above the label.
						if (fileType == FileType.ZIP) {
							metaText = AppUtils.toShortPath(itemView.getContext(), entry.getParentPath()) + "\n" + myLabels;
						} else {
							metaText = myLabels;
						}
					}
					// Trimming removes the leading newline left when extName was blanked, so the
					// memo becomes visible only when real text remains.
					metaText = metaText.trim();
					if (!metaText.isEmpty()) {
						AppUtils.showView(memoText);
					}
					memoText.setText(metaText);
				}
				if (allowPinned) {
					String pinnedNote = AppSettings.decodeMemo(entry.getNote());
					if (!pinnedNote.isEmpty()) {
						AppUtils.showView(pinnedText);
						pinnedText.setText(pinnedNote);
					}
				}
			} else if (displayMode == 4) {
				clickEnabled = false;
				AppUtils.hideViewGone(menuIcon);
				labelText.setText(fileName);
				if (showThumb) {
					AppUtils.showView(labelText);
					AppUtils.showView(descText);
					descText.setText(folderName);
					AppUtils.showView(countWrap);
					AppUtils.showView(countText);
					AppUtils.showView(rateText);
				} else {
					String metaText = AppSettings.decodeMemo(entry.getLabel());
					if (metaText.isEmpty()) {
						AppUtils.showView(labelText);
					} else {
						AppUtils.showView(memoText);
						memoText.setTextColor(Color.parseColor(AppUtils.blendColorStrings(themeColors.textColor, themeColors.backColor, 0.70f)));
						memoText.setText(metaText);
					}
				}
			} else if (displayMode == 999) {
				AppUtils.showView(labelText);
				AppUtils.showView(descText);
				File file = new File(entry.getRootPart());
				String getFtpPath = StoragePaths.toFtpRelative(itemView.getContext(), file.getAbsolutePath());
				String getFileName = AppUtils.getFileName(getFtpPath);
				String diskName = AppUtils.getStringResource(itemView.getContext(), R.string.device_phone_long);
				if (AppUtils.isInExtSd(itemView.getContext(), getFtpPath)) {
					diskName = AppUtils.getStringResource(itemView.getContext(), R.string.device_phone_long);
				} else if (AppUtils.isPathUnderSd(itemView.getContext(), getFtpPath)) {
					diskName = AppUtils.getStringResource(itemView.getContext(), R.string.device_sdcard);
				}
				long epochMillis = file.lastModified();
				Date date = new Date();
				date.setTime(epochMillis);
				String dateLabel = "#" + diskName + "/" + DateFormat.getDateTimeInstance().format(date);
				labelText.setText(getFileName);
				descText.setText(dateLabel);
			}

			// 파일 크기
			String countTextValue="";
			String rateTextValue="";
			// Folder rows get empty size and progress text. Files show the entry's offset as size,
			// except in mode 1 and thumbnail mode 3, which use the real file size. The progress
			// date is left out in list-layout modes 3 and 4 and in mode 1, and empty progress
			// hides its view.
			if (allowFileUi) {
				long fileSize = entry.getOffset();
				if (displayMode == 1 ) {
					fileSize = entry.getFileSize();
				}
				if (displayMode == 3 && showThumb) {
					fileSize = entry.getFileSize();
				}
				countTextValue = AppUtils.formatFileSize(fileSize);

				boolean showDate=true;
				if (displayMode == 4 && !showThumb) {
					showDate = false;
				} else if (displayMode == 3 && !showThumb) {
					showDate = false;
				} else if(displayMode == 1) {
					showDate = false;
				}
				rateTextValue = AppSettings.formatProgress(itemView.getContext(), entry, showDate);
				if (rateTextValue.isEmpty()) {
					AppUtils.hideViewGone(rateText);
				}
			}
			countText.setText(countTextValue);
			rateText.setText(rateTextValue);
			// clickEnabled is recomputed from the menu's visibility, so earlier assignments only
			// matter through whether they hid the menu.
			clickEnabled = AppUtils.isViewVisible(menuIcon);
			// In search mode the menu is replaced by a checkbox whose checked state is read at
			// group level (child -1). Outside search mode the menu is shown whatever the mode
			// branches above decided.
			if (base.isSearchMode()) {
				clickEnabled = false;
				AppUtils.hideViewGone(menuIcon);
				AppUtils.showView(itemCheck);
				itemCheck.setChecked(base.isChecked(groupPosition, -1));
			} else {
				AppUtils.showView(menuIcon);
				itemCheck.setChecked(false);
			}
			// The listener checks search mode again at click time because the row can outlive the
			// mode it was bound in. It flips the state for the exact group and child the row was
			// bound to.
			itemCheck.setOnClickListener(v -> {
                if (!base.isSearchMode()) return;
                boolean checked = base.isChecked(groupPosition, childPosition);
                base.setItemState(groupPosition, childPosition, !checked);
                itemCheck.toggle();
            });

			// Menu, size and progress taps are all forwarded to the list's child-click listener
			// with the tapped view, so the handler can tell them apart. The item is looked up when
			// the click happens. When clicks are disabled the listeners are cleared, so a recycled
			// row keeps no old callback.
			try {
				if (clickEnabled) {
					menuIcon.setOnClickListener(v -> {
                        if (base.getListener() != null) {
                            base.getListener().onChildClick(base, menuIcon, base.getItemAt(groupPosition, childPosition), groupPosition, childPosition, 0L);
                        }
                    });
					countText.setOnClickListener(v -> {
                        if (base.getListener() != null) {
                            base.getListener().onChildClick(base, countText, base.getItemAt(groupPosition, childPosition), groupPosition, childPosition, 0L);
                        }
                    });
					rateText.setOnClickListener(v -> {
                        if (base.getListener() != null) {
                            base.getListener().onChildClick(base, rateText, base.getItemAt(groupPosition, childPosition), groupPosition, childPosition, 0L);
                        }
                    });
				} else {
					menuIcon.setOnClickListener(null);
					countText.setOnClickListener(null);
					rateText.setOnClickListener(null);
				}
			} catch (Exception ex) {
			}

			// 색상강조
			String itemTextColor =  themeColors.textColor;
			String itemRowColor = themeColors.backColor;
			String itemSizeColor = itemTextColor;

			if (allowColoring && AppSettings.isFileHighlight()) {
				int codeNo;
				if (allowFileUi) {
					codeNo = AppSettings.getFileState(itemView.getContext(), entry.getRootPart());
				} else {
					codeNo = AppSettings.getFolderState(itemView.getContext(), entry.getRootPart());
				}
				if (codeNo >= 0) {
					// 강조색
					if (!allowFileUi) { //folder
						itemTextColor = themeColors.readPathColor;
						if (codeNo == 0) {
							itemTextColor = themeColors.readPathLastColor;
						} else if (codeNo == 2) {
							itemTextColor = themeColors.readPathPrevColor;
						}
					} else {
						itemTextColor = themeColors.readColor;
						if (codeNo == 0) {
							itemTextColor = themeColors.readLastColor;
						} else if (codeNo == 2) {
							if (AppSettings.isFileHighlightDone()) {
								itemTextColor = themeColors.readDoneColor;
							}
						} else if (codeNo == 99) {
							if (AppSettings.isFileHighlightOld()) {
								itemTextColor = themeColors.readOldColor;
							}
						}
					}
					try {
						itemRowColor = AppUtils.blendColorStrings(itemTextColor, itemRowColor, 0.08f);
					} catch (Exception ex) {
					}
				}
			}

			try {
				itemSizeColor = itemTextColor;
				// Colour mode 0 derives the secondary text colour as a 0.50 blend. Mode 1 drops
				// any highlight and returns to plain theme colours. Mode 2 inverts both colours
				// and blends the secondary at 0.60. Other modes keep the secondary equal to the
				// main text colour, and so does any failure.
				int colorMode = AppSettings.getColorMode();
				switch (colorMode) {
					case 0:
						itemSizeColor = AppUtils.blendColorStrings(itemTextColor, itemRowColor, 0.50f);
						break;
					case 1: //테마 기본 색상
						itemTextColor = themeColors.textColor;
						itemRowColor = themeColors.backColor;
						itemSizeColor = itemTextColor;
						break;
					case 2: //색상반전
						itemRowColor = AppUtils.invertColor(itemRowColor);
						itemTextColor = AppUtils.invertColor(itemTextColor);
						itemSizeColor = AppUtils.blendColorStrings(itemTextColor, itemRowColor, 0.60f);
						break;
				}
			} catch (Exception ex) {
				itemSizeColor = itemTextColor;
			}

			// A colour string that fails to parse throws here, and the outer catch then skips the
			// rest of the binding, including the icon container.
			int rowBg = Color.parseColor(itemRowColor);
			int textColor = Color.parseColor(itemTextColor);
			int metaColor = Color.parseColor(itemSizeColor);

			rowWrap.setBackgroundColor(rowBg);

			// 아이템 텍스트 색상 변경
			countText.setTextColor(textColor);
			rateText.setTextColor(metaColor);
			dateText.setTextColor(textColor);
			labelText.setTextColor(textColor);
			descText.setTextColor(metaColor);
			memoText.setTextColor(metaColor);
			pinnedText.setTextColor(metaColor);
			TextView vertline = (TextView) itemView.findViewById(R.id.txtLineVert);
			if (vertline != null) {
				vertline.setBackgroundColor(metaColor);
			}

			ColorComponents cc = new ColorComponents();
			int progress = 0;
			cc.setValue(progress);
			cc.apply();
			// Without a badge, the icon sits on a transparent container. With ALL, a dark row
			// colour is adjusted by -20 with black badge text, while a light one is adjusted by
			// +20 with the default white text. The badge background is the fill colour scaled by
			// 0.85.
			if (deleteScope != DeleteScope.ALL) {
				AppUtils.showView(iconView);
				AppUtils.showView(iconContainer);
				iconContainer.setBackgroundColor(Color.TRANSPARENT);
				AppUtils.hideViewGone(labelIcon);
			} else {
				int labelTextColor = Color.WHITE;
				String fillColor = itemRowColor;
				if (AppUtils.isDarkColor(fillColor)) {
					fillColor = ColorComponents.adjustBrightness(fillColor, 1.00f, -20);
					labelTextColor = Color.BLACK;
				} else {
					fillColor = ColorComponents.adjustBrightness(fillColor, 1.00f, 20);
				}
				AppUtils.showView(iconView);
				AppUtils.showView(iconContainer);
				AppUtils.showView(labelIcon);
				int iconBg = Color.parseColor(fillColor);
				iconContainer.setBackgroundColor(iconBg);
				labelIcon.setBackgroundColor(Color.parseColor(ColorComponents.scaleColor(fillColor, 0.85f)));
				labelIcon.setTextColor(labelTextColor);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Binds a row in the thumbnail path. The steps match bindListView, except that EPUB details
	 * come from getEpubInfo and its cache rather than a fresh read on every bind.
	 */
	public static void bindThumbView(boolean allowColoring,final ExpandableListHelper base, View itemView, int groupPosition, int childPosition, final boolean showThumb,  FileEntry fileEntry, String searchQuery) {
		if (base == null || itemView == null) return;
		try {
			int displayMode = getDisplayMode(base);
			FileEntry entry;
			if (fileEntry == null) {
				entry = new FileEntry();
			} else {
				// As in the list binder, a failed reparse keeps the caller's entry object, so
				// setDirectory further down can change it.
				String ftpPath = StoragePaths.toFtpRelative(itemView.getContext(), fileEntry.toString());
				entry = FileEntry.parse(ftpPath);
				if (entry == null) entry = fileEntry;
			}
			ThemeColors themeColors = base.selectionModel;
			boolean darkMode = isDarkIcons();
			if (darkMode) {
				Activity activity = (Activity) itemView.getContext();
				ThemeUtils.applyPaletteByName(activity, themeColors, base.getSortKey(), false);
			}
			LinearLayout rowWrap = (LinearLayout) itemView.findViewById(R.id.layerFileLine);
			LinearLayout countWrap = (LinearLayout) itemView.findViewById(R.id.layerFileSize);
			CoordinatorLayout iconContainer = (CoordinatorLayout) itemView.findViewById(R.id.layerFileIcon_Thumb);
			AppUtils.hideViewGone(iconContainer);

			// A missing expected view ends binding silently, leaving the recycled row's previous
			// content.
			CheckedTextView itemCheck = (CheckedTextView) itemView.findViewById(R.id.checkedTextView);
			if (itemCheck == null)
				return;

			final ImageView iconView = (ImageView) itemView.findViewById(R.id.imgFileIcon_Thumb);
			if (iconView == null)
				return;

			EzTextView labelText = (EzTextView) itemView.findViewById(R.id.txtFileName);
			if (labelText == null)
				return;

			TextView descText = (EzTextView) itemView.findViewById(R.id.txtFilePath);
			if (descText == null)
				return;

			final TextView countText = (TextView) itemView.findViewById(R.id.txtFileSize);
			if (countText == null)
				return;

			final TextView rateText = (TextView) itemView.findViewById(R.id.txtFilePer);
			if (rateText == null)
				return;

			TextView dateText = (TextView) itemView.findViewById(R.id.txtFileDate);
			if (dateText == null)
				return;

			EzTextView memoText = (EzTextView) itemView.findViewById(R.id.txtFileMemo);
			if (memoText == null)
				return;

			TextView pinnedText = (EzTextView) itemView.findViewById(R.id.txtUserMemo);
			if (pinnedText == null)
				return;

			final ImageView menuIcon = (ImageView) itemView.findViewById(R.id.imgFileMenu);
			if (menuIcon == null)
				return;

			TextView labelIcon = (TextView) itemView.findViewById(R.id.txtFileExt_Thumb);
			if (labelIcon == null)
				return;

			ImageView sizeIcon = (ImageView) itemView.findViewById(R.id.imgFolderIcon);
			if (sizeIcon == null)
				return;

			ThemeUtils.applyBackgroundDrawablesToIds(itemView, "btn_trans", true,
					R.id.txtFileSize
					,R.id.imgFileMenu
			);

			// Every optional view is hidden first so each mode branch starts from the same state.
			AppUtils.hideViewGone(itemCheck);
			AppUtils.hideViewGone(labelText);
			AppUtils.hideViewGone(descText);
			AppUtils.hideViewGone(countText);
			AppUtils.hideViewGone(rateText);
			AppUtils.hideViewGone(dateText);
			AppUtils.hideViewGone(memoText);
			AppUtils.hideViewGone(pinnedText);
			AppUtils.showView(menuIcon);
			AppUtils.hideViewGone(sizeIcon);

			if (searchQuery == null || searchQuery.isEmpty()) {
				try {
					searchQuery = base.getNameQuery();
				} catch (Exception ex) {
				}
			}
			if (searchQuery == null) {
				searchQuery = "";
			}
			labelText.setAccelString(searchQuery);
			labelText.setMultiLine(true);

			memoText.setAccelString(searchQuery);
			int accentColor = Color.WHITE;
			try {
				final String accentColorText = themeColors.readOldColor;
				accentColor = Color.parseColor(accentColorText);
				labelText.setAccelColor(accentColor);
				memoText.setAccelColor(accentColor);
			} catch (Exception ex) {
			}

			menuIcon.setImageResource(ThemeUtils.getThemedDrawableId(itemView.getContext(),"ic_btn_overflow",isDarkIcons()));

			String fileName = AppUtils.getFileName(AppUtils.stripTrailingSlash(entry.getRootPart()));
			fileName = AppUtils.getNormalizedFileName(fileName);
			String folderName = StoragePaths.toCachePath(itemView.getContext(), AppUtils.getParentDirectory(entry.getRootPart()));
			if (displayMode == 3) {
				AppUtils.showView(menuIcon);
			}

			clickEnabled = true;
			String imageMeta = "";
			boolean showImageMeta = displayMode == 0 || displayMode == 1;
			if (showImageMeta) {
				AppSettings.checkListOptions();
			}
			boolean allowEpubInfo = showImageMeta && AppSettings.isShowEpubInfo();
			if (allowEpubInfo) {
				String localPath = StoragePaths.toAbsolutePath(itemView.getContext(), entry.getRootPart());
				FileType fileType = FileType.detectType(localPath);
				if (fileType == FileType.EPUB) {
					// Through getEpubInfo, repeated binds of the same EPUB reuse cached metadata
					// instead of reopening the file.
					imageMeta = getEpubInfo(itemView.getContext(), localPath);
				}
			}

			BookmarkMarker bookmarkMarker = AppSettings.getFolderMarker();
			boolean allowFileUi = entry.isFile();
			if (displayMode == 1)
				allowFileUi = true;
			if (displayMode == 3)
				allowFileUi = true;
			if (displayMode == 999)
				allowFileUi = true;

			// Modes 1, 3 and 999 force file handling, and the entry's directory flag is
			// overwritten to match before the mode branches run.
			entry.setDirectory(!allowFileUi);

			if (!allowFileUi) {
				if (bookmarkMarker == BookmarkMarker.BRACKET) {
					fileName = "[" + fileName + "]";
				}
				AppUtils.hideViewGone(countWrap);
				if (showThumb) {
					AppUtils.showView(sizeIcon);
				}
			} else {
				AppUtils.showView(countWrap);
			}

			FileType fileType = FileType.detectType(entry.getRootPart());
			// folderIcon again receives the row's imgFolderIcon view, while sizeIcon is null.
			DeleteScope deleteScope = loadFileIcon((Activity) itemView.getContext(), iconView, null, labelIcon, sizeIcon, entry.getRootPart(), allowFileUi, showThumb, groupPosition, displayMode);
			if (displayMode == 0) {
				AppUtils.showView(labelText);
				if (allowFileUi) {
					AppUtils.showView(countText);
					AppUtils.showView(rateText);
				}
				labelText.setText(fileName);
				if (!imageMeta.isEmpty()) {
					memoText.setText(imageMeta);
					AppUtils.showView(memoText);
				}
			} else if (displayMode == 1) {
				AppUtils.showView(labelText);
				AppUtils.showView(descText);
				AppUtils.showView(countText);
				AppUtils.showView(rateText);
				labelText.setText(fileName);
				descText.setText(toDisplayPath(itemView.getContext(), folderName));
				if (!imageMeta.isEmpty()) {
					memoText.setText(imageMeta);
					AppUtils.showView(memoText);
				}
			} else if (displayMode == 2) {
				AppUtils.showView(labelText);
				AppUtils.showView(descText);
				AppUtils.showView(countText);
				AppUtils.showView(rateText);
				if (entry.isFile()) {
					labelText.setText(fileName);
					descText.setText(toDisplayPath(itemView.getContext(), folderName));
				} else {
					labelText.setText(fileName);
					String cachePath = StoragePaths.toCachePath(itemView.getContext(), entry.getTabbedParts());
					descText.setText(toDisplayPath(itemView.getContext(), cachePath));
				}
			} else if (displayMode == 3) {
				boolean allowMeta = true;
				boolean allowPinned = true;
				if (showThumb) {
					AppUtils.showView(labelText);
					AppUtils.showView(descText);
					AppUtils.showView(countWrap);
					AppUtils.showView(countText);
					AppUtils.showView(rateText);
					// A group with children shows no memo, pinned note or menu in this layout.
					if (base.hasChildren(groupPosition)) {
						allowMeta = false;
						allowPinned = false;
						AppUtils.toggleVisibility(menuIcon, false);
					} else {
						if (fileType != FileType.IMAGE) {
							AppUtils.showView(memoText);
						}
						AppUtils.showView(countText);
						AppUtils.showView(rateText);
					}
					labelText.setText(fileName);
					descText.setText(toDisplayPath(itemView.getContext(), folderName));
				} else {
					AppUtils.showView(memoText);
					AppUtils.showView(rateText);
				}

				if (allowMeta) {
					String metaText = "";
					// 메타정보
					FileType infoType = FileType.detectType(entry.getLastPart());
					String myLabels = AppSettings.decodeMemo(entry.getLabel());
					if (myLabels.isEmpty()) {
						String extName = AppUtils.getFileName(entry.getLastPartFormatted(false));
						extName = AppUtils.getNormalizedFileName(extName);
						if (extName.equals(fileName)) {
							extName = "";
						}
						if (infoType == FileType.EPUB) {
							int dotIndex = extName.lastIndexOf('.');
							if (dotIndex >= 1) extName = extName.substring(0, dotIndex);
							if (entry.getStartPage() == entry.getEndPage()) {
								extName += " #" + (entry.getStartPage() + 1);
							}
							metaText = extName;
						} else if (infoType == FileType.PDF) {
							extName += "\n" + (entry.getStartPage() + 1) + " / " + entry.getOffset();
							metaText = extName;
						} else if (infoType == FileType.TIFF) {
							extName += "\n##" + (entry.getStartPage() + 1);
							metaText = extName;
						} else {
							metaText = AppUtils.toShortPath(itemView.getContext(), entry.getParentPath());
						}
					} else {
						if (fileType == FileType.ZIP) {
							metaText = AppUtils.toShortPath(itemView.getContext(), entry.getParentPath()) + "\n" + myLabels;
						} else {
							metaText = myLabels;
						}
					}
					metaText = metaText.trim();
					if (!metaText.isEmpty()) {
						AppUtils.showView(memoText);
					}
					memoText.setText(metaText);
				}
				if (allowPinned) {
					String pinnedNote = AppSettings.decodeMemo(entry.getNote());
					if (!pinnedNote.isEmpty()) {
						AppUtils.showView(pinnedText);
						pinnedText.setText(pinnedNote);
					}
				}
			} else if (displayMode == 4) {
				clickEnabled = false;
				AppUtils.hideViewGone(menuIcon);
				labelText.setText(fileName);
				if (showThumb) {
					AppUtils.showView(labelText);
					AppUtils.showView(descText);
					descText.setText(folderName);
					AppUtils.showView(countWrap);
					AppUtils.showView(countText);
					AppUtils.showView(rateText);
				} else {
					String metaText = AppSettings.decodeMemo(entry.getLabel());
					if (metaText.isEmpty()) {
						AppUtils.showView(labelText);
					} else {
						AppUtils.showView(memoText);
						memoText.setTextColor(Color.parseColor(AppUtils.blendColorStrings(themeColors.textColor, themeColors.backColor, 0.70f)));
						memoText.setText(metaText);
					}
				}
			} else if (displayMode == 999) {
				AppUtils.showView(labelText);
				AppUtils.showView(descText);
				File file = new File(entry.getRootPart());
				String getFtpPath = StoragePaths.toFtpRelative(itemView.getContext(), file.getAbsolutePath());
				String getFileName = AppUtils.getFileName(getFtpPath);
				String diskName = AppUtils.getStringResource(itemView.getContext(), R.string.device_phone_long);
				if (AppUtils.isInExtSd(itemView.getContext(), getFtpPath)) {
					diskName = AppUtils.getStringResource(itemView.getContext(), R.string.device_phone_long);
				} else if (AppUtils.isPathUnderSd(itemView.getContext(), getFtpPath)) {
					diskName = AppUtils.getStringResource(itemView.getContext(), R.string.device_sdcard);
				}
				long epochMillis = file.lastModified();
				Date date = new Date();
				date.setTime(epochMillis);
				String dateLabel = "#" + diskName + "/" + DateFormat.getDateTimeInstance().format(date);
				labelText.setText(getFileName);
				descText.setText(dateLabel);
			}

			// 파일 크기
			String countTextValue="";
			String rateTextValue="";
			// Size and progress text are only filled for rows treated as files; folders get empty
			// strings.
			if (allowFileUi) {
				long fileSize = entry.getOffset();
				if (displayMode == 1 ) {
					fileSize = entry.getFileSize();
				}
				if (displayMode == 3 && showThumb) {
					fileSize = entry.getFileSize();
				}
				countTextValue = AppUtils.formatFileSize(fileSize);

				boolean showDate=true;
				if (displayMode == 4 && !showThumb) {
					showDate = false;
				} else if (displayMode == 3 && !showThumb) {
					showDate = false;
				} else if(displayMode == 1) {
					showDate = false;
				}
				rateTextValue = AppSettings.formatProgress(itemView.getContext(), entry, showDate);
				if (rateTextValue.isEmpty()) {
					AppUtils.hideViewGone(rateText);
				}
			}
			countText.setText(countTextValue);
			rateText.setText(rateTextValue);
			clickEnabled = AppUtils.isViewVisible(menuIcon);
			// Search mode swaps the menu for a checkbox; otherwise the menu is shown whatever the
			// mode branch decided.
			if (base.isSearchMode()) {
				clickEnabled = false;
				AppUtils.hideViewGone(menuIcon);
				AppUtils.showView(itemCheck);
				itemCheck.setChecked(base.isChecked(groupPosition, -1));
			} else {
				AppUtils.showView(menuIcon);
				itemCheck.setChecked(false);
			}
			itemCheck.setOnClickListener(v -> {
                if (!base.isSearchMode()) return;
                boolean checked = base.isChecked(groupPosition, childPosition);
                base.setItemState(groupPosition, childPosition, !checked);
                itemCheck.toggle();
            });

			try {
				if (clickEnabled) {
					menuIcon.setOnClickListener(v -> {
                        if (base.getListener() != null) {
                            base.getListener().onChildClick(base, menuIcon, base.getItemAt(groupPosition, childPosition), groupPosition, childPosition, 0L);
                        }
                    });
					countText.setOnClickListener(v -> {
                        if (base.getListener() != null) {
                            base.getListener().onChildClick(base, countText, base.getItemAt(groupPosition, childPosition), groupPosition, childPosition, 0L);
                        }
                    });
					rateText.setOnClickListener(v -> {
                        if (base.getListener() != null) {
                            base.getListener().onChildClick(base, rateText, base.getItemAt(groupPosition, childPosition), groupPosition, childPosition, 0L);
                        }
                    });
				} else {
					menuIcon.setOnClickListener(null);
					countText.setOnClickListener(null);
					rateText.setOnClickListener(null);
				}
			} catch (Exception ex) {
			}

			// 색상강조
			String itemTextColor =  themeColors.textColor;
			String itemRowColor = themeColors.backColor;
			String itemSizeColor = itemTextColor;

			// Reading-state colours are chosen exactly as in the list binder, then the background
			// is blended at 0.08.
			if (allowColoring && AppSettings.isFileHighlight()) {
				int codeNo;
				if (allowFileUi) {
					codeNo = AppSettings.getFileState(itemView.getContext(), entry.getRootPart());
				} else {
					codeNo = AppSettings.getFolderState(itemView.getContext(), entry.getRootPart());
				}
				if (codeNo >= 0) {
					// 강조색
					if (!allowFileUi) { //folder
						itemTextColor = themeColors.readPathColor;
						if (codeNo == 0) {
							itemTextColor = themeColors.readPathLastColor;
						} else if (codeNo == 2) {
							itemTextColor = themeColors.readPathPrevColor;
						}
					} else {
						itemTextColor = themeColors.readColor;
						if (codeNo == 0) {
							itemTextColor = themeColors.readLastColor;
						} else if (codeNo == 2) {
							if (AppSettings.isFileHighlightDone()) {
								itemTextColor = themeColors.readDoneColor;
							}
						} else if (codeNo == 99) {
							if (AppSettings.isFileHighlightOld()) {
								itemTextColor = themeColors.readOldColor;
							}
						}
					}
					try {
						itemRowColor = AppUtils.blendColorStrings(itemTextColor, itemRowColor, 0.08f);
					} catch (Exception ex) {
					}
				}
			}

			// The colour mode can replace the highlight colours; a failure leaves the secondary
			// colour equal to the main text colour.
			try {
				itemSizeColor = itemTextColor;
				int colorMode = AppSettings.getColorMode();
				switch (colorMode) {
					case 0:
						itemSizeColor = AppUtils.blendColorStrings(itemTextColor, itemRowColor, 0.50f);
						break;
					case 1: //테마 기본 색상
						itemTextColor = themeColors.textColor;
						itemRowColor = themeColors.backColor;
						itemSizeColor = itemTextColor;
						break;
					case 2: //색상반전
						itemRowColor = AppUtils.invertColor(itemRowColor);
						itemTextColor = AppUtils.invertColor(itemTextColor);
						itemSizeColor = AppUtils.blendColorStrings(itemTextColor, itemRowColor, 0.60f);
						break;
				}
			} catch (Exception ex) {
				itemSizeColor = itemTextColor;
			}

			int rowBg = Color.parseColor(itemRowColor);
			int textColor = Color.parseColor(itemTextColor);
			int metaColor = Color.parseColor(itemSizeColor);

			rowWrap.setBackgroundColor(rowBg);

			// 아이템 텍스트 색상 변경
			countText.setTextColor(textColor);
			rateText.setTextColor(metaColor);
			dateText.setTextColor(textColor);
			labelText.setTextColor(textColor);
			descText.setTextColor(metaColor);
			memoText.setTextColor(metaColor);
			pinnedText.setTextColor(metaColor);
			TextView vertline = (TextView) itemView.findViewById(R.id.txtLineVert);
			if (vertline != null) {
				vertline.setBackgroundColor(metaColor);
			}

			ColorComponents cc = new ColorComponents();
			int progress = 0;
			cc.setValue(progress);
			cc.apply();
			// The badge and tinted container appear only for scope ALL.
			if (deleteScope != DeleteScope.ALL) {
				AppUtils.showView(iconView);
				AppUtils.showView(iconContainer);
				iconContainer.setBackgroundColor(Color.TRANSPARENT);
				AppUtils.hideViewGone(labelIcon);
			} else {
				int labelTextColor = Color.WHITE;
				String fillColor = itemRowColor;
				if (AppUtils.isDarkColor(fillColor)) {
					fillColor = ColorComponents.adjustBrightness(fillColor, 1.00f, -20);
					labelTextColor = Color.BLACK;
				} else {
					fillColor = ColorComponents.adjustBrightness(fillColor, 1.00f, 20);
				}
				AppUtils.showView(iconView);
				AppUtils.showView(iconContainer);
				AppUtils.showView(labelIcon);
				int iconBg = Color.parseColor(fillColor);
				iconContainer.setBackgroundColor(iconBg);
				labelIcon.setBackgroundColor(Color.parseColor(ColorComponents.scaleColor(fillColor, 0.85f)));
				labelIcon.setTextColor(labelTextColor);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Wraps a single path for selectFiles, using the parsed entry's normalized string form. A
	 * parse failure or any exception returns false without touching the list.
	 */
	public static boolean selectFilePath(Context context, ExpandableListHelper base, String filePath, boolean openEmpty) {
		if (base == null) return false;
		ArrayList<String> fileList = new ArrayList<>();
		try {
			FileEntry entry = FileEntry.parse(filePath);
			if (entry == null) return false;
			fileList.add(entry.toString());
			return selectFiles(context, base, fileList, openEmpty);
		} catch (Exception pex) {
		}
		return false;
	}

	/**
	 * Adds each path to the list with updateItem, then records the first flat item and getVersion
	 * as a snapshot. openFilesSorted uses that snapshot later to detect an unchanged list, and a
	 * version of 0 leaves the snapshot cleared. Returns true whenever base and the list are
	 * non-null, whether or not a position was found.
	 */
	public static boolean selectFiles(Context context, ExpandableListHelper base, List<String> fileList, boolean openEmpty) {
		if (base == null) return false;
		if (fileList == null) return false;

		AppSettings.beginFileList();

		for (int i = 0; i < fileList.size(); i++) {
			String filePath = fileList.get(i);
			base.updateItem(filePath);
		}

		//기존 변수 저장
		AppSettings.setSavedFirstPath("");
		AppSettings.setSavedCount(0);
		if (base.getVersion() > 0) {
			AppSettings.setSavedFirstPath(base.getFlatItem(0));
			AppSettings.setSavedCount(base.getVersion());
		}

		// Looks for a row to scroll to, stopping at the first hit. It tries the pending path, then
		// lastListPath in modes 1 and 3 or lastFolderPath in other modes. Next come up to two
		// parent levels of the last path tried, then the last entry and its parent directory, then
		// lastFilePath with and without a trailing slash. For example, if "/a/b/c" is not listed,
		// "/a/b" and then "/a" are tried.
		if (openEmpty) {
			int index = -1;
			String findPath = StoragePaths.takePending();
			if (!findPath.isEmpty()) {
				FileEntry key = FileEntry.parse(findPath);
				if (key != null) {
					findPath = AppUtils.stripTrailingSlash(StoragePaths.toFtpRelative(context, key.getRootPart()));
					index = base.findPosition(findPath);
				}
			}
			int displayMode = getDisplayMode(base);
			// A pending path that was found skips these mode-specific fallbacks, because they only
			// run while the index is negative.
			if (displayMode == 1 || displayMode == 3) {
				if (index < 0) {
					findPath = AppUtils.stripTrailingSlash(StoragePaths.toFtpRelative(context, AppSettings.lastListPath));
					index = base.findPosition(findPath);
				}
			} else if (index < 0) {
				findPath = AppUtils.stripTrailingSlash(StoragePaths.toFtpRelative(context, AppSettings.lastFolderPath));
				index = base.findPosition(findPath);
			}
			if (index < 0) {
				findPath = AppUtils.getParentPath(findPath);
				findPath = AppUtils.stripTrailingSlash(findPath);
				index = base.findPosition(findPath);
			}
			if (index < 0) {
				findPath = AppUtils.getParentPath(findPath);
				findPath = AppUtils.stripTrailingSlash(findPath);
				index = base.findPosition(findPath);
			}

			if (index < 0) {
				FileEntry lastEntry = AppSettings.getLastEntry(context);
				if (lastEntry != null) {
					findPath = AppUtils.stripTrailingSlash(StoragePaths.toFtpRelative(context, lastEntry.getRootPart()));
					index = base.findPosition(findPath);
					if (index < 0) {
						findPath = AppUtils.getParentDirectory(StoragePaths.toFtpRelative(context, lastEntry.getRootPart()));
						findPath = AppUtils.stripTrailingSlash(findPath);
						index = base.findPosition(findPath);
					}
				}
			}
			if (index < 0) {
				FileEntry lastEntry = FileEntry.parse(AppSettings.lastFilePath);
				if (lastEntry != null) {
					findPath = AppUtils.addTrailingSlash(StoragePaths.toFtpRelative(context, lastEntry.getRootPart()));
					index = base.findPosition(findPath);
					if (index < 0) {
						findPath = AppUtils.stripTrailingSlash(findPath);
						index = base.findPosition(findPath);
					}
				}
			}

			// A found row cancels pendingPosition so openFilesSorted's finally block won't jump
			// elsewhere. The jump below is still made when the index is -1.
			if (index >= 0) {
				AppSettings.pendingPosition = -1;
			}
			//화면 갱신
			base.postRefresh();

			base.jumpToPosition(index);
			AppSettings.postEvent(2003);
		}
		return true;
	}

	/**
	 * A null path becomes "". Any path containing the app's package name is replaced by the
	 * msg_invalid_path string; other paths are returned unchanged.
	 */
	public static String toDisplayPath(Context context, String folderName) {
		if (folderName == null) {
			folderName = "";
		}
		if (folderName.contains("com.alvario.easyview")) {
			return AppUtils.getStringResource(context, R.string.msg_invalid_path);
		}
		return folderName;
	}

	/**
	 * Empties the list and the saved first-path/count snapshot, so openFilesSorted's reuse check
	 * cannot match afterwards. The refresh is optional because some callers refresh later
	 * themselves, and any exception is swallowed.
	 */
	public static void clearSelection(Context context, ExpandableListHelper base, boolean refreshList) {
		if (base == null) return;
		try {
			base.clear();

			//기존 변수 지우기
			AppSettings.setSavedFirstPath("");
			AppSettings.setSavedCount(0);

			if (refreshList) {
				base.postRefresh();
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Returns up to three lines of EPUB details, or "" if the file does not exist. A cache miss
	 * reads the metadata; if reading fails, a placeholder holding only the path is cached, so the
	 * same failing file is not read on every bind.
	 */
	private static String getEpubInfo(Context context, String filePath) {
		if (!new File(filePath).exists()) {
			return "";
		}
		EpubMetadata info = findCachedInfo(filePath);
		if (info == null) {
			EpubReader reader = new EpubReader();
			info = reader.readEpubMetadata(context, filePath);
			if (info == null) {
				info = new EpubMetadata();
				info.path = filePath;
			}
			recentEntries.add(info);
		}

		// Removing and re-adding moves the entry to the end of the list, marking it as most
		// recently used, so the trimming in findCachedInfo removes older entries first.
		recentEntries.remove(info);
		recentEntries.add(info);

		String metaStr = "";
		if (!info.title.isEmpty()) {
			metaStr += info.title;
		}
		// As in the inline EPUB read, creator and publisher only follow a non-empty title.
		if (!metaStr.isEmpty() && !info.creator.isEmpty()) {
			metaStr += "\n" + AppUtils.getStringResource(context, R.string.str_creator) + ": " + info.creator;
		}
		if (!metaStr.isEmpty() && !info.publisher.isEmpty()) {
			metaStr += "\n" + AppUtils.getStringResource(context, R.string.str_publisher) + ": " + info.publisher;
		}
		return metaStr;
	}

	/**
	 * Returns 0 for a null entry. Files are matched in a fixed order of PDF, TIFF, EPUB, archive,
	 * image, text and then generic, so an extension appearing in two sets takes the earlier icon.
	 * Folders whose remarks are non-empty, not "root" and without "-" get the "_team" icon and
	 * ignore the suffix. For example, remarks "abc" gives the team folder, while "a-b" gives
	 * "ic_file_folder" plus the suffix.
	 */
	public static int getIconResId(Context context, FileEntry fileEntry, String suffix, boolean isFile) {
		if (fileEntry == null) return 0;

		String fileType = AppUtils.getExtension(fileEntry.getRootPart()).toLowerCase();
		int iconID;
		if (isFile) {
			if (fileType.equals(".pdf")) {
				iconID = ThemeUtils.getThemedDrawableId(context, "ic_file_pdf" + suffix, isDarkIcons());
			} else if (AppUtils.hasExtension(fileType, FileExtensions.getTiffExts())) {
				iconID = ThemeUtils.getThemedDrawableId(context, "ic_file_img" + suffix, isDarkIcons());
			} else if (fileType.equals(".epub")) {
				iconID = ThemeUtils.getThemedDrawableId(context, "ic_file_ebook" + suffix, isDarkIcons());
			} else if (AppUtils.hasExtension(fileType, FileExtensions.getArchiveExts())) {
				iconID = ThemeUtils.getThemedDrawableId(context, "ic_file_zip" + suffix, isDarkIcons());
			} else if (AppUtils.hasExtension(fileType, FileExtensions.getPdfTiffExts(false))) {
				iconID = ThemeUtils.getThemedDrawableId(context, "ic_file_img" + suffix, isDarkIcons());
			} else if (AppUtils.hasExtension(fileType, FileExtensions.getTextExts(false))) {
				iconID = ThemeUtils.getThemedDrawableId(context, "ic_file_txt" + suffix, isDarkIcons());
			} else {
				iconID = ThemeUtils.getThemedDrawableId(context, "ic_file_file" + suffix, isDarkIcons());
			}
		} else {
			String remarks = fileEntry.getRemarks();
			boolean isTeam = !remarks.isEmpty() && !remarks.equals("root") && !remarks.contains("-");
			iconID = ThemeUtils.getThemedDrawableId(context, "ic_file_folder" + (isTeam ? "_team" : suffix), isDarkIcons());
		}
		return iconID;
	}

	/**
	 * A path that fails to parse gives a null entry, so the result is 0.
	 */
	public static int getIconResIdForPath(Context context, String rawPath, String suffix, boolean isFile) {
		return getIconResId(context, FileEntry.parse(rawPath), suffix, isFile);
	}

	public static int getDefaultIconResId(Context context, String rawPath, boolean isFile) {
		return getIconResIdForPath(context, rawPath, "", isFile);
	}

	/**
	 * A negative selected group (for example -1) falls back to AppSettings.defaultDisplayMode;
	 * otherwise the group index itself is the display mode.
	 */
	public static int getDisplayMode(ExpandableListHelper base) {
		int displayMode = base.getSelectedGroup();
		if (displayMode < 0) {
			displayMode = AppSettings.defaultDisplayMode;
		}
		return displayMode;
	}

	/**
	 * Trims the oldest entries from the front until 20 remain, then scans from newest to oldest.
	 * Entries with a null or empty path are dropped along the way, which is safe because the loop
	 * counts downward. Paths must match exactly, case included.
	 */
	private static EpubMetadata findCachedInfo(String filePath) {
		while (recentEntries.size() > 20) {
			recentEntries.remove(0);
		}
		for (int i = recentEntries.size() - 1; i >= 0; i--) {
			if (recentEntries.get(i).path == null || recentEntries.get(i).path.isEmpty()) {
				recentEntries.remove(i);
				continue;
			}
			if (recentEntries.get(i).path.equals(filePath)) {
				return recentEntries.get(i);
			}
		}
		return null;
	}

	public static boolean isDarkIcons() {
		return darkIcons;
	}

	public static boolean isThumbnailsEnabled() {
		return thumbnailsEnabled;
	}
	/**
	 * Opens the paths in the order given, without sorting.
	 */
	public static boolean openFiles(Context context, ExpandableListHelper base, List<String> fileList) {
		return openFilesSorted(context, base, fileList, FileSortMode.NONE);
	}
	/**
	 * Loads settings, optionally sorts the caller's list in place, then either reuses the current
	 * list or rebuilds it through selectFiles. It returns false on any exception. The finally
	 * block always clears needsRefresh. In mode 0 it jumps to any pendingPosition that no earlier
	 * match cancelled, then resets pendingPosition to -1.
	 */
	public static boolean openFilesSorted(Context context, ExpandableListHelper base, List<String> fileList, FileSortMode sortingMode) {
		if (base == null) return false;

		AppSettings.loadSettings(context);

		if (sortingMode != FileSortMode.NONE) {
			boolean applySortIcon = sortingMode == FileSortMode.SORT_NAME;
			applySortMode(fileList, applySortIcon);
		}
		try {
			int displayMode = getDisplayMode(base);
			// In mode 0, the tab path is the saved first path's folder (its parent directory if
			// the entry is a file), ftp-relative and without a trailing slash. A different tab
			// path compared ignoring case, or no saved first path at all, forces a rebuild. The
			// new tab path is stored either way.
			if (displayMode==0) {
				if (!AppSettings.getSavedFirstPath().isEmpty()) {
					FileEntry tapRead = FileEntry.parse(AppSettings.getSavedFirstPath());
					if (tapRead != null) {
						String tapPath = tapRead.getRootPart();
						boolean isUpdate = tapRead.isFile();
						if (isUpdate) {
							tapPath = AppUtils.getParentDirectory(tapPath);
						}
						tapPath = StoragePaths.toFtpRelative(context, tapPath);
						tapPath = AppUtils.stripTrailingSlash(tapPath);
						String oldTapPath = AppSettings.getSavedTabPath();
						if (oldTapPath != null && !oldTapPath.isEmpty() && oldTapPath.equalsIgnoreCase(tapPath)) {
							// 탭경로는 유지
						} else {
							needsRefresh = true;
						}
						//탭 관련 변수 임시 저장
						AppSettings.setSavedTabPath(tapPath);
					}
				} else {
					needsRefresh = true;
				}
			}
			// A forced rebuild clears the list together with its snapshot, so the reuse check
			// below cannot pass.
			if (needsRefresh) {
				clearSelection(context, base, false);
			}
			//파일목록이 같은 경우
			if (!needsRefresh && fileList.size() > 0
			&& fileList.size() == AppSettings.getSavedCount() && base.getVersion() == AppSettings.getSavedCount()
			&& AppSettings.getSavedFirstPath() != null && !AppSettings.getSavedFirstPath().isEmpty()) {
				FileEntry befLast = FileEntry.parse(AppSettings.getSavedFirstPath());
				FileEntry newFirst = FileEntry.parse(fileList.get(0));
				if (befLast != null && newFirst != null
				&& befLast.getTabbedParts().toLowerCase().equalsIgnoreCase(newFirst.getTabbedParts().toLowerCase())) {
					String findPath = "";
					int index = -1;
					// 보고있던 페이지 위치 표시
					FileEntry lastEntry = FileEntry.parse(AppSettings.lastFilePath);
					if (lastEntry != null) {
						// The last-read file is looked up with a trailing slash first and then
						// without one, since list entries can be stored either way.
						findPath = AppUtils.addTrailingSlash(StoragePaths.toFtpRelative(context, lastEntry.getRootPart()));
						index = base.findPosition(findPath);
						if (index < 0) {
							// /붙은 경우, 붙지 않은 경우로 다시 찾기
							findPath = AppUtils.stripTrailingSlash(findPath);
							index = base.findPosition(findPath);
						}
					}
					if (index >= 0) AppSettings.pendingPosition = -1;

					//화면 갱신
					base.postRefresh();
					base.jumpToPosition(index);
					AppSettings.postEvent(2003);
					return true;
				}
			}
			// The list is cleared before selectFiles so new paths are not added on top of the old
			// rows. Passing true makes selectFiles restore the scroll position.
			clearSelection(context, base, false);
			return selectFiles(context, base, fileList, true);
		} catch (Exception ex) {
			return false;
		}finally {
			needsRefresh = false;
			if (getDisplayMode(base) == 0) {
				if (AppSettings.pendingPosition >= 0) {
					base.jumpToPosition(AppSettings.pendingPosition);
				}
			}
			AppSettings.pendingPosition = -1;
		}
	}

	/**
	 * A null array opens an empty list. Paths that fail to parse are dropped. The list is sorted
	 * by the user's settings only when it holds no file entries: ["a/", "b/"] is sorted, while
	 * ["a/", "x.pdf"] keeps its given order.
	 */
	public static boolean openFilesFromArray(Context context, ExpandableListHelper base, String[] pathList) {
		if (base == null) return false;
		if (pathList == null) return openFilesSorted(context, base, new ArrayList<>(), FileSortMode.NONE);
		List<String> localPaths = new ArrayList<>();
		int fileCount = 0;
		for (String path : pathList) {
			try {
				FileEntry entry = FileEntry.parse(path);
				if (entry == null) continue;
				if (entry.isFile()) {
					fileCount++;
				}
				localPaths.add(path);
			} catch (Exception ex) {
			}
		}
		if (fileCount == 0) {
			AppUtils.sortPaths(localPaths, AppSettings.isFolderFirst(), AppSettings.getSortOrder(), true, AppSettings.isSortReverse());
		}
		return openFilesSorted(context, base, localPaths, FileSortMode.NONE);
	}
}
