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

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]).toAbsolutePath(), target = Paths.get(args[1]).toAbsolutePath();
        Path classes = target.resolve("classes"), aarRoot = target.resolve("aar");
        Files.createDirectories(classes);
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>();
        for (String list : new String[] {"aars-compile.txt", "aars-test.txt"}) {
            Path listFile = target.resolve(list);
            if (!Files.exists(listFile)) continue;
            for (String aar : Files.readString(listFile).trim().split(File.pathSeparator)) {
                if (aar.isBlank()) continue;
                Path aarFile = Paths.get(aar.trim());
                Path dir = aarRoot.resolve(aarFile.getFileName().toString().replaceAll("\\.aar$", ""));
                if (!Files.exists(dir.resolve(".done"))) {
                    unzip(aarFile, dir);
                    fixIds(dir.resolve("res"));
                    Files.createFile(dir.resolve(".done"));
                }
                unzipIfPresent(dir.resolve("classes.jar"), classes);
                Path libs = dir.resolve("libs");
                if (Files.isDirectory(libs))
                    try (DirectoryStream<Path> ds = Files.newDirectoryStream(libs, "*.jar")) {
                        for (Path jar : ds) unzipIfPresent(jar, classes);
                    }
                Path res = dir.resolve("res");
                if (Files.isDirectory(res) && Files.list(res).findAny().isPresent()) resDirs.add(res.toString());
                Path manifest = dir.resolve("AndroidManifest.xml");
                if (Files.exists(manifest)) {
                    Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                    if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                }
            }
        }
        Path rOut = target.resolve("generated-sources/r"), apk = target.resolve("resources.ap_");
        Files.createDirectories(rOut);
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-F", apk.toString(), "-J", rOut.toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) { cmd.add("-S"); cmd.add(r); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\n"
                + "android_merged_manifest=" + manifest + "\n"
                + "android_custom_package=com.alvario.easyview\n");
    }

    static void unzipIfPresent(Path zip, Path out) throws IOException {
        if (Files.exists(zip)) unzip(zip, out);
    }

    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path dest = out.resolve(e.getName()).normalize();
                if (!dest.startsWith(out)) continue;
                if (e.isDirectory()) { Files.createDirectories(dest); continue; }
                Files.createDirectories(dest.getParent());
                Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt v1 does not take {@code <id name="x"/>} in values files. */
    static void fixIds(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (var files = Files.walk(res)) {
            for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".xml")
                    && x.getParent().getFileName().toString().startsWith("values"))::iterator) {
                String s = Files.readString(f);
                String t = s.replaceAll("<id name=", "<item type=\"id\" name=");
                if (!t.equals(s)) Files.writeString(f, t);
            }
        }
    }
}
