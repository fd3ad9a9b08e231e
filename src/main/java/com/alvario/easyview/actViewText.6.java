package com.alvario.easyview;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.BookNavigator;
import app.catalog.CharBuffer;
import app.catalog.ColorComponents;
import app.catalog.FileEntry;
import app.catalog.FileExtensions;
import app.catalog.FileType;
import app.catalog.IntentLauncher;
import app.catalog.TextSpeaker;
import app.charset.TextEncoding;
import app.worker.InteractionLock;
import app.worker.TaskType;
import com.alvario.easyview.dialog.AutoScrollDialog;
import com.alvario.easyview.dialog.ColorPickerDialog;
import com.alvario.easyview.dialog.PageMoveDialog;
import com.alvario.easyview.ezview.FindController;
import com.alvario.easyview.ezview.ReaderState;
import com.alvario.easyview.ezview.ScrollUnit;
import com.alvario.easyview.settings.AdController;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.DialogUtils;
import com.alvario.easyview.settings.OpenMode;
import com.alvario.easyview.settings.ReadingRecord;
import com.alvario.easyview.settings.RemoteFileManager;
import com.alvario.easyview.settings.RemotePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class actViewText extends AppCompatActivity {
	private static boolean initialized;

	public final int closeRequestCode;
	public final int maxPages;
	private final AppCompatActivity activity;
	private final TtsController ttsController;
	private final AdController bannerAds;
	private final IntentLauncher fileReader;
	private final FindController findController;
	public int findRowIndex;
	private PowerManager.WakeLock wakeLock;
	private boolean active;
	private Handler handler;
	private String fontKey;
	private Typeface currentTypeface;
	private ReadingRecord readingRecord;
	private int encodeIndex;
	private LinearLayout mainLayout;
	private int currentMode;
	private String findText;
	private boolean findForward;

	public void btnFind_TextClick(View v) {
		// The view option layer is closed before the find layer is pushed, and the spacers are
		// sized for the navigation bar before it shows.
		onViewOptionCloseClick(null);

		try {
			LinearLayout layout = (LinearLayout) findViewById(com.alvario.easyview.R.id.layerTextViewFind);

			if (layout == null) {
				return;
			}

			// 레이어를 활성화 시킨다.
			Space space = (Space) layout.findViewById(com.alvario.easyview.R.id.spaceNaviBar_Top);
			AppSettings.applyNaviBarTopSpace(this, space, false);

			space = (Space) layout.findViewById(com.alvario.easyview.R.id.spaceNaviBar_Bottom);
			AppSettings.applyNaviBarBottomSpace(this, space);

			pushView(layout, true);
		} catch (Exception e) {
			;
		}
	}

	public boolean openCurrentBook() {
		try {
			// Both values are read before ReaderState.reset(), which would otherwise clear what
			// the background task needs to open the book.
			final String fileName = ReaderState.fileName;
			final int pageIndex = ReaderState.pageIndex;

			ReaderState.reset();

			if (getTextView() == null) return false;

			getTextView().prepareOpen();

			getTextView().prepareOpen();

			if (getTextView().isClosed()) return false;

			try {
				// 첫 페이지는 백그라운드 작업으로 읽고, 화면 표시는 UI 스레드에서 한다.
				InteractionLock.reset();
				// Returning true below only means the read was queued. The first page is loaded
				// off the UI thread and shown later through runOnUiThread.
				TimerTask readTask = new TimerTask() {

					@Override
					public void run() {
						try {
							if (getTextView() == null) return;

							// close 한 경우가 있는지 확인한다. 즉! 중간에 종료한 경우라면 여기서는 실행시키지 않도록 한다.
							if (getTextView().isClosed()) return;

							final CharBuffer buffer = new CharBuffer();
							final List firstPage = new ArrayList();

							getTextView().setLoading(false);
							final boolean bLoadResult = getTextView().loadFirstPage(buffer, firstPage, fileName, pageIndex);

							if (bLoadResult) {
								try {
									activity.runOnUiThread(() -> {
										try {
											if (getTextView() == null) return;
											getTextView().showFirstPage(buffer, firstPage, fileName, pageIndex);
										} catch (Exception ex) {
											AppSettings.logError(2114);
										} finally {
											// This runs whether showFirstPage succeeds or throws,
											// so the view never stays in the loading state and is
											// always redrawn.
											if (getTextView() != null) {
												getTextView().setLoading(false);
												getTextView().redraw();
											}
										}
									});
								} catch (Exception ex) {
									if (getTextView() != null) {
										getTextView().setLoading(false);
									}
									AppSettings.logError(2114);
								}
							} else {
								// A failed load drops any partial text so that nothing half-read
								// is drawn.
								buffer.reset();
								firstPage.clear();
								getTextView().redraw();
							}
						} catch (Exception ex) {
							return;
						}
					}
				};
				InteractionLock.add(TaskType.OPEN, readTask);
				InteractionLock.start();
				return true;
			} catch (Exception Ex) {
				getTextView().showError(900201);
				return false;
			}
		} catch (Exception e) {
			;
		}

		return false;
	}

	public void btnOptionClick(View v) {
		// 스폰서 광고 변경
		updateFabPositions(true);
		bannerAds.hideBanner(null);

		closeTopLayer();
		// The viewer is marked inactive and the top layer closed before the settings screen opens.
		AppSettings.setViewerActive(false);

		Intent intentSettings = new Intent(this, actOption.class);
		try {
			// The settings result reaches onSettingsResult only through a registered launcher.
			// Otherwise the screen opens with no result callback.
			if (fileReader.isRegistered()) {
				IntentLauncher.ResultCallback callback = result -> onSettingsResult(result);
				fileReader.launch(intentSettings, callback);
			} else {
				startActivity(intentSettings);
			}
		} catch (Exception e) {
			;
		}
	}

	//폰트 크기 변경
	public void btnFontScaleDecClick(View v) {
		changeFontScale(-5);
	}

	public void btnFontScaleIncClick(View v) {
		changeFontScale(5);
	}

	// 지면 크기를 증감시킨다.
	public void btnOptMarginIncClick(View v) {
		adjustMarginWidth(5);
	}

	public void btnOptMarginDecClick(View v) {
		adjustMarginWidth(-5);
	}

	// 지면 크기를 50씩 증감시킨다.
	public void btnOptMarginIncMoreClick(View v) {
		adjustMarginWidth(50);
	}

	public void btnOptMarginDecMoreClick(View v) {
		adjustMarginWidth(-50);
	}

	// 상단 지면크기를 증감시킨다.
	public void btnOptMarginTopIncClick(View v) {
		adjustMarginTop(5);
	}

	public void btnOptMarginTopDecClick(View v) {
		adjustMarginTop(-5);
	}

	// 상단 지면크기를 50씩 증감시킨다.
	public void btnOptMarginTopIncMoreClick(View v) {
		adjustMarginTop(50);
	}

	public void btnOptMarginTopDecMoreClick(View v) {
		adjustMarginTop(-50);
	}

	// 하단 지면크기를 증감시킨다.
	public void btnOptMarginBottomIncClick(View v) {
		changeMarginBottom(5);
	}

	public void btnOptMarginBottomDecClick(View v) {
		changeMarginBottom(-5);
	}

	// 하단 지면크기를 50씩 증감시킨다.
	public void btnOptMarginBottomIncMoreClick(View v) {
		changeMarginBottom(50);
	}

	// 문자간 간격을 변경한다.
	public void btnOptCharIncClick(View v) {
		try {
			// 시스템에서 "작업중..." 보여줌
			AppSettings.showWorkingMessage(this, handler, com.alvario.easyview.R.string.msg_alarm_working, 2000L);

			// The new spacing is read back from the view, so the saved and displayed value is the
			// one the view accepted.
			getTextView().setCharSpace(getTextView().getCharSpace() + 1);
			AppSettings.setCharSpace(getTextView().getCharSpace());
			AppSettings.save(this);
			updateSettingsLabels();

			AppSettings.notifySettingsChanged();
		} catch (Exception e) {
			;
		}
	}

	public void btnOptMarginBottomDecMoreClick(View v) {
		changeMarginBottom(-50);
	}

	// 좌우로 문자 간격 변경
	public void btnOptCharDecClick(View v) {
		try {
			// 시스템에서 "작업중..." 보여줌
			AppSettings.showWorkingMessage(this, handler, com.alvario.easyview.R.string.msg_alarm_working, 2000L);

			getTextView().setCharSpace(getTextView().getCharSpace() - 1);
			AppSettings.setCharSpace(getTextView().getCharSpace());
			AppSettings.save(this);
			updateSettingsLabels();

			AppSettings.notifySettingsChanged();
		} catch (Exception e) {
			;
		}
	}

	// 줄간격을 변경한다.
	public void btnOptLineIncClick(View v) {
		changeLineSpace(10);
	}

	public void btnOptLineDecClick(View v) {
		changeLineSpace(-10);
	}

	public void btnOptLineIncMoreClick(View v) {
		changeLineSpace(30);
	}

	// 배경색과 글자색을 변경한다.
	public void btnOptColor_WhiteClick(View v) {
		resetBackground();
		// Arguments are text color then background color, as the two picker handlers show: here
		// black text on white.
		applyColors("#FF000000", "#FFFFFFFF");
	}

	public void btnOptLineDecMoreClick(View v) {
		changeLineSpace(-30);
	}

	public void btnOptColor_BlackClick(View v) {
		resetBackground();
		applyColors("#FFFFFFFF", "#FF000000");
	}

	public void btnOptColor_GrayClick(View v) {
		resetBackground();
		applyColors("#FFFFFFFF", "#FF303030");
	}

	public void btnOptColor_GreenClick(View v) {
		resetBackground();
		applyColors("#FFEFEFEF", "#FF021002"); // 검은색에 초록
	}

	public void btnOptColor_DarkClick(View v) {
		resetBackground();
		applyColors("#FF707070", "#FF000000"); // 짙은색
	}

	public void btnOptColor_SilverClick(View v) {
		resetBackground();
		applyColors("#FF000000", "#FFCFCFCF"); // 회색에 짙은색
	}

	public void btnOptColor_BrownClick(View v) {
		resetBackground();
		applyColors("#FFEFEFEF", "#FF100202");
	}

	public void btnOptColor_BlueClick(View v) {
		resetBackground();
		applyColors("#FFFFFFFF", "#FF223355");
	}

	// 파스텔톤 4가지
	public void btnOptColor_PastelSangaClick(View v) {
		resetBackground();
		applyColors("#FF000000", "#FFFFFDE9"); // 상아
	}

	public void btnOptColor_PastelPaperClick(View v) {
		resetBackground();
		applyColors("#FF000000", "#FFF8EDD1"); // 연한 종이 같은 색
	}

	public void btnOptColor_PastelOliveClick(View v) {
		resetBackground();
		applyColors("#FF000000", "#FFDCDCBA");
	}

	public void btnOptColor_PastelBrownClick(View v) {
		resetBackground();
		applyColors("#FF000000", "#FFF3E3DC");
	}

	// 사용자 설정 컬러
	public void btnOptColor_UserTextClick(View v) {
		new ColorPickerDialog(this, Color.parseColor(AppSettings.getTextColor()),
				new ColorPickerDialog.Listener() {
					@Override
					public void onColorSelected(ColorPickerDialog dialog, int color) {
						ColorComponents cc = new ColorComponents();
						cc.setColor(color);
						final String sText = cc.toHexString();

						applyColors(sText, "");
					}

					@Override
					public void onCancelled(ColorPickerDialog dialog) {
					}
				}).show();
	}

	// 배경 이미지를 변경한다.
	public void btnOptColor_UserBackImageClick(View v) {
		showImageDialog();
	}

	public void btnOptColor_UserBackClick(View v) {
		new ColorPickerDialog(this,
				Color.parseColor(AppSettings.getBackColor()),
				new ColorPickerDialog.Listener() {
					@Override
					public void onColorSelected(ColorPickerDialog dialog, int color) {
						ColorComponents cc = new ColorComponents();
						cc.setColor(color);
						final String sColor = cc.toHexString();

						// Only the background picker calls resetBackground. The text color picker
						// leaves the background as it is.
						resetBackground();
						applyColors("", sColor);
					}

					@Override
					public void onCancelled(ColorPickerDialog dialog) {
					}
				}).show();
	}

	public void btnOptMarginSplitIncClick(View v) {
		changeMarginSplit(5);
	}

	public void btnOptMarginSplitDecClick(View v) {
		changeMarginSplit(-5);
	}

	public void btnOptFontSizeDecClick(View v) {
		changeFontSize(-0.5F);
	}

	public void btnOptFontSizeDecMoreClick(View v) {
		changeFontSize(-2.0F);
	}

	public void btnOptFontSizeIncClick(View v) {
		changeFontSize(0.5F);
	}

	public void btnOptFontSizeIncMoreClick(View v) {
		changeFontSize(2.0F);
	}

	// 텍스트뷰에서 파일 다운로드 화면 취소를 실행한다.
	public void btnFileDown_CancelClick(View v) {
		AppSettings.cancelFileDownload(this);
	}

	/**
	 * 자동 스크롤 메뉴 아이템 클릭 이벤트
	 *
	 * @param v 클릭한 컨트롤 개체
	 */
	public void btnTextView_Side_AutoScrollClick(View v) {
		// Speech is stopped before auto scroll is toggled, for the same reason in reverse.
		if (ttsController.isTtsActive()) {
			postMessage(99993);
		}

		getTextView().clearSelection();

		if (!getTextView().isAutoScrolling()) {
			resetMenuLayout();
			getTextView().startAutoScroll();
		} else {
			getTextView().stopAutoScroll();
		}
	}

	/**
	 * 자동 스크롤 옵션 클릭 이벤트
	 *
	 * @param v 클릭한 컨트롤 개체
	 */
	public void btnTextView_Side_AutoScroll_OptionClick(View v) {
		try {
			// 자동 스크롤 옵션을 변경한다.
			new AutoScrollDialog(this, com.alvario.easyview.R.string.option_auto_scroll, true,
					new AutoScrollDialog.Callback() {
						@Override
						public void onCancelled(AutoScrollDialog dlg) {
						}

						@Override
						public boolean onChangeTime(AutoScrollDialog dlg, TextView infoView, int add) {
							if (infoView != null) {
								final int auto_scroll_time = AppSettings.getAutoScrollTime();
								int time = auto_scroll_time + add;

								// The value is read back from the view before it is saved, so
								// whatever the view keeps is what gets stored.
								getTextView().setAutoScrollTime(time);
								AppSettings.setAutoScrollTime(getTextView().getAutoScrollTime());
								AppSettings.save(activity);

								// Milliseconds are shown as whole seconds by integer division,
								// e.g. 3500 shows "3".
								String text = (AppSettings.getAutoScrollTime() / 1000) + " " + AppUtils.getString(activity, com.alvario.easyview.R.string.time_sec);
								AppUtils.setTextIfChanged(infoView, text);
							}

							return false;
						}

						@Override
						public boolean onChangeType(AutoScrollDialog dlg, TextView infoView, int newIndex) {
							// An unknown index is ignored. The current type is still saved and the
							// label refreshed either way.
							if (newIndex >= 0) {
								try {
									ScrollUnit scroll_unit = ScrollUnit.fromValue(newIndex);
									getTextView().setAutoScrollType(scroll_unit);
								} catch (Exception e) {
									;
								}
							}

							AppSettings.setAutoScrollType(getTextView().getAutoScrollType());
							AppSettings.save(activity);
							AppUtils.setTextFromArray(activity, infoView, com.alvario.easyview.R.array.arrAutoScrollType, AppSettings.getAutoScrollType().getValue());

							return false;
						}
					}).show();

		} catch (Exception e) {
			;
		}
	}

	/**
	 * 페이지 이동 클릭 이벤트
	 *
	 * @param v 클릭한 컨트롤 개체
	 */
	private void onPageMoveClick(View v) {
		try {
			if (getTextView() == null) return;

			// The view's page index is zero-based while the dialog shows pages from 1.
			new PageMoveDialog(activity, getTextView().getInfo_Page() + 1, getTextView().getInfo_PageMax(),
					new PageMoveDialog.PageMoveListener() {

						@Override
						public void onPageChosen(PageMoveDialog dialog, int newPage) {
							// 페이지를 이동한다.
							getTextView().setPage(newPage);
						}

						@Override
						public void onPageCancelled(PageMoveDialog dialog) {
						}
					}).show();
		} catch (Exception e) {
			;
		}
	}

	/**
	 * 소리내어 읽기 클릭 이벤트
	 *
	 * @param v 클릭한 컨트롤 개체
	 */
	public void btnTextView_Side_TTSClick(View v) {
		toggleTts(AppSettings.isTtsContinue());
	}

	/**
	 * 폰트 선택 클릭 이벤트
	 *
	 * @param v 클릭한 컨트롤 개체
	 */
	public void btnTextView_FontSelectClick(View v) {
		showFontDialog();
	}

	public void btnTextViewOptionClick(View v) {
		hideOptionLayer(false);
		postMessage(2505);
	}

	public void btnTextViewViewOptionClick(View v) {
		showViewOptions();
	}

	public void btnTextEncodeClick(View v) {
		onNoActionClick(v);

		try {
			List list = AppUtils.getStringList(this, com.alvario.easyview.R.array.arrEncodeType);

			// 첫 항목(자동)에 감지된 인코딩 이름을 붙인다.
			if (list.size() > 0) {
				// Label indexes follow the encoding indexes, so arrEncodeType must stay in the
				// same order as TextEncoding. For example, the first item becomes its label
				// followed by the detected encoding's label in parentheses.
				list.set(0, (String) list.get(0) + " (" + (String) list.get(getTextView().detectedEncoding.getIndex()) + ")");
			}

			String[] items = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				items[i] = (String) list.get(i);
			}

			// Kept so the dialog preselects the encoding currently in use.
			encodeIndex = getTextView().getEncodeType().getIndex();

			AlertDialog.Builder builder = AppUtils.createDialogBuilder(this);
			builder.setSingleChoiceItems(items, encodeIndex, (dialog, which) -> onEncodeSelected(dialog, which))
					.setNegativeButton(AppUtils.getString(this, com.alvario.easyview.R.string.btn_cancel), null);
			DialogUtils.show(builder);
		} catch (Exception e) {
			;
		}
	}

	public void btnTextFindNextClick(View v) {
		try {
			if (!findFromInput(true)) {
				return;
			}

			findNextMatch(true);
		} catch (Exception e) {
			;
		}
	}

	public void btnTextFindPrevClick(View v) {
		try {
			if (!findFromInput(false)) {
				return;
			}

			findNextMatch(false);
		} catch (Exception e) {
			;
		}
	}

	public void btnTextFindResetClick(View v) {
		try {
			stopFind();
			// Clearing findText and findRowIndex makes the next startFind take a fresh start row,
			// even for the same text.
			findRowIndex = -1;
			findText = "";
			AppUtils.setTextIfChanged(findViewById(com.alvario.easyview.R.id.edFindText), "");

			getTextView().clearSelection();
			getFindController().setFindText("");
			getFindController().clearResults();
			getFindController().updateView();
		} catch (Exception e) {
			;
		}
	}

	public void btnTextFindStopClick(View v) {
		try {
			stopFind();
			getFindController().updateView();
		} catch (Exception e) {
			;
		}
	}

	// 찾기 입력창의 문자열로 검색을 시작한다.
	public boolean findFromInput(boolean forward) {
		try {
			EditText edit = (EditText) findViewById(com.alvario.easyview.R.id.edFindText);

			if (edit == null) {
				return false;
			}

			return startFind(edit.getText().toString(), forward);
		} catch (Exception e) {
			return false;
		}
	}

	// 검색어나 방향이 바뀌면 검색 위치를 처음부터 다시 잡는다.
	public boolean startFind(String text, boolean forward) {
		if (text != null && !text.isEmpty()) {
			// Changing either the text or the direction restarts from the current row. Repeating
			// the same text in the same direction continues from the last match row.
			if (findForward != forward || findText.isEmpty() || !findText.equals(text)) {
				findForward = forward;
				findText = text;
				findRowIndex = -1;
			}

			// The view, the selection and previous results are reset only when a new search
			// position is taken, not on every next or previous click.
			if (findRowIndex < 0) {
				stopFind();
				findRowIndex = getTextView().getFindStartRow(getTextView().getRow());
				getTextView().clearSelection();
				getFindController().setFindText(findText);
				getFindController().clearResults();
				getFindController().updateView();
			}

			return true;
		}

		return false;
	}

	public String getEncodeName(boolean autoLabel) {
		try {
			List<String> list = AppUtils.getStringList(this, com.alvario.easyview.R.array.arrEncodeType);

			if (list.size() > 0) {
				// With autoLabel and automatic selection, the automatic label is returned;
				// otherwise the detected encoding's label. Returns an empty string when the list
				// is empty or on error.
				if (autoLabel && getTextView().selectedEncoding == TextEncoding.ttAuto) {
					return list.get(0);
				}

				return list.get(getTextView().detectedEncoding.getIndex());
			}
		} catch (Exception e) {
			;
		}

		return "";
	}

	public void turnPage(boolean next) {
		try {
			closeMenus();
			getTextView().turnPage(next);
		} catch (Exception e) {
			;
		}
	}

	// 읽기 중이었다면 이동 후에 다시 읽기를 시작한다.
	public void moveChapter(boolean next) {
		// Whether speech was playing is captured before it is told to stop, so reading can resume
		// in the new chapter.
		boolean resume = false;

		try {
			try {
				if (ttsController.isTtsActive() && handler != null) {
					resume = ttsController.isPlaying();
				} else {
					resume = false;
				}

				try {
					postMessage(99993);
				} catch (Exception e) {
					;
				}
			} catch (Exception e) {
				;
			}

			getTextView().moveChapter(next);
		} finally {
			// In finally, so reading restarts even if moving the chapter throws.
			if (resume) {
				try {
					toggleTts(false);
				} catch (Exception e) {
					;
				}
			}
		}
	}

	// 폰트 이름과 굵게/그림자 설정이 이전과 같으면 다시 적용하지 않는다.
	public boolean applyFont(String fontName) {
		try {
			if (fontName == null || fontName.isEmpty()) {
				applyDefaultFont();
				return false;
			}

			int style = AppSettings.isFontBold() ? 1 : 0;
			// For example, bold without shadow for "a.ttf" gives "3#1#0#a.ttf". Changing bold or
			// shadow changes the key, so the font is applied again.
			String key = "3#" + style + "#" + (AppSettings.isFontShadow() ? 1 : 0) + "#" + fontName;

			if (fontKey.isEmpty() || !fontKey.equalsIgnoreCase(key)) {
				// A font file not found locally is first registered from the remote font source.
				if (!AppUtils.fileExists(fontName, 0L)) {
					BookNavigator.registerFont(RemoteFileManager.getFontSource(), fontName);
				}

				// fontKey is stored only after a typeface loads and a text view exists, so a
				// failed load is retried on the next call.
				if ((currentTypeface = loadTypeface(fontName)) != null && getTextView() != null) {
					BookNavigator.setFontName(fontName);
					fontKey = key;

					getTextView().resetLayout();
					getTextView().setTextView((TextView) findViewById(com.alvario.easyview.R.id.txtPreview));
					getTextView().setFont(currentTypeface, style);
					getTextView().setFontShadow(AppSettings.isFontShadow());
					getTextView().relayout();
					return true;
				}
			}
		} catch (Exception e) {
			;
		}

		return true;
	}

	private void onTrimRightClick(CheckedTextView view, View clicked) {
		try {
			// The check state is toggled by hand, and the view's value is saved rather than the
			// check state.
			view.setChecked(!view.isChecked());
			getTextView().setTrimRight(view.isChecked());
			AppSettings.setTrimRight(getTextView().getTrimRight());
			AppSettings.save(this);
		} catch (Exception e) {
			;
		}
	}

	private void updateBrightControls() {
		try {
			CheckedTextView check = (CheckedTextView) mainLayout.findViewById(com.alvario.easyview.R.id.chkBrightUse_Text_Quick);

			if (check != null) {
				check.setChecked(AppSettings.isBrightUse());
			}

			SeekBar seek = (SeekBar) mainLayout.findViewById(com.alvario.easyview.R.id.seekScreenBright_Text_Quick);

			if (seek != null) {
				// The seek bar range is 0 to 100, so the stored brightness is expected in that
				// range.
				seek.setMax(100);
				seek.setProgress(AppSettings.getScreenBright(this));
			}
		} catch (Exception e) {
			;
		}
	}

	// 읽기 중이면 멈추고, 아니면 자동 스크롤을 멈춘 뒤 읽기를 시작한다.
	private void toggleTts(boolean fromCurrent) {
		prepareSpeech();
		TextSpeaker.setEngine(AppSettings.getTtsEngine());

		if (handler == null) {
			return;
		}

		if (ttsController.isTtsActive()) {
			postMessage(99993);
		} else {
			// Auto scroll is stopped before reading starts so both never move the page at once.
			getTextView().stopAutoScroll();
			resetMenuLayout();
			ttsController.start(this, fromCurrent);
		}
	}

	private void requestAutoScroll() {
		try {
			if (getTextView() == null) {
				return;
			}

			// A request is posted only when neither speech nor auto scroll is running; otherwise
			// only the menu layout is reset.
			if (!ttsController.isTtsActive() && !getTextView().isAutoScrolling()) {
				postMessage(2409);
			} else {
				resetMenuLayout();
			}
		} catch (Exception e) {
			;
		}
	}

	private void saveFontSize() {
		try {
			AppSettings.setFontSize(getTextView().getFontSize());
			AppSettings.save(this);
			updateSettingsLabels();
		} catch (Exception e) {
			;
		}
	}

	private void switchTts() {
		try {
			if (ttsController.isTtsActive()) {
				stopTts();
			} else {
				toggleTts(false);
			}
		} catch (Exception e) {
			;
		}
	}

	// 로컬에 없는 파일은 원격 경로인 경우에만 원격으로 연다.
	private void openFile(String path) {
		try {
			// The top layer is closed even when the path is empty or cannot be parsed.
			closeTopLayer();

			if (path != null && !path.isEmpty()) {
				FileEntry entry = FileEntry.parse(path);

				if (entry == null) {
					return;
				}

				// A path not found locally is opened remotely only when it is a remote path;
				// otherwise the user gets a not-found message.
				if (!new File(entry.getPath()).exists()) {
					if (RemotePaths.isRemotePath(this, path)) {
						RemoteFileManager.getInstance().open(this, handler, path, OpenMode.AUTO, false);
					} else {
						AppUtils.showToast(this, com.alvario.easyview.R.string.msg_file_not_found);
					}

					return;
				}

				openBook(path, OpenMode.AUTO);
			}
		} catch (Exception e) {
			;
		}
	}

	private void onChapterMoveClick(View v) {
		try {
			if (getTextView() != null) {
				getTextView().moveChapter(false);
			}
		} catch (Exception e) {
			;
		}
	}

	// 루비 표시를 바꾸면 EPUB이 아닌 파일은 다시 읽어들인다.
	private void onRubyUseClick(CheckedTextView view, View clicked) {
		try {
			view.setChecked(!view.isChecked());
			AppSettings.setRubyUse(view.isChecked());
			AppSettings.save(this);

			// BookNavigator gets all ruby settings on every click, even when the view does not
			// change.
			BookNavigator.setRubyUse(AppSettings.isRubyUse());
			BookNavigator.setRubySize(AppSettings.getRubySize());
			BookNavigator.setRubyGap(AppSettings.getRubyGap());

			// Nothing is reloaded when the view already matches the setting. EPUB files and views
			// with skipReload set are not reloaded either.
			if (getTextView().isRubyUse() != AppSettings.isRubyUse()) {
				getTextView().setRubyUse(AppSettings.isRubyUse());

				FileEntry entry = FileEntry.parse(getTextView().getFileName());

				if (entry != null && FileExtensions.getType(entry.getExtension()) != FileType.EPUB && !getTextView().skipReload) {
					getTextView().reloadFile(getTextView().getFileName());
				}
			}
		} catch (Exception e) {
			;
		}
	}

	private void saveLineSpace() {
		try {
			AppSettings.setLineSpace(getTextView().getLineSpace());
			AppSettings.save(this);
			updateSettingsLabels();
		} catch (Exception e) {
			;
		}
	}
}
