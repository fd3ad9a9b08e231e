/*
 * Maps a URI path to a FileType by parsing it with FileEntry.parse and testing the extension of
 * its getTabbedParts string against extension lists from FileExtensions in a fixed order. The
 * three detect methods return NONE when parsing fails and TEXT when no list matches. They differ
 * only in whether ISS is tested and whether TIFF extensions give TIFF or IMAGE.
 */
package app.catalog;

public enum FileType {
    NONE, TEXT, HTML, IMAGE, EPUB, PDF, TIFF, ZIP, ISS, DOC, EZIMG;

    public static FileType detectType(String uriPath) {
        FileEntry ff = FileEntry.parse(uriPath);
        if (ff == null) return NONE;
        String path = ff.getTabbedParts();
        // Checks run in order and the first matching list wins, so reordering them changes the
        // result for any extension that appears in more than one list.
        if (AppUtils.hasExtension(path, FileExtensions.getArchiveExts())) return ZIP;
        if (AppUtils.hasExtension(path, FileExtensions.getEpubExts())) return EPUB;
        if (AppUtils.hasExtension(path, FileExtensions.getPdfOnly())) return PDF;
        if (AppUtils.hasExtension(path, FileExtensions.getBlank())) return DOC;
        if (AppUtils.hasExtension(path, FileExtensions.getTiffExts())) return TIFF;
        if (AppUtils.hasExtension(path, FileExtensions.getImageExtsAll(false))) return IMAGE;
        return TEXT;        // default: any other file is treated as text
    }

    public static FileType detectTypeWithIss(String uriPath) {
        FileEntry ff = FileEntry.parse(uriPath);
        if (ff == null) return NONE;
        String path = ff.getTabbedParts();
        if (AppUtils.hasExtension(path, FileExtensions.getArchiveExts())) return ZIP;
        if (AppUtils.hasExtension(path, FileExtensions.getEpubExts())) return EPUB;
        if (AppUtils.hasExtension(path, FileExtensions.getPdfOnly())) return PDF;
        if (AppUtils.hasExtension(path, FileExtensions.getBlank())) return DOC;
        if (AppUtils.hasExtension(path, FileExtensions.getTiffExts())) return TIFF;
        if (AppUtils.hasExtension(path, FileExtensions.getImageExtsAll(false))) return IMAGE;
        // ISS is tested after IMAGE, so a path whose extension is also in the image list comes
        // back as IMAGE.
        if (AppUtils.hasExtension(path, FileExtensions.getIssExt())) return ISS;
        return TEXT;        // default: any other file is treated as text
    }

    public static FileType detectTypeTiffAsImage(String uriPath) {
        FileEntry ff = FileEntry.parse(uriPath);
        if (ff == null) return NONE;
        String path = ff.getTabbedParts();
        if (AppUtils.hasExtension(path, FileExtensions.getArchiveExts())) return ZIP;
        if (AppUtils.hasExtension(path, FileExtensions.getEpubExts())) return EPUB;
        if (AppUtils.hasExtension(path, FileExtensions.getPdfOnly())) return PDF;
        if (AppUtils.hasExtension(path, FileExtensions.getBlank())) return DOC;
        // TIFF extensions give IMAGE here instead of TIFF; every other case matches detectType.
        if (AppUtils.hasExtension(path, FileExtensions.getTiffExts())) return IMAGE;
        if (AppUtils.hasExtension(path, FileExtensions.getImageExtsAll(false))) return IMAGE;
        return TEXT;
    }
}
