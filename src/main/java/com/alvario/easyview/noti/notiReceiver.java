/*
 * Handles the broadcasts sent by the notification buttons built in NotiHelper, either forwarding
 * them as numeric commands through AppSettings.sendCommand or opening the app. onReceive dismisses
 * the notification for a null intent or empty action, dispatches known actions only while
 * AppSettings.getViewer() is non-null, and otherwise opens an activity through launchApp.
 * currentFile is written by NotiHelper and read by launchApp to pick which file to open.
 */
package com.alvario.easyview.noti;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.catalog.FileEntry;

import com.alvario.easyview.actMain;
import com.alvario.easyview.actViewText;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.StoragePaths;

public class notiReceiver extends BroadcastReceiver {
  /**
   * Set by NotiHelper.showNotification and cleared by its reset; when non-empty it overrides the
   * file extra of the tapped intent.
   */
  public static String currentFile="";

  private static void dismissNotification(final Context context) {
    try {
      NotiHelper.cancelNotification(context);
    } catch (Exception e) {}
  }

  public static boolean launchApp(
      final Context context, final Intent pIntent, boolean sqMode) {
    Intent i=null;
    String f="";
    try {
      // A non-null viewer sends the user to actViewText; if getViewer returns null or this throws,
      // actMain is used.
      if(AppSettings.getViewer()!=null) {
        AppSettings.getViewer().hashCode();
        i=new Intent(context,actViewText.class);
      }
    } catch (Exception e) {}

    try {
      if(i==null) i=new Intent(context,actMain.class);
      i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
      // sqMode adds FLAG_ACTIVITY_NEW_TASK, which onReceive uses as a second attempt when the
      // first start fails.
      if(sqMode) {
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }

      String act=null;
      if(pIntent!=null) {
        act=pIntent.getAction();
        f=pIntent.getStringExtra("file");
      }
      // File precedence: currentFile, then the intent's file extra, then AppSettings.lastFilePath.
      if(currentFile!=null && !currentFile.isEmpty()) f=currentFile;
      if(f==null || f.isEmpty()) {
        try {
          f=AppSettings.lastFilePath;
        } catch (Exception e) {}
      }

      String str=null;
      if(f!=null && !f.isEmpty()) {
        FileEntry book=FileEntry.parse(f);
        if(book!=null) {
          str=book.getRootPart();
          // Only the parsed entry's root part is passed on, and no extra is set when parsing
          // fails.
          i.putExtra("file", str);
        }
      }

      StoragePaths.initialized =false;
      context.startActivity(i);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    try {
      if(intent==null) {
        dismissNotification(context);
        return;
      }

      StoragePaths.initialized =false;
      final String act=intent.getAction();
      if(act==null || act.isEmpty()) {
        dismissNotification(context);
        return;
      }

      if(AppSettings.getViewer()!=null) {
        boolean handled=false;
        // A true result ends handling here; false, which openOption always returns and a failed
        // command may return, falls through to closing or launching below.
        if(act.equalsIgnoreCase("TTS_START")) handled = startTTS(act);
        else if(act.equalsIgnoreCase("TTS_PAUSE")) handled = pauseTTS(act);
        else if(act.equalsIgnoreCase("TTS_STOP")) handled = stopTTS(act);
        else if(act.equalsIgnoreCase("TTS_OPTION")) handled = openOption(act);
        else if(act.equalsIgnoreCase("TTS_PAGE_PREV")) handled = prevPage(act);
        else if(act.equalsIgnoreCase("TTS_PAGE_NEXT")) handled = nextPage(act);
        else if(act.equalsIgnoreCase("APP_CLOSE")) handled = closeService(act);

        if(handled) return;
      }

      // just close notification
      if(act.equalsIgnoreCase("APP_CLOSE")) {
        // An APP_CLOSE that wasn't handled, for example with no viewer, only removes the
        // notification.
        dismissNotification(context);
        return;
      }

      if(!launchApp(context, intent, false)) {
        launchApp(context, intent, true);
      }
    } catch (Exception e) {
      // Any exception during dispatch still tries to open the app as a new task.
      launchApp(context, intent, true);
    }
  }

  private boolean startTTS(final String act) {
    return AppSettings.sendCommand(2600);
  }
  private boolean pauseTTS(final String act) {
    return AppSettings.sendCommand(2601);
  }
  private boolean stopTTS(final String act) {
    return AppSettings.sendCommand(2602);
  }
  private boolean prevPage(final String act) {
    return AppSettings.sendCommand(2506);
  }
  private boolean nextPage(final String act) {
    return AppSettings.sendCommand(2507);
  }
  private boolean closeService(final String act) {
    return AppSettings.sendCommand(2402);
  }
  private boolean openOption(final String act) {
    // The option command is sent but false is returned, so onReceive goes on to bring the app
    // forward.
    AppSettings.sendCommand(2603);
    return false;
  }
}
