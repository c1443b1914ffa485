/*
 * Prepares an Android build for a plain Java toolchain: it reads two path-separated lists of AAR
 * archives, copies their compiled classes into the main and test class folders, and extracts and
 * rewrites their resources. It then runs aapt over the app's resources plus those library folders.
 * The symbol table aapt writes supplies the ids for each library's R class, built from that
 * library's own R.txt. A stamp of both lists gates the extraction and is written last, so a run
 * that fails before the end redoes the work next time.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step (the part of the Android Gradle plugin that Maven lacks): unpacks the AARs' classes
 * into the output folders, compiles the resources with Debian's aapt, writes the libraries' R
 * classes with the merged ids and Robolectric's test_config.properties.
 * Run by exec-maven-plugin: java tools/AndroidPrep.java BASEDIR TARGETDIR
 */
public class AndroidPrep {
    /**
     * Passed to aapt with -I so that android: references resolve against it.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]).toAbsolutePath();
        Path target = Path.of(args[1]).toAbsolutePath();
        Set<String> main = readList(target.resolve("aars-main.txt"));
        Set<String> test = readList(target.resolve("aars-test.txt"));
        // An AAR on both lists is handled only as a main dependency.
        test.removeAll(main);

        // Both lists go into the stamp in order, split by "--", so reordering or moving an AAR
        // between lists also counts as a change; main [a,b] and test [c] give "a\nb\n--\nc".
        String stampText = String.join("\n", main) + "\n--\n" + String.join("\n", test);
        Path stamp = target.resolve("aars.stamp");
        // When not fresh, class unpacking is skipped and resources are extracted only into folders
        // that do not exist yet.
        boolean fresh = !Files.exists(stamp) || !Files.readString(stamp).equals(stampText);
        if (fresh) {
            for (String aar : main) unpackClasses(Path.of(aar), target.resolve("classes"));
            for (String aar : test) unpackClasses(Path.of(aar), target.resolve("test-classes"));
        }

        // Library resources, rewritten where aapt v1 refuses their syntax.
        Path resRoot = target.resolve("aar-res");
        List<Path> resDirs = new ArrayList<>();
        Map<String, Path> rTxts = new LinkedHashMap<>();
        int n = 0;
        for (String aar : main) {
            // Folders are numbered by list position, so a reorder changes which AAR a folder
            // holds; the stamp then marks the run fresh and the files are rewritten.
            Path dir = resRoot.resolve(String.valueOf(n++));
            try (ZipFile zip = new ZipFile(aar)) {
                String pkg = manifestPackage(zip);
                boolean hasRes = false;
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    if (e.isDirectory()) continue;
                    if (e.getName().startsWith("res/")) {
                        hasRes = true;
                        if (fresh || !Files.exists(dir)) writeRes(zip, e, dir.resolve(e.getName()));
                    } else if (e.getName().equals("R.txt") && pkg != null) {
                        Path r = dir.resolve("R.txt");
                        Files.createDirectories(dir);
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, r, StandardCopyOption.REPLACE_EXISTING);
                        }
                        // When two AARs share a package, the first in list order wins.
                        rTxts.putIfAbsent(pkg, r);
                    }
                }
                // Only AARs with res/ entries become -S folders for aapt.
                if (hasRes) resDirs.add(dir.resolve("res"));
            }
        }

        // aapt gets a manifest copy without attributes newer than its framework (API 29).
        Path aaptDir = target.resolve("aapt");
        Files.createDirectories(aaptDir.resolve("gen"));
        String manifest = Files.readString(base.resolve("src/main/AndroidManifest.xml"));
        // The attribute is removed with its leading whitespace; the source manifest is untouched
        // and is still the one named in the test config.
        manifest = manifest.replaceAll("\\s+android:foregroundServiceType=\"[^\"]*\"", "");
        Files.writeString(aaptDir.resolve("AndroidManifest.xml"), manifest);

        // -m with -J writes R.java into gen, and --output-text-symbols writes the R.txt read below
        // into aaptDir.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "--non-constant-id", "-I", FRAMEWORK, "-M", aaptDir.resolve("AndroidManifest.xml").toString(),
            "-S", base.resolve("src/main/res").toString()));
        for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        cmd.addAll(List.of("-J", aaptDir.resolve("gen").toString(), "-F", target.resolve("resources.ap_").toString(),
            "--output-text-symbols", aaptDir.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // A non-zero exit stops the run before the stamp is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // Library R classes: each library's own names, with the ids of the merged table.
        Map<String, String> merged = new LinkedHashMap<>();
        for (String line : Files.readAllLines(aaptDir.resolve("R.txt"))) {
            // Lines read "type kind name value"; the limit of 4 keeps array values such as "{ 0x1,
            // 0x2 }" whole. "int id button 0x7f080001" maps "id/button" to "int 0x7f080001".
            String[] parts = line.split(" ", 4);
            if (parts.length == 4) merged.put(parts[1] + "/" + parts[2], parts[0] + " " + parts[3]);
        }
        Path libR = target.resolve("generated-sources/library-r");
        for (Map.Entry<String, Path> e : rTxts.entrySet()) {
            // This package gets no library R class here; the test config below names it as the
            // custom package.
            if (e.getKey().equals("com.raltavik.vpn")) continue;
            writeR(e.getKey(), e.getValue(), merged, libR);
        }

        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg,
            "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n" +
            "android_resource_apk=" + target.resolve("resources.ap_") + "\n" +
            "android_custom_package=com.raltavik.vpn\n");
        Files.writeString(stamp, stampText);
    }

    /**
     * Splits on the platform path separator, trims and drops blank entries; a missing file gives
     * an empty set, and the ordered set drops duplicates while keeping first-seen order.
     */
    static Set<String> readList(Path file) throws IOException {
        Set<String> out = new LinkedHashSet<>();
        if (!Files.exists(file)) return out;
        for (String s : Files.readString(file).trim().split(java.io.File.pathSeparator)) {
            if (!s.isBlank()) out.add(s.trim());
        }
        return out;
    }

