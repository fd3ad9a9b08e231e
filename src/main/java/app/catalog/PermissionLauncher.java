/*
 * Asks for one runtime permission through an AndroidX activity-result launcher and reports the
 * outcome as a boolean callback. Registration happens once in the constructor. launch stores the
 * callback and requests the named permission, and the registered handler passes the grant result
 * to the stored callback. close unregisters, and after that launch returns false and isRegistered
 * is false.
 */
package app.catalog;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.Closeable;

public class PermissionLauncher implements Closeable
{
    public interface BooleanCallback
    {
        void onResult(boolean result);
    }

    private ActivityResultLauncher<String> launcher = null;
    private BooleanCallback callback = null;
    //==============================================================================================
    public PermissionLauncher(AppCompatActivity activity)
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
                // Registration must happen before the activity is started; if it throws, launcher
                // stays null and every launch returns false.
                this.launcher = activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    granted ->
                    {
                            // Both a grant and a denial reach the callback, so callers always get
                            // an answer.
                            if (granted != null)
                            {
                                // A null result is dropped, and exceptions from the caller's
                                // callback are swallowed instead of reaching the dispatch.
                                try
                                {
                                    if (this.callback != null)
                                    {
                                        this.callback.onResult(granted);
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
        // Set to null even when unregister throws, so the launcher is not used after close.
        this.launcher = null;
    }
    //==============================================================================================
    public boolean isRegistered()
    {
        return(this.launcher != null);
    }
    //==============================================================================================
    public boolean launch(final String permission, BooleanCallback callback)
    {
        boolean result = false;

        if(this.launcher != null)
        {
            // Replaces any earlier callback, so only the latest launch's callback gets an answer.
            this.callback = callback;
            this.launcher.launch(permission);
            result = true;
        }

        return(result);
    }
}
