package app.convert;

import android.content.Context;

import app.catalog.AppUtils;

/**
 * Stand-in for the document-to-PDF converter that DocumentNode calls for FileType.DOC entries:
 * no converter is part of this program, so convert reports failure and the entry is not opened.
 */
public class DocConverter {

	/** Where the PDF made from srcPath is kept: the cache folder, named after the source. */
	public static String getOutputPath(Context context, String srcPath) {
		return AppUtils.getCacheFilePath(context, srcPath + ".pdf");
	}

	public boolean convert(Context context, String outPath, String srcPath) {
		return false;
	}
}