    static void unpackClasses(Path aar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                String name = e.getName();
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            if (c.isDirectory() || c.getName().endsWith("module-info.class")) continue;
                            Path dest = out.resolve(c.getName()).normalize();
                            // Entries whose normalized path leaves the output folder, for example
                            // through "..", are skipped.
                            if (!dest.startsWith(out)) continue;
                            Files.createDirectories(dest.getParent());
                            // Copying from the stream reads only the current entry, because the
                            // stream ends at the entry boundary.
                            Files.copy(jar, dest, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    /**
     * Decodes the manifest as UTF-8 and returns the first package attribute, or null when there is
     * no manifest or no match.
     */
    static String manifestPackage(ZipFile zip) throws IOException {
        ZipEntry m = zip.getEntry("AndroidManifest.xml");
        if (m == null) return null;
        try (InputStream in = zip.getInputStream(m)) {
            Matcher pm = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return pm.find() ? pm.group(1) : null;
        }
    }

    /**
     * Non-XML files are written byte for byte; XML is rewritten for aapt v1.
     */
    static void writeRes(ZipFile zip, ZipEntry e, Path dest) throws IOException {
        Files.createDirectories(dest.getParent());
        byte[] bytes;
        try (InputStream in = zip.getInputStream(e)) { bytes = in.readAllBytes(); }
        if (e.getName().endsWith(".xml")) {
            String xml = new String(bytes, StandardCharsets.UTF_8);
            // Values folders are detected by the parent folder name, so values-v21 counts too.
            boolean values = dest.getParent().getFileName().toString().startsWith("values");
            if (values) {
                // Both the self-closing and the empty-body form of an id become an id-typed item.
                xml = xml.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                         .replaceAll("<id\\s+name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>")
                         ;
                // Only attr tags naming an android: attribute lose their format; quoteReplacement
                // keeps any $ or \ in the tag literal.
                Matcher m = Pattern.compile("<attr\\s[^>]*name=\"android:[^>]*>").matcher(xml);
                StringBuilder sb = new StringBuilder();
                while (m.find()) {
                    m.appendReplacement(sb, Matcher.quoteReplacement(m.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
                }
                xml = m.appendTail(sb).toString();
            } else {
                // Outside values folders, every "@id/ reference becomes "@+id/, so the id is
                // declared where it is used.
                xml = xml.replaceAll("\"@id/", "\"@+id/");
            }
            bytes = xml.getBytes(StandardCharsets.UTF_8);
        }
        Files.write(dest, bytes);
    }

    /**
     * Emits only names found both in the library's R.txt and in the merged table, grouped by kind
     * in first-seen order, with non-final fields; "int[] styleable Foo { 0x1 }" gives "public
     * static int[] Foo = { 0x1 };" inside class styleable.
     */
    static void writeR(String pkg, Path rTxt, Map<String, String> merged, Path outRoot) throws IOException {
        Map<String, StringBuilder> types = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] parts = line.split(" ", 4);
            if (parts.length < 3) continue;
            String value = merged.get(parts[1] + "/" + parts[2]);
            if (value == null) continue;
            String[] tv = value.split(" ", 2);
            String javaType = tv[0].equals("int[]") ? "int[]" : "int";
            types.computeIfAbsent(parts[1], k -> new StringBuilder())
                .append("    public static ").append(javaType).append(' ').append(parts[2])
                .append(" = ").append(tv[1].trim()).append(";\n");
        }
        StringBuilder src = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> t : types.entrySet()) {
            src.append("  public static final class ").append(t.getKey()).append(" {\n")
                .append(t.getValue()).append("  }\n");
        }
        src.append("}\n");
        // The file path follows the package, for example a.b becomes a/b/R.java under outRoot.
        Path file = outRoot.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, src.toString());
    }
}
