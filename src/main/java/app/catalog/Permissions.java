/*
 * Reports every check as allowed, whatever the context or storage flag.
 */
package app.catalog;

import android.content.Context;

public final class Permissions
{
    public static boolean isAllowed(Context context, boolean isSdCard)
    {
        return(true);
    }
}
