/*
 * Holds one int in a static field shared across the process, starting at zero.
 */
package app.catalog;

public class ValueHolder
{
    private static int value = 0;

    public static int getValue()
    {
        return(value);
    }

    public static void setValue(int value)
    {
        ValueHolder.value = value;
    }
}
