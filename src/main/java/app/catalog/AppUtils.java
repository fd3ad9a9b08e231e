/*
 * Static helpers shared across the app for storage path resolution, cache cleanup, file and stream
 * I/O, character classification, color math, sorting of path lists, and window, system-bar and
 * cutout control for an Activity. Several groups share mutable static state. The storage root
 * fields are filled lazily by resolveStoragePath, getExternalSdPath and getUsbPath, then reused by
 * toShortPath and isPathUnder. insetsRect, immersiveMode and navBarHidden are written by
 * setFullscreen and the immersive-mode helpers and read by the inset and cutout queries. zipFile
 * is opened by openZipFile, fed by addToZip and dropped by closeZip, and toast is replaced by
 * showToastMessage and cleared by cancelToast. Many methods catch every exception and return a
 * neutral value such as false, 0, "" or null, so callers must check results rather than wait for
 * exceptions.
 */
package app.catalog;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.charset.KoreanTextDecoder;
import app.charset.TextEncoding;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.ezlib.text.HtmlToText;
import com.alvario.ezlib.text.InlineTokenType;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.ZipFile;

public final class AppUtils
{
    /**
     * The single toast currently on screen. showToastMessage cancels it before creating a new one,
     * so messages replace each other instead of queueing. cancelToast and several failure paths
     * reset it to null.
     */
    private static Toast toast = null;

    private static final byte[] charTable = new byte[]{
            (byte) '!', (byte)'@', (byte)'#', (byte)'$', (byte)';',
            (byte)'^', (byte)'&', (byte)'*', (byte)'(', (byte)')', (byte)'-', (byte)'=', (byte)'+',
            (byte)'~','0','1','2','3','4','5','6','7','8','9',
            'a','b','c','d','e','f','g','h','i','j','k','l','m',
            'n','o','p','q','r','s','t','u','v','w','x','y','z',
            'A','B','C','D','E','F','G','H','I','J','K','L','M',
            'N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};

    /**
     * Alphabet used by urlEncode and decodeText: each input byte becomes two entries of this
     * table, and indexInTable maps an entry back to its position. The table length sets the radix
     * of that two-digit form, so changing its order or length makes strings encoded earlier decode
     * to different bytes.
     */
    private static final byte[] encodeTable = new byte[]{
            (byte) '!', (byte)'@', (byte)'#', (byte)'$', (byte)';',
            (byte)'^', (byte)'&', (byte)'*', (byte)'(', (byte)')', (byte)'-', (byte)'=', (byte)'+',
            (byte)'~','0','1','2','3','4','5','6','7','8','9',
            'a','b','c','d','e','f','g','h','i','j','k','l','m',
            'n','o','p','q','r','s','t','u','v','w','x','y','z',
            'A','B','C','D','E','F','G','H','I','J','K','L','M',
            'N','O','P','Q','R','S','T','U','V','W','X','Y','Z'};

    /**
     * Shared cutout inset rectangle. updateCutoutRect fills it, setFullscreen zeroes it, and
     * updateCutoutInsets and getInsetsRect return this same instance. Every caller therefore sees
     * later updates, and a change made by one caller is visible to all.
     */
    private static final Rect insetsRect = new Rect();

    private static final KeyValueStore textHelper = new KeyValueStore();

    /**
     * Cached storage roots. An empty value means not yet resolved or not found;
     * resolveStoragePath, getExternalSdPath, getUsbPath and toShortPath fill them on first use and
     * reuse them afterwards, and toShortPath stores them with a trailing slash.
     */
    public static String sdCardPath = "";
    public static String extSdCardPath = "";
    public static String usbPath = "";

    /**
     * Absolute path of one file that deleteOldFiles keeps outside the icon/ subfolder. It is
     * compared case-insensitively, and an empty value disables the exception.
     */
    public static String excludedPath = "";

    /**
     * Cache root set by setCustomDirectory, ending in a slash plus a fixed subfolder. When null,
     * getDirectoryForType falls back to a subfolder of the app cache directory.
     */
    public static String customDirectory = null;

    /**
     * Set by enableImmersiveMode, or by setFullscreen when it keeps the cutout in fullscreen.
     * Reset by each setFullscreen call and read by isImmersiveEnabled.
     */
    private static boolean immersiveMode = false;

    /**
     * The last fullscreenMode passed to setFullscreen. isNavBarHidden returns it, and the
     * navigation bar height queries return 0 while it is false.
     */
    private static boolean navBarHidden = false;
    /**
     * Archive opened by openZipFile and written by addToZip; null while no archive is open.
     */
    private static ZipFile zipFile = null;

    /**
     * Runs deleteOldFiles on the internal cache directory, then on the external one, and returns
     * the total bytes deleted rather than the current size. Each directory has its own try, so a
     * missing external cache still lets the internal total through: getExternalCacheDir can return
     * null, and then getAbsolutePath throws.
     */
    public static long getCacheSize(Context context, long maxTotalSize, long maxFTPSize, boolean deleteAll)
    {
        long total = 0;
        try
        {
            total += getDirSize(context, addTrailingSlash(context.getCacheDir().getAbsolutePath()), maxTotalSize, maxFTPSize, deleteAll);
        }
        catch (Exception e)
        {
            // ignore
        }
        try
        {
            File tempCacheDir = context.getExternalCacheDir();
            total += getDirSize(context, addTrailingSlash(tempCacheDir.getAbsolutePath()), maxTotalSize, maxFTPSize, deleteAll);
        }
        catch (Exception e)
        {
            // ignore
        }

        return total;
    }

    /**
     * Returns the last character as a one-character string, or "" for an empty input. The slash
     * helpers use it to test for a trailing '/'; callers pass a non-null string.
     */
    public static String lastChar(String input)
    {
        String res;
        int len;

        res = "";
        len = input.length();
        if (len > 0)
            res = input.substring(len - 1);

        return res;
    }

    /**
     * Delegates to deleteOldFiles, which deletes files under path by its age rules and returns the
     * bytes it freed. A null or empty path, or any exception, gives 0.
     */
    public static long getDirSize(Context context, String path, long maxTotalSize, long maxFTPSize, boolean deleteAll)
    {
        long size = 0;

        try
        {
            if (path != null && !path.isEmpty())
                size = deleteOldFiles(context, new File(path), maxTotalSize, maxFTPSize, deleteAll);
        }
        catch (Exception e)
        {
            // nothing to do
        }

        return size;
    }

    /**
     * Hex MD5 of the string's default-charset bytes, 32 lowercase hex digits. If the digest cannot
     * be created or memory runs out, the input itself is returned, so callers cannot count on a
     * fixed-length result.
     */
    public static String md5Hex(String message)
    {
        String res;
        byte[] hash;

        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(message.getBytes());
            hash = md.digest();
            StringBuilder hex = new StringBuilder();
            // For byte 0x0A: (0x0A & 0xFF) + 0x100 = 0x10A prints as "10a", and substring(1) keeps
            // "0a". The mask stops a negative byte such as 0xF0 from printing as a negative
            // number.
            for (byte aHash : hash)
            {
                // two hex digits per byte, zero padded
                hex.append(Integer.toString((aHash & 0xFF) + 0x100, 16).substring(1));
            }

            res = hex.toString();
        }
        catch (OutOfMemoryError | Exception e)
        {
            // ignore
            res = message;
        }

        return res;
    }

    /**
     * Rewrites text into temp as plain lines. It drops carriage returns, shortens runs of spaces,
     * skips inline markers found by HtmlToText.getMarkerType, and turns quote characters into
     * spaces. It then turns each remaining double space into a newline and collapses doubled
     * newlines. text is edited in place before the copy and temp is cleared first, so both buffers
     * are caller-owned scratch space for the call. Null or empty text, a null temp, or any
     * exception gives "".
     */
    public static String normalizeText(CharBuffer temp, CharBuffer text)
    {
        String res;
        int i, len;
        InlineTokenType tokenType;

        try
        {
            if (text != null && text.getLength() > 0)
            {
                if (temp == null)
                    res = "";
                else
                {
                    temp.clear();
                    text.removeChar(0, '\r', false);
                    text.replaceAllStr(0, "  ", " ", false);
                    text.replaceAllStr(0, "  ", " ", false);
                    len = text.getLength();
                    i = 0;
                    // len is read only after the clean-up above, because those replacements
                    // shorten text.
                    while (i < len)
                    {
                        tokenType = HtmlToText.getMarkerType(text.chars, i);
                        // When getMarkerType reports a marker at i, i advances by 7, so every
                        // marker recognised there is taken to be exactly seven chars long. No
                        // marker char reaches temp.
                        if (tokenType != InlineTokenType.NONE)
                        {
                            // skip the inline marker
                            i += 7;
                            continue;
                        }
                        // Quotes become spaces rather than being dropped, so the words on either
                        // side stay apart.
                        if (isQuoteChar(text.chars[i]))
                            temp.appendChar(' ');
                        else
                            temp.appendChar(text.chars[i]);
                        i++;
                    }
                    // After the copy, a pair of spaces left in the text marks a break and becomes
                    // a newline. The following replacement collapses doubled newlines so that
                    // breaks do not stack into blank lines.
                    temp.replaceAllStr(0, "  ", "\n", false);
                    temp.replaceAllStr(0, "\n\n", "\n", false);

                    res = temp.asString();
                }
            }
            else
                res = "";
        }
        catch (Exception e)
        {
            // nothing to do
            res = "";
        }

        return res;
    }

    /**
     * Wraps getFolderSize. It deletes .txt and .ezimg files, plus subfolders left empty, below
     * directoryPath and returns the bytes removed.
     */
    @SuppressWarnings("SameParameterValue")
    public static long getPathSize(Context context, String directoryPath)
    {
        File dir = new File(directoryPath);
        return getFolderSize(context, dir);
    }

