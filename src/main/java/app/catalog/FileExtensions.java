/*
 * Keeps semicolon-separated extension lists in mutable static strings and joins them into filter
 * strings for callers. `detectType` and `detectHtmlType` classify a path by testing lists in a
 * fixed order, so the first list that matches decides the type. `stripUnsupported`, `setTextExts`
 * and `setEpubExts` rewrite the shared lists, so what every getter returns depends on whether
 * those were called first.
 */
package app.catalog;

public abstract class FileExtensions {

    /**
     * `.pdf`, `.tiff` and `.tif` sit after the first entry here, so getters can drop them by
     * replacing the string with its leading ";" (for example ";.pdf").
     */
    private static String imageExts = ".jpg;.jpeg;.jpgp;.png;.bmp;.gif;.tiff;.tif;.pic;.pdf;.webp;.wbp";
    private static String textExts = ".txt;.doc;.smi;.ass;.s2k;.srt;.csv;.url;.nfo;.cmd;.bat";
    private static String htmlExts = ".htm;.html;.xhtm;.xhtml";
    private static String epubExts = ".epub";
    private static String pdfExts = ".pdf";
    private static String archiveExts = ".zip;.7z;.rar;.bz2;.lha;.lzh;.arj;.cbz;.cbr;.gz;.tgz;.tar.gz;.tar;.jar";

    /**
     * Set by the first `stripUnsupported` call so its edits are applied once and not repeated on
     * later calls.
     */
    private static boolean initialized = false;

    public static void setTextExts(String exts) {
        textExts = exts;
        // A null or empty text list also clears the html and epub lists, so `getTextExts(false)`
        // then gives just separators around ".iss".
        if (exts == null || exts.isEmpty()) {
            htmlExts = "";
            epubExts = "";
        }
    }

    public static String getAllExts() {
        // The result ends with ";" and can hold the tiff entries twice, once from `imageExts` and
        // once from the literal.
        return imageExts + ";" + textExts + ";.iss;" + htmlExts + ";" + epubExts + ";" + pdfExts + ";.tif;.tiff;" + archiveExts + ";";
    }

    public static String getEpubExts() {
        return epubExts;
    }

    public static String getHtmlExts(boolean allowArchives) {
        String s = htmlExts;
        if (allowArchives) s = s + ";" + archiveExts;
        return s;
    }

    public static String getPdfTiffExts(boolean allowArchives) {
        String s = imageExts + ";" + pdfExts + ";.tif;.tiff";
        if (allowArchives) s = s + ";" + archiveExts;
        return s + ";";
    }

    /**
     * `imageExts` already carries pdf and tiff, so the flags decide whether those entries survive:
     * true leaves them and appends them again, false strips every occurrence.
     */
    public static String getImageExtsFiltered(boolean allowArchives, boolean allowPdf, boolean allowTiff) {
        String s = imageExts;

        if (allowArchives) s = s + ";" + archiveExts;
        if (allowPdf) s = s + ";" + pdfExts;
        if (allowTiff) s = s + ";.tif;.tiff";
        if (!allowPdf) s = s.replace(";.pdf", "");
        // ";.tiff" must go before ";.tif", because ";.tif" is a prefix of ";.tiff". Reversing the
        // order would turn ";.gif;.tiff" into ";.giff".
        if (!allowTiff) s = s.replace(";.tiff", "").replace(";.tif", "");
        return s + ";";
    }

    public static String getImageExts() {
        return imageExts;
    }

    /**
     * Same removal order as in `getImageExtsFiltered`, applied to the current image list with no
     * flags.
     */
    public static String getImageExtsNoPdf() {
        return imageExts
                .replace(";.pdf", "")
                .replace(";.tiff", "")
                .replace(";.tif", "");
    }

    /**
     * The literal holds no pdf or tiff entry, so the replace calls find nothing and the literal
     * comes back as written.
     */
    public static String getPhotoExts() {
        return ".jpg;.jpeg;.jpgp;.png;.bmp;.gif;.pic;.webp;.wbp"
                .replace(";.pdf", "")
                .replace(";.tiff", "")
                .replace(";.tif", "");
    }

    /**
     * A fixed literal, unaffected by `stripUnsupported`, so `.pdf` stays here even after `pdfExts`
     * was cleared.
     */
    public static String getImageExtsAll(boolean allowArchives) {
        String s = ".jpg;.jpeg;.jpgp;.png;.bmp;.gif;.pic;.webp;.wbp;.pdf;.tif;.tiff";
        if (allowArchives) s = s + ";" + archiveExts;
        return s + ";";
    }

