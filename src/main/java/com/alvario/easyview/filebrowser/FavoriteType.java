/*
 * Filter modes for the favorites panel: all, folders or files.
 */
package com.alvario.easyview.filebrowser;

public enum FavoriteType { favAll, favFolder, favFile }
