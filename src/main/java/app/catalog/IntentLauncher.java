/*
 * Wraps an AndroidX activity-result launcher so callers can start an activity and get its result
 * through a simple callback. The constructor registers the launcher once. launch stores the
 * caller's callback and starts the intent, and the registered handler later passes the result to
 * whichever callback was stored last. close unregisters and clears the launcher, and after that
 * launch returns false.
 */
package app.catalog;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.Closeable;

public class IntentLauncher implements Closeable
{
    public interface ResultCallback
    {
        void onResult(ActivityResult result);
    }

    private ActivityResultLauncher<Intent> launcher = null;
    private ResultCallback callback = null;
    //==============================================================================================
    public IntentLauncher(AppCompatActivity activity)
    {
        register(activity);
    }
    //==============================================================================================
    private void register(AppCompatActivity activity)
    {
        if(this.launcher == null)
        {
            try
            {
                // AndroidX needs this registration before the activity reaches STARTED; if it
                // throws, launcher stays null and isRegistered reports false.
                this.launcher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        new ActivityResultCallback<ActivityResult>() {
                            @Override
                            public void onActivityResult(ActivityResult result) {
                                try
                                {
                                    // Exceptions from the caller's callback are swallowed here, so
                                    // they never reach the activity-result dispatch.
                                    if (callback != null)
                                    {
                                        callback.onResult(result);
                                    }
                                }
                                catch (Exception e)
                                {

                                }
                            }
                        });
            }
            catch (Exception e)
            {
                this.launcher = null;
            }
        }
    }
    //==============================================================================================
    @Override
    public void close()
    {
        try
        {
            if(this.launcher != null)
            {
                this.launcher.unregister();
            }
        }
        catch (Exception e)
        {

        }
        // Cleared even when unregister throws, so the object reports itself unregistered after
        // close.
        this.launcher = null;
    }
    //==============================================================================================
    public boolean isRegistered()
    {
        return(this.launcher != null);
    }
    //==============================================================================================
    public boolean launch(Intent intent, ResultCallback callback)
    {
        boolean result = false;

        if(this.launcher != null)
        {
            // Only one callback is kept, so if a second intent starts before the first returns,
            // both results go to the newer callback.
            this.callback = callback;
            this.launcher.launch(intent);
            result = true;
        }

        return(result);
    }
}
