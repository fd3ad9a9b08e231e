/*
 * Keeps a static, synchronized queue of files to render ahead of time and drains it on a single
 * background thread. push and pushAll add entries at the head and move any existing duplicate
 * there, while replaceAndStart replaces the whole queue before starting. Each entry is a
 * one-character priority prefix followed by an absolute path. The worker pops entries, turns the
 * prefix into a position, renders the file with TextPageView and reports through the Callback or
 * posted events. clearQueue drops the thread reference, and the worker loop checks that reference
 * to stop.
 */
package com.alvario.easyview.settings;

import android.content.Context;
import android.graphics.Point;

import app.catalog.AppUtils;
import app.catalog.FileEntry;
import com.alvario.easyview.ezview.TextPageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

public class PendingQueue {

    /**
     * onItem is called for each file that was rendered, and onComplete once at the end if at least
     * one was.
     */
    public interface Callback {
        void onItem(String item);
        void onComplete();
    }

    private static final List<String> items = Collections.synchronizedList(new ArrayList());
    /**
     * Stops a second start() while the worker runs; the worker's finally block and clearQueue set
     * it back to false.
     */
    private static boolean running = false;
    private static Thread worker = null;

    // Moves the entry to the head of the queue and starts the worker
    public static void push(Context context, String path, int pos) {
        // Does nothing when the icon type is NONE or the path is empty, and ignores every
        // exception.
        try {
            if (AppSettings.getFileIconType() == DeleteScope.NONE) {
                return;
            }
            if ((path == null) || path.isEmpty()) {
                return;
            }
            String value = toEntry(context, path, pos);
            synchronized (items) {
                int idx = items.indexOf(value);
                if (idx >= 0) {
                    items.remove(idx);
                }
                // Inserting at the head renders the newest request first, e.g. [A,B] followed by
                // push B gives [B,A].
                items.add(0, value);
                if (items.size() > 0) {
                    startWorker(context,null);
                }
            }
        }catch(Exception ex){ }
    }

    // "[priority]absolutePath" format
    public static void pushAll(Context context,List<String> allDirs) {
        try {
            if ((allDirs == null) || (allDirs.isEmpty())) {
                return;
            }
            // Removes empty strings from the caller's list in place, so that list must be
            // modifiable.
            for (int i = (allDirs.size() - 1); i >= 0; i--) {
                if (allDirs.get(i).isEmpty()) {
                    allDirs.remove(i);
                }
            }
            synchronized (items) {
                // Walking backwards while inserting at the head keeps the caller's order, e.g.
                // [A,B,C] ends as A,B,C at the front. Only index 0 gets the "0" prefix.
                for (int i = (allDirs.size() - 1); i >= 0; i--) {
                    String dir = toEntry(context, allDirs.get(i), i);
                    if ((dir == null) || dir.isEmpty()) {
                        continue;
                    }
                    int idx = items.indexOf(dir);
                    if (idx >= 0) {
                        items.remove(idx);
                    }
                    items.add(0, dir); // add to head
                }
            }
        }catch(Exception ex){ }
    }

    public static void replaceAndStart(Context context,List<String> allDirs,Callback callback){
        try {
            if (AppSettings.getFileIconType() == DeleteScope.NONE) {
                return;
            }
            if ((allDirs == null) || (allDirs.isEmpty())) {
                return;
            }
            // Clearing first drops the old worker reference, so startWorker builds a new thread
            // with this callback.
            clearQueue();
            pushAll(context,allDirs);
            startWorker(context,callback);

        }catch(Exception ex){ }
    }

    public static void startWorker(Context context,Callback callback) {
        try {
            if (size() <= 0) {
                clearQueue();
                return;
            }
            // The screen width is passed to each TextPageView as its page width.
            Point size = AppUtils.getScreenSize(context);
            // Renders the queued files in the background and reports each rendered one
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    int fcount = 0;
                    try {
                        while (true) {
                            try {
                                // clearQueue sets worker to null, which makes this loop stop after
                                // the current file.
                                if ((worker == null) || worker.isInterrupted()) {
                                    break;
                                }
                                if (size() == 0) {
                                    break;
                                }
                            } catch (Exception ex) {
                            }
                            try {
                                String file = pop(); // entry format
                                if (file.isEmpty()) {
                                    break;
                                }
                                // If the prefix does not parse, pos stays 9 and the entry is used
                                // whole; prefix "0" gives pos 0.
                                int pos = 9;
                                try {
                                    pos = Integer.parseInt(file.substring(0, 1));
                                    file = file.substring(1);
                                } catch (Exception ex) {    }

                                FileEntry fe = FileEntry.parse(file);
                                if ((fe==null) || fe.isDirectory()) {
                                    continue;
                                }
                                String digest_path = StoragePaths.toAbsolutePath(context,file);
                                TextPageView page = new TextPageView(context, size.x);
                                page.prepareFile(context, digest_path, pos);
                                if (page.isRendered()) {
                                    fcount++;
                                    if ((callback!=null) && (context!=null)) {
                                        callback.onItem(fe.toString());
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        } // while
                    } finally {
                        // Always resets running and posts 2114. onComplete, or event 2003 when no
                        // callback is set, follows only if a file was rendered.
                        running = false;
                        AppSettings.postEvent(2114);
                        if (fcount > 0) {
                            try {
                                if ((callback!=null) && (context!=null)) {
                                    callback.onComplete();
                                }
                                else {
                                    AppSettings.postEvent(2003);
                                }
                            } catch (Exception ex) { }
                        }
                    }
                } // run
            };

            // A task is built on every call but used only when no worker exists, so a callback
            // passed while a worker exists is not used.
            if (worker == null) {
                worker = new Thread(task);
                running = false;
            }
            if (!running) {
                running = true;
                StoragePaths.init(context);
                worker.start();
            }

        } catch (Exception ex) {
            clearQueue();
        }
    }

    /**
     * Removes and returns the head under the lock, or "" when the queue is empty.
     */
    public static String pop() {
        try {
            String retv = "";
            synchronized (items) {
                if (items.size() <= 0) {
                    return retv;
                }
                retv = items.get(0);
                items.remove(0);
                return retv;
            }
        } catch (Exception ex) {
        }
        return "";
    }

    // pos 0 gets the prefix "0", any other pos the prefix "9"
    private static String toEntry(Context context, String path, int pos) {
        if ((path == null) || path.isEmpty()) {
            return null;
        }
        FileEntry fe = FileEntry.parse(path);
        if (fe == null) {
            return null;
        }
        if (fe.isDirectory()) {
            return null;
        }
        String entityPath = StoragePaths.toAbsolutePath(context,fe.getRootPart());

        return (pos == 0) ? "0" + entityPath : "9" + entityPath;
    }

    /**
     * The items are emptied only when a worker reference existed; with no worker, only running is
     * reset.
     */
    public static void clearQueue() {
            running = false;
            if (worker == null) {
                return;
            }
            worker = null;

            synchronized (items) {
                items.clear();
            }
    }

    /**
     * Reads the size under the same lock that push, pushAll and pop use.
     */
    public static int size() {
        try {
            synchronized (items) {
                return items.size();
            }
        } catch (Exception ex) {
        }
        return 0;
    }

}
