// Build step run by Maven (exec-maven-plugin) in generate-sources: unpacks the AARs that
// maven-dependency-plugin listed, puts their classes into target/classes, makes R with
// Debian's aapt from src/main/res and the AARs' res, and writes Robolectric's test config.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

public class AndroidPrep {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    /**
     * args[0] must be the project folder, which holds src/main, and args[1] the Maven build
     * folder; every later path resolves against one of them.
     */
    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), target = Paths.get(args[1]).toAbsolutePath();
        Path classes = target.resolve("classes"), aarRoot = target.resolve("aar");
        Files.createDirectories(classes);
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        // The compile list is read before the test list, and a list file that is absent is
        // skipped.
        for (String list : new String[] {"aars-compile.txt", "aars-test.txt"}) {
            Path listFile = target.resolve(list);
            if (!Files.exists(listFile)) continue;
            // Each list is one line of AAR paths joined by the platform's path separator, so an
            // empty file gives one blank piece, which is passed over.
            for (String aar : Files.readString(listFile).trim().split(File.pathSeparator)) {
                if (aar.isBlank()) continue;
                Path aarFile = Paths.get(aar.trim());
                // For example, .../foo-1.2.aar unpacks into target/aar/foo-1.2.
                Path dir = aarRoot.resolve(aarFile.getFileName().toString().replaceAll("\\.aar$", ""));
                // The .done marker is made only after unzipping and fixIds both finish, so a later
                // run skips an AAR already prepared, while one cut short is unpacked again.
                if (!Files.exists(dir.resolve(".done"))) {
                    unzip(aarFile, dir);
                    fixIds(dir.resolve("res"));
                    Files.createFile(dir.resolve(".done"));
                }
                // Classes are copied on every run, even for a prepared AAR, and a class file with
                // the same path as an earlier one replaces it.
                unzipIfPresent(dir.resolve("classes.jar"), classes);
                Path libs = dir.resolve("libs");
                if (Files.isDirectory(libs))
                    try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) {
                        for (Path jar : ds) unzipIfPresent(jar, classes);
                    }
                Path res = dir.resolve("res");
                // Only a res folder with at least one entry is handed to aapt.
                if (Files.isDirectory(res)) try (java.util.stream.Stream<Path> entries = Files.list(res)) {
                    if (entries.findAny().isPresent()) resDirs.add(res.toString());
                }
                Path manifest = dir.resolve("AndroidManifest.xml");
                if (Files.exists(manifest)) {
                    // Each library's package goes in once, so aapt also writes an R class under
                    // that package through --extra-packages.
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                    if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                }
            }
        }
        Path rOut = target.resolve("generated-sources/r"), apk = target.resolve("resources.ap_");
        Files.createDirectories(rOut);
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // The app's own res comes first among the -S folders, so aapt takes its resources over
        // same-named ones from the AARs, and --auto-add-overlay lets it take resources that only
        // the AARs define.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-F", apk.toString(), "-J", rOut.toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        Path assets = target.resolve("generated-assets");
        // The tables are written before the app's assets are copied, so a shipped file with the
        // same path replaces a generated table.
        writeCodeTables(assets.resolve("han"));
        // The app's own assets (the reader's fonts) join the generated ones.
        Path shipped = base.resolve("src/main/assets");
        if (Files.isDirectory(shipped)) try (java.util.stream.Stream<Path> files = Files.walk(shipped)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // The relative path is kept, so src/main/assets/fonts/a.ttf becomes
                // generated-assets/fonts/a.ttf.
                Path to = assets.resolve(shipped.relativize(f).toString());
                Files.createDirectories(to.getParent());
                Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        cmd.add("-A"); cmd.add(assets.toString());
        // Packages are joined with colons, e.g. a:b.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the build; aapt's own messages have already gone to this process's
        // console through inheritIO.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // The manifest named here is the app's own, not merged with the AARs' manifests.
        Files.writeString(config, "android_resource_apk=" + apk + "\n"
                + "android_merged_manifest=" + manifest + "\n"
                + "android_custom_package=com.alvario.easyview\n");
    }

    /**
     * The code tables KoreanTextDecoder reads from the assets: for each two-byte code (lead byte
     * high), the character the JDK's charset decodes it to (0 where it decodes to none), two bytes
     * a character, low byte first, each byte rotated as AppUtils.readAssetChars expects (the low
     * byte one bit right, the high byte one bit left).
     */
    static void writeCodeTables(Path dir) throws IOException {
        Files.createDirectories(dir);
        String[][] tables = {{"h1.ez", "x-windows-949"}, {"h2.ez", "x-Johab"}, {"sjis.ez", "windows-31j"}};
        for (String[] table : tables) {
            java.nio.charset.Charset charset = java.nio.charset.Charset.forName(table[1]);
            // 0x20000 bytes hold two for each of the 65536 codes, indexed by the whole code, so
            // the half below 0x8000 stays zero.
            byte[] out = new byte[0x20000];
            for (int code = 0x8000; code < 0x10000; code++) {
                String text = new String(new byte[] {(byte) (code >> 8), (byte) code}, charset);
                // A byte pair that decodes to more than one character, or to U+FFFD, is stored as
                // 0.
                char c = text.length() == 1 && text.charAt(0) != '\uFFFD' ? text.charAt(0) : 0;
                int low = c & 0xFF, high = (c >> 8) & 0xFF;
                // For example, the character 0xAC01 has low byte 0x01, which rotates right to
                // 0x80, and high byte 0xAC, which rotates left to 0x59, so the two bytes stored
                // are 0x80 then 0x59.
                out[code * 2] = (byte) (((low >> 1) | (low << 7)) & 0xFF);
                out[code * 2 + 1] = (byte) (((high << 1) | (high >> 7)) & 0xFF);
            }
            Files.write(dir.resolve(table[0]), out);
        }
    }

    static void unzipIfPresent(Path zip, Path out) throws IOException {
        // An AAR without classes.jar, or with such a jar missing, adds nothing here.
        if (Files.exists(zip)) unzip(zip, out);
    }

    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // An entry whose normalized path falls outside the output folder, such as ../x, is
                // skipped.
                Path dest = out.resolve(e.getName()).normalize();
                if (!dest.startsWith(out)) continue;
                if (e.isDirectory()) { Files.createDirectories(dest); continue; }
                Files.createDirectories(dest.getParent());
                // The stream reads only up to the end of the current entry, so the loop goes on
                // with the next one.
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt v1 does not take {@code <id name="x"/>} in values files. */
    static void fixIds(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (var files = Files.walk(res)) {
            // Only XML files in folders whose names start with values, such as values-ko, are
            // rewritten.
            for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".xml")
                    && x.getParent().getFileName().toString().startsWith("values"))::iterator) {
                String s = Files.readString(f);
                // <id name="x"/> becomes <item type="id" name="x"/>; any other text in the file
                // stays as it was.
                String t = s.replaceAll("<id name=", "<item type=\"id\" name=");
                // A file is written back only when something was replaced.
                if (!t.equals(s)) Files.writeString(f, t);
            }
        }
    }
}
