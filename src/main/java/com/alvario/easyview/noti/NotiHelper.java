/*
 * Shows and keeps up to date a single ongoing notification with id 1001. Its custom small and
 * large views show a file's title and location, with play, previous, next, option and close
 * buttons. showNotification is the entry point: with no NotificationManager held it hands off to
 * startNotification, which creates the channel and calls back. With a manager, the first call
 * builds and posts the notification and later calls patch its stored RemoteViews and repost.
 * Button taps become broadcasts to notiReceiver, and channelId, isPlaying and
 * notiReceiver.currentFile are static state shared across instances.
 */
package com.alvario.easyview.noti;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.catalog.FileEntry;
import app.catalog.AppUtils;

import com.alvario.easyview.R;
import com.alvario.easyview.actViewText;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.StoragePaths;

import java.io.Closeable;

public class NotiHelper implements Closeable {
  /**
   * Static so cancelNotification can delete the channel without an instance; empty means no
   * channel is recorded, which both deletion paths check before deleting.
   */
  private static String channelId="";
  /**
   * Play state last drawn on the button, true while speech is not paused; showNotification
   * compares it with actViewText.isTtsPaused to decide whether the icon needs redrawing.
   */
  private static boolean isPlaying=false;

  /**
   * Non-null only after createChannel succeeds; whether it is set is what switches
   * showNotification between setup and posting or updating.
   */
  private NotificationManager notificationManager=null;
  /**
   * Built once and then reused, so later updates edit its contentView and bigContentView in place
   * instead of rebuilding it.
   */
  private Notification notification=null;
  /**
   * Set by updateViews and attached as the file extra of each button intent; empty when the file
   * can't be parsed.
   */
  private String filePath="";