    /**
     * Height in pixels of the navigation bar. The result is 0 unless the last setFullscreen call
     * requested fullscreen, and also 0 when hasNavigationBar finds no bar. The height comes from
     * the platform dimension resource. On API 30+, a display wider than 1.2 times its height
     * zeroes it: 2400x1080 gives 0 because 2400 > 1296, while 1080x2400 keeps the resource value.
     */
    public static int getNavigationBarHeight(Activity activity)
    {
        int height;
        Display display;
        Point size;
        int x, y;
        Resources resources;

        if (activity == null)
            height = 0;
        else
        {
            try
            {
                if (!isNavBarHidden(activity))
                    height = 0;
                else if (!hasNavigationBar(activity))
                    height = 0;
                else
                {
                    height = 0;
                    try
                    {
                        resources = activity.getResources();
                        // The dimension is looked up by name in the android package. getIdentifier
                        // returns 0 when the resource is absent, and the height then stays 0.
                        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                        if (resourceId > 0)
                            height = resources.getDimensionPixelSize(resourceId);
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    {
                        try
                        {
                            size = new Point();
                            display = activity.getDisplay();
                            display.getSize(size);
                            x = size.x;
                            y = size.y;
                            if (x > 0 && y > 0)
                            {
                                // The 1.2 factor keeps near-square displays, for example 1200x1100
                                // (1200 < 1320), from being treated as landscape.
                                if (x > y * 1.2)
                                    height = 0;
                            }
                        }
                        catch (Exception e)
                        {
                            // ignore
                        }
                    }
                }
            }
            catch (Exception e)
            {
                height = 0;
            }
        }

        return height;
    }

    /**
     * Decides whether an on-screen navigation bar exists. On emulators the answer is always true.
     * Otherwise it uses the platform's config_showNavigationBar boolean when that resource exists,
     * and failing that reports true when the device lacks a hardware Back or Home key. A null
     * context or any exception gives false.
     */
    public static boolean hasNavigationBar(Context context)
    {
        boolean result;
        Resources resources;
        boolean hasBackKey, hasHomeKey;

        result = false;
        if (context == null)
            result = false;
        else
        {
            try
            {
                if (isEmulator())
                    result = true;
                else
                {
                    // check config
                    resources = context.getResources();
                    int resource_id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
                    if (resource_id > 0)
                        result = resources.getBoolean(resource_id);
                    else
                    {
                        // check key
                        hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
                        hasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
                        // A device missing either hardware key is treated as relying on on-screen
                        // keys.
                        if (!hasBackKey || !hasHomeKey)
                            result = true;
                        else
                            result = false;
                    }

                }
            }
            catch (Exception e)
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * Scans backwards from the end of text over whitespace and symbol or punctuation chars,
     * stopping at the first other char, and counts groups of marks. Adjacent marks count once, and
     * whitespace between marks starts a new group. With no marks, more than two trailing
     * whitespace chars count as one break. Example: for "word. ." the scan counts '.' as 1, resets
     * on ' ', counts the second '.' as 2 and stops at 'd', giving 2. "word   " gives 1.
     */
    public static int countTrailingLineBreaks(CharBuffer text)
    {
        int res;
        boolean markFound;
        int i;
        boolean isWhiteSpace;
        int lineBreaks, spaces;

        res = 0;

        try
        {
            if (text != null && text.getLength() > 0)
            {
                lineBreaks = 0;
                spaces = 0;
                markFound = false;
                for (i = text.getLength() - 1; i >= 0; i--)
                {
                    isWhiteSpace = isWhitespaceChar(text.chars[i]);
                    if (isWhiteSpace)
                    {
                        markFound = false;
                        spaces++;
                    }
                    else if (isSymbolChar(text.chars[i]) || isSentenceSeparator(text.chars[i]))
                    {
                        // A run of marks such as "..." counts as a single break. spaces is reset,
                        // so only whitespace after the last mark could matter.
                        if (markFound)
                        {
                            spaces = 0;
                            continue;
                        }
                        markFound = true;
                        lineBreaks++;
                        spaces = 0;
                    }
                    else
                        break;
                }
                if (lineBreaks > 0)
                    res = lineBreaks;
                else if (spaces > 2)
                    res = 1;
            }
        }
        catch (Exception e)
        {
            // ignore
        }

        return res;
    }

    /**
     * Compares the whole pattern with source from startPos, never reading at or past stopPos. With
     * ignoreCase, ASCII a–z on both sides is upper-cased. The result is 0 on a match, otherwise a
     * char difference or -1, as described for compareCharArrays.
     */
    public static int compareCharRange(char[] source, int startPos, @SuppressWarnings("SameParameterValue") int stopPos, char[] pattern, boolean ignoreCase)
    {
        return compareCharArrays(source, startPos, stopPos, pattern, -1, ignoreCase);
    }

    /**
     * Delegates to getBottomInsetHeight with the hidden-state check kept, so the result is 0
     * unless fullscreen was requested through setFullscreen.
     */
    public static int getNavBarHeight(Activity activity, boolean mustCheckNavbarHidden)
    {
        return getBottomInsetHeight(activity, true, false);
    }

    /**
     * Returns true when setEnabled ran without throwing, and false for a null view. It does not
     * report whether the enabled state actually changed.
     */
    public static boolean setViewEnabled(View view, boolean isEnabled)
    {
        boolean res;

        if (view == null)
            res = false;
        else
        {
            try
            {
                view.setEnabled(isEnabled);
                res = true;
            }
            catch (Exception e)
            {
                // ignore
                res = false;
            }
        }

        return res;
    }

    /**
     * Case-sensitive variant of compareCharRange that checks at most charCount chars. A negative
     * charCount means the whole pattern, and 0 returns -1.
     */
    public static int compareCharRangeN(char[] source, int startPos, @SuppressWarnings("SameParameterValue") int stopPos, char[] pattern, int charCount)
    {
        return compareCharArrays(source, startPos, stopPos, pattern, charCount, false);
    }

    /**
     * Same computation as getNavigationBarHeight, with two differences. ignoreHiddenState skips
     * the fullscreen check, and the result is also forced to 0 when hasDisplayCutout reports a
     * large gap between the real and usable display size.
     */
    public static int getBottomInsetHeight(Activity activity, boolean includeSystemInset, boolean ignoreHiddenState)
    {
        int res, resourceId;
        Display display;
        Point size;
        int x, y;

        if (activity == null)
            res = 0;
        else
        {
            try
            {
                if (!ignoreHiddenState && !isNavBarHidden(activity))
                    res = 0;
                else if (!hasNavigationBar(activity))
                    res = 0;
                else
                {
                    res = 0;
                    try
                    {
                        Resources resources = activity.getResources();
                        resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                        if (resourceId > 0)
                            res = resources.getDimensionPixelSize(resourceId);
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    {
                        try
                        {
                            size = new Point();
                            display = activity.getDisplay();
                            display.getSize(size);
                            x = size.x;
                            y = size.y;
                            if (x > 0 && y > 0)
                            {
                                if (x > y * 1.2)
                                    res = 0;
                            }
                        }
                        catch (Exception e)
                        {
                            // ignore
                        }
                    }

                    // hasDisplayCutout calls getNavigationBarHeight, which does not call back into
                    // this method, so there is no recursion.
                    if (hasDisplayCutout(activity))
                        res = 0;
                }
            }
            catch (Exception e)
            {
                res = 0;
            }
        }

        return res;
    }

    /**
     * Strict punctuation test. Chars accepted by isSkippableChar are rejected first, which
     * includes letters, digits, space, '.', ',', '?' and '!', and so is whitespace. As a result
     * '.' returns false here; countTrailingLineBreaks still catches it through isSymbolChar.
     */
    public static boolean isSentenceSeparator(char ch)
    {
        return isPunctuationChar(ch, true);
    }

    /**
     * Sets the view to GONE and returns true only when it was VISIBLE before, so callers can tell
     * whether the screen changed. If the old state cannot be read it is assumed INVISIBLE, and the
     * result is false.
     */
    public static boolean hideViewGone(View view)
    {
        boolean res;
        int state;

        if (view == null)
            res = false;
        else
        {
            res = false;
            state = View.INVISIBLE;
            try
            {
                state = view.getVisibility();
            }
            catch (Exception e)
            {
                /* ignore */
            }

            try
            {
                view.setVisibility(View.GONE);
                res = (state == View.VISIBLE);
            }
            catch (Exception e)
            {
                /* ignore */
            }
        }

        return res;
    }

    /**
     * Lexicographic comparison of pattern with source[startIndex..stopIndex), checking at most
     * compareLen chars; a negative compareLen means pattern.length. Returns 0 when all compared
     * chars match, the difference of the first mismatching pair, or -1 when the range runs out or
     * an argument is invalid. Example: source "Hello", range 0..5, pattern "HELP" ignoring case:
     * H, E and L match, then 'L' - 'P' = -4. Because -1 serves both as an ordering result and as
     * an error, callers can only rely on a test for 0.
     */
    public static int compareCharArrays(char[] source, int startIndex, int stopIndex, char []pattern, int compareLen, boolean isCaseInsensitive)
    {
        int res;
        int i, index;
        int ch1, ch2;

        if (pattern == null)
            res = -1;
        else if (source == null)
            res = 1;
        else if (startIndex < 0)
            res = -1;
        else if (startIndex >= stopIndex)
            res = -1;
        else
        {
            res = 0;
            if (compareLen < 0)
                compareLen = pattern.length;

            if (compareLen <= 0)
                res = -1;
            else
            {
                for (i=0; i<compareLen; i++)
                {
                    index = i + startIndex;
                    // A pattern longer than the remaining range can never match. Running past
                    // stopIndex returns -1 even when every char compared so far was equal.
                    if (index >= stopIndex)
                    {
                        res = -1;
                        break;
                    }
                    // toUpperAscii only shifts a–z, and only when isCaseInsensitive is set, so
                    // non-ASCII letters always compare exactly.
                    ch1 = toUpperAscii(source[index], isCaseInsensitive);
                    ch2 = toUpperAscii(pattern[i], isCaseInsensitive);
                    res = ch1 - ch2;
                    if (res != 0)
                        break;
                }
            }
        }

        return res;
    }

    /**
     * Returns the shared rectangle itself, not a copy. Its contents reflect the last
     * updateCutoutRect or setFullscreen call.
     */
    public static Rect getInsetsRect()
    {
        return insetsRect;
    }

    /**
     * Classifies ch as punctuation or a symbol. The block U+2013–U+266D counts as a whole. Any
     * other char below 0x80 counts unless it is an ASCII letter, a digit, whitespace, CR or LF. A
     * fixed list of further code points, including fullwidth forms, is also accepted. With
     * includeRegularPunctuation, chars that isSkippableChar accepts and whitespace chars are
     * rejected before any of this.
     */
    public static boolean isPunctuationChar(char ch, boolean includeRegularPunctuation)
    {
        boolean res;

        res = false;
        if (includeRegularPunctuation)
        {
            if (isSkippableChar(ch))
                return res;
            if (isWhitespaceChar(ch))
                return res;
        }

        // Tested first, so dashes, curly quotes, ellipsis and the other code points in this block
        // are decided here.
        if (ch >= 0x2013 && ch <= 0x266D)
            res = true;
        else if ((int)ch < 0x80)
            res = !isAsciiLetter(ch) && !isDigitChar(ch) && !isWhitespaceChar(ch) && !(ch == '\n') && !(ch == '\r');
        else if (ch == 0x002E)
            res = true;
        else if (ch == 0x002C)
            res = true;
        else if (ch == 0x003F)
            res = true;
        else if (ch == 0x0021)
            res = true;
        else if (ch == 0x002F)
            res = true;
        else if (ch == 0x003E)
            res = true;
        else if (ch == 0x003C)
            res = true;
        else if (ch == 0x007E)
            res = true;
        else if (ch == 0x0040)
            res = true;
        else if (ch == 0x0023)
            res = true;
        else if (ch == 0x0024)
            res = true;
        else if (ch == 0x0025)
            res = true;
        else if (ch == 0x005E)
            res = true;
        else if (ch == 0x0026)
            res = true;
        else if (ch == 0x002A)
            res = true;
        else if (ch == 0x0028)
            res = true;
        else if (ch == 0x0029)
            res = true;
        else if (ch == 0x002D)
            res = true;
        else if (ch == 0x003D)
            res = true;
        else if (ch == 0x003A)
            res = true;
        else if (ch == 0x003B)
            res = true;
        else if (ch == 0xFF1F)
            res = true;
        else if (ch == 0xFF20)
            res = true;
        else if (ch == 0xFF01)
            res = true;
        else if (ch == 0xFF03)
            res = true;
        else if (ch == 0xFF04)
            res = true;
        else if (ch == 0xFF05)
            res = true;
        else if (ch == 0xFF06)
            res = true;
        else if (ch == 0xFF1A)
            res = true;
        else if (ch == 0xFF1B)
            res = true;
        else if (ch == 0xFF0A)
            res = true;
        else if (ch == 0x3000)
            res = true;
        else if (ch == 0x3002)
            res = true;
        else if (ch == 0x201C)
            res = true;
        else if (ch == 0x201D)
            res = true;
        else if (ch == 0x2033)
            res = true;
        else if (ch == 0x2018)
            res = true;
        else if (ch == 0x2019)
            res = true;
        else if (ch == 0x00B7)
            res = true;
        else if (ch == 0x2025)
            res = true;
        else if (ch == 0x2026)
            res = true;
        else if (ch == 0x3180)
            res = true;
        else if (ch == 0x0022)
            res = true;
        else if (ch == 0x0027)
            res = true;
        else if (ch == 0x3010)
            res = true;
        else if (ch == 0x3011)
            res = true;
        else if (ch == 0x3001)
            res = true;
        else if (ch == 0x30FC)
            res = true;

        return res;
    }

    /**
     * Shows the view as VISIBLE or hides it as INVISIBLE, keeping its layout space, and returns
     * true when visibility changes. Worked through the expression: visible=true on an INVISIBLE
     * view gives true, and visible=false on a VISIBLE view gives true. visible=false on a GONE
     * view gives false, even though the view becomes INVISIBLE.
     */
    public static boolean toggleVisibility(View view, boolean visible)
    {
        boolean res;
        int visibility;

        if (view == null)
            res = false;
        else
        {
            try
            {
                visibility = view.getVisibility();
                // true when the visibility changes
                res = !((!visible || visibility == View.VISIBLE) && (visible || visibility != View.VISIBLE));
                if (visible)
                    view.setVisibility(View.VISIBLE);
                else
                    view.setVisibility(View.INVISIBLE);
            }
            catch (Exception ex)
            {
                res = false;
            }
        }

        return res;
    }

    /**
     * Wraps bm in a BitmapDrawable, using the context's resources for display density. A null
     * bitmap, or any failure such as a null context, gives null.
     */
    public static Drawable toDrawable(Context context, Bitmap bm)
    {
        Drawable drawable;

        if (bm == null)
            drawable = null;
        else
        {
            try
            {
                drawable = new BitmapDrawable(context.getResources(), bm);
            }
            catch (Exception e)
            {
                // ignore
                drawable = null;
            }
        }

        return drawable;
    }

    /**
     * Refreshes insetsRect from the decor view's root window insets and returns that shared
     * rectangle. The rectangle is emptied first. It stays empty when activity is null, when
     * hasDisplayCutout already reports a large size gap, below API 28, or when there is no window
     * or decor view.
     */
    public static Rect updateCutoutInsets(Activity activity)
    {
        Rect rect;
        DisplayCutout cutout;
        View view;

        rect = insetsRect;
        try
        {
            rect.setEmpty();

            if (activity == null)
                rect = insetsRect;
            else
            {
                if (AppUtils.hasDisplayCutout(activity))
                    rect = insetsRect;
                else
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    {
                        if (activity.getWindow() == null)
                            rect = insetsRect;
                        else
                        {
                            view = activity.getWindow().getDecorView();
                            if (view == null)
                                rect = insetsRect;
                            else
                            {
                                // getRootWindowInsets is null while the view is not attached. The
                                // resulting exception is caught below, and the rectangle stays
                                // empty.
                                cutout = view.getRootWindowInsets().getDisplayCutout();
                                updateCutoutRect(cutout);
                                rect = insetsRect;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // ignore

            rect = insetsRect;
        }

        return rect;
    }

    /**
     * Makes the view VISIBLE and returns true only when it was not VISIBLE before. If the old
     * state cannot be read it is assumed VISIBLE, giving false.
     */
    @SuppressWarnings("UnusedReturnValue")
    public static boolean showView(View view)
    {
        boolean res;
        int state;

        if (view == null)
            res = false;
        else
        {
            res = false;
            state = View.VISIBLE;

            try
            {
                state = view.getVisibility();
            }
            catch (Exception e)
            {
                /* ignore */
            }

            try
            {
                view.setVisibility(View.VISIBLE);
                res = (state != View.VISIBLE);
            }
            catch (Exception e)
            {
                /* ignore */
            }
        }

        return res;
    }

    /**
     * Builder using the context's default dialog theme; it passes theme 0 to
     * createAlertBuilderWithTheme.
     */
    public static AlertDialog.Builder createAlertBuilder(Context context)
    {
        return createAlertBuilderWithTheme(context, 0);
    }

    /**
     * Uppercase hex padded to at least five digits: 0xABC gives "00ABC". Larger values print in
     * full, and negative values print as their eight-digit two's complement, e.g. -1 gives
     * "FFFFFFFF".
     */
    public static String formatHex5(int val)
    {
        return String.format(Locale.getDefault(), "%05X", val);
    }

    /**
     * Accepts ASCII letters and digits, fullwidth digits, space, and a few sentence marks together
     * with their fullwidth and ellipsis forms. isPunctuationChar uses this as an exclusion list in
     * its strict mode.
     */
    public static boolean isSkippableChar(char ch)
    {
        boolean res;

        if (isDigitChar(ch))
            res = true;
        else if (isLetterChar(ch))
            res = true;
        else if (ch == ' ')
            res = true;
        else if (ch == '.')
            res = true;
        else if (ch == ',')
            res = true;
        else if (ch == '?')
            res = true;
        else if (ch == '!')
            res = true;
        else if (ch == 0xFF1F)
            res = true;
        else if (ch == 0xFF01)
            res = true;
        else if (ch == 0x00B7)
            res = true;
        else if (ch == 0x2025)
            res = true;
        else if (ch == 0x2026)
            res = true;
        else
            res = false;

        return res;
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE are both reported as hidden, and a null view is not
     * visible.
     */
    public static boolean isViewVisible(View view)
    {
        boolean res;

        if (view == null)
            res = false;
        else
        {
            res = (view.getVisibility() == View.VISIBLE);
        }

        return res;
    }

    /**
     * A theme id of 0 or below selects the builder constructor without a theme, so the context's
     * default alert theme applies.
     */
    public static AlertDialog.Builder createAlertBuilderWithTheme(Context context, int theme)
    {
        AlertDialog.Builder builder;

        if (theme > 0)
            builder = new AlertDialog.Builder(context, theme);
        else
            builder = new AlertDialog.Builder(context);

        return builder;
    }

    /**
     * Releases only while the lock is held, because releasing a lock that is not held throws. Any
     * other failure is swallowed.
     */
    public static void releaseWakeLock(PowerManager.WakeLock wakeLock)
    {
        if (wakeLock == null)
            return;

        try
        {
            if (wakeLock.isHeld())
                wakeLock.release();
        }
        catch (Exception e)
        {
            // ignore
        }
    }

    /**
     * True when path already exists, even as a plain file, or when mkdirs created it with its
     * parents. A null path or a security failure gives false.
     */
    public static boolean ensureDirectory(String path)
    {
        boolean res;
        File dir;

        try
        {
            dir = new File(path);
            if (dir.exists())
                res = true;
            else
                res = dir.mkdirs();
        }
        catch (Exception e)
        {
            // ignore
            res = false;
        }
        return res;
    }

    /**
     * Removes one trailing '/': "a//" becomes "a/" and "/" becomes "". A null path gives "".
     */
    public static String stripTrailingSlash(String path)
    {
        String res;
        String test;

        if (path == null)
            res = "";
        else
        {
            res = path;
            test = lastChar(res);
            if (test.equals("/"))
                res = res.substring(0, res.length() - 1);
        }

        return res;
    }

    /**
     * Re-acquires the lock with a timeout of at least 10 seconds, so 3000 ms is raised to 10000.
     * Releasing first means a reference-counted lock holds at most one count, and a single
     * releaseWakeLock then frees it.
     */
    public static void acquireWakeLock(PowerManager.WakeLock wakeLock, long autoTimeout)
    {
        if (wakeLock == null)
            return;

        try
        {
            if (autoTimeout < 10000)
                autoTimeout = 10000;
            releaseWakeLock(wakeLock);
            wakeLock.acquire(autoTimeout);
        }
        catch (Exception e)
        {
            // ignore
        }
    }

    /**
     * Posts runnable after at least 10 ms; a requested 0 becomes 10. context is only checked for
     * null. If posting throws, the static toast reference is reset as well.
     */
    public static void postDelayedSafe(Context context, Handler handler, Runnable runnable, int delayMs)
    {
        long milliseconds;

        if (context == null || handler == null || runnable == null)
            return;

        if (delayMs < 10)
            milliseconds = 10;
        else
            milliseconds = delayMs;

        try
        {
            handler.postDelayed(runnable, milliseconds);
        }
        catch (Exception e)
        {
            // ignore
            toast = null;
        }
    }

    /**
     * Adds a '/' when the path does not already end in one: "a" gives "a/", "a/" is unchanged, and
     * null or "" gives "/".
     */
    public static String addTrailingSlash(String path)
    {
        String res;
        String lastChar;

        if (path == null)
            path = "";
        res = path;
        lastChar = lastChar(res);
        if (!lastChar.equals("/"))
            res += "/";

        return res;
    }

    /**
     * Fills chars from an asset read as 2-byte little-endian units. shiftByte first rotates the
     * first byte of each unit left and the second byte right. Each value is clamped to
     * chars.length - 1. Reading stops at end of file or at a short final read. The asset must not
     * hold more units than chars has slots; otherwise the out-of-bounds write is caught and the
     * method returns false.
     */
    public static boolean readAssetChars(Context context, String fileName, char[] chars)
    {
        boolean res;
        InputStream is;
        int index, numRead;
        byte[] tmp;
        int codePoint;

        res = false;
        if (context != null && chars != null)
        {
            try
            {
                is = null;
                try
                {
                    res = false;

                    is = context.getAssets().open(fileName);
                    tmp = new byte[2];
                    for (index = 0; index < 0x1000000; index++)
                    {
                        numRead = is.read(tmp, 0, 2);
                        if (numRead < 2)
                            break;
                        // Rotation example: 0x81 rotated left gives 0x03 and 0x81 rotated right
                        // gives 0xC0. The pair then forms 0x03 + 0xC0 * 0x100 = 0xC003.
                        tmp[0] = shiftByte(tmp[0], ShiftDirection.smLeft);
                        tmp[1] = shiftByte(tmp[1], ShiftDirection.smRight);
                        codePoint = (char) (((int) tmp[0] & 0xFF) + ((int) tmp[1] & 0xFF) * 0x100);
                        if (codePoint < 0)
                            codePoint = 0;
                        if (codePoint >= chars.length)
                            codePoint = chars.length - 1;
                        chars[index] = (char) codePoint;
                    }
                    res = true;
                }
                finally
                {
                    if (is != null)
                        is.close();
                }
            }
            catch (Exception e)
            {
                res = false;
            }
        }

        return res;
    }

    /**
     * Adds a file, or a whole folder, to the archive opened by openZipFile. Returns false when no
     * archive is open or the path does not exist. A path that is neither a file nor a directory is
     * skipped but still reports true. Any zip4j failure drops the archive through closeZip, so
     * later calls fail until openZipFile runs again.
     */
    public static boolean addToZip(String fileName)
    {
        boolean res;
        File file;

        try
        {
            if (zipFile == null)
                res = false;
            else
            {
                file = new File(fileName);
                if (!file.exists())
                    res = false;
                else
                {
                    if (file.isFile())
                        zipFile.addFile(file);
                    else if (file.isDirectory())
                        zipFile.addFolder(file);
                    res = true;
                }
            }
        }
        catch (Exception e)
        {
            // ignore
            closeZip();

            res = false;
        }

        return res;
    }

    /**
     * A BitmapDrawable that holds a bitmap returns that same bitmap, not a copy, so the caller
     * must not recycle it while the drawable is in use. Other drawables are drawn onto a new
     * ARGB_8888 bitmap of their intrinsic size. When either intrinsic dimension is unknown the
     * bitmap is 1x1; a ColorDrawable, for example, reports -1.
     */
    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        Bitmap res;
        BitmapDrawable bmpDrawable;
        Canvas canvas;

        if (drawable == null)
            res = null;
        else
        {
            res = null;
            try
            {
                if (drawable instanceof BitmapDrawable)
                {
                    bmpDrawable = (BitmapDrawable) drawable;
                    if (bmpDrawable.getBitmap() != null)
                        return bmpDrawable.getBitmap();
                }
                if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
                    res = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                else
                    res = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                canvas = new Canvas(res);
                // setBounds changes the drawable's own bounds, so it draws at this size wherever
                // else it is used afterwards.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
            catch (Exception e)
            {
                // ignore
                res = null;
            }
        }

        return res;
    }

    /**
     * Parent directory with a trailing slash: "/a/b/" and "/a/b" both give "/a/". A bare "b" with
     * no slash is returned unchanged. "", "/" and null give "/".
     */
    public static String getParentPath(String childPath)
    {
        String res;
        String srcPath, test;
        int pos;

        srcPath = stripTrailingSlash(childPath);
        test = "/";
        pos = srcPath.lastIndexOf(test);
        if (pos >= 0)
            srcPath = srcPath.substring(0, pos + 1);

        res = srcPath;
        if (res.isEmpty())
            res = test;

        return res;
    }

    /**
     * Reads the whole stream through readAllBytes, so it must be a FileInputStream, and it is
     * closed afterwards. The bytes are decoded with the default charset, split on '\n', and each
     * line is trimmed, which also strips the '\r' of CRLF files. removeBlankLines drops lines that
     * are empty after trimming. A null stream or any failure gives null.
     */
    public static List<String> readLines(FileInputStream fileInputStream, boolean removeBlankLines)
    {
        byte[] bytes;
        String str;
        String[] list;
        List<String> lines;
        String line;
        int count, i;

        if (fileInputStream == null)
            lines = null;
        else
        {
            try
            {
                bytes = readAllBytes(fileInputStream);
                if (bytes == null)
                    lines = null;
                else
                {
                    str = new String(bytes);
                    // String.split discards trailing empty strings, so blank lines at the end of
                    // the file vanish even when removeBlankLines is false.
                    list = str.split("\\n");
                    lines = new ArrayList<>();
                    count = list.length;
                    for (i=0; i<count; i++)
                    {
                        line = list[i].trim();
                        if (!removeBlankLines || !line.isEmpty())
                            lines.add(line);
                    }
                }
            }
            catch (Exception e)
            {
                // ignore
                lines = null;
            }
        }

        return lines;
    }

    /**
     * Only clears the reference held in zipFile. No other resource is released here.
     */
    public static void closeZip()
    {
        try
        {
            zipFile = null;
        }
        catch (Exception e)
        {
            // ignore
        }
    }

    /**
     * Parses a mailto: URI into one recipient string, a subject and a body. It opens a chooser for
     * an ACTION_SEND intent carrying them as extras. A parse failure, or a failure to start the
     * chooser, gives false.
     */
    public static boolean sendMail(Context context, String mailto)
    {
        boolean res;
        MailTo mt;
        Intent emailIntent;
        Intent sender;
        String recipients, subject, body;

        try
        {
            mt = MailTo.parse(mailto);
            recipients = mt.getTo();
            subject = mt.getSubject();
            body = mt.getBody();
            emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:"));

            sender = new Intent(Intent.ACTION_SEND);
            sender.putExtra(Intent.EXTRA_EMAIL, new String[] { recipients });
            sender.putExtra(Intent.EXTRA_SUBJECT, subject);
            sender.putExtra(Intent.EXTRA_TEXT, body);
            sender.setType("text/plain");
            // The ACTION_SENDTO mailto: selector limits the candidates to apps that handle mail,
            // while the ACTION_SEND extras still carry the recipient, subject and body.
            sender.setSelector(emailIntent);
            context.startActivity(Intent.createChooser(sender, "Choose an Email client :"));
            res = true;
        }
        catch (Exception e)
        {
            // ignore
            res = false;
        }
        return res;
    }

    /**
     * Physical display size in pixels, including system decorations. It uses getRealSize from API
     * 17, and getRawWidth and getRawHeight through reflection on API 16. Older versions, or a
     * failed reflection call, leave (0, 0). Nothing here is caught, so a null context throws.
     */
    public static Point getRealDisplaySize(Context context)
    {
        Point res;
        Display display;
        WindowManager wm;

        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        res = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            display.getRealSize(res);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            try
            {
                res.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                res.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            }
            catch (Exception ignored)
            {
                // ignore
            }
        }

        return res;
    }

    /**
     * Opens path and returns its trimmed lines with blank lines kept. readLines closes the stream,
     * and a missing file gives null.
     */
    public static List<String> readLinesFromPath(String path)
    {
        List<String> res;
        FileInputStream fileInputStream;

        try
        {
            fileInputStream = new FileInputStream(path);
            res = readLines(fileInputStream, false);
        }
        catch (Exception ex)
        {
            // ignore
            res = null;
        }

        return res;
    }

    /**
     * Starts a new archive at path for addToZip. An existing regular file is deleted first so the
     * archive starts empty. With exclusiveMode, an existing file makes the call fail instead, and
     * an existing directory always fails. The previous archive reference is dropped first, so only
     * one archive is open at a time.
     */
    public static boolean openZipFile(String path, boolean exclusiveMode)
    {
        boolean res;
        File file;

        try
        {
            closeZip();
            if (path == null || path.isEmpty())
                res = false;
            else
            {
                res = true;
                file = new File(path);
                if (file.exists())
                {
                    if (!file.isFile())
                        res = false;
                    else if (exclusiveMode)
                        res = false;
                    else
                    {
                        file.setWritable(true);
                        file.delete();
                    }
                }
                if (res)
                    zipFile = new ZipFile(path);
            }
        }
        catch (Exception e)
        {
            // ignore
            closeZip();
            zipFile = null;
            res = false;
        }

        return res;
    }

    /**
     * Starts an ACTION_VIEW intent for url. A null url, or no activity that can handle the URI
     * (ActivityNotFoundException), gives false.
     */
    public static boolean openUrl(Context context, String url)
    {
        boolean res;
        Uri uri;
        Intent intent;

        res = false;
        try
        {
            uri = Uri.parse(url);
            intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
            res = true;
        }
        catch (Exception e)
        {
            // ignore
        }

        return res;
    }

    /**
     * Returns a fresh ArrayList copy of a string-array resource, because Arrays.asList alone is
     * fixed-size. A null context or a missing resource gives an empty list.
     */
    public static List<String> getStringArrayList(Context context, int resId)
    {
        List<String> res;
        Resources resources;
        String [] ids;

        if (context == null)
            res = new ArrayList<>();
        else
        {
            try
            {
                resources = context.getResources();
                ids = resources.getStringArray(resId);
                res = new ArrayList<>(Arrays.asList(ids)); // callers add to it
            }
            catch (Exception e)
            {
                // ignore
                res = new ArrayList<>();
            }
        }

        return res;
    }

    /**
     * Reads the whole stream through readAllBytesLimit. That method casts to FileInputStream, so
     * any other stream type throws ClassCastException; the stream is closed afterwards.
     */
    public static byte[] readAllBytes(InputStream inputStream)
    {
        return readAllBytesLimit(inputStream, 0);
    }

    /**
     * Extension of the last path segment, including the dot. "/a.b/c.txt" gives ".txt", "/a.b/c"
     * gives "", ".bashrc" gives ".bashrc", and null gives "".
     */
    public static String getExtension(String path)
    {
        String fileName;
        String res;
        int i;

        if (path == null)
            path = "";
        fileName = getFileName(path);
        i = fileName.lastIndexOf('.');
        res = "";
        if (i >= 0)
            res = fileName.substring(i);

        return res;
    }

    /**
     * An index out of range falls back to item 0 rather than failing: index 5 in a 3-item array
     * returns the first item. An empty array, a null context or a missing resource gives "".
     */
    @SuppressWarnings("SameParameterValue")
    public static String getStringArrayItem(Context context, int resId, int index)
    {
        String res;
        Resources resources;
        String [] ids;
        List<String> list;

        if (context == null)
            res = "";
        else
        {
            res = null;
            try
            {
                resources = context.getResources();
                ids = resources.getStringArray(resId);
                list = Arrays.asList(ids);
                if (list == null)
                    res = "";
                else
                {
                    if (index < 0 || index >= list.size())
                        index = 0;
                    if (index < list.size())
                        res = list.get(index);
                    else
                        res = "";
                }
            }
            catch (Exception e)
            {
                // ignore
                res = "";
            }
        }

        return res;
    }

    /**
     * Reads the URI string that persistUri stored for this file. Both methods use a preferences
     * file named after the lower-cased file name of path, so same-named files in different folders
     * share one entry. Before API 21, or on any failure, the result is "".
     */
    public static String getSavedUri(Context context, String path, String keyName)
    {
        SharedPreferences preferences;
        String res;

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                preferences = context.getSharedPreferences(getFileName(path).toLowerCase(), 0);
                if (preferences == null)
                    res = "";
                else
                    res = preferences.getString("URI", "");
            }
            else
                res = "";
        }
        catch (Exception e)
        {
            res = "";
        }

        return res;
    }

    /**
     * Same as getExtension but without the dot: "c.tar.gz" gives "gz" and "c." gives "".
     */
    public static String getExtensionNoDot(String path)
    {
        String fileName;
        String res;
        int i;

        if (path == null)
            path = "";
        fileName = getFileName(path);
        i = fileName.lastIndexOf('.');
        res = "";
        if (i >= 0)
            res = fileName.substring(i + 1);

        return res;
    }

    /**
     * A resId of 0 never names a resource, so "" is returned without a lookup. A missing id also
     * gives "" instead of throwing.
     */
    public static String getStringResource(Context context, int resId)
    {
        String res;
        Resources resources;

        if (context == null)
            res = "";
        else
        {
            res = "";
            if (resId != 0)
            {
                try
                {
                    resources = context.getResources();
                    res = resources.getString(resId);
                }
                catch (Exception e)
                {
                    // ignore
                }
            }
        }

        return res;
    }

    /**
     * Starts the launcher activity of packageName as a new task, which a non-Activity context
     * requires. Returns false when the package has no launch intent (for example, it is not
     * installed) or when starting fails.
     */
    public static boolean launchApp(Context context, String packageName)
    {
        boolean res;
        PackageManager pm;
        Intent intent;

        res = false;
        if (context == null)
            res = false;
        else
        {
            try
            {
                pm = context.getPackageManager();
                intent = pm.getLaunchIntentForPackage(packageName);
                if (intent == null)
                    res = false;
                else
                {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    res = true;
                }
            }
            catch (Exception e)
            {
                // ignore
            }
        }

        return res;
    }

    /**
     * Text after the last '/'. A path ending in '/' gives "", a name without a slash is returned
     * unchanged, and null gives "".
     */
    public static String getFileName(String fileName)
    {
        String res, test;
        int i;

        if (fileName == null)
            fileName = "";
        res = fileName;
        test = "/";
        i = res.lastIndexOf(test);
        if (i >= 0)
            res = res.substring(i+1);

        return res;
    }

    /**
     * Shortens text to about limit display columns, counting chars above U+00FF as two columns and
     * others as one; no ellipsis is added. Text with at most limit chars is returned unchanged
     * even if its wide chars exceed the limit. Example with limit 5 and "ab" followed by three CJK
     * ideographs: a and b use 2, the first ideograph makes 4, and the second would make 6, so the
     * result is "ab" plus one ideograph. A wide char landing exactly on limit is also dropped,
     * while a narrow one is kept.
     */
    public static String truncateText(String text, int limit)
    {
        CharBuffer temp;
        String res;
        char[] chars;
        int i, charsInLine, length, lastPos;

        res = text;
        if (text == null || text.isEmpty())
            res = "";
        else
        {
            temp = new CharBuffer(text);
            chars = temp.chars;
            length = temp.getLength();
            if (length > limit)
            {
                charsInLine = 0;
                lastPos = 0;
                for (i=0; i<length; i++)
                {
                    if (chars[i] > 0xFF)
                    {
                        // most of the non-latin chars occupy double width
                        charsInLine += 2;
                        // The charsInLine > 2 test always lets a wide char at the very start
                        // through, so a limit of 1 or 2 still keeps that first char.
                        if (charsInLine > 2 && charsInLine >= limit)
                        {
                            charsInLine -= 2;
                            break;
                        }
                    }
                    else
                        charsInLine++;
                    lastPos = i + 1;
                    if (charsInLine >= limit)
                        break;
                }
                // lastPos equal to length means nothing was cut, and the original string object is
                // returned.
                if (lastPos > 0 && lastPos < length)
                {
                    res = temp.substring(0, lastPos);
                }
            }
        }

        return res;
    }

    /**
     * Overwrites fileName with the trimmed, non-blank lines, each followed by the platform line
     * separator. Because blank lines are dropped, reading the file back can give fewer lines than
     * were passed. A null list or any I/O error gives false, and try-with-resources closes both
     * writers.
     */
    public static boolean writeLines(String fileName, List<String> lines)
    {
        boolean res;
        String line;

        try
        {
            if (lines == null)
                res = false;
            else
            {
                try (FileWriter fileWriter = new FileWriter(fileName, false);
                     BufferedWriter bufferedWriter = new BufferedWriter(fileWriter))
                {
                    for (String s : lines)
                    {
                        line = s.trim();
                        if (line.isEmpty())
                            continue;
                        bufferedWriter.write(line);
                        bufferedWriter.newLine();
                    }
                    bufferedWriter.flush();
                }
                res = true;
            }
        }
        catch (Exception ex)
        {
            // ignore
            res = false;
        }

        return res;
    }

    /**
     * Last path segment without its final extension: "/a/b.tar.gz" gives "b.tar", and ".hidden"
     * gives "".
     */
    public static String getBaseName(String path)
    {
        String fileName;
        String res, test;
        int i;

        if (path == null)
            path = "";
        res = path;
        test = "/";
        i = res.lastIndexOf(test);
        if (i >= 0)
            res = res.substring(i+1);
        fileName = res;
        i = fileName.lastIndexOf('.');
        res = fileName;
        if (i >= 0)
            res = fileName.substring(0, i);

        return res;
    }

    /**
     * Decodes form-style URL text: '+' becomes a space, and runs of %XX escapes are gathered into
     * one byte array before conversion with the default charset. This way a multi-byte UTF-8
     * sequence such as %C3%A9 becomes one char. A '%' not followed by two ASCII letters or digits
     * is copied literally. Letters outside a–f count as 0 in hexDigitValue. Null or empty input
     * gives "".
     */
    public static String urlDecode(String url)
    {
        String ch, res;
        int n, i;
        byte []dest;
        final int codeLen = 2;

        res = "";
        if (url == null || url.isEmpty());
        else
        {
            n = url.length();
            StringBuilder sb = new StringBuilder();
            for (i = 0; i < n; )
            {
                ch = url.substring(i, i+1);
                if (ch.equals("+"))
                {
                    sb.append(' ');
                    i++;
                }
                else if (isEncodedAt(url, i))
                {
                    // Consecutive escapes are collected first, so a multi-byte char is decoded whole.
                    ByteArrayOutputStream decodedBytes = new ByteArrayOutputStream();
                    while (isEncodedAt(url, i))
                    {
                        dest = url.substring(i+1, i+1+codeLen).getBytes();
                        // Example: "%41" gives 4 * 0x10 + 1 = 0x41, the byte for 'A'. dest[0] is
                        // reused as scratch space for the decoded byte.
                        dest[0] = (byte) ((hexDigitValue(dest[0]) * 0x10 + hexDigitValue(dest[1])) & 0xFF);
                        decodedBytes.write(dest[0]);
                        i+=(1+codeLen);
                    }
                    sb.append(new String(decodedBytes.toByteArray()));
                }
                else
                {
                    sb.append(ch);
                    i++;
                }
            }

            res = sb.toString();
        }

        return res;
    }

    /**
     * Writes all bytes and then closes os, so the stream cannot be used afterwards. If the write
     * throws, the stream is left open and the result is false.
     */
    public static boolean writeBytes(Context context, OutputStream os, byte []bytes)
    {
        boolean res;

        if (bytes == null)
            res = false;
        else if (os == null)
            res = false;
        else
        {
            try
            {
                os.write(bytes);
                os.close();
                res = true;
            }
            catch (OutOfMemoryError | Exception e)
            {
                // ignore
                res = false;
            }
        }

        return res;
    }

    /**
     * Everything up to and including the last '/'. "/a/b.txt" gives "/a/", "/a/b/" gives "/a/b/"
     * itself (unlike getParentPath), and a bare name gives "".
     */
    public static String getParentDirectory(String fullPath)
    {
        String res;
        String path;
        int i;

        res = "";
        if (fullPath == null)
            fullPath = "";
        path = fullPath;
        i = path.lastIndexOf('/');
        if (i >= 0)
            res = path.substring(0, i+1);

        return res;
    }

    /**
     * Title-cases ASCII words. The first letter of each run of ASCII letters is upper-cased and
     * the rest of the run lower-cased. Any other char, such as a digit, space, '/' or a non-ASCII
     * char, ends a word. Example: "hELLO wORLD/x1y" gives "Hello World/X1Y".
     */
    public static String capitalizeWords(String value)
    {
        CharBuffer temp;
        String res;
        boolean isWord = false;
        if (value == null || value.isEmpty())
            res = "";
        else
        {
            isWord=false;
            temp = new CharBuffer(value);
            for (int i = 0; i <temp.getLength(); i++)
            {
                if (temp.chars[i] >= 'a' && temp.chars[i] <= 'z')
                {
                    if (!isWord)
                        temp.chars[i] = toUpperAsciiChar(temp.chars[i]);
                    isWord = true;
                }
                else if (temp.chars[i] >= 'A' && temp.chars[i] <= 'Z')
                {
                    if (isWord)
                        temp.chars[i] = toLowerAsciiChar(temp.chars[i]);
                    isWord=true;
                }
                else
                   isWord=false;
            }

            res = temp.asString();
        }

        return res;
    }

    /**
     * Takes persistable read and write permission for the URI returned in data. It then stores the
     * URI string under key "URI" in a preferences file named after the lower-cased file name of
     * path, where getSavedUri reads it. A null context or data, a missing URI, or any failure
     * gives false.
     */
    public static boolean persistUri(Context context, String path, Intent data)
    {
        boolean res;
        Uri uri;
        int takeFlags;
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        String key;
        String encodedUri;

        res = false;
        if (context == null || data == null)
            res = false;
        else
        {
            try
            {
                uri = data.getData();

                if (uri == null)
                    res = false;
                else
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        takeFlags = (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        // Masking with data.getFlags keeps only the permissions the picker
                        // actually granted. Asking for more makes takePersistableUriPermission
                        // throw a SecurityException.
                        takeFlags &= data.getFlags();
                        context.getContentResolver().takePersistableUriPermission(uri, takeFlags);
                    }

                    encodedUri = uri.toString();

                    key = getFileName(path).toLowerCase();
                    preferences = context.getSharedPreferences(key, 0);
                    if (preferences == null)
                        res = false;
                    else
                    {
                        editor = preferences.edit();
                        if (editor == null)
                            res = false;
                        else
                        {
                            editor.putString("URI", encodedUri);
                            // apply writes asynchronously, so true means the value was stored in
                            // memory and queued, not that it has reached disk.
                            editor.apply();

                            res = true;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                res = false;
            }
        }

        return res;
    }

    /**
     * Copies srcFile over destFile, replacing an existing destination.
     */
    public static boolean copyFile(String destFile, String srcFile)
    {
        return copyFileTo(destFile, srcFile, true);
    }

    /**
     * Digits of text with an optional leading minus, or "0" when text has no digits; see
     * extractNumber.
     */
    public static String toNumericString(String text)
    {
        return extractNumber(text, true);
    }

    public static boolean sendMessage(Handler handler, int what)
    {
        return sendMessageDelayed(handler, what, 0);
    }

    /**
     * Copies in 64 KB chunks and returns true only once at least the source's length, read before
     * copying, has been written. Paths that are equal ignoring case, a missing source, or any I/O
     * error give false. Opening the output stream truncates an existing destination even when
     * overwrite is false. An empty source hits end-of-file at once, so it yields false, although
     * an empty destination is created.
     */
    public static boolean copyFileTo(String destFile, String srcFile, boolean overwrite)
    {
        boolean res;
        FileInputStream fileInputStream;
        FileOutputStream fileOutputStream;
        File src;
        File dest;
        int numRead;
        long amountRead, totalLength;
        byte [] buffer;
        final int bufferSize = 64 * 1024;

        try
        {
            fileInputStream = null;
            fileOutputStream = null;
            try
            {
                res = false;
                if (srcFile.equalsIgnoreCase(destFile))
                    res = false;
                else
                {
                    src = new File(srcFile);
                    if (!src.exists())
                        res = false;
                    else
                    {
                        dest = new File(destFile);
                        if (overwrite && dest.exists())
                        {
                            // delete destination file
                            try
                            {
                                dest.setWritable(true);
                                dest.delete();
                            }
                            catch (Exception ignore)
                            {
                                // ignore
                            }
                        }
                        buffer = new byte[bufferSize];
                        fileInputStream = new FileInputStream(src);
                        fileOutputStream = new FileOutputStream(dest);
                        // Because the copy stops at this recorded length, bytes appended to the
                        // source during the copy are not copied.
                        totalLength = src.length();
                        amountRead = 0;
                        do
                        {
                            numRead = fileInputStream.read(buffer);
                            if (numRead < 0)
                            {
                                res = false;
                                break;
                            }

                            if (numRead == 0)
                                continue;

                            amountRead += numRead;
                            fileOutputStream.write(buffer, 0, numRead);
                            if (amountRead >= totalLength)
                            {
                                res = true;
                                break;
                            }
                        }
                        while (true);
                    }
                }
            }
            finally
            {
                if (fileInputStream != null)
                    fileInputStream.close();
                if (fileOutputStream != null)
                    fileOutputStream.close();
            }
        }
        catch (Exception e)
        {
            // ignore
            res = false;
        }

        return res;
    }

    /**
     * Keeps only the ASCII digits, and keeps the sign only when the trimmed string starts with
     * '-'; a minus anywhere else is dropped. With allowSign and no digits the result is "0",
     * without allowSign it is "". Examples: " -1a2 " gives "-12", "v2.5" gives "25", and "-x"
     * gives "0" because the sign is dropped when no digits remain. A null value throws.
     */
    public static String extractNumber(String value, @SuppressWarnings("SameParameterValue") boolean allowSign)
    {
        String list = "0123456789";
        StringBuilder sb;
        String res, s;
        boolean signFound;
        String ch;
        int i, len;

        sb = new StringBuilder();
        s = value.trim();
        signFound = s.startsWith("-");
        if (signFound)
            s = s.substring(1);

        len = s.length();
        for (i=0; i<len; i++)
        {
            ch = s.substring(i, i + 1);
            if (list.contains(ch))
                sb.append(ch);
        }

        if (sb.length() == 0)
            signFound = false;

        if (sb.length() == 0 && allowSign)
            sb = new StringBuilder("0");

        res = "";
        if (signFound)
            res = "-";
        sb.insert(0, res);

        res = sb.toString();

        return res;
    }

    /**
     * A delay of 0 or less sends the message immediately. The Handler's own result is returned; it
     * is false when the looper is exiting.
     */
    public static boolean sendMessageDelayed(Handler handler, int what, long delayMs)
    {
        boolean res;

        if (handler == null)
            res = false;
        else
        {
            try
            {
                if (delayMs <= 0)
                    res = handler.sendEmptyMessage(what);
                else
                    res = handler.sendEmptyMessageDelayed(what, delayMs);
            }
            catch (Exception e)
            {
                // ignore
                res = false;
            }
        }

        return res;
    }

    /**
     * Deletes regular files only, after clearing the read-only flag. Directories, missing paths,
     * null and "" give false.
     */
    public static boolean deleteFile(String fileName)
    {
        boolean res;
        File f;

        res = false;
        if (fileName == null || fileName.isEmpty());
        else
        {
            f = new File(fileName);
            if (!f.exists())
                res = false;
            else
            {
                if (!f.isFile())
                    res = false;
                else
                {
                    f.setWritable(true);
                    res = f.delete();
                }
            }
        }

        return res;
    }

    /**
     * Maps a path or a storage alias to an absolute directory with a trailing slash. Paths not
     * starting with '#' only get the slash, and "" is treated as "#SD". Recognised aliases are
     * #SD, #EXT_SD, #USB, #ROOT, #DOWN, #PIC, #DCIM, #RING or #BELL (the latter matched
     * case-insensitively), and #DOC on API 19+. #SD is primary external storage, or the system
     * root when external storage is not mounted. An unknown alias, or a volume that cannot be
     * found, gives "". A null path throws.
     */
    public static String resolveStoragePath(Context context, String path)
    {
        String res;
        String rawPath, test;

        res = "";
        rawPath = "#SD";
        if (path.isEmpty())
            path = rawPath;

        if (!path.startsWith("#"))
            res = addTrailingSlash(path);
        else if (path.equals("#EXT_SD"))
        {
            res = getExternalSdPath(context);
            if (!res.isEmpty())
                res = addTrailingSlash(res);
        }
        else if (path.equals("#USB"))
        {
            res = getUsbPath(context);
            if (!res.isEmpty())
                res = addTrailingSlash(res);
        }
        else if (path.equals(rawPath))
        {
            // Once set, sdCardPath is reused, so a later change in mount state is not picked up.
            if (sdCardPath == null || sdCardPath.isEmpty())
            {
                test = Environment.getExternalStorageState();
                if (test.equals(Environment.MEDIA_MOUNTED))
                    sdCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                else
                    sdCardPath = Environment.getRootDirectory().getAbsolutePath();
                sdCardPath = addTrailingSlash(sdCardPath);
            }

            sdCardPath = addTrailingSlash(sdCardPath);
            res = sdCardPath;
       }
       else if (path.equals("#ROOT"))
            res = addTrailingSlash(Environment.getRootDirectory().getAbsolutePath());
       else if (path.equals("#DOWN"))
            res = addTrailingSlash(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
       else if (path.equals("#PIC"))
            res = addTrailingSlash(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath());
       else if (path.equals("#DCIM"))
            res = addTrailingSlash(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath());
       else if (path.equals("#RING") || path.equalsIgnoreCase("#BELL"))
            res = addTrailingSlash(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath());
       else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && path.equals("#DOC"))
            res = addTrailingSlash(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath());

        return res;
    }

    /**
     * Sets the checked state when the box is not null. An attached OnCheckedChangeListener still
     * fires when the state changes.
     */
    public static void setCheckedSafe(CheckBox chkBox, boolean value)
    {
        if (chkBox == null)
            return;
        try
        {
            chkBox.setChecked(value);
        }
        catch (Exception e)
        {
            // ignore
        }
    }

    /**
     * True for an existing, non-empty regular file modified within deltaTimeMs of now. A
     * deltaTimeMs of 0 or less only checks that the file exists and is non-empty. Example: with
     * 60000, a file modified 30 s ago is recent and one modified 2 minutes ago is not.
     */
    public static boolean isRecentFile(String fileName, long deltaTimeMs)
    {
        boolean res;
        File f;

        res = false;
        if (fileName == null || fileName.isEmpty());
        else
        {
            try
            {
                f = new File(fileName);
                if (!f.exists())
                    res = false;
                else
                {
                    if (!f.isFile())
                        res = false;
                    else
                    {
                        if (f.length() <= 0)
                            res = false;
                        else
                        {
                            if (deltaTimeMs <= 0)
                                res = true;
                            else
                            {
                                res = f.lastModified() >= System.currentTimeMillis() - deltaTimeMs;
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // ignore
            }
        }

        return res;
    }

    /**
     * Replaces the known storage roots inside path with "#SD/", "#ExtSD/" and "#USB/", collapses
     * "//" and removes the trailing slash. Example: with "/storage/emulated/0/" as the SD root,
     * "/storage/emulated/0/Books/" gives "#SD/Books". The roots are resolved once and cached in
     * the static fields.
     */
    public static String toShortPath(Context context, String path)
    {
        String res;
        String test;

        res = "";
        if (path == null || path.isEmpty())
            res= "";
        else
        {
            res = addTrailingSlash(path);

            if (sdCardPath == null || sdCardPath.isEmpty())
                sdCardPath = addTrailingSlash(resolveStoragePath(context, "#SD"));

            if (extSdCardPath == null || extSdCardPath.isEmpty())
                extSdCardPath = addTrailingSlash(resolveStoragePath(context, "#EXT_SD"));

            if (usbPath == null || usbPath.isEmpty())
                usbPath = addTrailingSlash(resolveStoragePath(context, "#USB"));

            if (!sdCardPath.isEmpty())
            {
                test = sdCardPath;
                // String.replace substitutes every occurrence of the root, not only a leading one.
                res = res.replace(test, "#SD/");
            }

            // A root of "/" is skipped, because replacing it would rewrite every slash in the
            // path.
            if (!extSdCardPath.isEmpty() && !extSdCardPath.equals("/"))
            {
                test = extSdCardPath;
                res = res.replace(test, "#ExtSD/");
            }

            if (!usbPath.isEmpty() && !usbPath.equals("/"))
            {
                test = usbPath;
                res = res.replace(test, "#USB/");
            }

            // Collapses doubled slashes left by the replacements.
            test = "//";
            res = res.replace(test, "/");

            res = stripTrailingSlash(res);
        }

        return res;
    }

    /**
     * Enters or leaves fullscreen for activity. It records the request in navBarHidden, resets
     * immersiveMode and insetsRect, and toggles FLAG_FULLSCREEN and
     * FLAG_ALLOW_LOCK_WHILE_SCREEN_ON. It sets the cutout layout mode on API 28+, refreshes the
     * cutout insets, then rewrites the legacy system UI visibility flags and the action bar. The
     * labelled block exits early through break INIT when there is no window, or when the computed
     * flags equal the current ones. In that second case the action bar and fitsSystemWindows steps
     * are skipped as well.
     */
    public static void setFullscreen(Activity activity, boolean fullscreenMode, boolean hideActionbar, boolean keepCutout)
    {
        int oldVisibility, visibility;
        boolean portrait;
        View decorView;

        if (activity == null)
            ;
        else
        {
            try
            {
                INIT:
                {
                    // Stored before anything can fail, so isNavBarHidden and the bottom-inset
                    // queries follow the request even if a later step throws.
                    navBarHidden = fullscreenMode;
                    immersiveMode = false;
                    insetsRect.left = 0;
                    insetsRect.top = 0;
                    insetsRect.right = 0;
                    insetsRect.bottom = 0;

                    if (activity.getWindow() == null)
                    {
                        // same as break with label INIT
                        break INIT;
                    }

                    decorView = activity.getWindow().getDecorView();
                    oldVisibility = decorView.getSystemUiVisibility();
                    if (fullscreenMode)
                    {
                        // On API 30+ this hides the bars through WindowInsetsController and sets
                        // immersiveMode. On older versions it returns false, and the visibility
                        // flags below do the work.
                        enableImmersiveMode(activity, hideActionbar, keepCutout);
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        {
                            if (keepCutout)
                            {
                                try
                                {
                                    // In portrait, content may extend into a short-edge cutout. In
                                    // landscape the default mode is used. A failed orientation
                                    // lookup is treated as portrait.
                                    portrait = activity.getWindow().getDecorView().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
                                }
                                catch (Exception e)
                                {
                                    portrait = true;
                                }
                                if (portrait)
                                    activity.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                                else
                                    activity.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;

                                immersiveMode = true;
                            }
                            else
                            {
                                activity.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                            }
                        }

                        updateCutoutInsets(activity);
                    }
                    else
                    {
                        exitImmersiveMode(activity);
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        {
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
                            activity.getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
                        }
                        updateCutoutInsets(activity);
                    }
                    // Each setFlag sets or clears one bit of the current value, so unrelated flags
                    // survive. Low profile follows either option. Layout-fullscreen follows
                    // keepCutout. Navigation hiding, layout-stable and the immersive flags follow
                    // hideActionbar, not fullscreenMode.
                    visibility = setFlag(oldVisibility, View.SYSTEM_UI_FLAG_LOW_PROFILE, (hideActionbar || fullscreenMode));
                    visibility = setFlag(visibility, View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, keepCutout);
                    visibility = setFlag(visibility, View.SYSTEM_UI_FLAG_FULLSCREEN, fullscreenMode);
                    visibility = setFlag(visibility, View.SYSTEM_UI_FLAG_LAYOUT_STABLE, hideActionbar);
                    visibility = setFlag(visibility, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, hideActionbar);
                    visibility = setFlag(visibility, View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION, hideActionbar);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    {
                        visibility = setFlag(visibility, View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, hideActionbar);
                        visibility = setFlag(visibility, View.SYSTEM_UI_FLAG_IMMERSIVE, hideActionbar);
                    }

                    // No flag changed, so the action bar and fitsSystemWindows are left as they
                    // are.
                    if (visibility == oldVisibility)
                        break INIT;
                    decorView.setSystemUiVisibility(visibility);
                    ActionBar ab = activity.getActionBar();
                    if (ab != null)
                    {
                        if (hideActionbar)
                        {
                            if (ab.isShowing())
                                ab.hide();
                        }
                        else
                        {
                            if (!ab.isShowing())
                                ab.show();
                        }
                    }
                    decorView.setFitsSystemWindows(true);
                }
            }
            catch (OutOfMemoryError | Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * Moves a file or folder and reports a status code through ValueHolder. The code is -1006 on
     * entry, -3 when the source is missing, -14 when the destination exists, and 0 on success;
     * other failures leave -1006. File.renameTo is tried first. On API 21+, a null result from
     * ImageStorage.openDocumentFile returns false at once.
     */
    public static boolean moveFile(Context context, String srcFileName, String destFileName)
    {
        File src;
        File dest;
        androidx.documentfile.provider.DocumentFile outFile;
        String name;

        try
        {
            ValueHolder.setValue(-1006);

            src = new File(srcFileName);
            dest = new File(destFileName);
            if (!src.exists())
            {
                ValueHolder.setValue(-3);
                return false;
            }
            if (dest.exists())
            {
                ValueHolder.setValue(-14);
                return false;
            }

            // use java.io.File.renameTo if possible
            try
            {
                // renameTo can move across folders on the same file system; if it fails, the
                // DocumentFile route below is tried.
                if (src.renameTo(dest))
                {
                    ValueHolder.setValue(0);
                    return true;
                }
            }
            catch (Exception ignore)
            {
                // ignore
            }

            outFile = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                try
                {
                    outFile = ImageStorage.openDocumentFile(src, false, context);
                    if (outFile == null)
                        return false;
                }
                catch (Exception ignore)
                {
                    // ignore
                }
            }
            if (outFile == null)
                outFile = androidx.documentfile.provider.DocumentFile.fromFile(src);
            if (outFile == null)
                return false;

            // DocumentFile.renameTo only changes the name within the source's current parent, so
            // on this route only the file name of destFileName is used.
            name = getFileName(stripTrailingSlash(destFileName));
            if (outFile.renameTo(name))
            {
                ValueHolder.setValue(0);
                return true;
            }
        }
        catch (Exception e)
        {
            // ignore
        }

        return false;
    }

    /**
     * Cache file path for sourceName with a modification time of 0; see buildCacheFileName.
     */
    public static String getCacheFilePath(Context context, String sourceName)
    {
        return buildCacheFileName(context, sourceName, 0);
    }

    /**
     * Changes the view's keep-screen-on flag only when it differs. The flag takes effect while the
     * view is visible in a window.
     */
    public static void setKeepScreenOn(AppCompatActivity activity, View view, boolean keepScreenOn)
    {
        if (view == null)
            return;
        try
        {
            if (view.getKeepScreenOn() != keepScreenOn)
                view.setKeepScreenOn(keepScreenOn);
        }
        catch (Exception e)
        {
            // ignore
        }
    }

    public static boolean touchFile(String fileName)
    {
        return setLastModified(fileName, System.currentTimeMillis());
    }

    /**
     * Builds a path in the local cache directory. The name is the MD5 of "_$_" + modifiedMillis +
     * "#" + sourceName, with '/' turned into '_' and the whole string lower-cased, followed by the
     * source's extension in its original case. A different modification time therefore gives a
     * different file, while two sources that differ only in case, or in '/' versus '_', map to the
     * same one. Calling this also creates the directory through getLocalDirectory.
     */
    public static String buildCacheFileName(Context context, String sourceName, long modifiedMillis)
    {
        String result;
        String localDir;
        String s, hash, ext;

        localDir = getLocalDirectory(context);
        ext = getExtension(sourceName);
        s = "_$_" + modifiedMillis + "#" + sourceName.replace('/', '_');
        hash = s.toLowerCase();
        hash = AppUtils.md5Hex(hash);
        result = localDir + hash + ext;

        return result;
    }

    /**
     * Paints the status bar and the navigation bar with the same color, on API 21+ only.
     * NoSuchMethodError is caught too, in case the window methods are missing at run time.
     */
    public static void setSystemBarColors(Activity activity, int statusBarColor)
    {
        Window window;

        if (isPreLollipop())
        {
            // Android KitKat and earlier can not set the colors
            return;
        }

        if (activity == null)
            ;
        else
        {
            try
            {
                window = activity.getWindow();
                if (window == null)
                    ;
                else
                {
                    window.setStatusBarColor(statusBarColor);
                    window.setNavigationBarColor(statusBarColor);
                }
            }
            catch (NoSuchMethodError | Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * A time of 0 or less means now. A missing file, or a file system that refuses the change,
     * gives false.
     */
    public static boolean setLastModified(String fileName, long timeMillis)
    {
        boolean res;
        File f;

        if (fileName == null || fileName.isEmpty())
            res = false;
        else
        {
            try
            {
                f = new File(fileName);
                if (!f.exists())
                    res = false;
                else
                    res = f.setLastModified((timeMillis <= 0) ? System.currentTimeMillis() : timeMillis);
            }
            catch (Exception e)
            {
                // ignore
                res = false;
            }
        }

        return res;
    }

    /**
     * Directory for local-file cache entries: the cache root plus "local/", created if missing.
     */
    public static String getLocalDirectory(Context context)
    {
        return getDirectoryForType(context, ServerProfile.Protocol.FILE, "");
    }

    /**
     * Copies the cutout's getSafeInset values into insetsRect; a null cutout, or an API level
     * below 28, empties it instead. The rectangle is shared, so every holder of getInsetsRect sees
     * the change.
     */
    public static void updateCutoutRect(DisplayCutout cut)
    {
        try
        {
            if (cut == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                insetsRect.setEmpty();
            else
            {
                insetsRect.left = cut.getSafeInsetLeft();
                insetsRect.top = cut.getSafeInsetTop();
                insetsRect.right = cut.getSafeInsetRight();
                insetsRect.bottom = cut.getSafeInsetBottom();
            }
        }
        catch (Exception e)
        {
            /* ignore */
        }
    }

    /**
     * Returns the first spinner item whose numeric form equals that of text, so "12 pt" matches
     * the item "12". Both sides go through toNumericString, which turns text without digits into
     * "0", so such text matches the first item that also has no digits, or the item "0". Items
     * must be Strings, and nothing here is caught.
     */
    public static int findSpinnerPosition(Spinner spinner, String text)
    {
        int typeCount;
        int res, i;
        String strValue;
        String pattern;

        res = -1;
        if (spinner == null)
            ;
        else
        {
            pattern = toNumericString(text);
            typeCount = spinner.getCount();
            for (i = 0; i < typeCount; i++)
            {
                strValue = (String) spinner.getItemAtPosition(i);
                strValue = toNumericString(strValue);
                if (strValue.equals(pattern))
                {
                    res = i;
                    break;
                }
            }
        }

        return res;
    }

    /**
     * The arguments reach atan2 swapped, so the result is atan2(x, y) in degrees, the angle
     * measured from the y axis toward x. Examples: (y=1, x=1) gives 45, (y=1, x=0) gives 0, and
     * (y=0, x=1) gives 90.
     */
    public static double angleDegrees(double y, double x)
    {
        double rad, res;

        rad = Math.atan2(x, y);
        res = rad * (180d / Math.PI);

        return res;
    }

    /**
     * The cache root (customDirectory, or the app cache directory plus a fixed subfolder) plus a
     * subfolder per protocol. NONE adds nothing, FILE adds "local/", CACHE adds "cache/", ICON
     * adds "icon/", and every other protocol adds "ftp/". The directory is created on each call.
     * deleteOldFiles applies different age rules to these subfolders by matching their names in
     * file paths.
     */
    public static String getDirectoryForType(Context context, ServerProfile.Protocol protocol, String reserved)
    {
        String res;

        res = customDirectory;
        if (res == null)
            res = addTrailingSlash(context.getCacheDir().getAbsolutePath()) + "ezview/";

        if (protocol == ServerProfile.Protocol.NONE)
            ;
        else if (protocol == ServerProfile.Protocol.FILE)
            res += "local/";
        else if (protocol == ServerProfile.Protocol.CACHE)
            res += "cache/";
        else if (protocol == ServerProfile.Protocol.ICON)
            res += "icon/";
        else
            res += "ftp/";

        // make sure it exists
        ensureDirectory(res);

        return res;
    }

    /**
     * An index outside 0..count-1 is ignored. With animate set to false, the spinner jumps
     * straight to the item.
     */
    public static void selectSpinnerItem(Spinner combo, int itemIndex)
    {
        if (combo == null)
            ;
        else
        {
            try
            {
                if (itemIndex < 0 || itemIndex >= combo.getCount())
                    ;
                else
                    combo.setSelection(itemIndex, false);
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * Selects the item whose numeric form matches strValue, or item 0 when none matches, and
     * returns the chosen position. A null or empty spinner, or a failure, gives -1. The
     * item-selected listener is read before setSelection and set again afterwards.
     */
    @SuppressWarnings({"UnusedReturnValue", "SameParameterValue"})
    public static int selectSpinnerItemSafe(Spinner combo, String strValue)
    {
        int res;

        res = -1;
        if (combo == null)
            ;
        else
        {
            try
            {
                if (combo.getCount() <= 0)
                    ;
                else
                {
                    res = findSpinnerPosition(combo, strValue);
                    if (res < 0)
                        res = 0;

                    AdapterView.OnItemSelectedListener listener;
                    listener = combo.getOnItemSelectedListener();
                    combo.setSelection(res);
                    combo.setOnItemSelectedListener(listener);
                }
            }
            catch (Exception e)
            {
                // ignore
                res = -1;
            }
        }

        return res;
    }

    /**
     * Icon of an installed package. A null or empty name, an unknown package
     * (NameNotFoundException) or a null context gives null.
     */
    public static Drawable getAppIcon(Context context, String packageName)
    {
        Drawable res;
        PackageManager pm;

        try
        {
            if (packageName == null || packageName.isEmpty())
                res = null;
            else
            {
                pm = context.getPackageManager();
                res = pm.getApplicationIcon(packageName);
            }
        }
        catch (Exception e)
        {
            res = null;
        }

        return res;
    }

    /**
     * Among the getStoragePaths results, picks the last one starting with "/storage/u" or
     * "/storage/U" and caches it in usbPath; "/" and "/storage/" count as not found. A cached
     * value is returned without a new scan. An empty result is not cached, so the scan repeats
     * until a volume is found.
     */
    public static String getUsbPath(Context context)
    {
        if (usbPath == null || usbPath.isEmpty())
        {
            for (String customPath : getStoragePaths(context))
            {
                if (customPath == null)
                    continue;

                //noinspection SpellCheckingInspection
                if (customPath.startsWith("/storage/u"))
                    usbPath = customPath;
                //noinspection SpellCheckingInspection
                else if (customPath.startsWith("/storage/U"))
                    usbPath = customPath;
            }
        }

        if (usbPath.equals("/") || usbPath.equals("/storage/"))
            usbPath = "";

        return usbPath;
    }

    /**
     * Moves the cache root under customDirectoryName plus a fixed subfolder and creates that
     * directory; null returns to the app cache directory. Files already cached under the old root
     * are not moved.
     */
    public static void setCustomDirectory(String customDirectoryName)
    {
        if (customDirectoryName == null)
            customDirectory = null;
        else
        {
            customDirectoryName = addTrailingSlash(customDirectoryName) + "ezview/";
            customDirectory = customDirectoryName;
            ensureDirectory(customDirectoryName);
        }
    }

    /**
     * Recursively deletes cache files under directory by age and returns the bytes freed. Files
     * whose path contains the app cache root are grouped by subfolder: local/ and unrecognised
     * subfolders use maxSize, ftp/ uses maxFTPSize, and icon/ files go only with deleteAll.
     * maxSize and maxFTPSize are ages in milliseconds, compared with now minus lastModified; 0 or
     * less keeps those files unless deleteAll is set. Outside the root, only the WebView cache is
     * cleaned.
     */
    public static long deleteOldFiles(Context context, File directory, long maxSize, long maxFTPSize, boolean deleteAll)
    {
        File[] children;
        long totalSize, size;

        totalSize = 0;
        if (directory == null)
        {
            // nothing to do
            totalSize = 0;
        }
        else
        {
            try
            {
                children = directory.listFiles();
                if (children == null)
                {
                    // nothing to do
                    totalSize = 0;
                }
                else
                {
                    for (File file : children)
                    {
                        try
                        {
                            if (file.isDirectory())
                            {
                                // Children are processed first so the folder can be empty by the
                                // time it is deleted. File.delete fails on a non-empty directory,
                                // which then stays in place.
                                totalSize += deleteOldFiles(context, file, maxSize, maxFTPSize, deleteAll);
                                size = file.length();
                                if (file.delete())
                                    totalSize += size;
                                continue;
                            }

                            if (!file.isFile())
                                continue;

                            // Matching is by substring of the absolute path, so a file below any
                            // folder with this name qualifies, not only one under the actual cache
                            // root.
                            if (file.getAbsolutePath().contains("/ezview/"))
                            {
                                if (file.getAbsolutePath().contains("/ezview/local/"))
                                {
                                    // keep the excluded file
                                    if (!excludedPath.isEmpty() && excludedPath.equalsIgnoreCase(file.getAbsolutePath()))
                                        continue;
                                    // Example: with maxSize 86400000 (one day), a file modified 2
                                    // hours ago is kept and one modified 3 days ago is deleted.
                                    if (!deleteAll)
                                    {
                                        if (maxSize <= 0)
                                            continue;
                                        if (System.currentTimeMillis() - file.lastModified() <= maxSize)
                                            continue;
                                    }

                                    size = file.length();
                                    if (file.delete())
                                        totalSize += size;
                                }
                                else if (file.getAbsolutePath().contains("/ezview/ftp/"))
                                {
                                    // remove cached files too old
                                    if (!excludedPath.isEmpty() && excludedPath.equalsIgnoreCase(file.getAbsolutePath()))
                                        continue;
                                    if (!deleteAll)
                                    {
                                        // A limit of 0 or less turns off age-based removal of ftp/
                                        // files, so only deleteAll removes them.
                                        if (maxFTPSize <= 0)
                                            continue;
                                        else
                                        {
                                            if (System.currentTimeMillis() - file.lastModified() <= maxFTPSize)
                                                continue;
                                        }
                                    }

                                    size = file.length();
                                    if (file.delete())
                                        totalSize += size;
                                }
                                else if (file.getAbsolutePath().contains("/ezview/icon/"))
                                {
                                    if (deleteAll)
                                    {
                                        size = file.length();
                                        if (file.delete())
                                            totalSize += size;
                                    }
                                }
                                else
                                {
                                    // keep the excluded file
                                    if (!excludedPath.isEmpty() && excludedPath.equalsIgnoreCase(file.getAbsolutePath()))
                                        continue;
                                    if (!deleteAll)
                                    {
                                        if (maxSize <= 0)
                                            continue;
                                        if (System.currentTimeMillis() - file.lastModified() <= maxSize)
                                            continue;
                                    }

                                    size = file.length();
                                    if (file.delete())
                                        totalSize += size;
                                }
                            }
                            else
                            {
                                // Files under the platform's compiled-code cache folder are never
                                // touched, even with deleteAll.
                                if (file.getAbsolutePath().contains("/cache/oat"))
                                {
                                    // skip this file
                                }
                                else if (file.getAbsolutePath().contains("/cache/org.chromium.android_webview"))
                                {
                                    // WebView cache files: 24 * 60 * 60 * 1000 = 86400000 ms, so
                                    // files modified within the last day survive a normal pass,
                                    // and deleteAll removes them all.
                                    if (deleteAll)
                                    {
                                        size = file.length();
                                        if (file.delete())
                                            totalSize += size;
                                    }
                                    else
                                    {
                                        // keep files younger than one day
                                        if (System.currentTimeMillis() - file.lastModified() <= 24 * 60 * 60 * 1000)
                                            continue;
                                        size = file.length();
                                        if (file.delete())
                                            totalSize += size;
                                    }
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            // ignore and continue
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // ignore
            }
        }

        return totalSize;
    }

    /**
     * App-private files directory with a trailing slash. context must not be null.
     */
    public static String getFilesDirPath(Context context)
    {
        String res;

        res = context.getFilesDir().getAbsolutePath();
        res = addTrailingSlash(res);

        return res;
    }

    /**
     * Works only when context is an Activity with a focused view; any other context fails the
     * cast, and the call does nothing. The keyboard is hidden for the focused view's window.
     */
    public static void hideKeyboard(Context context)
    {
        Activity activity;
        View view;

        try
        {
            activity = (Activity) context;
            view = activity.getCurrentFocus();
            if (view != null)
            {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        catch (OutOfMemoryError | Exception e)
        {
            // ignore
        }
    }

    /**
     * Sets the text only when it differs, which avoids redundant layout passes and TextWatcher
     * callbacks. Button is a TextView subclass, so buttons take the first branch.
     */
    @SuppressWarnings({"SameParameterValue"})
    public static void setTextIfChanged(View view, String text)
    {
        Button button;
        TextView label;
        String s;

        if (view == null)
            ;
        else
        {
            try
            {
                if (view instanceof TextView)
                {
                    label = (TextView) view;
                    s = label.getText().toString();
                    if (!s.equals(text))
                        label.setText(text);
                }
                else if (view instanceof Button)
                {
                    button = (Button) view;
                    s = button.getText().toString();
                    if (!s.equals(text))
                        button.setText(text);
                }
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * Below folder, deletes every regular file whose extension is .txt or .ezimg in any letter
     * case, and every subfolder left empty, returning the bytes freed. Other files stay, and
     * folder itself is not deleted.
     */
    public static long getFolderSize(Context context, File folder)
    {
        long totalSize, size;
        File[] children;

        totalSize = 0;
        if (folder == null)
        {
            // nothing to do
            totalSize = 0;
        }
        else
        {
            try
            {
                children = folder.listFiles();
                if (children != null)
                {
                    for (File file : children)
                    {
                        try
                        {
                            if (file.isDirectory())
                            {
                                totalSize += getFolderSize(context, file);
                                size = file.length();
                                if (file.delete())
                                    totalSize += size;
                                continue;
                            }
                            if (!file.isFile())
                                continue;
                            // hasExtension lower-cases the extension before matching it against
                            // the ';'-separated list.
                            if (!hasExtension(file.getAbsolutePath(), ".txt;.ezimg"))
                                continue;
                            size = file.length();
                            if (file.delete())
                                totalSize += size;
                        }
                        catch (Exception e)
                        {
                            // ignore
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // ignore
            }
        }

        return totalSize;
    }

    /** Takes the screen's current size into AppSettings.lastDisplaySize (after a turn or a resize). */
    public static void refreshDisplay(Context context)
    {
        // getScreenSize returns the usable area reported by Display.getSize, which can differ from
        // the physical size that getRealDisplaySize returns.
        Point size = getScreenSize(context);
        com.alvario.easyview.settings.AppSettings.lastDisplaySize.set(size.x, size.y);
    }

    /**
     * Usable display size from Display.getSize. hasDisplayCutout compares it with
     * getRealDisplaySize. Nothing here is caught, so a null context throws.
     */
    public static Point getScreenSize(Context context)
    {
        Point res;
        Display display;
        WindowManager wm;

        wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        res = new Point();
        display.getSize(res);

        return res;
    }

    /**
     * Hides the soft keyboard for the view's window, using the view's own context to reach the
     * input method service.
     */
    public static void hideKeyboardForView(View view)
    {
        InputMethodManager imm;

        if (view != null)
        {
            try
            {
                imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            catch (OutOfMemoryError | Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * Sets a string resource on a TextView or a subclass such as Button or EditText; other views
     * are ignored.
     */
    public static void setTextResource(View view, int resourceId)
    {
        TextView tv;

        if (view == null)
            ;
        else
        {
            try
            {
                if (view instanceof TextView)
                {
                    tv = (TextView) view;
                    tv.setText(resourceId);
                }
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * Linear blend of one 0–255 channel: b + (a - b) * factor, truncated toward zero and masked to
     * 8 bits. A factor of 1 gives a and 0 gives b. Example: a=200, b=100, factor 0.25 gives 100 +
     * 25 = 125. A factor outside 0..1 wraps instead of clamping: a=255, b=0, factor 2 gives 510 &
     * 0xFF = 254.
     */
    private static int interpolateChannel(int a, int b, float factor)
    {
        int res;

        res = b + (int)((a - b) * factor);
        res = res & 0xFF;

        return res;
    }

    /**
     * Estimates a color from the pixel row at y = 5 by repeatedly averaging with blendColors at
     * 0.5. It starts with x = 10 and x = width - 10. Then it either adds x = width/3 and
     * 2*width/3, or, with roughly, pairs stepping by 10 from x = 20. Each step halves the weight
     * of earlier samples, so later pixels dominate. A bitmap under 20 px in both dimensions, or a
     * failed pixel read, gives "".
     */
    @SuppressWarnings("unused")
    public static String extractColorFromBitmap(Bitmap bitmap, boolean roughly)
    {
        int width, height;
        int color;
        String res;
        int i;

        res = "";

        if (bitmap == null)
            ;
        else
        {
            try
            {
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                if (width < 20 && height < 20)
                    ;
                else
                {
                    color = blendColors(bitmap.getPixel(10, 5), bitmap.getPixel(width - 10, 5), 0.5f);
                    if (roughly)
                    {
                        for (i = 20; i < width / 2; i += 10)
                        {
                            color = blendColors(color, bitmap.getPixel(i, 5), 0.5f);
                            color = blendColors(color, bitmap.getPixel((width / 2) - i, 5), 0.5f);
                        }
                    }
                    else
                    {
                        color = blendColors(color, bitmap.getPixel(width / 3, 5), 0.5f);
                        color = blendColors(color, bitmap.getPixel(2 * width / 3, 5), 0.5f);
                    }

                    res = (new ColorComponents().toHex(color));
                }
            }
            catch (Exception e)
            {
                // ignore
            }
        }

        return res;
    }

    /**
     * Acts only on API 30+. It lets content draw behind the system bars and hides the status bar,
     * adding the navigation and system bars with hideSystemBars and the cutout area with
     * hideCutoutAreas. A swipe shows the bars temporarily. It then sets immersiveMode and
     * refreshes insetsRect. Below API 30, or without a window or insets controller, nothing
     * changes and the result is false.
     */
    public static boolean enableImmersiveMode(Activity activity, boolean hideSystemBars, boolean hideCutoutAreas)
    {
        boolean res;
        Window window;
        WindowInsetsController controller;
        int flags;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            res = false;
        else
        {
            if (activity == null)
                res = false;
            else
            {
                res = false;
                try
                {
                    window = activity.getWindow();
                    if (window == null)
                        res = false;
                    else
                    {
                        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, false);

                        controller = window.getInsetsController();
                        if (controller == null)
                            res = false;
                        else
                        {
                            flags = 0;
                            flags |= androidx.core.view.WindowInsetsCompat.Type.statusBars();
                            if (hideSystemBars)
                            {
                                flags |= androidx.core.view.WindowInsetsCompat.Type.navigationBars();
                                flags |= androidx.core.view.WindowInsetsCompat.Type.systemBars();
                            }
                            if (hideCutoutAreas)
                                flags |= androidx.core.view.WindowInsetsCompat.Type.displayCutout();

                            controller.hide(flags);

                            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                            immersiveMode = true;

                            updateCutoutInsets(activity);

                            res = true;
                        }
                    }
                }
                catch (Exception e)
                {
                    res = false;
                }
            }
        }

        return res;
    }

    /**
     * Sets the text of the activity's view viewId to item index of the string array arrayResId;
     * visibility is not changed. context must be an Activity.
     */
    public static void setViewVisibilityById(Context context, int viewId, int arrayResId, int index)
    {
        Activity activity;
        View uiView;

        if (context == null)
            ;
        else
        {
            try
            {
                activity = (Activity) context;
                uiView = activity.findViewById(viewId);
                setTextFromArray(context, uiView, arrayResId, index);
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * Joins the items with delimiter between them. The first-item test uses the buffer length, so
     * a leading empty string absorbs the next delimiter: ["", "a"] joined with "," gives "a", not
     * ",a". Null items append "null".
     */
    public static String joinStrings(List<String> list, String delimiter)
    {
        StringBuilder buffer;
        String res;

        if (list == null)
            res =  "";
        else
        {
            try
            {
                buffer = new StringBuilder();
                for (String value: list)
                {
                    if (buffer.length() == 0)
                        buffer.append(value);
                    else
                    {
                        buffer.append(delimiter);
                        buffer.append(value);
                    }
                }

                res = buffer.toString();
            }
            catch (Exception e)
            {
                // ignore
                res = "";
            }
        }

        return res;
    }

    /**
     * Gets a bitmap from the drawable, trying the first frame of a Glide GifDrawable and then a
     * BitmapDrawable's bitmap, and samples its color with extractColorFromBitmap. Failed casts are
     * caught. Any other drawable type passes a null bitmap on and yields "".
     */
    public static String getDrawableColor(Drawable drawable, boolean roughly)
    {
        GifDrawable gifDrawable;
        BitmapDrawable bitmapDrawable;
        Bitmap bitmap;

        if (drawable == null)
            return "";

        bitmap = null;
        try
        {
            gifDrawable = (GifDrawable) drawable;
            bitmap = gifDrawable.getFirstFrame();
        }
        catch (Exception e)
        {
            // ignore
        }

        if (bitmap == null)
        {
            try
            {
                bitmapDrawable = (BitmapDrawable) drawable;
                bitmap = bitmapDrawable.getBitmap();
            }
            catch (Exception e)
            {
                // ignore
            }
        }

        try
        {
            return AppUtils.extractColorFromBitmap(bitmap, roughly);
        }
        catch (Exception ex)
        {
            // ignore
            return "";
        }
    }

    /**
     * Cancels and forgets the current toast; it does nothing when no toast is stored.
     */
    public static void cancelToast()
    {
        try
        {
            if (toast != null)
            {
                toast.cancel();
                toast = null;
            }
        }
        catch (Exception e)
        {
            // ignore
            toast = null;
        }
    }

    /**
     * context must be an Activity. Finds the view by id and shows list item index in it through
     * setTextFromListSafe.
     */
    public static void setTextFromList(Context context, int id, List<String> list, int index)
    {
        View view;

        if (context == null || list == null)
            ;
        else
        {
            try
            {
                view = ((Activity) context).findViewById(id);
                setTextFromListSafe(context, view, list, index);
             }
             catch (Exception e)
             {
                // ignore
             }
        }
    }

    /**
     * Joins the two parts with one slash at the seam when path1 has at most one trailing slash:
     * ("/a/", "b") and ("/a", "/b") both give "/a/b". A null path2 throws.
     */
    public static String joinPath(String path1, String path2)
    {
        String res;

        res = stripTrailingSlash(path1);
        if (path2.startsWith("/"))
            res += path2;
        else
            res += ("/" + path2);

        return res;
    }

    /**
     * Builds a key from the size and extension of the file named by FileEntry's root part: "ezf_"
     * + lower-cased extension + "_" + size in lowercase hex, plus "_" + the lower-cased file name
     * when includeName is set. Example: a 4096-byte "Book.TXT" gives "ezf_txt_1000", or
     * "ezf_txt_1000_book.txt" with the name. Returns "" when parsing fails or the root part is not
     * an existing regular file.
     */
    public static String buildFileKey(String srcPath, boolean includeName)
    {
        String res;
        File f;
        String numStr;
        String fileName, ext;
        long fileSize;
        FileEntry fe;
        String activeSrcPath;

        res = "";
        fe = FileEntry.parse(srcPath);
        if (fe == null)
            ;
        else
        {
            activeSrcPath = fe.getRootPart();
            f = new File(activeSrcPath);
            if (!f.exists())
                res = "";
            else
            {
                if (!f.isFile())
                    res = "";
                else
                {
                    fileSize = f.length();
                    numStr = String.format("%x", fileSize);
                    fileName = getFileName(activeSrcPath).toLowerCase();
                    ext = getExtensionNoDot(fileName);
                    res = "ezf_" + ext + "_" + numStr;
                    if (includeName)
                        res += "_" + fileName;
                }
            }
        }

        return res;
    }

    /**
     * Index of the first list entry that matches path after FileEntry.parse. With ignoreHidden the
     * getRootPart values are compared, otherwise the getRootPartText values, either exactly or
     * ignoring case. Entries that fail to parse are skipped. No match, a null list or an empty
     * path gives -1.
     */
    public static int indexOfFile(List<String> list, String path, boolean ignoreCase, boolean ignoreHidden)
    {
        int res, i;
        FileEntry pattern, fe;

        res = -1;
        if (list == null)
            ;
        else
        {
            if (path == null || path.isEmpty())
                ;
            else
            {
                try
                {
                    pattern = FileEntry.parse(path);
                    if (pattern == null)
                        ;
                    else
                    {
                        for (i = 0; i < list.size(); i++)
                        {
                            fe = FileEntry.parse(list.get(i));
                            if (fe == null)
                                ;
                            else
                            {
                                if (ignoreHidden)
                                {
                                    if (ignoreCase)
                                    {
                                        if (fe.getRootPart().equalsIgnoreCase(pattern.getRootPart()))
                                        {
                                            res = i;
                                            break;
                                        }
                                    }
                                    else if (fe.getRootPart().equals(pattern.getRootPart()))
                                    {
                                        res = i;
                                        break;
                                    }
                                }
                                else if (ignoreCase)
                                {
                                    if (fe.getRootPartText().equalsIgnoreCase(pattern.getRootPartText()))
                                    {
                                        res = i;
                                        break;
                                    }
                                }
                                else if (fe.getRootPartText().equals(pattern.getRootPartText()))
                                {
                                    res = i;
                                    break;
                                }
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // ignore
                }
            }
        }

        return res;
    }

    /**
     * Loads the string array and shows item index in view through setTextFromListSafe. An invalid
     * index leaves the text unchanged.
     */
    public static void setTextFromArray(Context context, View view, int resourceId, int index)
    {
        Resources resources;
        List<String> list;

        if (context == null)
            ;
        else if (view == null)
            ;
        else
        {
            try
            {
                resources = context.getResources();
                list = Arrays.asList(resources.getStringArray(resourceId));
                setTextFromListSafe(context, view, list, index);
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * angleDegrees of the absolute values, so the result stays within 0..90: (y=-1, x=1) gives 45.
     */
    public static double absAngle(double y, double x)
    {
        double ay, ax;

        ax = Math.abs(x);
        ay = Math.abs(y);

        return (AppUtils.angleDegrees(ay, ax));
    }

    public static String getCacheDirPath(Context context)
    {
        return addTrailingSlash(context.getCacheDir().getAbsolutePath());
    }

    /**
     * Linear search from startIndex. Returns -1 when the byte is absent or startIndex is past the
     * end. A negative startIndex throws.
     */
    public static int indexOfByte(byte[] bytes, int startIndex, byte item)
    {
        int res;

        for (res=startIndex; res<bytes.length; res++)
        {
            if (bytes[res] ==  item)
                return res;
        }

        return -1;
    }

    /**
     * Does nothing when any argument is null, the list is empty, or index lies outside 0..size-1.
     * Otherwise shows the item through setTextIfChanged.
     */
    public static void setTextFromListSafe(Context context, View view, List<String> list, int index)
    {
        int count;
        String value;

        try
        {
            if (context == null)
                ;
            else if (view == null)
                ;
            else
            {
                if (list == null)
                    ;
                else if ((count = list.size()) <= 0)
                    ;
                else if (index < 0 || index > count-1)
                    ;
                else
                {
                    value = getListItem(list, index);
                    setTextIfChanged(view, value);
                }
            }
        }
        catch (Exception e)
        {
            // ignore
        }
    }

    public static void startAnimationRes(View view, int resourceId)
    {
        Context context;

        if (view == null)
            ;
        else
        {
            try
            {
                context = view.getContext();
                Animation animation = AnimationUtils.loadAnimation(context, resourceId);
                view.startAnimation(animation);
            }
            catch (Exception e)
            {
                // ignore, something wrong with the animation or the context
            }
        }
    }

    /**
     * Position of a byte in encodeTable, or -1 when absent. decodeText uses it to turn encoded
     * chars back into digits.
     */
    private static int indexInTable(byte item)
    {
        int len, res;

        res = -1;
        len = encodeTable.length;
        for (int i = 0; i < len; i++)
        {
            if (encodeTable[i] == item)
            {
                res = i;
                break;
            }
        }

        return res;
    }

    /**
     * Rotates the 8 bits of item by one place. smRight moves bit 0 to bit 7, smLeft moves bit 7 to
     * bit 0, and any other direction returns item unchanged. Example: 0x01 rotated right gives
     * 0x80, 0x80 rotated left gives 0x01, and rotating left then right restores the original byte.
     */
    public static byte shiftByte(byte item, ShiftDirection shiftDirection)
    {
        int res;
        int c;

        res = item & 0xFF;
        if (shiftDirection == ShiftDirection.smRight)
        {
            c = (res & 0xFF) << 7;
            c &= 0xFF;
            c = c | ((res >> 1) & 0xFF);
            res = c & 0xFF;
        }
        else if (shiftDirection == ShiftDirection.smLeft)
        {
            c = (res & 0xFF) >> 7;
            c &= 0xFF;
            c = c | ((res << 1) & 0xFF);
            res = c & 0xFF;
        }

        return (byte) (res & 0xFF);
    }

    /**
     * Bounds-checked list access; a null list or an out-of-range index gives "".
     */
    public static String getListItem(List<String> list, int index)
    {
        String res;

        res = "";
        if (list == null)
            ;
        else if (index < 0 || index >= list.size())
            ;
        else
            res = list.get(index);

        return res;
    }

    /**
     * Picks opaque white or black for contrast. When r² + g² + b² is at most 3 * 128² = 49152 the
     * color counts as dark; isDarkOrLight true then gives white and false gives black, and the
     * opposite applies otherwise. Example: "#808080" gives 3 * 16384 = 49152, so it counts as
     * dark.
     */
    public static String contrastColor(@SuppressWarnings("SameParameterValue") String strColor, @SuppressWarnings("SameParameterValue") boolean isDarkOrLight)
    {
        int color, sum;
        String res;
        ColorComponents cc;

        cc = new ColorComponents();
        color = cc.parseHex(strColor);
        cc.setArgb(color);
        sum = AppUtils.powerInt(128, 2) * 3;
        if (AppUtils.powerInt(cc.red, 2) + AppUtils.powerInt(cc.green, 2) +
                AppUtils.powerInt(cc.blue, 2) <= sum)
            res = isDarkOrLight ? "#FFFFFFFF" : "#FF000000";
        else
            res = isDarkOrLight ? "#FF000000" : "#FFFFFFFF";

        return res;
    }

    /**
     * Creates the dialog, optionally colors its decor view, and shows it; each step has its own
     * try, so a failed color still shows the dialog.
     */
    public static void showDialog(AlertDialog.Builder builder, int backgroundColor)
    {
        AlertDialog dlg;

        if (builder == null)
            ;
        else
        {
            try
            {
                dlg = builder.create();
                if (dlg == null)
                    ;
                else
                {
                    try
                    {
                        // Only positive values apply, which in ARGB means an alpha of at most
                        // 0x7F. An opaque color such as 0xFF202020 is a negative int and leaves
                        // the default background.
                        if (backgroundColor > 0)
                        {
                            if (dlg.getWindow() != null)
                                dlg.getWindow().getDecorView().setBackgroundColor(backgroundColor);
                        }
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                    try
                    {
                        dlg.show();
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                }
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * Appends the delimiter after every line, so the result ends with a newline or space: ["a",
     * "b"] gives "a\nb\n" in multi-line mode. A null or empty list gives "".
     */
    public static String joinLines(List<String> lines, boolean multiLine)
    {
        StringBuilder sb;
        String delimiter;

        sb = new StringBuilder();
        if (lines == null)
            ;
        else if (lines.size() <= 0)
            ;
        else
        {
            if (multiLine)
                delimiter = "\n";
            else
                delimiter = " ";

            for (int i=0; i<lines.size(); i++)
            {
                sb.append(lines.get(i));
                sb.append(delimiter);
            }
        }

        return sb.toString();
    }

    /**
     * Replaces red, green and blue with their integer mean and keeps alpha. Example: 0xFF336699
     * gives (0x33 + 0x66 + 0x99) / 3 = 306 / 3 = 0x66, so 0xFF666666. With alpha above 0x7F the
     * int arithmetic wraps to a negative value, which is the usual ARGB int form.
     */
    public static int toGrayscale(int color)
    {
        int res, alpha, value;
        ColorComponents cc;

        cc = new ColorComponents();
        cc.setArgb(color);
        alpha = cc.alpha;
        value = (cc.red + cc.green + cc.blue) / 3;
        res = alpha * 0x100 * 0x100 * 0x100 +
                value + value * 0x100 + value * 0x100 * 0x100;


        return res;
    }

    /**
     * Creates the dialog, sets a window background drawable when imageResourceId is positive, and
     * shows it. Each step has its own try.
     */
    public static void showDialogWithBackgroundRes(AlertDialog.Builder builder, int backgroundDarkColor, int backgroundLightColor, int imageResourceId)
    {
        AlertDialog dlg;

        if (builder == null)
            ;
        else
        {
            try
            {
                dlg = builder.create();
                if (dlg == null)
                    ;
                else
                {
                    try
                    {
                        if (imageResourceId > 0)
                        {
                            if (dlg.getWindow() != null)
                                dlg.getWindow().setBackgroundDrawableResource(imageResourceId);
                        }
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                    try
                    {
                        dlg.show();
                    }
                    catch (Exception e)
                    {
                        // ignore
                    }
                }
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * Copies a list into an array. A null or empty list gives null, not an empty array.
     */
    public static String[] toStringArray(List<String> list)
    {
        String[] res;

        if (list == null || list.size() <= 0)
            res = null;
        else
        {
            res = new String[list.size()];
            for (int i=0; i<list.size(); i++)
                res[i] = list.get(i);
        }

        return res;
    }

    /**
     * Parses the hex color, turns it to gray with toGrayscale, and returns that gray as hex,
     * keeping the original alpha.
     */
    public static String invertColor(String hexColor)
    {
        int color;
        String res;
        ColorComponents cc;

        cc = new ColorComponents();
        color = cc.parseHex(hexColor);
        color = toGrayscale(color);
        cc.setArgb(color);

        res = cc.toHex();

        return res;
    }

    /**
     * Reads up to maxBytesToRetrieve bytes from the stream's current position; 0 or less means the
     * whole file. The stream is always closed.
     */
    public static byte[] readFileBytes(FileInputStream fileInputStream, long maxBytesToRetrieve)
    {
        return readStreamBytes(fileInputStream, -1, maxBytesToRetrieve, true);
    }

    /**
     * Same as showDialog, for a dialog that has already been created.
     */
    public static void showDialogInstance(AlertDialog dlg, int backgroundColor)
    {
        if (dlg == null)
            ;
        else
        {
            try
            {
                if (backgroundColor > 0)
                {
                    if (dlg.getWindow() != null)
                        dlg.getWindow().getDecorView().setBackgroundColor(backgroundColor);
                }
            }
            catch (Exception e)
            {
                // ignore
            }
            try
            {
                dlg.show();
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * Compares up to maxCompareCount bytes of buffer1, starting at startIndex, with buffer2 from
     * index 0, as signed bytes, so 0x80 sorts below 0x7F. A mismatch returns b1 - b2, and a
     * full-length match returns 0. If either side runs out first, the next byte of each side, or 0
     * for an exhausted side, decides. Example: buffer1 "abc" at 0 against "ab" with count 3: two
     * bytes match, then 'c' - 0 = 99.
     */
    public static int compareBytesAt(byte[] buffer1, int startIndex, byte[] buffer2, int maxCompareCount)
    {
        int i, len1, len2, b1, b2, pos;

        pos = 0;
        len1 = buffer1.length;
        len2 = buffer2.length;
        for (i = 0; i < maxCompareCount; i++)
        {
            if (i >= len1 - startIndex)
                break;
            if (i >= len2)
                break;
            b1 = ((int) buffer1[startIndex+i]);
            b2 =  ((int) buffer2[i]);
            if (b1 != b2)
                return (b1 - b2);
            pos++;
        }
        if (pos == maxCompareCount)
            return 0;
        else
        {
            b1 = startIndex + pos < len1 ? ((int) buffer1[startIndex + pos]) : 0;
            b2 = pos < len2 ? ((int) buffer2[pos]) : 0;
            return b1 - b2;
        }
    }

    /**
     * Formats in the default locale and time zone. An invalid pattern throws
     * IllegalArgumentException.
     */
    public static String formatDate(long timeMillis, String format)
    {
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        return formatter.format(timeMillis);
    }

    /**
     * Reads from the current position into an array sized from the channel size.
     * maxBytesToRetrieve of 0 or less means the whole size, and larger values are capped at it.
     * minBytesToRetrieve can enlarge the array, and the extra bytes stay zero. The stream is
     * closed when closeInputStream is set. I/O errors or running out of memory give null.
     */
    public static byte[] readStreamBytes(FileInputStream fileInputStream, long minBytesToRetrieve, long maxBytesToRetrieve, boolean closeInputStream)
    {
        byte[] res;
        long size;
        long totalRead;
        int totalLen;

        if (fileInputStream == null)
        {
            if (closeInputStream)
                try
                {
                    if (fileInputStream != null)
                        fileInputStream.close();
                }
                catch (OutOfMemoryError | IOException e)
                {
                    // ignore
                }
            return null;
        }

        try
        {
            try
            {
                size = fileInputStream.getChannel().size();
                if (maxBytesToRetrieve <= 0)
                    maxBytesToRetrieve = size;

                if (maxBytesToRetrieve > size)
                    maxBytesToRetrieve = size;

                totalRead = maxBytesToRetrieve;
                if (minBytesToRetrieve > 0 && totalRead < minBytesToRetrieve)
                    totalRead = minBytesToRetrieve;

                totalLen = (int) totalRead;
                res = new byte[totalLen];
                // A single read call fills the array, and any bytes it does not deliver stay zero.
                // An empty file gives a zero-length array, or a zeroed array of minBytesToRetrieve
                // bytes.
                if (size > 0)
                    fileInputStream.read(res, 0, totalLen);
            }
            finally
            {
                if (closeInputStream)
                    fileInputStream.close();
            }
        }
        catch (OutOfMemoryError | IOException e)
        {
            // ignore
            res = null;
        }

        return res;
    }

    /**
     * Asks the input method to show the keyboard for view; this normally takes effect only when
     * the view has focus.
     */
    public static void showKeyboard(Context context, View view)
    {
        InputMethodManager imm;

        if (view == null)
            ;
        else
        {
            try
            {
                imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.showSoftInput(view, 0);
            }
            catch (OutOfMemoryError | Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * Compares as signed bytes. When one array is a prefix of the other, the result is minus the
     * next byte of the longer array, or plus it when array1 is longer. Example: {1,2} against
     * {1,2,5} gives -5. {1,2,0} against {1,2} gives 0, so a trailing zero byte compares as equal.
     */
    public static int compareByteArrays(byte[] array1, byte[] array2)
    {
        int res, i, len1, len2;
        int b1, b2;

        res = 0;
        len1 = array1.length;
        len2 = array2.length;
        for (i=0; i < len1; i++)
        {
            if (i >= len2)
                break;
            b1 = ((int) array1[i]);
            b2 = ((int) array2[i]);
            res = b1 - b2;
            if (res != 0)
                return res;
        }

        if (len1 == len2)
            res = 0;
        else
        {
            if (len1 == 0)
                res = 0 - ((int) array2[0]);
            else if (len2 == 0)
                res = ((int) array1[0]);
            else
            {
                if (len1 < len2)
                    res = 0 - ((int) array2[len1]);
                else
                    res = ((int) array1[len2]);
            }
        }

        return res;
    }

    /**
     * Reverses urlEncode. Strings not starting with the "$ez$_" prefix are returned as they are.
     * Prefixed strings whose length after the prefix is even are rejected with "". The char after
     * the prefix gives a base index r. Each following pair of chars gives table positions p and q,
     * and a byte is rebuilt as (p - r) * (L - r) + (q - r), where L is the table length. The bytes
     * are turned into a String with the default charset.
     */
    public static String decodeText(String encodedText)
    {
        String res;
        byte[] tmp, decoded;
        int i, k, outputLen, len;
        int baseIndex, offset;
        final String decode = "$ez$_";

        res = encodedText;
        try
        {
            k = decode.getBytes().length;
            // Any input shorter than the prefix plus three bytes returns "", even without the
            // prefix.
            if (res == null || res.isEmpty())
                return "";
            else if (res.getBytes().length < k+3)
                return "";
            else if (!res.startsWith(decode))
                return res;

            res = res.trim();
            if (res.isEmpty())
                return "";
            else if (res.getBytes().length < k+3)
                return "";

            tmp = res.getBytes();
            if (tmp.length < k+3)
                return "";
            else if ((tmp.length - k) % 2 != 1)
                return "";

            outputLen = (tmp.length - 1 - k) / 2;
            decoded = new byte[outputLen];
            len = encodeTable.length;
            baseIndex = indexInTable(tmp[k]);
            // offset is the radix L - r. Example: positions r + 1 and r + 6 decode to 1 * (L - r)
            // + 6.
            offset = len - baseIndex;
            for (i=0; i<outputLen; i++)
            {
                decoded[i] = (byte) (((indexInTable((byte) (tmp[1 + i*2+k] & 0xFF)) - baseIndex) * offset
                        + (indexInTable((byte) (tmp[2 + i*2+k] & 0xFF)) - baseIndex)) & 0xFF);
            }
            return new String(decoded);
        }
        catch (OutOfMemoryError | Exception e)
        {
            // ignore
            return res;
        }
    }

    /**
     * Casts to FileInputStream, so only file streams work. Reads up to maxBytesToRetrieve bytes (0
     * or less means all) and closes the stream.
     */
    public static byte[] readAllBytesLimit(InputStream inputStream, long maxBytesToRetrieve)
    {
        return readFileBytes((FileInputStream) inputStream, maxBytesToRetrieve);
    }

    /**
     * API 30+ counterpart of enableImmersiveMode. It fits the decor to the system windows again
     * and shows every bar type, including the cutout area. It leaves immersiveMode untouched;
     * setFullscreen clears that flag before calling this.
     */
    public static boolean exitImmersiveMode(Activity activity)
    {
        boolean res;
        Window window;
        WindowInsetsController controller;
        int flags;

        res = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            res = false;
        else
        {
            if (activity == null)
                res = false;
            else
            {
                try
                {
                    window = activity.getWindow();
                    if (window == null)
                        res = false;
                    else
                    {
                        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(window, true);

                        controller = window.getInsetsController();
                        if (controller == null)
                            res = false;
                        else
                        {
                            flags = 0;
                            flags |= androidx.core.view.WindowInsetsCompat.Type.systemBars();
                            flags |= androidx.core.view.WindowInsetsCompat.Type.statusBars();
                            flags |= androidx.core.view.WindowInsetsCompat.Type.navigationBars();
                            flags |= androidx.core.view.WindowInsetsCompat.Type.displayCutout();
                            controller.show(flags);
                            controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                            res = true;
                        }
                    }
                }
                catch (Exception e)
                {
                    res = false;
                }
            }
        }

        return res;
    }

    public static int compareBytesN(byte[] buffer1, byte[] buffer2, int maxCompareCount)
    {
        return compareBytesAt(buffer1, 0, buffer2, maxCompareCount);
    }

    /**
     * Decodes %XX escapes one byte per char, so each escape becomes one char in U+0000–U+00FF.
     * Unlike urlDecode, multi-byte UTF-8 sequences are not combined and '+' is kept. A '%' in one
     * of the last two positions is copied literally. Non-hex digits count as 0, so "%G1" gives
     * U+0001. On failure the input is returned.
     */
    public static String percentDecode(String data)
    {
        CharBuffer buffer, temp;
        int i;
        String res;
        int intValue;

        res = data;
        try
        {
            i = 0;
            buffer = new CharBuffer(data);
            temp = new CharBuffer();
            while (i < buffer.getLength())
            {
                if (buffer.chars[i] != '%' || (i + 2 >= buffer.getLength()))
                    temp.appendChar(buffer.chars[i++]);
                else
                {
                    intValue = hexDigitValue((byte) buffer.chars[i + 1]) * 0x10 +
                            hexDigitValue((byte) buffer.chars[i + 2]);
                    temp.appendChar((char) intValue);
                    i += 3; // skip the %XX
                }
            }

            res = temp.asString();
        }
        catch (Exception e)
        {
            // ignore
        }

        return res;
    }

    /**
     * Reads up to maxBytesToRetrieve bytes, asks KoreanTextDecoder for the encoding, passing 2048
     * as its limit, and decodes the bytes to chars. UTF-16 little- and big-endian are decoded
     * here, skipping the BOM length the detector recorded. Other encodings are passed to
     * KoreanTextDecoder, and ttSJIS falls back to ttKS when the kana table cannot be loaded. With
     * restoreFPos false, on failure, or for an unknown encoding the result is null. readFileBytes
     * always closes the stream.
     */
    public static char[] readTextFile(Context context, FileInputStream fileInputStream, int maxBytesToRetrieve, boolean restoreFPos)
    {
        char[] res;
        byte[] bytes;
        int len, index, codePoint;
        char[] chars;
        TextEncoding encoding = null;

        try
        {
            bytes = readFileBytes(fileInputStream, maxBytesToRetrieve);
            if (bytes == null)
                res = null;
            else
            {
                if (!restoreFPos)
                    res = null;
                else
                {
                    // Reset first so that a BOM length recorded for an earlier file is not applied
                    // to this one.
                    KoreanTextDecoder.resetBomLength();
                    encoding = KoreanTextDecoder.detectEncoding(bytes, 2048);
                    if (encoding == TextEncoding.ttSJIS)
                    {
                        if (!KoreanTextDecoder.loadKanaTable(context))
                            encoding = TextEncoding.ttKS;
                    }
                    len = bytes.length;
                    if (encoding == TextEncoding.ttKS)
                        res = KoreanTextDecoder.decodeKsToChars(context, bytes, len);
                    else if (encoding == TextEncoding.ttKSSM)
                        res = KoreanTextDecoder.decodeKsSmToChars(context, bytes, len);
                    else if (encoding == TextEncoding.ttUNICODE)
                    {
                        // Example: 11 bytes with a 2-byte BOM give (11 - 2) / 2 = 4 chars from
                        // bytes 2..9; the odd final byte is ignored.
                        len = ((bytes.length - KoreanTextDecoder.getBomLength()) / 2);
                        chars = new char[len];
                        len = KoreanTextDecoder.getBomLength() + len * 2;
                        index = 0;
                        for (int i = KoreanTextDecoder.getBomLength(); i < len; i+=2)
                        {
                            // Little-endian order puts the low byte first, so bytes 0x41 0x00 give
                            // 'A'; the big-endian branch below swaps the weights.
                            codePoint = (bytes[i] & 0xff) + (bytes[i + 1] & 0xff) * 0x100;
                            chars[index++] = (char) codePoint;
                        }
                        res = chars;
                    }
                    else if (encoding == TextEncoding.ttUNICODE_BE)
                    {
                        len = ((bytes.length - KoreanTextDecoder.getBomLength()) / 2);
                        chars = new char[len];
                        len = KoreanTextDecoder.getBomLength() + len * 2;
                        index = 0;
                        for (int i = KoreanTextDecoder.getBomLength(); i < len; i+=2)
                        {
                            codePoint = (bytes[i] & 0xff) * 0x100 + (bytes[i + 1] & 0xff);
                            chars[index++] = (char) codePoint;
                        }
                        res = chars;
                    }
                    else if (encoding == TextEncoding.ttUTF8)
                        res = KoreanTextDecoder.decodeTwoByteToChars(context, bytes, bytes.length);
                    else if (encoding == TextEncoding.ttSJIS)
                        res = KoreanTextDecoder.decodeToChars(context, bytes, "SHIFT_JIS");
                    else if (encoding == TextEncoding.ttGB18030)
                        res = KoreanTextDecoder.decodeToChars(context, bytes, "GB18030");
                    else if (encoding == TextEncoding.ttGB2312)
                        res = KoreanTextDecoder.decodeToChars(context, bytes, "GB2312");
                    else if (encoding == TextEncoding.ttGBK)
                        res = KoreanTextDecoder.decodeToChars(context, bytes, "GBK");
                    else if (encoding == TextEncoding.ttBIG5)
                        res = KoreanTextDecoder.decodeToChars(context, bytes, "Big5");
                    else if (encoding == TextEncoding.ttBIG5_HK)
                        res = KoreanTextDecoder.decodeToChars(context, bytes, "Big5-HKSCS");
                    else if (encoding == TextEncoding.ttEUCJP)
                        res = KoreanTextDecoder.decodeToChars(context, bytes, "EUC-JP");
                    else if (encoding == TextEncoding.ttISO8859)
                        res = KoreanTextDecoder.decodeToChars(context, bytes, "ISO8859_1");
                    else
                        res = null;
                }
            }
        }
        catch (Exception e)
        {
            // ignore
            res = null;
        }

        return res;
    }

    public static void showToastRes(AppCompatActivity activity, int resourceId)
    {
        try
        {
            showToastResLong(activity, resourceId, false);
        }
        catch (Exception ex)
        {
            // ignore
        }
    }

    /**
     * Replaces everything from the last '.' anywhere in the path, including a dot in a folder
     * name. "/a/c.md" with ".txt" gives "/a/c.txt", and "/a.b/c" gives "/a.txt". newExtension must
     * include its own dot.
     */
    public static String replaceExtension(String path, String newExtension)
    {
        String res;
        int i;

        res = path != null ? path : "";
        i = res.lastIndexOf('.');
        if (i >= 0)
            res = res.substring(0, i);
        res += newExtension;

        return res;
    }

    /**
     * Interpolates each channel from color2 toward color1 by factor, keeps color1's alpha, and
     * rebuilds the color through a "#AARRGGBB" string. Example: 0xFF000000 and 0xFFFFFFFF at
     * factor 0.5 give 255 + (int)(-127.5) = 255 - 127 = 128 per channel, so 0xFF808080.
     */
    public static int blendColors(int color1, int color2, float factor)
    {
        int res, alpha, r, g, b;
        ColorComponents cc1, cc2;

        cc1 = new ColorComponents();
        cc1.setArgb(color1);
        cc2 = new ColorComponents();
        cc2.setArgb(color2);
        alpha = cc1.alpha;
        r = interpolateChannel(cc1.red, cc2.red, factor);
        g = interpolateChannel(cc1.green, cc2.green, factor);
        b = interpolateChannel(cc1.blue, cc2.blue, factor);

        res = cc1.parseHex(String.format("#%02X%02X%02X%02X", alpha, r, g, b));

        return res;
    }

    public static char[] readTextFileDefault(Context context, FileInputStream fileInputStream, int maxBytesToRetrieve)
    {
        return readTextFile(context, fileInputStream, maxBytesToRetrieve, true);
    }

    public static void showToastResLong(AppCompatActivity activity, int resourceId, boolean isLongToast)
    {
        try
        {
            showToastMessage(activity, AppUtils.getStringResource(activity, resourceId), isLongToast);
        }
        catch (Exception ex)
        {
            // ignore
        }
    }

    /**
     * True when the lower-cased extension of path, with its dot, is one of the ';'-separated
     * entries. Example: "a.TXT" matches ".txt;.ezimg" because ";.txt;" occurs in ";.txt;.ezimg;".
     * Entries must be lower-case with a leading dot, and a path without an extension never
     * matches.
     */
    public static boolean hasExtension(String path, String extensions)
    {
        boolean res;
        String s;

        if (extensions == null || extensions.isEmpty())
            res = false;
        else
        {
            s = getExtension(path).toLowerCase();
            if (s.isEmpty())
                res = false;
            else
            {
                // Wrapping both sides in ';' keeps a partial entry from matching: ".tx" is not
                // found in ";.txt;".
                s = ";" + s + ";";
                res = (";" + extensions + ";").contains(s);
            }
        }

        return res;
    }

    /**
     * String form of blendColors. It adds '#' when missing and parses with Color.parseColor, so
     * "RRGGBB" and "AARRGGBB" hex forms work. Either input null or empty gives "#000000", and a
     * parse failure gives "#999999". Success returns "#AARRGGBB" with color1's alpha.
     */
    public static String blendColorStrings(String strColor1, String strColor2, float factor)
    {
        int color1, color2, alpha, r, g, b;
        String res;
        ColorComponents cc1, cc2;

        try
        {
            res = "#000000";
            if (strColor1 == null || strColor1.isEmpty())
                ;
            else if (strColor2 == null || strColor2.isEmpty())
                ;
            else
            {
                if (!strColor1.startsWith("#"))
                    strColor1 = "#" + strColor1;
                if (!strColor2.startsWith("#"))
                    strColor2 = "#" + strColor2;

                cc1 = new ColorComponents();
                color1 = Color.parseColor(strColor1);
                cc1.setArgb(color1);
                cc2 = new ColorComponents();
                color2 = Color.parseColor(strColor2);
                cc2.setArgb(color2);
                alpha = cc1.alpha;
                r = interpolateChannel(cc1.red, cc2.red, factor);
                g = interpolateChannel(cc1.green, cc2.green, factor);
                b = interpolateChannel(cc1.blue, cc2.blue, factor);
                res = String.format("#%02X%02X%02X%02X", alpha, r, g, b);
            }
        }
        catch (Exception e)
        {
            // ignore
            res = "#999999";
        }

        return res;
    }

    public static void showToast(AppCompatActivity activity, String text)
    {
        showToastMessage(activity, text, false);
    }

    /**
     * Produces the form decodeText reads: the "$ez$_" prefix, one table char for a base r taken
     * from the clock modulo 31, then two table chars per byte of the trimmed text. Each byte v is
     * split into v / (L - r) and v % (L - r), with L the table length, and each digit is shifted
     * up by r before lookup. The same text therefore encodes differently at different times. Text
     * that already has the prefix is returned unchanged, null or blank text gives "", and on
     * failure the input is returned.
     */
    public static String urlEncode(String text)
    {
        final String encode = "$ez$_";
        byte[] bytes, encodedBytes, tmp;
        int encodeTableLen;
        int i, offset, len, randomOffset, index, ch;
        String res;

        res = text;
        try
        {
            int sz = encode.getBytes().length;
            if (res == null || res.isEmpty())
                res = "";
            else if (res.getBytes().length <= 0)
                res = "";
            else if (res.startsWith(encode))
                ;
            else
            {
                res = res.trim();
                if (res.isEmpty())
                    res = "";
                else if (res.getBytes().length <= 0)
                    res = "";
                else
                {
                    encodeTableLen = encodeTable.length;
                    // r ranges over 0..30; for example, a clock value of 1000 ms gives 1000 % 31 =
                    // 8.
                    randomOffset = (int) (System.currentTimeMillis() % 31L);
                    offset = encodeTableLen - randomOffset;
                    bytes = res.getBytes();
                    encodedBytes = new byte[1 + bytes.length * 2 + sz];
                    tmp = encode.getBytes();
                    System.arraycopy(tmp, 0, encodedBytes, 0, sz);
                    encodedBytes[sz] = encodeTable[randomOffset & 0xFF];
                    for (i=0; i<bytes.length; i++)
                    {
                        len = (bytes[i]) & 0xFF;
                        index = len / offset;
                        ch = index + randomOffset;
                        len = len % offset;
                        encodedBytes[1 + i * 2 + sz] = encodeTable[ch];
                        index = len;
                        ch = index + randomOffset;
                        encodedBytes[2 + i * 2 + sz] = encodeTable[ch];
                    }

                    res = new String (encodedBytes);
                }
            }
        }
        catch (OutOfMemoryError | Exception e)
        {
            // ignore
        }

        return res;
    }

    /**
     * Returns true when r² + g² + b² exceeds 3 * 128² = 49152, the same threshold contrastColor
     * uses. Example: "#FFFFFF" gives 3 * 65025 = 195075, so true, while "#808080" gives exactly
     * 49152, so false.
     */
    public static boolean isDarkColor(String strColor)
    {
        int color, sum;
        boolean res;
        ColorComponents cc;

        cc = new ColorComponents();
        color = cc.parseHex(strColor);
        cc.setArgb(color);
        sum = AppUtils.powerInt(128, 2) * 3;
        //noinspection RedundantIfStatement
        if (AppUtils.powerInt(cc.red, 2) + AppUtils.powerInt(cc.green, 2) +
                AppUtils.powerInt(cc.blue, 2) <= sum)
            res = false;
        else
            res = true;

        return res;
    }

    /**
     * Cancels any current toast, creates a new one with the given length, and shows it on the UI
     * thread. The lambda reads the static toast field when it runs, so if another call replaced it
     * in the meantime, the newer toast is the one shown.
     */
    public static void showToastMessage(AppCompatActivity activity, String message, boolean isLongToast)
    {
        if (activity == null)
            ;
        else
        {
            try
            {
                cancelToast();
                toast = Toast.makeText(activity, message, isLongToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
                activity.runOnUiThread(() ->
                {
                    try
                    {
                        toast.show();
                    }
                    catch (Exception e)
                    {
                        // ignore
                        toast = null;
                    }
                });
            }
            catch (Exception e)
            {
                // ignore
                toast = null;
            }
        }
    }

    /**
     * Size-limit check that passes by default. A maxSize of 0 or less, a missing or empty file, or
     * an error gives true. Otherwise the result is whether the length is at most maxSize, so 1024
     * bytes against 1024 is true.
     */
    public static boolean isSmallerThan(String path, long maxSize)
    {
        boolean res;
        File f;

        if (maxSize <= 0)
            res = true;
        else
        {
            try
            {
                f = new File(path);
                if (!f.exists())
                    res = true;
                else if (f.length() <= 0)
                    res = true;
                else
                {
                    res = f.length() <= maxSize;
                }
            }
            catch (Exception e)
            {
                // ignore
                res = true;
            }
        }

        return res;
    }

    /**
     * Takes the first entry of getStoragePaths. When that is missing, "/" or "/storage/", it takes
     * the first entry of getFallbackStoragePaths instead. The result is cached in extSdCardPath
     * and reused while non-empty. A null context gives "".
     */
    public static String getExternalSdPath(Context context)
    {
        String res;

        if (context == null)
            res = "";
        else
        {
            if (extSdCardPath == null || extSdCardPath.isEmpty())
            {
                for (String customPath : getStoragePaths(context))
                {
                    extSdCardPath = customPath;
                    break;
                }
            }

            if (extSdCardPath == null || extSdCardPath.equals("/") || extSdCardPath.equals("/storage/"))
                extSdCardPath = "";

            // fall back to the mount list
            if (extSdCardPath.isEmpty())
            {
                for (String customPath : getFallbackStoragePaths(context))
                {
                    extSdCardPath = customPath;
                    break;
                }
            }

            if (extSdCardPath.equals("/") || extSdCardPath.equals("/storage/"))
                extSdCardPath = "";

            res = extSdCardPath;
        }

        return res;
    }

    /**
     * Checks Build fields against substrings common to emulator images. The PRODUCT test for "sdk"
     * matches any product name containing those letters. hasNavigationBar treats a true result as
     * having a navigation bar.
     */
    public static boolean isEmulator()
    {
        boolean res;

        try
        {
            res = Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic") ||
                    Build.FINGERPRINT.startsWith("generic") ||
                    Build.FINGERPRINT.startsWith("unknown") ||
                    Build.HARDWARE.contains("goldfish") ||
                    //noinspection SpellCheckingInspection
                    Build.HARDWARE.contains("ranchu") ||
                    Build.MODEL.contains("google_sdk") ||
                    Build.MODEL.contains("Emulator") ||
                    Build.MODEL.contains("Android SDK built for x86") ||
                    Build.MANUFACTURER.contains("Genymotion") ||
                    Build.PRODUCT.contains("sdk_google") ||
                    Build.PRODUCT.contains("google_sdk") ||
                    Build.PRODUCT.contains("sdk") ||
                    Build.PRODUCT.contains("sdk_x86") ||
                    Build.PRODUCT.contains("vbox86p") ||
                    //noinspection SpellCheckingInspection
                    Build.PRODUCT.contains("emulator") ||
                    //noinspection SpellCheckingInspection
                    Build.PRODUCT.contains("simulator");
        }
        catch (Exception e)
        {
            // ignore
            res = false;
        }

        return res;
    }

    /**
     * Sorts files and folders separately, then rebuilds paths from them. For SIZE, folders
     * (which have no size) are ordered by name ascending and descending is ignored for them. Nothing happens if any list is null.
     */
    public static void sortFileLists(List<FileEntry> paths, List<FileEntry> sortedFiles, List<FileEntry> sortedFolders, boolean showFolderFirst, FileSearcher.SortOrder sortType, boolean preferNonLocaleItems, boolean descending)
    {
        if (paths == null)
            ;
        else if (sortedFiles == null)
            ;
        else if (sortedFolders == null)
            ;
        else
        {
            try
            {
                // Folder sizes are not compared; for SIZE, folders are ordered by NAME, ascending.
                if (sortType == FileSearcher.SortOrder.SIZE)
                    quickSortFiles(sortedFolders, 0, sortedFolders.size() - 1, FileSearcher.SortOrder.NAME, preferNonLocaleItems, false);
                else
                    quickSortFiles(sortedFolders, 0, sortedFolders.size() - 1, sortType, preferNonLocaleItems, descending);
                quickSortFiles(sortedFiles, 0, sortedFiles.size() - 1, sortType, preferNonLocaleItems, descending);

                // paths is cleared before it is refilled, so it must not be the same list object
                // as sortedFiles or sortedFolders.
                paths.clear();
                if (!showFolderFirst)
                {
                    paths.addAll(sortedFiles);
                    paths.addAll(sortedFolders);
                }
                else
                {
                    // put the files after folders
                    paths.addAll(sortedFolders);
                    paths.addAll(sortedFiles);
                }
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }

    /**
     * True when url has '%' at index followed by two ASCII letters or digits. Letters beyond a–f
     * also pass, and hexDigitValue later reads them as 0. A null url throws.
     */
    public static boolean isEncodedAt(String url, int index)
    {
        String pattern;
        byte [] bytes;

        pattern = "%";
        if (!url.startsWith(pattern, index))
            return false;

        // a trailing '%' without two following chars is not an escape
        if (index + 3 > url.length())
            return false;

        bytes = url.substring(index+1, index+1+2).getBytes();
        if (!(isAsciiLetter(bytes[0]) || isDigitCode(bytes[0])))
            return false;
        if (!(isAsciiLetter(bytes[1]) || isDigitCode(bytes[1])))
            return false;

        return true;
    }

    /**
     * Lists candidate secondary storage roots. On API 19+, each volume root is derived from
     * getExternalFilesDirs by cutting the path at "/Android/data/", skipping the primary root and
     * unreadable volumes; this scan runs only while extSdCardPath is empty. Older versions run the
     * mount command and keep readable "/storage/<last segment>" paths of writable vold FAT, NTFS,
     * exFAT or ext3/ext4 partitions, skipping asec entries. An empty list falls back to
     * getFallbackStoragePaths.
     */
    public static List<String> getStoragePaths(Context context)
    {
        List<String> res;
        Process process;
        InputStream inputStream;
        byte[] buffer;
        StringBuilder output;
        int c;
        String temp, sdRoot;

        res = new ArrayList<>();

        if (context == null)
            ;
        else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                if (extSdCardPath == null || extSdCardPath.isEmpty())
                {
                    File[] mounts =  context.getExternalFilesDirs(null);
                    if (mounts == null)
                        return res;

                    sdRoot = addTrailingSlash(resolveStoragePath(context, "#SD"));
                    for (File mount : mounts)
                    {
                        if (mount == null)
                            continue;

                        try
                        {
                            temp = mount.getAbsolutePath();
                            if (temp == null || temp.isEmpty())
                                continue;

                            //noinspection SpellCheckingInspection
                            c = temp.indexOf("/Android/data/");
                            // Example: "/storage/XXXX-XXXX/Android/data/pkg/files" becomes
                            // "/storage/XXXX-XXXX/". The c > 0 test leaves a path that starts with
                            // the marker uncut.
                            if (c > 0)
                                temp = temp.substring(0, c);
                            temp = addTrailingSlash(temp);

                            // skip internal sd, only include readable storage
                            if (!temp.equals(sdRoot) && mount.canRead())
                                res.add(temp);
                        }
                        catch (Exception e)
                        {
                            // ignore
                        }
                    }
                }

                if (extSdCardPath.equals("/") || extSdCardPath.equals("/storage/"))
                    extSdCardPath = "";
            }
            else // Android 4.3 or older
            {
                output = new StringBuilder();
                try
                {
                    process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
                    process.waitFor();
                    inputStream = process.getInputStream();
                    buffer = new byte[1024];
                    while ((c = inputStream.read(buffer)) != -1)
                    {
                        output.append(new String(buffer, 0, c));
                    }

                    inputStream.close();
                }
                catch (Exception e)
                {
                    // ignore
                }

                for (String line : output.toString().split("\\n"))
                {
                    if (line == null)
                        continue;

                    // skip secure storage
                    //noinspection SpellCheckingInspection
                    if (line.toLowerCase(Locale.US).contains("asec"))
                        continue;

                    // Check that line contains a partition we need
                    if (!line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*"))
                        continue;

                    // our partition found, now split to columns
                    for (String column : line.split(" "))
                    {
                        if (column == null)
                            continue;

                        if (!column.startsWith("/"))
                            continue;

                        //noinspection SpellCheckingInspection
                        if (column.toLowerCase(Locale.US).contains("vold"))
                            continue;

                        if (column.equals("/"))
                            continue;

                        temp = column;
                        c = temp.lastIndexOf("/");
                        // Only the last segment of the mount point is kept and placed under
                        // /storage/: "/mnt/media_rw/sdcard1" gives "/storage/sdcard1".
                        if (c > 0)
                            temp = "/storage/" + temp.substring(c + 1);

                        // only include readable storage
                        if (new File(temp).canRead())
                            res.add(temp);
                    }
                }
            }

            // fall back to the mount list
            if (res.isEmpty())
                res = getFallbackStoragePaths(context);
        }

        return res;
    }

    /**
     * Parses each string into a FileEntry, splits folders from files, sorts both through
     * sortFileLists and writes back each entry's toString, replacing the list contents in place.
     * Strings that FileEntry.parse rejects are dropped from the result.
     */
    public static void sortPaths(List<String> paths, boolean showFolderFirst, FileSearcher.SortOrder sortType, boolean preferNonLocaleItems, boolean descending)
    {
        List<FileEntry> temp;
        List<FileEntry> sortedFiles;
        List<FileEntry> sortedFolders;
        FileEntry fe;

        temp = new ArrayList<>();
        sortedFiles = new ArrayList<>();
        sortedFolders = new ArrayList<>();
        for (String path : paths)
        {
            fe = FileEntry.parse(path);
            if (fe == null)
                continue;
            fe.getCacheKey();
            if (fe.isDirectory())
                sortedFolders.add(fe);
            else
                sortedFiles.add(fe);
        }

        sortFileLists(temp, sortedFiles, sortedFolders, showFolderFirst, sortType, preferNonLocaleItems, descending);

        paths.clear();
        for (FileEntry e: temp)
            paths.add(e.toString());
    }

    /**
     * True when every default-charset byte is an ASCII digit. "" gives true, and fullwidth digits
     * give false because their encoded bytes are not ASCII.
     */
    public static boolean isDigitsOnly(String text)
    {
        byte[] bytes;

        bytes = text.getBytes();
        for (byte b : bytes)
        {
            if (!isDigitCode(b))
                return false;
        }

        return true;
    }

    /**
     * Readable mount points from StorageScanner.getMounts with trailing slashes removed. The
     * primary storage root is excluded; when external storage is not mounted, the system root
     * takes that role.
     */
    public static List<String> getFallbackStoragePaths(Context context)
    {
        List<String> res;
        List<StorageScanner.MountEntry> mountList;
        String rootPath, path, test;
        int i;
        StorageScanner.MountEntry mount;

        res = new ArrayList<>();

        if (context == null)
        {
            // nothing to do
        }
        else
        {
            try
            {
                mountList = StorageScanner.getMounts();

                if (mountList == null)
                {
                    // nothing to do
                }
                else
                {
                    test = Environment.getExternalStorageState();
                    if (test.equals(Environment.MEDIA_MOUNTED))
                        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    else
                        rootPath = Environment.getRootDirectory().getAbsolutePath();
                    rootPath = addTrailingSlash(rootPath);
                    for (i = 0; i < mountList.size(); i++)
                    {
                        mount = mountList.get(i);
                        path = stripTrailingSlash(mount.path);
                        if (new File(path).canRead() && !addTrailingSlash(path).equals(rootPath))
                            res.add(path);
                    }
                }
            }
            catch (Exception e)
            {
                // ignore
            }
        }

        return res;
    }

    /**
     * True on API 28+ when the window's cutout mode is SHORT_EDGES, which setFullscreen sets in
     * portrait when keepCutout is set.
     */
    public static boolean isCutoutLayout(Activity activity)
    {
        boolean res;
        Window window;

        if (activity == null)
            return false;
        try
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
                res = false;
            else
            {
                window = activity.getWindow();
                if (window == null)
                    res = false;
                else
                    res = window.getAttributes().layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        }
        catch (Exception e)
        {
            // ignore
            res = false;
        }

        return res;
    }

    /**
     * Hoare-style quicksort of paths[left..right], done in place around the middle element. DATE,
     * MODIFY_DATE and SIZE compare getCreatedTime, getModifiedTime and getOffset through diffTime,
     * which negates the difference when descending. Every other order compares getCacheKey values
     * with compareStrings. Exceptions are swallowed, which can leave the list partly sorted.
     */
    private static void quickSortFiles(List<FileEntry> paths, int left, int right, FileSearcher.SortOrder sortType, boolean preferNonLocaleItems, boolean descending)
    {
        int i, j, diff;
        FileEntry pivot, temp;

        try
        {
            if (paths == null || paths.size() == 0)
                return;
            if (left >= right)
                return;

            i = left;
            j = right;
            pivot = paths.get(left + (right - left) / 2);

            while (i <= j)
            {
                if (sortType == FileSearcher.SortOrder.DATE)
                {
                    while (true)
                    {
                        // Time comparisons are reduced to -1 or 1, never 0. The left scan stops on
                        // "not less" and the right scan on "not greater", so both stop on ties,
                        // just as in the string branch.
                        diff = (diffTime(paths.get(i).getCreatedTime(), pivot.getCreatedTime(), descending) < 0) ? -1 : 1;
                        if (diff >= 0)
                            break;
                        i++;
                    }
                    while (true)
                    {
                        diff = (diffTime(paths.get(j).getCreatedTime(), pivot.getCreatedTime(), descending) > 0) ? 1 : -1;
                        if (diff <= 0)
                            break;
                        j--;
                    }
                }
                else if (sortType == FileSearcher.SortOrder.MODIFY_DATE)
                {
                    while (true)
                    {
                        diff = (diffTime(paths.get(i).getModifiedTime(), pivot.getModifiedTime(), descending) < 0) ? -1 : 1;
                        if (diff >= 0)
                            break;
                        i++;
                    }
                    while (true)
                    {
                        diff = (diffTime(paths.get(j).getModifiedTime(), pivot.getModifiedTime(), descending) > 0) ? 1 : -1;
                        if (diff <= 0)
                            break;
                        j--;
                    }
                }
                else if (sortType == FileSearcher.SortOrder.SIZE)
                {
                    while (true)
                    {
                        diff = (diffTime(paths.get(i).getOffset(), pivot.getOffset(), descending) < 0) ? -1 : 1;
                        if (diff >= 0)
                            break;
                        i++;
                    }
                    while (true)
                    {
                        diff = (diffTime(paths.get(j).getOffset(), pivot.getOffset(), descending) > 0) ? 1 : -1;
                        if (diff <= 0)
                            break;
                        j--;
                    }
                }
                else
                {
                    while (true)
                    {
                        diff = compareStrings(paths.get(i).getCacheKey(), pivot.getCacheKey(), preferNonLocaleItems, descending);
                        if (diff >= 0)
                            break;
                        i++;
                    }
                    while (true)
                    {
                        diff = compareStrings(paths.get(j).getCacheKey(), pivot.getCacheKey(), preferNonLocaleItems, descending);
                        if (diff <= 0)
                            break;
                        j--;
                    }
                }
                if (i <= j)
                {
                    // When i equals j no swap is needed; both indexes still advance so the outer
                    // loop ends.
                    if (i != j)
                    {
                        temp = paths.get(i);
                        paths.set(i, paths.get(j));
                        paths.set(j, temp);
                    }
                    i++;
                    j--;
                }
            }

            if (left < j)
                quickSortFiles(paths, left, j, sortType, preferNonLocaleItems, descending);
            if (right > i)
                quickSortFiles(paths, i, right, sortType, preferNonLocaleItems, descending);
        }
        catch (Exception e)
        {
            // ignore
        }
    }

    /**
     * Resolves both paths, so aliases such as "#EXT_SD" are allowed, and tests a case-insensitive
     * prefix match with trailing slashes on both. Thus "/a/bc" is not under "/a/b". When the
     * parent resolves to "", for example a missing external card, the result is
     * !emptyParentMeansAll.
     */
    public static boolean isPathUnder(Context context, String parentPath, String childPath, boolean emptyParentMeansAll)
    {
        boolean res;
        String path1, path2;

        path1 = addTrailingSlash(resolveStoragePath(context, childPath)).toLowerCase();
        if (path1.isEmpty())        // bad set-up
            res = false;
        else
        {
            path2 = resolveStoragePath(context, parentPath);
            if (path2.isEmpty())        // bad set-up
                res = !emptyParentMeansAll;
            else
                res = path1.startsWith(addTrailingSlash(path2).toLowerCase());
        }

        return res;
    }

    /**
     * Title-cases the folder and base name with capitalizeWords and lower-cases the extension:
     * "/books/my BOOK.TXT" gives "/Books/My Book.txt". A leading dot, as in ".bashrc", is treated
     * as part of the name, giving ".Bashrc".
     */
    public static String getNormalizedFileName(String filePath)
    {
        String path, fileName, res;
        int i;

        path = getParentDirectory(filePath);
        fileName = getFileName(filePath);
        res = "";
        if (!path.isEmpty())
            path = addTrailingSlash(path);
        i = fileName.lastIndexOf('.');
        if (i > 0)
        {
            res = fileName.substring(i);
            fileName = fileName.substring(0, i);
        }

        path = capitalizeWords(path);
        fileName = capitalizeWords(fileName);
        res = path + fileName + res.toLowerCase();

        return res;
    }

    /**
     * Returns the fullscreenMode passed to the last setFullscreen call.
     */
    public static boolean isNavBarHidden(Context context)
    {
        return navBarHidden;
    }

    /**
     * In-place quicksort of strings around the middle element. preferNonLocaleItems selects
     * case-insensitive comparison. Null elements throw.
     */
    private static void quickSortStrings(List<String> paths, int left, int right, boolean preferNonLocaleItems)
    {
        int i, j;
        String pivot, temp;

        if (paths == null)
            return; // nothing to do
        if (left >= right)
            return;

        i = left;
        j = right;
        pivot = paths.get(left + (right - left) / 2);

        while (i <= j)
        {
             if (preferNonLocaleItems)
            {
                while (paths.get(i).compareToIgnoreCase(pivot) < 0)
                    i++;
                while (paths.get(j).compareToIgnoreCase(pivot) > 0)
                    j--;
            }
            else
            {
                while (paths.get(i).compareTo(pivot) < 0)
                    i++;
                while (paths.get(j).compareTo(pivot) > 0)
                    j--;
            }
            if (i <= j)
            {
                temp = paths.get(i);
                paths.set(i, paths.get(j));
                paths.set(j, temp);
                i++;
                j--;
            }
        }

        if (left < j)
            quickSortStrings(paths, left, j, preferNonLocaleItems);
        if (right > i)
            quickSortStrings(paths, i, right, preferNonLocaleItems);
    }

    public static boolean isInExtSd(Context context, String path)
    {
        return isPathUnderExtSd(context, path, true);
    }

    public static boolean isPreLollipop()
    {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * An empty list passes right = -1 and returns at once. A null list throws here.
     */
    public static void sortStrings(List<String> paths, boolean preferNonLocaleItems)
    {
        quickSortStrings(paths, 0, paths.size() - 1, preferNonLocaleItems);
    }

    public static boolean isPathUnderExtSd(Context context, String path, boolean emptyParentMeansAll)
    {
        return isPathUnder(context, "#EXT_SD", path, emptyParentMeansAll);
    }

    /**
     * A missing file, an empty path or a null path gives -1; otherwise the result is File.length.
     */
    public static long getFileLength(String path)
    {
        long res;
        File f;

        res = -1;
        try
        {
            if (path.isEmpty())
                res = -1;
            else
            {
                f = new File(path);
                if (!f.exists())
                    res = -1;
                else
                    res = f.length();
            }
        }
        catch (Exception e)
        {
            // ignore
        }

        return res;
    }

    /**
     * Compares the real display size with the usable size and reports true when either dimension
     * differs by more than a quarter of the usable one. On API 29+, the navigation bar height and
     * the cutout's insets along the long axis are first subtracted from the real size. Example in
     * portrait with nothing subtracted: real 1080x2400 against usable 1080x1800 differs by 600 >
     * 1800/4 = 450, giving true.
     */
    public static boolean hasDisplayCutout(Activity activity)
    {
        boolean res;
        DisplayCutout cutout;
        Point realSize, screenSize;
        int navigationBarHeight;
        View view;
        boolean landscape;

        if (activity == null)
            res = false;
        else
        {
            try
            {
                res = false;

                realSize = getRealDisplaySize(activity);
                screenSize = getScreenSize(activity);
                navigationBarHeight = AppUtils.getNavigationBarHeight(activity);
                if (realSize.x <= 0 || realSize.y <= 0)
                    res = false;
                else if (screenSize.x <= 0 || screenSize.y <= 0)
                    res = false;
                else
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    {
                        view = activity.getWindow().getDecorView();
                        try
                        {
                            landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                        }
                        catch (Exception e)
                        {
                            landscape = false;
                        }

                        try
                        {
                            cutout = view.getDisplay().getCutout();
                            if (cutout != null)
                            {
                                // In landscape the left and right insets are subtracted from the
                                // width; in portrait the top and bottom insets are subtracted from
                                // the height.
                                if (landscape)
                                    realSize.x -= (navigationBarHeight + cutout.getSafeInsetLeft() + cutout.getSafeInsetRight());
                                else
                                    realSize.y -= (navigationBarHeight + cutout.getSafeInsetTop() + cutout.getSafeInsetBottom());
                            }
                        }
                        catch (Exception e)
                        {
                            // ignore
                        }
                    }
                    if (Math.abs(realSize.x - screenSize.x) > Math.abs(screenSize.x / 4) ||
                            Math.abs(realSize.y - screenSize.y) > Math.abs(screenSize.y / 4))
                        res = true;
                }
            }
            catch (Exception e)
            {
                // ignore
                res = false;
            }
        }

        return res;
    }

    /**
     * Null and empty strings sort after all others: 1 when only str1 is one, -1 when only str2 is.
     * That placement holds even when descending, because the multiplier applies only to real
     * comparisons. preferNonLocaleItems selects compareToIgnoreCase, otherwise compareTo. If the
     * comparison throws, CharBuffer.matchesAtStr is used instead.
     */
    public static int compareStrings(String str1, String str2, boolean preferNonLocaleItems, boolean descending)
    {
        int res, multiplier;

        multiplier = (descending ? -1 : 1);

        if (str1 == null && str2 == null)
            res = 0;
        else if (str1 == null)
            res = 1;
        else if (str2 == null)
            res = -1;
        else if (str1.isEmpty() && str2.isEmpty())
            res = 0;
        else if (str1.isEmpty())
            res = 1;
        else if (str2.isEmpty())
            res = -1;
        else
        {
            if (preferNonLocaleItems)
            {
               try
                {
                    res = str1.compareToIgnoreCase(str2);
                }
                catch (Exception e)
                {
                    res = new CharBuffer(str1).matchesAtStr(0, str2, preferNonLocaleItems);
                }
            }
            else
            {
                try
                {
                    res = str1.compareTo(str2);
                }
                catch (Exception e)
                {
                    res = new CharBuffer(str1).matchesAtStr(0, str2, preferNonLocaleItems);
                }
            }

            res = res * multiplier;
        }

        return res;
    }

    public static boolean isPathUnderSd(Context context, String path)
    {
        return isPathUnder(context, "#SD", path, true);
    }

    /**
     * Binary units with one decimal in the default locale: 1023 gives "1023 B", 1536 gives "1.5
     * KB", and 5 * 1024 * 1024 gives "5.0 MB". The decimal separator follows the locale, so some
     * locales print "1,5 KB".
     */
    public static String formatFileSize(long value)
    {
        String res;
        float fValue;

        if (value < 1024)
            res = String.format(Locale.getDefault(), "%d ", value) + "B";
        else if (value < 1024 * 1024)
        {
            fValue = (float) value / 1024f;
            res = String.format(Locale.getDefault(), "%.1f ", fValue) + "KB";
        }
        else if (value < 1024 * 1024 * 1024)
        {
            fValue = (float) value / 1024f / 1024f;
            res = String.format(Locale.getDefault(), "%.1f ", fValue) + "MB";
        }
        else
        {
            fValue = (float) value / 1024f / 1024f / 1024f;
            res = String.format(Locale.getDefault(), "%.1f ", fValue) + "GB";
        }

        return res;
    }

    /**
     * Reports immersiveMode, except that it returns false whenever hasDisplayCutout finds a large
     * gap between the real and usable display size.
     */
    public static boolean isImmersiveEnabled(Activity activity)
    {
        boolean res;

        if (hasDisplayCutout(activity))
            res = false;
        else
            res = immersiveMode;

        return res;
    }

    /**
     * Same ordering as compareStrings, plus one extra rule with preferNoneCharCodeItems: a name
     * starting with a char at or above U+0080 sorts before one starting with ASCII. That rule
     * returns before the multiplier is applied, so it holds in both directions.
     */
    public static int compareFileNames(String str1, String str2, boolean preferNonLocaleItems, boolean descending, boolean preferNoneCharCodeItems)
    {
        int res, multiplier;
        CharBuffer sm1, sm2;

        multiplier = (descending ? -1 : 1);

        if (str1 == null && str2 == null)
            res = 0;
        else if (str1 == null)
            res = 1;
        else if (str2 == null)
            res = -1;
        else if (str1.isEmpty() && str2.isEmpty())
            res = 0;
        else if (str1.isEmpty())
            res = 1;
        else if (str2.isEmpty())
            res = -1;
        else
        {
            if (preferNoneCharCodeItems)
            {
                sm1 = new CharBuffer(str1);
                sm2 = new CharBuffer(str2);
                if (sm1.chars[0] < 0x80 && sm2.chars[0] >= 0x80)
                    return 1;
                if (sm1.chars[0] >= 0x80 && sm2.chars[0] < 0x80)
                    return -1;
            }
            try
            {
                if (preferNonLocaleItems)
                    res = str1.compareToIgnoreCase(str2);
                else
                    res = str1.compareTo(str2);
            }
            catch (Exception e)
            {
                res = new CharBuffer(str1).matchesAtStr(0, str2, preferNonLocaleItems);
            }
            res = res * multiplier;
        }

        return res;
    }

    public static boolean isPathUnderUsb(Context context, String path)
    {
        return isPathUnder(context, "#USB", path, true);
    }

    /**
     * ASCII digits and the fullwidth digits U+FF10–U+FF19.
     */
    public static boolean isDigitChar(char ch)
    {
        boolean res;

        if (ch >= '0' && ch <= '9')
            res = true;
        else if (ch >= 0xFF10 && ch <= 0xFF19)
            res = true;
        else
            res = false;

        return res;
    }

    public static char toUpperAsciiChar(char ch)
    {
        char res;

        res = ch;
        if (res >= 'a' && ch <= 'z')
            res = (char) (res + ('A' - 'a'));

        return res;
    }

    /**
     * ASCII single and double quotes, curly quotes and prime marks; normalizeText turns each of
     * them into a space.
     */
    public static boolean isQuoteChar(char ch)
    {
        boolean res;

        if (ch == '\'')
            res = true;
        else if (ch == '\"')
            res = true;
        else if (ch == 0x2018)
            res = true;
        else if (ch == 0x2019)
            res = true;
        else if (ch == 0x201C)
            res = true;
        else if (ch == 0x201D)
            res = true;
        else if (ch == 0x2032)
            res = true;
        else if (ch == 0x2033)
            res = true;
        else
            res = false;

        return res;
    }

    /**
     * Space, tab, CR, LF and the ideographic space U+3000. Other Unicode spaces, such as U+00A0,
     * are not included.
     */
    public static boolean isWhitespaceChar(char ch)
    {
        boolean res;

        res = false;
        if (ch == 0x3000)
            res = true;
        else if (ch == 0x0020)
            res = true;
        else if (ch == 0x0009)
            res = true;
        else if (ch == 0x000D)
            res = true;
        else if (ch == 0x000A)
            res = true;

        return res;
    }

    /**
     * True for chars below U+0100 that are not ASCII letters, digits or '?'. Spaces, control chars
     * and Latin-1 letters such as 'é' therefore also count as symbols.
     */
    public static boolean isSymbolChar(char ch)
    {
        boolean res;

        res = false;
        if (ch == 0x3F)
            res = false;
        else if (ch >= 0x100)
            res = false;
        else if (ch >= 0x30 && ch <= 0x39)
            res = false;
        else if (ch >= 0x61 && ch <= 0x7a)
            res = false;
        else if (ch >= 0x41 && ch <= 0x5A)
            res = false;
        else
            res = true;

        return res;
    }

    /**
     * Sets or clears the flag bits: setFlag(0x6, 0x2, false) gives 0x4, and setFlag(0x4, 0x2,
     * true) gives 0x6.
     */
    private static int setFlag(int values, int flag, boolean set)
    {
        int res;

        if (set)
            res = values | flag;
        else
            res = values & ~flag;

        return res;
    }

    /**
     * Repeated multiplication. An e of 0 or less gives 1, and large results overflow silently:
     * powerInt(2, 31) wraps to Integer.MIN_VALUE.
     */
    public static int powerInt(int m, int e)
    {
        int i, res;

        res = 1;
        for (i=1; i<=e; i++)
            res = (res * m);

        return res;
    }

    public static int toUpperAscii(int srcCh, boolean toUpper)
    {
        int res;

        res = srcCh;
        if (res >= 'a' && res <= 'z') // lower case
            res =  srcCh + ((toUpper) ? 'A' - 'a' : 0);

        return res;
    }

    public static PowerManager.WakeLock getWakeLock(Activity activity)
    {
        return null;
    }

    /**
     * Signed difference, negated when descending; quickSortFiles only looks at its sign. Values
     * far apart can overflow, as with Long.MIN_VALUE minus 1.
     */
    public static long diffTime(long longValue1, long longValue2, boolean descending)
    {
        long res;

        res = longValue1 - longValue2;
        if (descending)
            res = -res;

        return res;
    }

    /**
     * True for codes 65–90 and 97–122, which are A–Z and a–z.
     */
    public static boolean isAsciiLetter(int ch)
    {
        boolean res;

        //noinspection RedundantIfStatement
        if (ch >= 97 && ch <= 122)
            res = true;
        else if (ch < 65 || ch > 90)
            res = false;
        else
            res = true;

        return res;
    }

    public static boolean isSameContent(String path1, String path2)
    {
        return false;
    }

    public static boolean isLetterChar(char ch)
    {
        boolean res;

        if (ch >= 'a' && ch <= 'z')
            res = true;
        else if (ch >= 'A' && ch <= 'Z')
            res = true;
        else
            res = false;

        return res;
    }

    public static String blankOf(String s)
    {
        return "";
    }

    /**
     * Value of one hex digit byte. Any other byte, including 'g' or '%', gives 0 rather than an
     * error, so malformed escapes decode to zero bits.
     */
    public static int hexDigitValue(byte value)
    {
        int res;

        res = value;
        if (res >= '0' && res <= '9')
            res = res - '0';
        else if (res >= 'a' && res <= 'f')
            res = res - 'a' + 0x0A;
        else if (res >= 'A' && res <= 'F')
            res = res - 'A' + 0x0A;
        else
            res = 0;

        return res;
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean isDigitCode(int ch)
    {
        boolean res;

        //noinspection RedundantIfStatement
        if (ch < 48 || ch > 57)
            res = false;
        else
            res = true;

        return res;
    }

    public static char toLowerAsciiChar(char ch)
    {
        char res;

        res = ch;
        if (res >= 'A' && ch <= 'Z')
            res = (char) (res + 'a' - 'A');

        return res;
    }
}
