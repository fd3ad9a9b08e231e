/*
 * Enumerates four split modes, NONE, VERT, HORZ and ALL, with no extra data.
 */
package app.catalog;

public enum SplitMode
{
    NONE,
    VERT,
    HORZ,
    ALL
}
