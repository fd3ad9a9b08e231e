/*
 * An abstract reader view that holds the touch, file-name, handler and auto-scroll state that
 * concrete reader views build on. Touch handling records the highest finger count with
 * setFingerCount, then handleMultiTouch turns two-finger pinches into the zoomIn/zoomOut hooks and
 * three-finger swipes into color-filter changes saved through AppSettings. Opening a file either
 * calls tryOpenFile directly or stores the request in ReaderState and posts a message to the root
 * handler. onFileLoaded then notifies the listener and root handler and releases InteractionLock.
 * Subclasses override no-op hooks such as detectGesture, zoomIn, zoomOut, tryOpenFile,
 * onFileClosed and onScrollStop.
 */
package com.alvario.easyview.ezview;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.FileType;
import app.catalog.SplitMode;
import app.catalog.SwipeDetector;
import app.catalog.Task2;
import app.worker.InteractionLock;
import com.alvario.easyview.R;
import com.alvario.easyview.other.BaseView;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.PageAnimation;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public abstract class ReaderView extends BaseView implements Closeable {

    protected final ReaderView self = this;
    
    /**
     * One shared instance is returned by every list getter when there is nothing to show, so
     * callers all receive the same list object.
     */
    protected final List<String> emptyList = new ArrayList<>();
    protected final SwipeDetector leftScroller = new SwipeDetector(this.getContext());
    /**
     * Used by the three-finger swipe path of handleMultiTouch to detect horizontal and vertical
     * swipes between swipeStart and eventLast.
     */
    protected final SwipeDetector rightScroller = new SwipeDetector(this.getContext());
    protected final PointF eventDown = new PointF(0, 0);
    /**
     * Origin of the current three-finger swipe; it is moved to eventLast each time a swipe is
     * recognized, so the next swipe is measured from there.
     */
    protected final PointF swipeStart = new PointF(-1, -1);
    /**
     * Latest pointer position, compared against swipeStart by rightScroller.
     */
    protected final PointF eventLast = new PointF(-1, -1);
    private final int maxFingers = 10;  //최대 손가락 수
    protected ColorChangeListener colorChangeListener;    
    public boolean scrolling = false;
    public boolean useRootHandler = false;
    public boolean multiTouch = false; // 멀티터치 감지
    /**
     * A negative value means no pinch baseline yet; the first two-finger touch-up sets it to the
     * measured distance.
     */
    protected float startPinchDistance = -1; // 핀치 줌 시작 거리
    protected float lastPinchDistance = -1; // 핀치 줌 현재 거리    
    /**
     * Starts at the neutral value 0.5, which the angle-change guard in handleMultiTouch treats as
     * having no previous low-angle pinch.
     */
    protected float pinchRatio = 0.5f; // 두 손가락 기울기 비 |dy/dx|
    protected FileType viewType = FileType.IMAGE;
    protected float clientWidth = 0;
    protected float clientHeight = 0;    
    protected float viewMaxWidth = 0;
    protected float viewMaxHeight = 0;
    protected String backColor = "#FF000000";    
    protected int touchCount = 0;
    /**
     * The mode that is actually running; NONE means auto scroll is stopped, which is what
     * hasAutoScroll checks.
     */
    protected ScrollUnit autoScrollType = ScrollUnit.NONE; // 자동 스크롤
    /**
     * The chosen mode, kept while scrolling is stopped so it can be reported by getAutoScrollType
     * and reused.
     */
    protected ScrollUnit autoScrollTypeOld = ScrollUnit.PAGE; // 자동 스크롤
    protected int autoScrollDelay = 60000; // 자동 스크롤 시간
    /**
     * Set by stopScroll so the auto-scroll loop on another thread sees the change without caching
     * it.
     */
    protected volatile boolean stopFlag = false;	// 자동스크롤 쓰레드 루프 멈춤
    protected volatile int pageCounter = 0;
    protected volatile int fileState = 0;
    protected volatile long lastTimeStamp = 0;  // 스레드 간 상태를 읽거나/쓸 때 강제로 메모리에서 최신 변수 값을 읽는다.
    protected FileOpenListener fileOpenListener = null;
    public interface FileOpenListener { void onOpen(String fileName); void onClose(String fileName); }
    protected TouchListener touchListener = null;
    /**
     * Highest pointer count seen in the current touch; it only grows through setFingerCount until
     * resetFingerCount sets it back to 1.
     */
    protected int fingerCount = 1;
    protected Task2 touchUpdateListener = null;
    private AppCompatActivity rootActivity = null;
    private String fileName = "";
    private String fileNameOld = "";
    private boolean loading = false; // 파일 로딩 중
    private long lastInvalidateTime = 0;
    private Handler rootHandler = null;
    private Handler viewHandler = null;    
    private boolean skip = false;
    private DocumentLoader appFile = null;
    
    public ReaderView(Context context, AttributeSet attrs) {
    	super(context, attrs);
 	}

    /** 터치 리스너: 터치 로직 분기  */
    public interface TouchListener {  boolean onTouch(MotionEvent event, MenuAction semanticId);
		boolean onLongTouch(MotionEvent event, MenuAction semanticId);
		boolean onAction(MenuAction semanticId);
		boolean onCorner(ScreenCorner corner);
    }
    public interface ColorChangeListener {  void onColorChanged(String newColor); }


    /**
     * 페이지 전환 공통 애니메이션
     */
    public void applyTransition(final PageAnimation transitionType, boolean inAnim) {
        // Exceptions are swallowed so a failing animation never interrupts a page change.
        try {
	        if(transitionType == PageAnimation.NONE) { return; }
	        
	        // Only ROTATE and SLIDE_FADE map to an animation resource; any other type yields 0 and
	        // returns without animating.
	        final int animResId = (transitionType == PageAnimation.ROTATE) ? R.anim.anim_scale_rotate_fast :
			            (transitionType == PageAnimation.SLIDE_FADE) ? R.anim.slide_fade_in_left : 0;
	        if(animResId == 0) return;
	        
	        AppSettings.startAnimation(this, animResId);
        } catch(Exception e) {}
    }
    
    /**
     * 파일 교체 시 페이지 전환 기본 애니메이션
     * DocumentLoader.isForceReload() 플래그를 함께 확인하여 효과 적용 여부를 결정한다.
     */
    public void applyDefaultTransition(boolean inAnim) {
        try {
	        // Image views use the image page animation setting, and every other view type uses the
	        // text setting.
	        PageAnimation type = viewType == FileType.IMAGE ? AppSettings.getImagePageAnimation() : AppSettings.getTextPageAnimation();
	        // The animation runs only when DocumentLoader reports a forced reload; otherwise NONE
	        // is passed and nothing is shown.
	        applyTransition(DocumentLoader.isForceReload() ? type : PageAnimation.NONE, inAnim);
		} catch(Exception e) {}
	}

    /** 하 영역 터치 여부 */
    protected boolean isBottomZone(MotionEvent event) { return event.getY() > (getClientHeight() * 3) / 5; }

	/** 좌 영역 터치 여부 */
    protected boolean isLeftZone(MotionEvent event) { return event.getX() < (getClientWidth() * 2) / 5; }

	/** 우 영역 터치 여부 */
    protected boolean isRightZone(MotionEvent event) { return event.getX() > (getClientWidth() * 3) / 5; }

	/** 상 영역 터치 여부 */
    protected boolean isTopZone(MotionEvent event) { return event.getY() < (getClientHeight() * 2) / 5; }
    
    /** 터치 영역 판별 */
    protected ScreenCorner detectGesture(MotionEvent event) {
		// The base view never reports a corner; subclasses decide which zone was touched.
		return ScreenCorner.NONE; // 기본값, 하위 클래스에서 오버라이드
    }
    
	/**
	 * 멀티터치 처리 로직
	 * @param event	터치 이벤트
	 * @param isTouchUp		터치업 여부
	 * @return 멀티터치 여부
	 */
	protected boolean handleMultiTouch(MotionEvent event, boolean isTouchUp) {
		try {
		    // Because fingerCount holds the highest count seen, a touch that had two fingers at
		    // any moment is still treated as multi-touch on its last event.
		    if(getFingerCount() == 1) {
		    	return false; // 싱글터치
		    }
		    // Set even on touch-down, so the rest of the touch is marked multi-touch before any
		    // zoom or swipe is evaluated.
		    multiTouch = true;
		    if(!isTouchUp) {
		    	return true; // 터치다운 -> 처리 종료(멀티터치 감지)
		    }
		    // Only gestures whose peak was two or three fingers are processed on touch-up; four or
		    // more are consumed and ignored.
		    if(! (getFingerCount() >= 2 && getFingerCount() <= 3)) {
		        return true; // 처리 종료(무시)
		    }
		    // Pinch math, e.g. fingers at (0,0) and (300,400) give distance 500; against a
		    // baseline of 400 the scale factor is 1.25, which passes the 5% check.
		    if(event.getPointerCount() == 2) {
				float xx = event.getX(0) - event.getX(1);
				float yy = event.getY(0) - event.getY(1);
		        this.lastPinchDistance = (float) Math.sqrt(xx * xx + yy * yy); // 거리
				if(startPinchDistance < 0) { startPinchDistance = this.lastPinchDistance; }
		        float scaleFactor = (this.lastPinchDistance) / startPinchDistance; // 줌 배율
		        // Changes under 5% return without moving the baseline, so small finger movements
		        // accumulate against the same start distance until they exceed it.
		        if(Math.abs(scaleFactor - 1.0f) < 0.05f) {
		            return true; // -> 처리 종료(배율 변화 작음)
		        }
				// With dx 300 and dy 60 the ratio is 0.2, a low angle that takes the horizontal
				// branch; when dx is exactly 0 the slope is undefined, so 0.5 is used instead.
				float ratio = xx != 0 ? Math.abs(yy / xx) : 0.5f; // 기울기 비 |dy/dx|
		        // When the previous pinch was low-angle and this one is steep, only the ratio and
		        // baseline are updated and no zoom is applied for this event.
		        if(this.pinchRatio != 0.5f && this.pinchRatio < 0.3f && ratio >= 0.3f) {
		            this.pinchRatio = ratio;
		            startPinchDistance = lastPinchDistance;
		            return true; // -> 처리 종료(직전 저각에서 이번 고각으로 바뀌면 처리 안함)
		        }
		        this.pinchRatio = ratio;
		        // A ratio of 0.3 or more calls zoomIn when vertical text zoom is enabled; a
		        // flatter pinch calls zoomOut when horizontal text zoom is enabled, each with the
		        // raw scale factor.
		        if(ratio >= 0.3f) { 
			        if(AppSettings.isTextZoomVert() && scaleFactor != 1) { zoomIn(scaleFactor); } 
		        } else {
			        if(AppSettings.isTextZoomHorz() && scaleFactor != 1) { zoomOut(scaleFactor);  }
		        }
		        multiTouch = true;
		        // Moving the baseline makes the next scale factor relative to this event rather
		        // than to the start of the gesture.
		        startPinchDistance = lastPinchDistance;
				
		    } else if (event.getPointerCount() >= 3) {

			    multiTouch = true;
		    	// Three-finger swipes are consumed but ignored unless the setting enables them.
		    	if(!AppSettings.isThreeFingerSwipe()) {
		            return true;
		        }	
				
				// The detector receives eventLast and swipeStart before either direction is
				// checked.
				rightScroller.setFromPoints(eventLast, swipeStart); // 이전 좌표업데이트
	
		        // The horizontal threshold is a quarter of the width with a floor of 100, e.g.
		        // width 1080 gives 270 and width 300 gives 100.
		        int xs = (int)(clientWidth / 4);
	        	if(xs < 100) { xs = 100; }
				if(rightScroller.checkSwipe(SplitMode.HORZ, xs)) {
		        	swipeStart.x = eventLast.x;
		        	swipeStart.y = eventLast.y;
					// A horizontal swipe only switches the color filter off; if it is already off
					// nothing is saved or sent, but the swipe is still consumed.
					if(AppSettings.isColorFilter()) {
		        		AppSettings.setColorFilter(getContext(), false);
						AppSettings.saveSettings(getContext());
						sendRootMessage(2510); // 색상 필터 변경 알림
		        	}
					return true; // -> 처리 종료(x 스크롤)
				}

		        // The vertical threshold is a tenth of the height with a floor of 100, e.g. height
		        // 2000 gives 200.
		        int ys = (int)(clientHeight / 10);
	        	if(ys < 100) { ys = 100; }
				if(rightScroller.checkSwipe(SplitMode.VERT, ys)) { // 우 스크롤 체크
		        	// Whole threshold steps moved, positive when moving up, e.g. start y 900, last
		        	// y 480 and step 200 give 420/200 = 2, which becomes 6 alpha points after the
		        	// multiply.
		        	int vertDist = (int)((swipeStart.y - eventLast.y) / ys);
		        	swipeStart.x = eventLast.x;
		        	swipeStart.y = eventLast.y;
					// The start point has already moved, so a swipe shorter than one step still
					// resets the origin without changing alpha.
					if(vertDist == 0) { return true; }
					vertDist *= 3;
					// Turning the filter on here is persisted by the saveSettings call that
					// follows the alpha update.
					if(!AppSettings.isColorFilter()) {
		        		AppSettings.setColorFilter(getContext(), true);
		        	}
					// Alpha is clamped to 0..100, so an upward swipe raises it toward 100 and a
					// downward swipe lowers it toward 0.
					int colorAlpha = AppSettings.getColorFilterAlpha(getContext()) + vertDist;
					if(colorAlpha > 100) { colorAlpha = 100; }
					if(colorAlpha < 0) { colorAlpha = 0; }
		        	AppSettings.setColorFilterAlpha(getContext(), colorAlpha);
					AppSettings.saveSettings(getContext());
					sendRootMessage(2510); // 색상 필터 변경 알림
				}
			}
			return true; // -> 처리 종료(정상처리)
		} catch(Exception e) {
			// On any exception the method reports false, so the caller handles the event as a
			// single touch.
			return false; // 예외처리
		}
	}
	
	// 현재 파일명을 이전 파일명으로 옮기고 비운다
	public void resetFileName() {
		fileNameOld = fileName;
		fileName = "";
	}

	public void initAppFile() {
    	// Safe to call repeatedly: the loader is created, and DocumentLoader.initialize run, only
    	// on the first call; setRootActivity calls this.
    	if(this.appFile != null) { return; }
    	this.appFile = new DocumentLoader();
    	DocumentLoader.initialize();
    }	

	public void shareFile() {
		try {
			if(getAppFile() != null) {
		        // Uses the root activity and the current file name; exceptions are swallowed, and
		        // nothing happens before a loader exists.
		        getAppFile().promptPathChange(getRootActivity(), "", getFileName(), true);
		    }
		} catch(Exception e) {}
    }
    
	/**
	 * 설정에 따라 액션 객체를 반환
	 * @param fileType	파일 타입
	 * @param gestureType	제스처 타입 (SINGLE_TAP, DOUBLE_TAP, LONG_PRESS)
	 * @param event	터치 이벤트
	 * @return 처리된 액션 객체
	 */
    protected MenuAction resolveTouchAction(FileType fileType, GestureType gestureType, MotionEvent event) {
    	// Client size is truncated to int before AppSettings maps the gesture and position to an
    	// action.
    	return AppSettings.getTouchAction(fileType, gestureType, (int)getClientWidth(), (int)getClientHeight(), event);
    }
    
	/**
	 * 핀치 줌 아웃
	 */
    protected void zoomOut(float scaleFactor) { }
    
	/**
	 * 핀치 줌 인
	 */
    protected void zoomIn(float scaleFactor) { }
    
	/** 터치 후 손가락 수 리셋 */
    protected void resetFingerCount() { fingerCount = 1; }
   	
    /** (자동)스크롤 동작 확인 */
    public boolean hasAutoScroll() { return this.autoScrollType != ScrollUnit.NONE; }

    // 화면 정보    
    /** 파일 로딩 중 여부 */
    public boolean isLoading() { return loading; }
	
    /** 파일 스킵 여부 */
    public boolean isSkip() { return skip; }
    
    /** 마지막 갱신 후 10ms 이내면 생략, 아니면 화면 갱신 */
    public void invalidateThrottled() {
        try {
	        // Throttle, e.g. last redraw at 1000 ms: a call at 1008 is skipped because 1000 >=
	        // 998, while a call at 1011 redraws.
	        if(lastInvalidateTime >= System.currentTimeMillis() - 10) { return; } 
	        lastInvalidateTime = System.currentTimeMillis();
	        // While InteractionLock is held the redraw is queued with postInvalidate; otherwise
	        // invalidate runs directly.
	        if(InteractionLock.isLocked()) { postInvalidate(); }				
	        else { invalidate(); }
		} catch(Exception e) {}
    }
    
    /** 마지막 갱신 후 10ms 이내면 생략, 아니면 postInvalidate로 화면 갱신 */
    public void postInvalidateThrottled() {
        try {
	        // Shares lastInvalidateTime with invalidateThrottled, so the 10 ms window spans calls
	        // to either method.
	        if(lastInvalidateTime >= System.currentTimeMillis() - 10) { return; } 
	        lastInvalidateTime = System.currentTimeMillis();
	        postInvalidate();
		} catch(Exception e) { }
    }    

    /** 하위 클래스에서 오버라이드 */
    public void getTextInfo() { }

	public boolean tryOpenFile(final String currentFileName) { return false; }

	// ============================================================
	/**
	 * 메시지 처리 공통 로직
	 */
    
	protected void onFileLoaded() { // 파일 로딩 성공 시 호출
        try {
			// Loading is cleared before anything else so the flag is off even if a later step
			// fails.
			setLoading(false);
			// A failure sending this message is caught on its own so the open listener is still
			// notified.
			try { sendRootMessage(2114); } catch(Exception e) {}
			if(fileOpenListener != null) { fileOpenListener.onOpen(getFileName()); }
			// Error code 0 is the success path: it records the current and last file, posts view
			// message 900201 immediately and plays the transition.
			if(ImageStorage.getSettings().currentErrorCode() == 0) {
				AppSettings.currentFile = getFileName();
				sendViewMessageDelayed(900201, 0);
	            applyDefaultTransition(true);
				AppSettings.setLastFile(getRootActivity(), getFileName());
			} else {
	            // On an error the view is closed, the root is sent 5005 at once and 2504 after 10
	            // ms.
	            onFileClosed();
				sendRootMessage(5005);			
				sendRootMessageDelayed(2504, 10);			
			}
		} finally { // 로딩 종료
			// The lock is released in finally, so it is freed even when a listener or message step
			// throws.
			InteractionLock.release();
        }
	}

	protected void onFileClosed() { } // 하위 클래스에서 오버라이드
	
	protected boolean getPageInfo_Image() { return false; }
	
    /** 스크롤 중지 시 호출, 하위 클래스에서 오버라이드 */
    public boolean onScrollStop() { return true; } 
    
    public boolean openFile(final String currentFileName) {
    	// Page index -1 and position 0 are passed through to openFileAt.
    	return openFileAt(currentFileName, -1, 0);
    }
    
    public boolean openFileAtPage(final String currentFileName, final int pageIndex) {
    	return openFileAt(currentFileName, pageIndex, 0);
    }
    
    public boolean openFileAt(final String currentFileName, final int pageIndex, final int position) {
    	try {
			// With useRootHandler set the file is opened synchronously and the page index and
			// position are not passed on.
			if(useRootHandler) { // 바로 파일 로딩
				return tryOpenFile(currentFileName);
			} else { // 메시지로 요청
				// The request is stored in static ReaderState fields for whoever handles message
				// 2028, so only the latest request survives.
				ReaderState.fileName = currentFileName;
				ReaderState.pageIndex = pageIndex;
				ReaderState.position = position;
				sendRootMessage(2028);
			}	
			// True here means the request was queued, not that the file has opened.
			return true;
    	} catch(Exception e) { return false; }
    }     
    
    public void sendRootMessage(int msg_type) {
    	// Messages go to whichever root handler was set through setRootHandler.
    	AppUtils.sendMessage(getRootHandler(), msg_type);
    }
    public void sendRootMessageDelayed(int msg_type, long delay) {
    	AppUtils.sendMessageDelayed(getRootHandler(), msg_type, delay);
    }    	     
    
    public void sendViewMessage(int msa_type) {
    	AppUtils.sendMessage(getViewHandler(), msa_type);
    }
    public void sendViewMessageDelayed(int msa_type, long delay) {
    	AppUtils.sendMessageDelayed(getViewHandler(), msa_type, delay);
    }    
    
    @Override public void close() {
    	// Auto scroll is stopped first so its loop sees stopFlag before the view handler is shut
    	// down.
    	stopAutoScroll();
    	try { 
	    	// Quitting the looper ends message processing on the view handler's thread.
	    	if(viewHandler != null) { viewHandler.getLooper().quit(); }
		} catch(Exception e) {}
	}

	/** 자동 스크롤 중지  */
	public void stopAutoScroll() { stopScroll(true); }    
    /**
     * 스크롤 중지
     * @param isUserStop true이면 onScrollStop() 호출
     */
    public void stopScroll(boolean isUserStop) {
        // Does nothing when no scroll is running, so repeated stops never call onScrollStop twice
        // or resend the message.
        if(autoScrollType != ScrollUnit.NONE) {
			try {
				// The loop flag is raised before the type is cleared; autoScrollTypeOld is left
				// untouched so the chosen mode survives.
				stopFlag = true;				
				this.autoScrollType = ScrollUnit.NONE;
				// Only user-initiated stops run the onScrollStop hook; either way the root handler
				// is sent 900097.
				if(isUserStop) { onScrollStop(); }
				AppUtils.sendMessage(getRootHandler(), 900097);
			} catch(Exception e) {}
        }
	}

	/**
	 * Always returns true after resetting the shared interaction lock.
	 */
	public boolean releaseResources() { InteractionLock.reset(); return true; }

    protected void postFrame(final Runnable r) {
        // API 16 and later schedules on the next animation frame; older versions approximate one
        // 60 Hz frame with a 16 ms delay.
        if(android.os.Build.VERSION.SDK_INT >= 16) { this.postOnAnimation(r); }
		else { this.postDelayed(r, 16); }
    } 

	// ============================================================
	// Getter
	public DocumentLoader getAppFile() { return this.appFile; }
    /**
     * Returns the chosen mode, not whether scrolling is active; hasAutoScroll reports that.
     */
    public ScrollUnit getAutoScrollType() { return autoScrollTypeOld; }
    public String getBackColor() { return backColor; }
    public float getClientHeight() { return clientHeight; }
    public float getClientWidth() { return clientWidth; }
    /** 화면에 보이는 이름 */
    public String getDisplayName() { // A/B.txt 형식
    	// The base name is the key built from the file name; image views may prefix it with the
    	// parent folder and EPUB files may append a page number.
    	String fileName = FileEntry.buildKey(getFileName());
    	// If parsing fails the plain key is returned without a folder prefix.
    	if(getPageInfo_Image()) { // 이미지 하위 폴더 상대경로
    		FileEntry file = FileEntry.parse(getFileName());
    		if(file != null) {
    			final String baseDir = AppUtils.getParentDirectory(file.getRootPart());
    			final String subDir = AppUtils.getFileName(AppUtils.stripTrailingSlash(baseDir));
    			return (subDir + "/" + fileName);
    		}
    	} else {
    		// The type is detected from the key, not from the full file name.
    		FileType type = FileType.detectType(fileName);
    		if(type == FileType.EPUB) {
	            int index = ImageStorage.getRenderer().findPageIndex();
	            // The page suffix is 1-based, e.g. index 4 appends "#5"; a negative index adds
	            // nothing.
	            if(index >= 0) { fileName += ("#" + (index + 1)); }
    		}
    	}
    	return fileName;
    }
    public PointF getEventDown() { return eventDown; }
    public PointF getEventLast() { return eventLast; }
    public String getFileName() { return fileName; }
	public String getFileNameOld() { return fileNameOld; }
	/** 현재 캐시 타입 */
	public FileType getFileType() { return ImageStorage.getRenderer().getFileType(); }
	/** 과거 캐시 타입 */
	public FileType getFileTypeLast() { return ImageStorage.getRenderer().getCurrentFileType(); }
	protected int getFingerCount() { return fingerCount; }
	/** 과거 목록 */
    public List<String> getFolderListLast() {
		try {
	        List<String> list = ImageStorage.getRenderer().getCombinedTitles(this.getContext());
	        if(list == null) { return emptyList; }
	        // A list whose first entry is an empty string is treated as empty, as are null results
	        // and exceptions.
	        if(list.size() > 0 && list.get(0).isEmpty()) { return emptyList; }
			return list;
		} catch(Exception e) { return emptyList; } 
    }
    
    public AppCompatActivity getRootActivity() { return rootActivity; }
    public Handler getRootHandler() { return rootHandler; }
    /** DecorView 높이, 실패 시 클라이언트 높이 */
	public int getScreenHeight() { 
        try {    
			// If the context is not an Activity or the window is unavailable, the cast or call
			// throws and the client height is used instead.
			return (int)((Activity)getContext()).getWindow().getDecorView().getHeight();
		} catch(Exception e) { return (int)getClientHeight(); }
	}

    /** DecorView 너비, 실패 시 클라이언트 너비 */
	public int getScreenWidth() {
        try {    
			return (int)((Activity)getContext()).getWindow().getDecorView().getWidth();
		} catch(Exception e) { return (int)getClientWidth(); }
	}

	public List<String> getTocList() {
		try {
        	List<String> list = ImageStorage.getRenderer().getTocTitles(this.getContext());
	        if(list == null) { return emptyList; }
	        // Same filtering as the other list getters: null, a blank first entry or an exception
	        // yields the shared empty list.
	        if(list.size() > 0 && list.get(0).isEmpty()) {
	        	return emptyList;
	        }	
			return list;
		} catch(Exception e) { return emptyList; } 
	}
	/** 과거 목차 */
    public List<String> getTocListLast() {
		try {
        	List<String> list = ImageStorage.getRenderer().getTocTitles(this.getContext());
	        if(list == null) { return emptyList; }
	        if(list.size() > 0 && list.get(0).isEmpty()) {
	        	return emptyList;
	        }
			return list;
		} catch(Exception e) { return emptyList; } 
    }
    public Handler getViewHandler() { return viewHandler; }
    public float getViewMaxHeight() { return viewMaxHeight; }
    public float getViewMaxWidth() { return viewMaxWidth; }
    public FileType getViewType() { return viewType; }
    public List<String> getZipList() {
		try {
        	// Built from the renderer's EPUB paths, filtered the same way as the table of contents
        	// lists.
        	List<String> list = ImageStorage.getRenderer().getEpubPaths(this.getContext());
	        if(list == null) { return emptyList; }
	        if(list.size() > 0 && list.get(0).isEmpty()) { return emptyList; }			
            return list;
		} catch(Exception e) { return emptyList; } 
    }
    public List<String> getZipListLast() {
		try {
        	List<String> list = ImageStorage.getRenderer().getEpubPaths(this.getContext());
	        if(list == null) { return emptyList; }
	        if(list.size() > 0 && list.get(0).isEmpty()) { return emptyList; }
			return list;
		} catch(Exception e) { return emptyList; } 
    }
    
    /** 자기 자신을 반환 */
    public ReaderView getView() { return this; }

	// Setter
	public void setAutoScrollType(ScrollUnit pageType) {
		// Any running scroll is always stopped first; the new mode is only recorded, not started.
		stopAutoScroll();
		if(autoScrollTypeOld == pageType) { return; }
		autoScrollTypeOld = pageType;		
	}
    public void setFileName(String fileName) { this.fileName = fileName; }
	public void setFileNameOld(String fileNameOld) { this.fileNameOld = fileNameOld; }
	protected void setFingerCount(MotionEvent event) {
		// Keeps the maximum, e.g. 1, then 2, then 3 pointers leave 3 even after one finger lifts,
		// until resetFingerCount.
		if(fingerCount < event.getPointerCount()) {
    	    fingerCount = event.getPointerCount();
        }
	}
	public void setLoading(boolean loading) { this.loading = loading; }
	public void setOnColorChange(ColorChangeListener listener) { this.colorChangeListener = listener; }
    public void setOnFileOpen(FileOpenListener listener) { this.fileOpenListener = listener; }
    public void setOnTouchUpdate(Task2 listener) { this.touchUpdateListener = listener; }
	public void setOnTouchUser(TouchListener listener) { this.touchListener = listener; }
    public void setRootActivity(AppCompatActivity rootActivity) { 
	    this.rootActivity = rootActivity; 
        // The document loader is created when the activity is attached, and only once.
        initAppFile();        
    }
    public void setRootHandler(Handler rootHandler) { this.rootHandler = rootHandler; }
    public void setSkip(boolean skip) { this.skip = skip; }
    public void setViewHandler(Handler handler) { this.viewHandler = handler; }
    public void setViewMaxHeight(float viewMaxHeight) { this.viewMaxHeight = viewMaxHeight; }
    public void setViewMaxWidth(float viewMaxWidth) { this.viewMaxWidth = viewMaxWidth; }

}
