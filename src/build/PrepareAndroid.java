/*
 * Build helper run by Maven (exec-maven-plugin, phase generate-sources) with the JDK's source launcher:
 *   java src/build/PrepareAndroid.java key=value ...
 * It does what the Android Gradle plugin would do for a unit-test build, with Debian's aapt:
 *   1. unpack every AAR that Maven resolved (the lists come from dependency:build-classpath);
 *   2. put the classes of each AAR's classes.jar (and libs/*.jar) into target/classes (compile scope)
 *      or target/test-classes (test scope), which are on every class path Maven builds;
 *   3. run `aapt package` on the app's res + every AAR's res -> R.java for the app and for each AAR's
 *      package (--extra-packages), and the resource apk Robolectric loads;
 *   4. write com/android/tools/test_config.properties for Robolectric.
 * No dependencies beyond the JDK (17+).
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;

public class PrepareAndroid {
    static Map<String, String> opts = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            int i = a.indexOf('=');
            if (i < 0) throw new IllegalArgumentException("expected key=value, got " + a);
            opts.put(a.substring(0, i), a.substring(i + 1));
        }
        Path work = path("work");
        List<Path> aars = readList(path("aars"));
        List<Path> testAars = readList(path("testAars"));

        // 1 + 2: unpack, extract classes
        List<Path> unpacked = new ArrayList<>();
        int n = 0;
        for (Path aar : aars) unpacked.add(unpack(aar, work.resolve("compile").resolve(dirName(++n, aar)), path("classes")));
        n = 0;
        for (Path aar : testAars) unpack(aar, work.resolve("test").resolve(dirName(++n, aar)), path("testClasses"));

        // 3: aapt
        LinkedHashSet<String> packages = new LinkedHashSet<>();
        List<Path> resDirs = new ArrayList<>();
        resDirs.add(path("res"));                       // the app's res first: highest priority
        for (Path dir : unpacked) {
            packages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
            Path res = dir.resolve("res");
            if (Files.isDirectory(res)) resDirs.add(res);
        }
        packages.remove(opt("package"));
        runAapt(resDirs, packages);

        // 4: Robolectric's build-system API (binary resources). Robolectric 4.18.1 reads the manifest, apk
        //    and package keys; android_merged_assets is only read by older versions (assets are in the apk).
        Path cfg = path("testConfig");
        Files.createDirectories(cfg.getParent());
        String props = "android_merged_manifest=" + esc(path("manifest")) + "\n"
                + "android_merged_assets=" + esc(path("assets")) + "\n"
                + "android_resource_apk=" + esc(path("apk")) + "\n"
                + "android_custom_package=" + opt("package") + "\n";
        Files.writeString(cfg, props);
    }

    /**
     * Unpacks one AAR into dir (skipped when dir already holds that file, unpacked after its last change),
     * then makes sure every class of its classes.jar and libs/*.jar is in classesDir.
     */
    static Path unpack(Path aar, Path dir, Path classesDir) throws IOException {
        Path stamp = dir.resolve(".unpacked");
        boolean fresh = Files.exists(stamp) && Files.readString(stamp).equals(aar.toString())
                && Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) >= 0;
        if (!fresh) {
            deleteTree(dir);
            unzip(aar, dir, null);
            Files.writeString(stamp, aar.toString());
        }
        List<Path> jars = new ArrayList<>();
        if (Files.isRegularFile(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
        }
        Files.createDirectories(classesDir);
        for (Path jar : jars) {
            if (!fresh || !allExtracted(jar, classesDir)) unzip(jar, classesDir, "META-INF/");
        }
        return dir;
    }

    /** true when every file of the jar (but META-INF/) is present in dest. */
    static boolean allExtracted(Path jar, Path dest) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            return zip.stream().filter(e -> !e.isDirectory() && !e.getName().startsWith("META-INF/"))
                    .allMatch(e -> Files.exists(dest.resolve(e.getName())));
        }
    }

    static void unzip(Path zip, Path dest, String skipPrefix) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (skipPrefix != null && e.getName().startsWith(skipPrefix)) continue;
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) throw new IOException("bad entry " + e.getName() + " in " + zip);
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static String manifestPackage(Path manifest) throws Exception {
        String pkg = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(manifest.toFile()).getDocumentElement().getAttribute("package");
        if (pkg.isEmpty()) throw new IllegalStateException("no package attribute in " + manifest);
        return pkg;
    }

    static void runAapt(List<Path> resDirs, Set<String> packages) throws Exception {
        Path apk = path("apk"), rDir = path("rDir"), assets = path("assets");
        Path framework = path("framework");
        if (!Files.isRegularFile(framework)) {
            fail(framework + " not found: apt-get install -y android-framework-res");
        }
        // up to date? (apk newer than every input)
        List<Path> inputs = new ArrayList<>(List.of(path("manifest"), path("aars")));
        inputs.addAll(resDirs);
        if (Files.isDirectory(assets)) inputs.add(assets);
        if (Files.exists(apk) && Files.isDirectory(rDir) && newestTime(inputs) < Files.getLastModifiedTime(apk).toMillis()) {
            System.out.println("[PrepareAndroid] resources up to date: " + apk);
            return;
        }
        Files.createDirectories(rDir);
        Files.createDirectories(apk.getParent());
        List<String> cmd = new ArrayList<>(List.of(opt("aapt"), "package",
                "-f",                      // overwrite the apk
                "-m",                      // R.java in package folders under -J
                "--auto-add-overlay",      // library res dirs may add resources, not only override
                "--no-version-vectors",    // as AGP does with vectorDrawables.useSupportLibrary
                "-M", path("manifest").toString(),
                "-I", framework.toString(),
                "-J", rDir.toString(),
                "-F", apk.toString()));
        for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        System.out.println("[PrepareAndroid] " + String.join(" ", cmd));
        Process p;
        try {
            p = new ProcessBuilder(cmd).inheritIO().start();
        } catch (IOException e) {
            fail(opt("aapt") + " cannot be run (" + e.getMessage() + "): apt-get install -y aapt android-framework-res");
            return;
        }
        int rc = p.waitFor();
        if (rc != 0) {
            Files.deleteIfExists(apk);
            fail("aapt failed with exit code " + rc);
        }
    }

    static long newestTime(List<Path> roots) throws IOException {
        long newest = 0;
        for (Path root : roots) {
            if (!Files.exists(root)) continue;
            try (Stream<Path> s = Files.walk(root)) {
                for (Path p : (Iterable<Path>) s::iterator) {
                    newest = Math.max(newest, Files.getLastModifiedTime(p).toMillis());
                }
            }
        }
        return newest;
    }

    static List<Path> readList(Path file) throws IOException {
        String text = Files.exists(file) ? Files.readString(file).trim() : "";
        if (text.isEmpty()) return List.of();
        return Arrays.stream(text.split(File.pathSeparator)).map(String::trim).filter(s -> !s.isEmpty())
                .map(Paths::get).collect(Collectors.toList());
    }

    static String dirName(int index, Path aar) {
        String name = aar.getFileName().toString();
        return String.format("%02d-%s", index, name.substring(0, name.length() - ".aar".length()));
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }

    static String esc(Path p) {
        return p.toString().replace("\\", "\\\\");
    }

    static String opt(String key) {
        String v = opts.get(key);
        if (v == null) throw new IllegalArgumentException("missing argument " + key + "=...");
        return v;
    }

    static Path path(String key) {
        return Paths.get(opt(key)).toAbsolutePath().normalize();
    }

    static void fail(String message) {
        System.err.println("[PrepareAndroid] ERROR: " + message);
        System.exit(1);
    }
}