  /* set notification view contents
  ------------------------------------------------------------ */
  private boolean updateViews(final Context context, RemoteViews views, final String f) {
    // Returns false on null views or any exception and true otherwise; showNotification uses that
    // result to decide whether to repost.
    if(views==null) return false;
    try {
      String str=null;
      str=resolveTitle(f);
      if(str!=null) views.setTextViewText(R.id.txtTitle,str);
      FileEntry book = FileEntry.parse(f);
      if(book!=null) {
        // Start page is set to -1 before the entry is turned back into a string, so the stored
        // path carries that page value rather than the one parsed from f.
        book.setStartPage(-1);
        filePath=book.toString();
        views.setTextViewText(R.id.txtFileName,str);
        // The path line shows the display form of the parent directory of the entry's root part.
        views.setTextViewText(R.id.txtFilePath,
                StoragePaths.toDisplayPath(context,AppUtils.getParentDirectory(book.getRootPart()))
        );
      }
      else filePath="";
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /* make a notification channel id
  ------------------------------------------------------------ */
  private String getChannelId(final Context context) {
    try {
      // A null context is turned into an exception so it falls through to the fixed fallback id;
      // either result is also stored in the static channelId for later deletion.
      if(context==null) throw new Exception();
      // Example: package com.alvario.easyview gives an id of the form com.alvario.easyview-[...]
      // with the English app name inside the brackets.
      channelId=context.getPackageName()+"-["+context.getString(R.string.app_name_eng)+"]";
      return channelId;
    } catch (Exception e) {}

    channelId= "ezview-notify-channel";
    return channelId;
  }

  /* build pending intent
  ------------------------------------------------------------ */
  private PendingIntent createPendingIntent(final Context context, Class<?> cls, Class<?> childCls, final String act) {
    if(context==null) return null;
    try {
      if(filePath==null || filePath.isEmpty()) ;
      // An empty action targets actViewText and any other action targets notiReceiver; either way
      // the intent is wrapped as a broadcast below.
      if(act==null || act.isEmpty()) cls=actViewText.class;
      else cls=notiReceiver.class;

      Intent i=new Intent(context,cls);
      i.setAction(act);
      if(filePath!=null && !filePath.isEmpty()) i.putExtra("file", filePath);

      // Every button uses request code 0, so only the action keeps the pending intents apart,
      // since extras don't count when intents are matched; FLAG_CANCEL_CURRENT cancels an earlier
      // matching one before this one is made.
      PendingIntent stackBuilder = PendingIntent.getBroadcast(
        context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

      return stackBuilder;
    } catch (Exception e) {
      return null;
    }
  }

  /* cancel a notification
  ------------------------------------------------------------ */
  public static void cancelNotification(final Context context) {
    // Static counterpart of reset for callers without an instance: it removes notification 1001
    // and, on Android O or later, the channel whose id is still recorded.
    try {
      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      if(nm==null) return;

      nm.cancel(1001);
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && !channelId.isEmpty()) {
        nm.deleteNotificationChannel(channelId);
        channelId="";
      }
    } catch (Exception e) {}
  }

  /* build a notification
  ------------------------------------------------------------ */
  private NotificationCompat.Builder buildNotification(final Context context, Class<?> cls, Class<?> childCls, final String f) {
    try {
      final String title=resolveTitle(f);
      // getChannelId recomputes and records the id, which has to match the one createChannel
      // registered.
      final String cid=getChannelId(context);
      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, cid);
      if(f==null || f.isEmpty()) ;

      // The decorated style keeps the system header around the custom views, and ongoing plus
      // maximum priority keep the notification from being swiped away and ranked high.
      builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
      builder.setOngoing(true);
      builder.setPriority(NotificationCompat.PRIORITY_MAX);

      // custom view for notification
      final RemoteViews viewSmall =
        new RemoteViews(context.getPackageName(), R.layout.layout_noti_small);
      final RemoteViews viewLarge =
        new RemoteViews(context.getPackageName(), R.layout.layout_noti_large);
      viewSmall.setImageViewResource(R.id.imgAppIcon, R.drawable.ic_app);
      viewLarge.setImageViewResource(R.id.imgAppIcon, R.drawable.ic_app);
      // updateViews also sets filePath, and the pending intents below read it, so the views must
      // be filled first.
      updateViews(context,viewSmall,f);
      updateViews(context,viewLarge,f);
      // The assignment records the current play state in isPlaying while drawing it.
      updatePlayIcon(context,viewSmall,isPlaying=!actViewText.isTtsPaused());
      updatePlayIcon(context,viewLarge,isPlaying);
      // icons
      viewLarge.setImageViewResource(R.id.imgStop, android.R.drawable.ic_menu_close_clear_cancel);
      viewSmall.setImageViewResource(R.id.imgOption, android.R.drawable.ic_menu_manage);
      viewLarge.setImageViewResource(R.id.imgOption, android.R.drawable.ic_menu_manage);
      viewSmall.setImageViewResource(R.id.imgPagePrev, android.R.drawable.ic_media_rew);
      viewLarge.setImageViewResource(R.id.imgPagePrev, android.R.drawable.ic_media_rew);
      viewSmall.setImageViewResource(R.id.imgPageNext, android.R.drawable.ic_media_ff);
      viewLarge.setImageViewResource(R.id.imgPageNext, android.R.drawable.ic_media_ff);

      // pending intents to handle buttons
      final PendingIntent piPlay=createPendingIntent(context,notiReceiver.class,childCls,"TTS_START");
      final PendingIntent piPrev=createPendingIntent(context,notiReceiver.class,childCls,"TTS_PAGE_PREV");
      final PendingIntent piNext=createPendingIntent(context,notiReceiver.class,childCls,"TTS_PAGE_NEXT");
      final PendingIntent piStop=createPendingIntent(context,notiReceiver.class,childCls,"APP_CLOSE");
      final PendingIntent piOpt=createPendingIntent(context,notiReceiver.class,childCls,"TTS_OPTION");
      viewSmall.setOnClickPendingIntent(R.id.imgPlay, piPlay);
      viewLarge.setOnClickPendingIntent(R.id.imgPlay, piPlay);
      viewSmall.setOnClickPendingIntent(R.id.imgPagePrev, piPrev);
      viewLarge.setOnClickPendingIntent(R.id.imgPagePrev, piPrev);
      viewSmall.setOnClickPendingIntent(R.id.imgPageNext, piNext);
      viewLarge.setOnClickPendingIntent(R.id.imgPageNext, piNext);
      viewSmall.setOnClickPendingIntent(R.id.imgStop, piStop);
      viewLarge.setOnClickPendingIntent(R.id.imgStop, piStop);
      viewSmall.setOnClickPendingIntent(R.id.imgOption, piOpt);
      viewLarge.setOnClickPendingIntent(R.id.imgOption, piOpt);
      builder.setContent(viewSmall);
      builder.setCustomContentView(viewSmall);
      builder.setCustomBigContentView(viewLarge);

      // default click action
      final PendingIntent piSQ=createPendingIntent(context,notiReceiver.class,childCls,"");
      builder.setContentIntent(piSQ);

      builder.setSmallIcon(R.drawable.ic_app);
      builder.setAutoCancel(false);
      builder.setShowWhen(false);
      // No sound on the builder; the channel made in createChannel is silent as well.
      builder.setSound(null);

      final PendingIntent pi=createPendingIntent(context,notiReceiver.class,childCls,"APP_OPEN");
      builder.setContentIntent(pi);
      return builder;
    } catch (Exception e) {
      // A failure tears everything down, so the next showNotification starts over from
      // createChannel.
      reset(context);
      return null;
    }
  }

  /* create a notification channel
  ------------------------------------------------------------ */
  private void createChannel(final Context context, final String title, final String desc) {
    if(context==null) return;
    try {
      String channelId=getChannelId(context);

      // Channels exist only from Android O; older versions just need the manager.
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
        int importance=NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel channel = new NotificationChannel(channelId, title, importance);
        channel.setDescription(desc);
        channel.setShowBadge(false);
        channel.enableLights(false);
        // Vibration is off, with a pattern of a single zero-length entry.
        long[] vibPat = new long[]{0l};
        channel.setVibrationPattern(vibPat);
        channel.enableVibration(false);
        channel.setSound(null, null);

        // set the channel to notification manager
        notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(channel);
      } else {
        notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      }
    } catch (Exception e) {
      // A failure leaves notificationManager null, which startNotification checks in order to
      // reset and give up.
      notificationManager=null;
      notification=null;
      filePath="";
    }
  }

