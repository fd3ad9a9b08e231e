package com.alvario.easyview.ezview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.BookNavigator;
import app.catalog.FileEntry;
import app.catalog.FileType;
import app.image.CacheTuner;
import app.image.CropType;
import app.image.GrayscaleTransform;
import app.image.ImageCrop;
import app.image.RotateTransform;

import com.alvario.easyview.dialog.SaveImageDialog;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ImageStorage;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The image page view: opens a picture, an archive entry, a TIFF or PDF page through PageLoader,
 * decodes it off the UI thread with Glide and the app.image transforms (crop and split, rotation,
 * grey), and shows it with the colour effects the options ask for.
 */
public class TEzViewImage extends ReaderView {
    /** The page file a loader holds and how it is shown. */
    public static class PageState {
        private String path = "";
        private boolean shown = false;

        public void clearPath() {
            path = "";
            shown = false;
        }

        public void setPathAndResetMode(String value) {
            path = value == null ? "" : value;
            shown = false;
        }
    }

    /** Set by the viewer when it comes back to the screen. */
    public boolean resumed = false;
    /** A row of the webtoon list, not the single page view. */
    public boolean inList = false;
    /** Shown alone (not in the list). */
    public boolean standalone = true;
    /** The page this view shows, and how many there are. */
    public int pageIndex = 0;
    public int pageCount = 1;

    private final PageLoader loader = new PageLoader();
    private final ViewSettings option = new ViewSettings();
    /** The entries of the pages the renderer listed for the file shown (openPage's part list). */
    private final List<String> pages = new ArrayList<>();
    private Bitmap decoded = null;
    private GifDrawable animation = null;
    private String loadedName = "";
    private volatile boolean cancelled = false;
    private int updateCount = 0;
    private boolean redrawPending = false;
    private boolean twoPage = false;
    private boolean viewDirect = false;
    private boolean stretch = false;
    private boolean cutSpace = false;
    private boolean aniGif = true;
    private boolean shuffle = false;
    private boolean invert, gray, sepia, sharp, bold, boldMore, dark, darkMore, gamma;
    private int cutLeft = 0, cutRight = 0, cutCenter = 50;
    private int marginWidth = 0, marginTop = 0, marginBottom = 0;
    private int rotateAngle = 0;
    private int splitPage = 0;
    private int backColorMode = 0;
    private float savedZoom = 1f;