    public static String getPdfExt() {
        return pdfExts;
    }

    public static String getTextExts(boolean allowArchives) {
        // Unlike the image getters, no trailing ";" is added.
        String s = textExts + ";.iss;" + htmlExts + ";" + epubExts;
        if (allowArchives) s += ";" + archiveExts;
        return s;
    }

    public static String getTextHtmlExts() {
        return textExts + ";" + htmlExts + ";.iss";
    }

    public static String getArchiveExts() {
        return archiveExts;
    }

    /**
     * Order matters: text, html, image, epub, pdf, tiff, then archives. `.ini` counts as text here
     * although `textExts` lacks it, and html files report TEXT rather than HTML.
     */
    public static FileType detectType(String filePath) {
        if (AppUtils.hasExtension(filePath, ".txt;.doc;.smi;.ass;.s2k;.srt;.csv;.ini;.url;.nfo;.cmd;.bat;")) {
            return FileType.TEXT;
        }
        if (AppUtils.hasExtension(filePath, htmlExts)) {
            return FileType.TEXT;
        }
        if (AppUtils.hasExtension(filePath, ".jpg;.jpeg;.jpgp;.png;.bmp;.gif;.pic;.webp;.wbp")) {
            return FileType.IMAGE;
        }
        if (AppUtils.hasExtension(filePath, epubExts)) {
            return FileType.EPUB;
        }
        // The pdf test is skipped once `stripUnsupported` has emptied `pdfExts`.
        if (!pdfExts.isEmpty() && AppUtils.hasExtension(filePath, pdfExts)) {
            return FileType.PDF;
        }
        if (AppUtils.hasExtension(filePath, ".tif;.tiff")) {
            return FileType.TIFF;
        }
        if (AppUtils.hasExtension(filePath, archiveExts)) {
            return FileType.ZIP;
        }
        return FileType.NONE;
    }

    /**
     * Same checks as `detectType`, but pdf and tiff are tested first and html paths report HTML.
     */
    public static FileType detectHtmlType(String filePath) {
        if (!pdfExts.isEmpty() && AppUtils.hasExtension(filePath, pdfExts)) return FileType.PDF;
        if (AppUtils.hasExtension(filePath, ".tif;.tiff")) return FileType.TIFF;
        if (AppUtils.hasExtension(filePath, ".txt;.doc;.smi;.ass;.s2k;.srt;.csv;.ini;.url;.nfo;.cmd;.bat;"))
            return FileType.TEXT;
        if (AppUtils.hasExtension(filePath, htmlExts)) return FileType.HTML;
        if (AppUtils.hasExtension(filePath, ".jpg;.jpeg;.jpgp;.png;.bmp;.gif;.pic;.webp;.wbp"))
            return FileType.IMAGE;
        if (AppUtils.hasExtension(filePath, epubExts)) return FileType.EPUB;
        if (AppUtils.hasExtension(filePath, archiveExts)) return FileType.ZIP;
        return FileType.NONE;
    }

    public static void stripUnsupported() {
        if (initialized) return;
        initialized = true;
        // ";.tar.gz" is removed before ";.tar". The other way round, ";.tar.gz" would lose ";.tar"
        // and leave a stray ".gz" entry.
        if (AppUtils.isPreLollipop()) {
            archiveExts = archiveExts.replace(";.7z", "");
            archiveExts = archiveExts.replace(";.tgz", "");
            archiveExts = archiveExts.replace(";.tar.gz", "");
            archiveExts = archiveExts.replace(";.tar", "");
            imageExts = imageExts.replace(";.pdf", "");
            pdfExts = "";
        }
    }

    public static void setEpubExts(String exts) {
        epubExts = exts;
    }

    public static String getBlank() {
        return "";
    }

    public static String getEzimgExt() {
        return ".ezimg";
    }

    public static String getFontExts() {
        return ".ttf;.otf";
    }

    public static String getSystemExts() {
        return ".db;.ion;.dat;.url;.lnk;.ini;.nfo;.sh";
    }

    public static String getRawImageExts() {
        return ".jpg;.jpeg;.jpgp;.png;.bmp;.gif;.pic;.webp;.wbp";
    }

    public static String getIssExt() {
        return ".iss";
    }

    public static String getPdfOnly() {
        return ".pdf";
    }

    public static String getTextExtsFull() {
        return ".txt;.doc;.smi;.ass;.s2k;.srt;.csv;.ini;.url;.nfo;.cmd;.bat;";
    }

    public static String getTiffExts() {
        return ".tif;.tiff";
    }

}
