/*
 * Keeps at most one progress dialog alive through a static instance, and can show it after a delay
 * posted on the main looper. The static keepVisible flag makes the overridden dismiss ignore
 * ordinary dismissals while loading runs. cancelLoading clears the flag, cancels the dialog and
 * drops the instance, so the next showWithDelay builds a new one.
 */
package app.catalog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LoadingDialog extends ProgressDialog
{
    private static LoadingDialog instance = null;
    private final Handler handler;
    private Runnable showRunnable = null;
    public static boolean keepVisible = false;
    //==============================================================================================
    public LoadingDialog(Context context)
    {
        super(context);
        this.handler = new Handler(Looper.getMainLooper());
    }
    //==============================================================================================
    public static LoadingDialog showWithDelay(Context context, CharSequence title, CharSequence message, long delayMillis)
    {
        // While a dialog is active, the existing one is returned unchanged, so a second call with
        // a different message does not update it.
        if(instance != null)
        {
            return(instance);
        }
        try
        {
            keepVisible = false;
        }
        catch (Exception e)
        {

        }
        try
        {
            instance = new LoadingDialog(context);
            keepVisible = true;
            instance.setMessage(message);
            if(delayMillis > 0)
            {
                // With a delay of 500 ms, calling cancelLoading after 300 ms means the dialog
                // never appears, because cancel ends in dismiss, which removes this pending
                // runnable.
                instance.showRunnable = () -> {
                    try
                    {
                        if(instance == null)
                        {
                            return;
                        }
                        keepVisible = true;
                        instance.show();
                    }
                    catch (Exception e)
                    {

                    }
                };
                instance.setOnDismissListener(dialog -> {

                });
                if(instance != null)
                {
                    instance.handler.postDelayed(instance.showRunnable, delayMillis);
                }
            }
            else
            {
                instance.show();
            }
        }
        catch (Exception e)
        {

        }
        return(instance);
    }
    //==============================================================================================
    public void cancelLoading()
    {
        try
        {
            // Cleared before cancel, because cancel ends in dismiss, which would otherwise refuse
            // to close the dialog.
            keepVisible = false;
            if(instance != null)
            {
                instance.cancel();
            }
        }
        catch (Exception e)
        {

        }
        instance = null;
    }
    //==============================================================================================
    @Override
    public void dismiss()
    {
        if(this.showRunnable != null)
        {
            try
            {
                handler.removeCallbacks(this.showRunnable);
            }
            catch (Exception e)
            {

            }
            this.showRunnable = null;
        }
        try
        {
            // While keepVisible is true, dismissals from other sources are ignored, but any
            // pending delayed show has already been removed above.
            if(!keepVisible)
            {
                super.dismiss();
            }
        }
        catch (Exception e)
        {

        }
    }
}