    public TEzViewImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewType = FileType.IMAGE;
        option.direction = PageFitMode.NONE;
    }

    // ---- loading ------------------------------------------------------------------------------

    /** Asks the viewer to open name at page (message 2028), as every open of this view goes. */
    public void loadFileSafe(String name, int page, int split) {
        splitPage = Math.max(0, split);
        // The image quality option sets the size above which pages are halved (ImageCrop).
        CacheTuner.setLevel(this, AppSettings.getQuality());
        openFileAt(name, page, split);
    }

    /** The same open, with the page read again even when the file is the one shown. */
    public void reloadFile(String name, int page, int split) {
        DocumentLoader.setForceReload(true);
        loadFileSafe(name, page, split);
    }

    /** Opens name in two-page mode. */
    public void openFileAsTwoPage(String name) {
        twoPage = true;
        loadFileSafe(name, getPage(), 0);
    }

    /** In two-page mode, the page after the shown one opens beside a blank. */
    public void loadNextTwoPageBlank() {
        loadFileSafe(getFileName(), Math.min(getPage() + 1, getPageMax() - 1), 0);
    }

    public void cancelLoad() {
        cancelled = true;
    }

    /**
     * Off the UI thread: finds the page file (archive entry, folder image, TIFF or PDF page) and
     * decodes it as it will be shown. False when nothing could be opened.
     */
    public boolean loadFileInternal(String name, int page, int window) {
        cancelled = false;
        setLoading(true);
        try {
            AppCompatActivity activity = getRootActivity();
            List<String> parts = new ArrayList<>();
            FileEntry anchor = new FileEntry();
            if (!loader.openPage(activity, parts, anchor, name, page, window)) return false;
            String imagePath = loader.getCurrentName();
            // A page inside an archive (or a PDF/TIFF page) is the renderer's cached copy of it.
            if (FileType.detectType(imagePath) != FileType.IMAGE || !new File(imagePath).isFile()) {
                BookNavigator renderer = ImageStorage.getRenderer();
                synchronized (renderer) {
                    imagePath = renderer.formatPage(activity, renderer.getCurrentPage(), "/", true);
                }
            }
            Bitmap bitmap = decode(imagePath);
            animation = aniGif && imagePath.toLowerCase(java.util.Locale.ROOT).endsWith(".gif") ? decodeAnimation(imagePath) : null;
            if (cancelled) return false;
            if (bitmap == null) {
                // Not a picture (a damaged archive or page): the viewer shows the open error.
                ImageStorage.getSettings().setErrorCode(-15);
                return false;
            }
            pages.clear();
            pages.addAll(parts);
            loadedName = loader.getCurrentPath();
            // The document's own pages; a folder of one-page pictures pages by file (openAdjacentFile).
            pageIndex = loader.getCurrentPage();
            pageCount = Math.max(1, loader.countPages());
            decoded = besideNextPage(bitmap);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** On the UI thread: shows the page that loadFileInternal decoded. */
    public void loadFileCore(String name, int page, int window) {
        if (decoded == null || cancelled) return;
        setFileName(loadedName.isEmpty() ? name : loadedName);
        if (animation != null) {
            setImageDrawable(animation);
            animation.start();
        } else {
            setImageBitmap(decoded);
        }
        applyEffects();
    }

    /** An animated GIF's frames, played while animation is on; null for a still picture. */
    private GifDrawable decodeAnimation(String path) {
        try {
            GifDrawable gif = Glide.with(getContext().getApplicationContext()).asGif().load(new File(path)).submit().get();
            return gif.getFrameCount() > 1 ? gif : null;
        } catch (Exception e) {
            return null;
        }
    }

    private boolean showsTwoPages() {
        return twoPage || option.direction == PageFitMode.TWO_PAGE;
    }

    /** In two-page view the next page is drawn beside the shown one, on its left when reading right to left. */
    private Bitmap besideNextPage(Bitmap first) {
        if (!showsTwoPages() || pages.size() != pageCount || pageIndex + 1 >= pageCount) return first;
        Bitmap second = decode(pagePicture(pages.get(pageIndex + 1)));
        // The renderer goes back to the shown page, which its lists and index describe.
        pagePicture(pages.get(pageIndex));
        if (second == null) return first;
        Bitmap left = viewDirect ? second : first;
        Bitmap right = viewDirect ? first : second;
        Bitmap both = Bitmap.createBitmap(left.getWidth() + right.getWidth(), Math.max(left.getHeight(), right.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(both);
        canvas.drawBitmap(left, 0, 0, null);
        canvas.drawBitmap(right, left.getWidth(), 0, null);
        return both;
    }

    /** A list row loads its own page: decoded off the UI thread, shown when it is ready. */
    public void gestureDetector(String path) {
        setFileName(path);
        AppSettings.runAsync(() -> {
            Bitmap bitmap = decode(pagePicture(path));
            if (bitmap != null) post(() -> {
                if (!path.equals(getFileName())) return;
                setImageBitmap(bitmap);
                applyEffects();
            });
        });
    }

    /** The picture of an entry: the file itself, or the renderer's cached copy of a page inside a container. */
    private String pagePicture(String path) {
        FileEntry entry = FileEntry.parse(path);
        String file = entry == null ? path : entry.getRootPart();
        if (entry == null || entry.partCount() <= 1) return file;
        BookNavigator renderer = ImageStorage.getRenderer();
        synchronized (renderer) {
            if (!renderer.loadBook(getContext(), path, entry.getStartPage())) return "";
            return renderer.formatPage(getContext(), renderer.getCurrentPage(), "/", true);
        }
    }

    @Override
    public void onFileLoaded() {
        super.onFileLoaded();
    }

    private Bitmap decode(String path) {
        if (path == null || path.isEmpty() || !new File(path).isFile()) return null;
        int width = getWidth() > 0 ? getWidth() : 1080;
        int height = getHeight() > 0 ? getHeight() : 1920;
        List<Transformation<Bitmap>> steps = new ArrayList<>();
        steps.add(new ImageCrop(width, height, cropType(), viewDirect, splitPage, 2, cutLeft, cutRight, cutCenter, cutSpace ? 1 : 0));
        if (rotateAngle != 0) steps.add(new RotateTransform(rotateAngle));
        if (gray) steps.add(new GrayscaleTransform(true));
        try {
            return Glide.with(getContext().getApplicationContext()).asBitmap().load(new File(path))
                    .transform(new MultiTransformation<>(steps)).submit().get();
        } catch (Exception e) {
            return null;
        }
    }

    private CropType cropType() {
        switch (option.direction) {
            case AUTO: return CropType.AUTO;
            case HALF: return CropType.HALF;
            case FIT_WIDTH: return CropType.FIT_WIDTH;
            case FIT_HEIGHT: return CropType.FIT_HEIGHT;
            case AUTO_ROTATE_LEFT: return CropType.AUTO_ROTATE_LEFT;
            case AUTO_ROTATE_RIGHT: return CropType.AUTO_ROTATE_RIGHT;
            default: return CropType.NONE;
        }
    }

    // ---- pages --------------------------------------------------------------------------------

    public int getPage() {
        return pageIndex;
    }

    public int getPageMax() {
        return Math.max(1, pageCount);
    }

    /** The page shown holds a folder of pictures rather than one container. */
    public boolean hasFileList() {
        FileEntry entry = FileEntry.parse(getFileName());
        return entry != null && entry.getPart(1).isEmpty() && FileType.detectTypeTiffAsImage(entry.getRootPart()) == FileType.IMAGE;
    }

    public int getSplitPage() {
        return splitPage;
    }

    /** Opens the page (0 to getPageMax() - 1) of the file shown. */
    public void setPage(int page) {
        showPage(page, 0);
    }

    private void showPage(int page, int split) {
        page = Math.max(0, Math.min(page, getPageMax() - 1));
        String entry = pageEntry(page);
        if (!entry.isEmpty()) loadFileSafe(entry, page, split);
    }

    /**
     * The entry of a page of the file shown: the entry names its page by its last part, so another
     * page opens by its own entry (a TIFF or PDF page by its index, which the renderer resolves).
     */
    private String pageEntry(int page) {
        if (pages.size() == getPageMax()) return pages.get(page);
        FileEntry entry = FileEntry.parse(getFileName());
        if (entry == null) return "";
        entry.setStartPage(page);
        if (entry.partCount() > 1) entry.setPart(entry.partCount() - 1, String.valueOf(page));
        return entry.toString();
    }

    /**
     * The next or previous page (two in two-page mode); a spread split in halves shows its second
     * half before the next page. Past either end, the next or previous file.
     */
    public boolean movePage(boolean next) {
        boolean halves = option.direction == PageFitMode.HALF;
        int half = splitPage + (next ? 1 : -1);
        if (halves && (half == 0 || half == 1)) {
            loadFileSafe(getFileName(), getPage(), half);
            return true;
        }
        int step = showsTwoPages() ? 2 : 1;
        int page = getPage() + (next ? step : -step);
        if (page < 0 || page >= getPageMax()) {
            openAdjacentFile(next);
            return false;
        }
        showPage(page, halves && !next ? 1 : 0);
        return true;
    }

    /** The file beside the shown one in its folder. */
    public void openAdjacentFile(boolean next) {
        String file = next ? AppSettings.findNextEntry(getContext(), getFileName(), shuffle) : AppSettings.findPrevEntry(getContext(), getFileName(), shuffle);
        if (file.isEmpty()) {
            sendRootMessage(next ? 2101 : 2100);
            return;
        }
        loadFileSafe(file, -1, 0);
    }

    // ---- touch --------------------------------------------------------------------------------

    private final GestureDetector taps = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return onTap(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return touchListener != null && touchListener.onTouch(e, resolveTouchAction(viewType, GestureType.DOUBLE_TAP, e));
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (touchListener != null) touchListener.onLongTouch(e, resolveTouchAction(viewType, GestureType.LONG_PRESS, e));
        }
    });

    /** Taps turn pages by the image page-move setting's zones; two or three fingers zoom (pinch). */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            resetFingerCount();
            multiTouch = false;
        }
        setFingerCount(event);
        int action = event.getActionMasked();
        if (handleMultiTouch(event, action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP)) return true;
        return taps.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /** As the text view does: mirrored when pages swap in right-to-left reading. */
    private boolean onTap(MotionEvent e) {
        if (isLoading() || multiTouch) return true;
        ScrollMode mode = ScrollMode.fromValue(AppSettings.getImagePageMove());
        boolean mirror = AppSettings.isSwapEnabled() && viewDirect;
        if (mode == ScrollMode.USER_TOUCH) {
            MenuAction hit = resolveTouchAction(viewType, GestureType.SINGLE_TAP, e);
            if (mirror && hit == MenuAction.PAGE_PREV) hit = MenuAction.PAGE_NEXT;
            else if (mirror && hit == MenuAction.PAGE_NEXT) hit = MenuAction.PAGE_PREV;
            return touchListener != null && touchListener.onAction(hit);
        }
        if (mode == ScrollMode.NEXT_PAGE) {
            movePage(true);
            return true;
        }
        boolean vertical = mode == ScrollMode.TOP_BOTTOM || mode == ScrollMode.TOP_BOTTOM_REVERSE;
        boolean reverse = (mode == ScrollMode.TOP_BOTTOM_REVERSE || mode == ScrollMode.LEFT_RIGHT_REVERSE) != mirror;
        if (!vertical && mode != ScrollMode.LEFT_RIGHT && mode != ScrollMode.LEFT_RIGHT_REVERSE) return true;
        boolean back = vertical ? isTopZone(e) : isLeftZone(e);
        boolean ahead = vertical ? isBottomZone(e) : isRightZone(e);
        // A tap between the two zones is not a page turn.
        if (!back && !ahead) return false;
        movePage(ahead != reverse);
        return true;
    }

    @Override
    protected void zoomIn(float scaleFactor) {
        zoomBy(scaleFactor);
    }

    @Override
    protected void zoomOut(float scaleFactor) {
        zoomBy(scaleFactor);
    }

    /** The page is drawn scaled by 1 to 4 times. */
    private void zoomBy(float scaleFactor) {
        float scale = Math.max(1f, Math.min(4f, getScaleX() * scaleFactor));
        setScaleX(scale);
        setScaleY(scale);
    }

    // ---- options ------------------------------------------------------------------------------

    public void beginUpdate() {
        updateCount++;
    }

    public void endUpdate() {
        if (updateCount > 0) updateCount--;
        if (updateCount == 0) applyEffects();
        if (updateCount == 0 && redrawPending) showAgain();
    }

    /** A page already shown is decoded again in the changed options, once an update batch ends. */
    private void showAgain() {
        redrawPending = updateCount > 0;
        if (redrawPending || decoded == null || getFileName().isEmpty()) return;
        reloadFile(getFileName(), getPage(), splitPage);
    }

    public void resetUpdateCount() {
        updateCount = 0;
    }

    public ViewSettings getOption() {
        return option;
    }

    public PageFitMode getSplitMode() {
        return option.direction;
    }

    public void setSplitMode(PageFitMode mode) {
        option.direction = mode == null ? PageFitMode.NONE : mode;
        showAgain();
    }

    public void setTwoPageMode(boolean on) {
        twoPage = on;
        showAgain();
    }

    public void setViewDirect(boolean rightToLeft) {
        viewDirect = rightToLeft;
        showAgain();
    }

    public void setStretch(boolean on) {
        stretch = on;
        setScaleType(on ? ScaleType.FIT_XY : ScaleType.FIT_CENTER);
    }

    public void setCutLeft(int percent) {
        cutLeft = percent;
        showAgain();
    }

    public void setCutRight(int percent) {
        cutRight = percent;
        showAgain();
    }

    public void setCutCenter(int percent) {
        cutCenter = percent;
        showAgain();
    }

    /** True when the change needs the page decoded again. */
    public boolean setCutSpaceEnabled(boolean on) {
        boolean changed = cutSpace != on;
        cutSpace = on;
        return changed;
    }

    public void setMarginWidth(int margin) {
        marginWidth = margin;
        setPadding(marginWidth, marginTop, marginWidth, marginBottom);
    }

    public void setMarginTopBottom(int top, int bottom) {
        marginTop = top;
        marginBottom = bottom;
        setPadding(marginWidth, marginTop, marginWidth, marginBottom);
    }

    public void setViewRotateAngle(int degrees) {
        rotateAngle = degrees;
        showAgain();
    }

    /** The touch zones are parts of the view's size. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clientWidth = w;
        clientHeight = h;
    }

    /** A new display size lays the page out again. */
    public void onDisplayResize(int widthDp, int heightDp) {
        requestLayout();
    }

    public void reflowEdges(boolean redraw) {
        setPadding(marginWidth, marginTop, marginWidth, marginBottom);
        if (redraw) invalidate();
    }

    public void saveCurrentZoomState() {
        savedZoom = getScaleX();
    }

    // ---- effects ------------------------------------------------------------------------------

    public void setViewEffect_Invert(boolean on) {
        invert = on;
        applyEffects();
    }

    public void setViewEffect_Gray(boolean on) {
        gray = on;
        showAgain();
    }

    public void setViewEffect_Sepia(boolean on) {
        sepia = on;
        applyEffects();
    }

    public void setViewEffect_Sharp(boolean on) {
        sharp = on;
        applyEffects();
    }

    public void setViewEffect_Bold(boolean on) {
        bold = on;
        applyEffects();
    }

    public void setViewEffect_BoldMore(boolean on) {
        boldMore = on;
        applyEffects();
    }

    public void setViewEffect_Dark(boolean on) {
        dark = on;
        applyEffects();
    }

    public void setViewEffect_DarkMore(boolean on) {
        darkMore = on;
        applyEffects();
    }

    public void setViewEffect_Gamma(boolean on) {
        gamma = on;
        applyEffects();
    }


    /** The effects take the saved options again. */
    public void resetViewEffects() {
        invert = AppSettings.isInvert();
        gray = AppSettings.isGray();
        sepia = AppSettings.isSepia();
        sharp = AppSettings.isSharp();
        bold = AppSettings.isBold();
        boldMore = AppSettings.isBoldMore();
        dark = AppSettings.isDark();
        darkMore = AppSettings.isDarkMore();
        gamma = AppSettings.isGamma();
    }

    public void clearEffectState() {
        boolean wasGray = gray;
        invert = gray = sepia = sharp = bold = boldMore = dark = darkMore = gamma = false;
        applyEffects();
        if (wasGray) showAgain();
    }

    /** The colour effects, as one colour matrix over the shown page (grey is decoded in). */
    private void applyEffects() {
        ColorMatrix matrix = new ColorMatrix();
        if (sepia) {
            ColorMatrix tone = new ColorMatrix();
            tone.setSaturation(0);
            ColorMatrix warm = new ColorMatrix();
            warm.setScale(1f, 0.95f, 0.82f, 1f);
            tone.postConcat(warm);
            matrix.postConcat(tone);
        }
        if (invert) matrix.postConcat(new ColorMatrix(new float[] {-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0}));
        float contrast = (sharp ? 1.2f : 1f) * (bold ? 1.15f : 1f) * (boldMore ? 1.3f : 1f);
        float light = (dark ? 0.8f : 1f) * (darkMore ? 0.6f : 1f) * (gamma ? 1.15f : 1f);
        float scale = contrast * light;
        float shift = (1 - contrast) * 128 * light;
        matrix.postConcat(new ColorMatrix(new float[] {scale, 0, 0, 0, shift, 0, scale, 0, 0, shift, 0, 0, scale, 0, shift, 0, 0, 0, 1, 0}));
        setColorFilter(new ColorMatrixColorFilter(matrix));
        invalidate();
    }

    // ---- colour, animation, slideshow ---------------------------------------------------------

    public void setBackColor(String color) {
        backColor = color == null || color.isEmpty() ? (backColorMode == 3 ? "#FFFFFFFF" : "#FF000000") : color;
        refreshBackColor();
    }

    /** 0 and 1 take the colour from the page, 2 black, 3 white (arrBackColor). */
    public void setBackColorMode(int mode) {
        backColorMode = mode;
        if (mode == 2) backColor = "#FF000000";
        else if (mode == 3) backColor = "#FFFFFFFF";
        refreshBackColor();
    }

    public void refreshBackColor() {
        if (backColorMode < 2 && getDrawable() != null && decoded != null) {
            backColor = String.format("#%08X", decoded.getPixel(0, 0));
        }
        setBackgroundColor(Color.parseColor(backColor));
        if (colorChangeListener != null) colorChangeListener.onColorChanged(backColor);
    }

    public void setAniGif(boolean on) {
        aniGif = on;
    }

    public boolean isAnimationEnabled() {
        return aniGif;
    }

    public void startAnimation() {
        Drawable drawable = getDrawable();
        if (aniGif && drawable instanceof Animatable) ((Animatable) drawable).start();
    }

    public void stopAnimation() {
        Drawable drawable = getDrawable();
        if (drawable instanceof Animatable) ((Animatable) drawable).stop();
    }

    public void setShuffle(boolean on) {
        shuffle = on;
    }

    public int getAutoScrollTime() {
        return autoScrollDelay;
    }

    public void setAutoScrollTime(int millis) {
        autoScrollDelay = millis;
    }

    /**
     * Writes the pages as JPEG pictures beside the file (name_1.jpg, ...), or as one zip of them
     * (name_pages.zip); high quality keeps JPEG at 100 instead of 80.
     */
    private boolean savePages(String path, List<String> chosen, boolean zip, boolean high) {
        FileEntry entry = FileEntry.parse(path);
        if (entry == null) return false;
        File file = new File(entry.getRootPart());
        String base = AppUtils.getBaseName(file.getName());
        try (java.util.zip.ZipOutputStream archive = zip ? new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(file.getParentFile(), base + "_pages.zip"))) : null) {
            for (int i = 0; i < chosen.size(); i++) {
                Bitmap page = chosen.size() == 1 && decoded != null ? decoded : BitmapFactory.decodeFile(pagePicture(chosen.get(i)));
                if (page == null) return false;
                String name = base + "_" + (chosen.size() == 1 ? getPage() + 1 : i + 1) + ".jpg";
                java.io.OutputStream out = zip ? archive : new java.io.FileOutputStream(new File(file.getParentFile(), name));
                if (zip) archive.putNextEntry(new java.util.zip.ZipEntry(name));
                page.compress(Bitmap.CompressFormat.JPEG, high ? 100 : 80, out);
                if (zip) archive.closeEntry();
                else out.close();
            }
            // The renderer goes back to the shown page.
            if (chosen.size() > 1) pagePicture(getFileName());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Saves the page (or all pages) of a PDF or TIFF as pictures, in the dialog's choices. */
    public void openPdfOrTiffDialog(String path) {
        new SaveImageDialog(getRootActivity(), new SaveImageDialog.SaveImageListener() {
            @Override
            public void onSave(SaveImageDialog dialog, PageRange pageRange, ArchiveType saveFormat, RenderQuality imageStyle) {
                List<String> chosen = new ArrayList<>();
                for (int i = 0; pageRange == PageRange.PAGE_ALL && i < getPageMax(); i++) chosen.add(pageEntry(i));
                if (chosen.isEmpty()) chosen.add(path);
                AppSettings.runAsync(() -> sendRootMessage(savePages(path, chosen, saveFormat == ArchiveType.ZIP, imageStyle == RenderQuality.HIGH) ? 2120 : 2121));
            }

            @Override
            public void onCancel(SaveImageDialog dialog) {
            }
        }).show();
    }
}