  /* update play button on RemoteViews
  ------------------------------------------------------------ */
  private void updatePlayIcon(final Context context, RemoteViews v, boolean isP) {
    if(v==null) return;
    try {
      // While playing the button shows pause, otherwise play.
      int id=isP ?android.R.drawable.ic_media_pause :android.R.drawable.ic_media_play;
      v.setImageViewResource(R.id.imgPlay, id);
    } catch (Exception e) {}
  }

  /* resolve the display title of a file
  ------------------------------------------------------------ */
  public String resolveTitle(final String f) {
    try {
      // Falls back to the raw string when FileEntry gives no title or throws.
      String title = f;
      String str = null;
      str=FileEntry.buildKey(f);
      if(str!=null && !str.isEmpty()) title=str;
      return title;
    } catch (Exception e) {}
    return f;
  }

  /* show a notification
  ------------------------------------------------------------ */
  public void startNotification(final Service service, final Context context, Class<?> cls, Class<?> childCls, final String f) {
    try {
      final FileEntry book = FileEntry.parse(f);
      // Only a file FileEntry can parse gets a notification.
      if(book==null) return;

      // With a manager already held, setup is skipped and showNotification posts or updates
      // directly.
      if(notificationManager!=null) {
        showNotification(service, context,cls,childCls,f);
        return;
      }

      if(context==null) return;
      // Both the channel name and its description use the app name.
      String title=context.getString(R.string.app_name);
      String desc=context.getString(R.string.app_name);
      createChannel(context,title,desc);
      if(notificationManager==null) {
        reset(context);
        return;
      }
      showNotification(service, context,cls,childCls,f);
    } catch (Exception e) {
      reset(context);
    }
  }

  public void showNotification(final Service service, final Context context, Class<?> cls, Class<?> childCls, final String f) {
    try {
      // Turning the setting off removes any notification already shown instead of just skipping
      // the update.
      if(!AppSettings.isTtsNoti()) {reset(context); return;}
      final FileEntry book = FileEntry.parse(f);
      if(book==null) return;
      // Records the file for notiReceiver.launchApp, which prefers it over the tapped intent's own
      // extra.
      notiReceiver.currentFile=f;
      if(notificationManager!=null) {
        boolean updated=false;
        if(notification==null) {
          NotificationCompat.Builder builder = buildNotification(context,cls,childCls,f);
          if(builder==null) return;
          notification=builder.build();
          notification.flags|=Notification.FLAG_SHOW_LIGHTS;

          notificationManager.notify(1001, notification);
          return;
        }

        RemoteViews viewSmall=notification.contentView;
        RemoteViews viewLarge=notification.bigContentView;
        updated=updateViews(context,viewSmall,f);
        if(updateViews(context,viewLarge,f)) updated=true;
        // Equal values mean the stored state is out of date: for example, isPlaying true while
        // isTtsPaused is true, so isPlaying becomes false and both views switch to the play icon.
        if(isPlaying==actViewText.isTtsPaused()) {
          updatePlayIcon(context,viewSmall,isPlaying=!actViewText.isTtsPaused());
          updatePlayIcon(context,viewLarge,isPlaying);
          updated=true;
        }
        // Reposting under the same id 1001 replaces the shown notification instead of adding a
        // second one.
        if(updated) notificationManager.notify(1001, notification);
        return;
      }

      // No manager yet: startNotification creates the channel and then calls back here.
      startNotification(service,context,cls,childCls,f);
    } catch (Exception e) {}
  }

  /* reset notification info
  ------------------------------------------------------------ */
  @Override
  public void close() {reset(null); }

  @Override
  protected void finalize() throws Throwable {
    // reset never uses its context argument, so close passing null still cancels through the held
    // manager.
    close();
    super.finalize();
  }


  public void reset(Context context) {
    try {
      // Clears file state here and in notiReceiver, so taps after a reset fall back to the intent
      // extra or the last saved file.
      filePath="";
      notiReceiver.currentFile="";
      if(notificationManager!=null) {
        notificationManager.cancel(1001);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && !channelId.isEmpty()) {
          notificationManager.deleteNotificationChannel(channelId);
          channelId="";
        }
      }
      // The manager and notification are dropped even when nothing was cancelled, so the next show
      // rebuilds from scratch.
      notificationManager=null;
      notification=null;
    } catch (Exception e) {}
  }
}
