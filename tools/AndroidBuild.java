/*
 * Turns Android libraries and app resources into inputs for a plain Maven build. main unpacks
 * archives from two folders under the library directory and passes the second set through
 * Jetifier. It then copies the class files from all resulting jars into one classes folder, where
 * the first copy of each class name wins. Next it runs one aapt command over the app's resources
 * and every library's res folder to produce R sources and a resource package, and finally writes
 * the properties file that points at them. Unpacking and jetifying must finish before extract,
 * because their output jars are its input.
 */
import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Build step run by pom.xml (antrun, generate-sources): jetifies the libraries built on the support
 * library, unpacks every AAR's classes into the output folder (Maven puts no AAR on a class path), runs Debian's aapt over the app's and the
 * AARs' resources (R.java for each package and the resource package) and writes the
 * test_config.properties that Robolectric reads.
 * Arguments: project dir, android-libs dir, target dir, framework-res.apk, classes dir.
 */
public class AndroidBuild {
    /** Resource folders that others override or build on come after those that use them. */
    private static final List<String> LAST = Arrays.asList("material", "appcompat", "appcompat-resources");

    public static void main(String[] args) throws Exception {
        File base = new File(args[0]);
        File libs = new File(args[1]);
        File target = new File(args[2]);
        String frameworkRes = args[3];

        List<File> libraries = new ArrayList<>();
        File[] unpacked = unpackAll(new File(libs, "aar"));
        // Libraries not named in LAST rank -1 and keep their name order, since object sorting is
        // stable; "material", "appcompat" and "appcompat-resources" rank 0, 1 and 2 and move to
        // the end in that order.
        Arrays.sort(unpacked, (a, b) -> Integer.compare(rank(a), rank(b)));
        libraries.addAll(Arrays.asList(unpacked));
        File[] supportLibraries = unpackAll(new File(libs, "jetify"));
        jetify(supportLibraries, new File(libs, "jetified"));

        List<File> jars = new ArrayList<>();
        for (File library : libraries) {
            addIfFile(jars, new File(library, "classes.jar"));
            File[] inner = new File(library, "libs").listFiles((d, n) -> n.endsWith(".jar"));
            if (inner != null) {
                Arrays.sort(inner);
                jars.addAll(Arrays.asList(inner));
            }
        }
        // The jetified jar name must match the one jetify writes, which is the library folder name
        // plus ".jar".
        for (File library : supportLibraries) {
            jars.add(new File(new File(libs, "jetified"), library.getName() + ".jar"));
            // Support libraries join the list after the ranked ones, so their res folders come
            // last on the aapt command line.
            libraries.add(library);
        }
        // The jar order sets precedence: a class is taken from the first jar that holds it, so
        // ranked AARs beat their inner libs jars, which beat jetified jars.
        extract(jars, new File(args[4]));

        File generated = new File(target, "generated-sources/r");
        generated.mkdirs();
        File apk = new File(target, "resources.ap_");
        // The app's own res comes first; aapt lets the leftmost -S directory win a clash, and
        // --auto-add-overlay accepts resources that only later directories define.
        List<String> command = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", new File(base, "src/main/AndroidManifest.xml").getPath(),
                "-S", new File(base, "src/main/res").getPath()));
        // A set drops packages shared by several libraries, and the sort below keeps the command
        // line the same from run to run.
        Set<String> packages = new HashSet<>();
        for (File library : libraries) {
            File res = new File(library, "res");
            if (res.isDirectory()) {
                command.add("-S");
                command.add(res.getPath());
            }
            File rTxt = new File(library, "R.txt");
            // A library without a res folder still needs an R class when its R.txt lists symbols,
            // so a non-empty R.txt is enough.
            if (res.isDirectory() || (rTxt.isFile() && rTxt.length() > 0)) {
                String pkg = manifestPackage(new File(library, "AndroidManifest.xml"));
                if (pkg != null) {
                    packages.add(pkg);
                }
            }
        }
        List<String> sorted = new ArrayList<>(packages);
        Collections.sort(sorted);
        File assets = new File(base, "src/main/assets");
        if (assets.isDirectory()) {
            command.add("-A");
            command.add(assets.getPath());
        }
        command.addAll(Arrays.asList("-I", frameworkRes, "--extra-packages", String.join(":", sorted),
                "-J", generated.getPath(), "-F", apk.getPath()));
        // inheritIO sends aapt's output to the build log, and waitFor blocks until aapt ends so
        // that its exit code can be checked.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", command));
        }

        File config = new File(target, "generated-test-resources/com/android/tools/test_config.properties");
        config.getParentFile().mkdirs();
        // Absolute paths keep the file valid whatever the working directory of the tests; the
        // assets entry is written even when the folder does not exist.
        String properties = "android_merged_manifest=" + new File(base, "src/main/AndroidManifest.xml").getAbsolutePath() + "\n"
                + "android_merged_assets=" + assets.getAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.getAbsolutePath() + "\n"
                + "android_custom_package=cz.com.belrinix.lab\n";
        Files.write(config.toPath(), properties.getBytes(StandardCharsets.UTF_8));
    }

    /** Unpacks each .aar (a .jar becomes the classes.jar of a folder of its own), sorted by name. */
    private static File[] unpackAll(File dir) throws IOException {
        List<File> folders = new ArrayList<>();
        File[] archives = dir.listFiles((d, n) -> n.endsWith(".aar") || n.endsWith(".jar"));
        Arrays.sort(archives);
        for (File archive : archives) {
            // For example, "core-1.0.aar" unpacks into the folder "core-1.0".
            File folder = new File(dir, archive.getName().replaceAll("\\.(aar|jar)$", ""));
            folders.add(folder);
            // A folder written after the archive last changed is reused as it is; otherwise it is
            // deleted and unpacked again, so no stale entries survive.
            if (folder.isDirectory() && folder.lastModified() >= archive.lastModified()) {
                continue;
            }
            deleteTree(folder);
            folder.mkdirs();
            if (archive.getName().endsWith(".jar")) {
                Files.copy(archive.toPath(), new File(folder, "classes.jar").toPath());
                continue;
            }
            try (ZipFile in = new ZipFile(archive)) {
                for (ZipEntry entry : Collections.list(in.entries())) {
                    File file = new File(folder, entry.getName());
                    // Directory entries are skipped because parent folders are created from the
                    // file entries.
                    if (entry.isDirectory()) {
                        continue;
                    }
                    file.getParentFile().mkdirs();
                    try (InputStream data = in.getInputStream(entry)) {
                        Files.copy(data, file.toPath());
                    }
                }
            }
        }
        return folders.toArray(new File[0]);
    }

    /**
     * Children are removed before the folder itself, because File.delete fails on a folder that is
     * not empty; a missing path does nothing.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private static int rank(File library) {
        int index = LAST.indexOf(library.getName());
        return index < 0 ? -1 : index;
    }

    private static void addIfFile(List<File> list, File file) {
        if (file.isFile()) {
            list.add(file);
        }
    }

    /**
     * Only libraries whose output jar is missing are mapped, so existing jetified jars are reused;
     * deleting one forces its rebuild on the next run.
     */
    private static void jetify(File[] libraries, File out) {
        out.mkdirs();
        Set<FileMapping> mappings = new HashSet<>();
        for (File library : libraries) {
            File output = new File(out, library.getName() + ".jar");
            if (!output.isFile()) {
                mappings.add(new FileMapping(new File(library, "classes.jar"), output));
            }
        }
        if (mappings.isEmpty()) {
            return;
        }
        // Jetifier's default configuration supplies the mappings, and one transform call handles
        // all pending pairs together.
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        Processor processor = Processor.Companion.createProcessor3(config, false, false, true, false, false, null);
        processor.transform2(mappings, true, false);
    }

    /**
     * Only .class entries are copied, so resources and manifests inside jars are ignored;
     * REPLACE_EXISTING overwrites files left by an earlier run, while seen stops later jars from
     * replacing classes within this run.
     */
    private static void extract(List<File> jars, File out) throws IOException {
        Set<String> seen = new HashSet<>();
        for (File jar : jars) {
            try (ZipFile in = new ZipFile(jar)) {
                for (ZipEntry entry : Collections.list(in.entries())) {
                    String name = entry.getName();
                    if (entry.isDirectory() || !name.endsWith(".class") || !seen.add(name)) {
                        continue;
                    }
                    File file = new File(out, name);
                    file.getParentFile().mkdirs();
                    try (InputStream data = in.getInputStream(entry)) {
                        Files.copy(data, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    private static String manifestPackage(File manifest) throws IOException {
        if (!manifest.isFile()) {
            return null;
        }
        // Takes the first package attribute anywhere in the text, so <manifest package="a.b">
        // gives "a.b"; a missing file or attribute gives null, and the caller then adds no
        // package.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(Files.readAllBytes(manifest.toPath()), StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }
}
