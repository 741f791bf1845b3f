// Build step (run by exec-maven-plugin): unpacks the AARs that Maven copied to target/aar, puts their
// classes on the class path, rewrites their resources where Debian's aapt (API 29) rejects them, runs
// aapt once for the app and every AAR, writes an R class for each AAR package, and points Robolectric
// at the resource apk. Usage: java tools/AndroidPrep.java <project dir> <framework-res.apk>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Prepares Android resources and classes for a plain Maven build with Robolectric tests. main
 * unpacks every AAR under target/aar/main and target/aar/test and copies their class files into
 * classes or test-classes, recording each copy so the next run can delete it. For main AARs only,
 * it copies their res folders through copyRes, which rewrites values XML and gathers macros and
 * new ids. It then inlines the macros, declares every id, runs aapt once over the app and all
 * copied dirs, writes an R.java per AAR package from aapt's R.txt values, and finally writes
 * Robolectric's test_config.properties.
 */
public class AndroidPrep {
    /**
     * Set at the start of main and read only by main: base is the project dir, target its target
     * folder, and work is target/android, where all intermediate output goes.
     */
    static Path base, target, work;
    /**
     * Matches a qualifier suffix such as values-v31 and captures 31, which copyRes compares
     * against 29.
     */
    static final Pattern VERSIONED = Pattern.compile("-v(\\d+)$");
    /**
     * The body may not contain '<', so a macro whose body holds markup is not matched and stays in
     * the file.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
    /**
     * Collects the names from @+id/ declarations so that each id can later be declared exactly
     * once in ids.xml.
     */
    static final Pattern NEW_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");

    public static void main(String[] args) throws Exception {
        base = Paths.get(args[0]).toAbsolutePath();
        Path frameworkRes = Paths.get(args[1]);
        if (!Files.exists(frameworkRes)) {
            throw new IllegalStateException(frameworkRes + " is missing: apt-get install aapt android-framework-res");
        }
        target = base.resolve("target");
        work = target.resolve("android");
        // The merged res tree is rebuilt on every run, so resources from an AAR that has been
        // dropped from the build do not linger.
        deleteTree(work.resolve("res"));
        Files.createDirectories(work.resolve("res"));
        Path extractedList = work.resolve("extracted-files.txt");
        // Class files copied on the previous run are deleted first, so classes from an AAR removed
        // since then leave the class path.
        if (Files.exists(extractedList)) {
            for (String f : Files.readAllLines(extractedList)) Files.deleteIfExists(Paths.get(f));
        }
        List<String> extracted = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        // Sorted by package so the R output is stable; a second AAR with the same package replaces
        // the earlier R.txt.
        Map<String, Path> rTxtByPackage = new TreeMap<>();
        // Shared across all AARs, so a macro defined in one AAR can be used by another AAR's XML.
        Map<String, String> macros = new HashMap<>();
        Set<String> ids = new TreeSet<>();
        // Counts only main AARs that carry res. The two-digit prefix keeps copied dirs in AAR sort
        // order, which is also their -S order.
        int n = 0;
        for (String scope : new String[]{"main", "test"}) {
            Path dir = target.resolve("aar").resolve(scope);
            if (!Files.isDirectory(dir)) continue;
            List<Path> aars;
            try (Stream<Path> s = Files.list(dir)) {
                // Sorting makes the numbering, and so the overlay order, independent of directory
                // listing order.
                aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
            }
            Path classes = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            for (Path aar : aars) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path unpacked = work.resolve("aar").resolve(name);
                deleteTree(unpacked);
                // A null record is passed because the unpacked AAR is work output, not class-path
                // content that needs cleaning up later.
                unzip(aar, unpacked, null);
                Path jar = unpacked.resolve("classes.jar");
                if (Files.exists(jar)) unzip(jar, classes, extracted);
                Path libs = unpacked.resolve("libs");
                if (Files.isDirectory(libs)) {
                    try (Stream<Path> s = Files.list(libs)) {
                        for (Path lib : s.filter(p -> p.toString().endsWith(".jar")).collect(Collectors.toList())) {
                            unzip(lib, classes, extracted);
                        }
                    }
                }
                // Test-scope AARs contribute only classes, never resources or R symbols.
                if (!scope.equals("main")) continue;
                String pkg = manifestPackage(unpacked.resolve("AndroidManifest.xml"));
                // An AAR gets an R class only when it has both an R.txt and a package in its
                // manifest.
                if (Files.exists(unpacked.resolve("R.txt")) && pkg != null) rTxtByPackage.put(pkg, unpacked.resolve("R.txt"));
                Path res = unpacked.resolve("res");
                if (Files.isDirectory(res)) {
                    // For example, the first res-carrying AAR foo-1.0 becomes 00-foo-1.0 and the
                    // next one 01-….
                    Path out = work.resolve("res").resolve(String.format("%02d-%s", n++, name));
                    copyRes(res, out, macros, ids);
                    resDirs.add(out);
                }
            }
        }
        Files.createDirectories(work);
        Files.write(extractedList, extracted);
        Path appRes = base.resolve("src/main/res");
        // The app's own @+id names join the set too; its res folder is passed to aapt directly
        // rather than copied.
        if (Files.isDirectory(appRes)) collectIds(appRes, ids);
        // Inline @macro/ references now that every definition is known.
        for (Path dir : resDirs) {
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                    String text = Files.readString(f);
                    if (!text.contains("@macro/")) continue;
                    // Each @macro/name is replaced by the body that rewriteValues stored;
                    // quoteReplacement keeps any $ or \ in that body literal.
                    Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(text);
                    StringBuilder sb = new StringBuilder();
                    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.get(m.group(1))));
                    m.appendTail(sb);
                    Files.writeString(f, sb.toString());
                }
            }
        }
        // Layouts may use an @id before its @+id: declare every id once, at the lowest priority.
        Path idsDir = work.resolve("res").resolve("zz-declared-ids").resolve("values");
        Files.createDirectories(idsDir);
        StringBuilder idsXml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // The names come from a TreeSet, so each id appears once and in sorted order.
        for (String id : ids) idsXml.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(idsDir.resolve("ids.xml"), idsXml.append("</resources>\n").toString());
        // The parent of values is the res root that aapt expects for -S; it is added after every
        // AAR dir.
        resDirs.add(idsDir.getParent());

        Path genSrc = target.resolve("generated-sources").resolve("android");
        // Cleared so that no R.java remains for a package that is no longer present.
        deleteTree(genSrc);
        Files.createDirectories(genSrc);
        // -f overwrites the apk, --auto-add-overlay lets later -S dirs add resources that earlier
        // ones lack, -J writes the app's R.java, and --output-text-symbols writes the R.txt read
        // below.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "--max-res-version", "29", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes.toString(),
                "-F", work.resolve("resources.ap_").toString(), "-J", genSrc.toString(),
                "--output-text-symbols", work.toString()));
        // The app's res is the first -S, ahead of every AAR dir.
        if (Files.isDirectory(appRes)) cmd.addAll(List.of("-S", appRes.toString()));
        for (Path dir : resDirs) cmd.addAll(List.of("-S", dir.toString()));
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        // Saved so that the same aapt run can be repeated by hand.
        Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        // inheritIO sends aapt's messages straight to the build log.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));

        // R for each AAR package: the AAR's own symbols, with the values aapt gave the app.
        Map<String, String> values = new HashMap<>();
        // Lines read as "type class name value", for example "int string app_name 0x7f…"; a split
        // limit of 4 keeps a styleable's "{ … }" array whole. The key is class plus name.
        for (String line : Files.readAllLines(work.resolve("R.txt"))) {
            String[] parts = line.split(" ", 4);
            values.put(parts[1] + " " + parts[2], parts[3]);
        }
        String appPackage = manifestPackage(base.resolve("src/main/AndroidManifest.xml"));
        for (Map.Entry<String, Path> e : rTxtByPackage.entrySet()) {
            // The app's own R already comes from aapt's -J output.
            if (e.getKey().equals(appPackage)) continue;
            Map<String, StringBuilder> byType = new TreeMap<>();
            for (String line : Files.readAllLines(e.getValue())) {
                String[] parts = line.split(" ", 4);
                if (parts.length < 4) continue;
                // The AAR's R.txt decides which symbols exist and their Java types, but each value
                // is the number aapt assigned in resources.ap_.
                String value = values.get(parts[1] + " " + parts[2]);
                // A plain int symbol that aapt did not emit becomes 0; a missing styleable array
                // stops the build instead.
                if (value == null) {
                    if (parts[0].equals("int[]")) throw new IllegalStateException("missing styleable " + parts[2]);
                    value = "0";
                }
                // Fields are grouped by resource class, and the TreeMap sorts the nested classes
                // by name.
                byType.computeIfAbsent(parts[1], k -> new StringBuilder()).append("    public static ")
                        .append(parts[0]).append(' ').append(parts[2]).append(" = ").append(value).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : byType.entrySet()) {
                src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            }
            // For example, package a.b.lib is written to genSrc/a/b/lib/R.java, beside the app's
            // R.
            Path out = genSrc.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src.append("}\n").toString());
        }

        // Robolectric reads com/android/tools/test_config.properties from the test class path; the
        // assets entry is written only when src/main/assets exists.
        Path config = target.resolve("generated-test-resources/android/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        String props = "android_resource_apk=" + work.resolve("resources.ap_") + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_custom_package=" + appPackage + "\n"
                + (Files.isDirectory(assets) ? "android_merged_assets=" + assets + "\n" : "");
        Files.writeString(config, props);
    }

    /**
     * Takes the first package="…" in the text by regex, without parsing the XML; it returns null
     * when the file or the attribute is missing.
     */
    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /**
     * Copies one level of qualifier folders. Non-XML files are copied byte for byte, values XML
     * goes through rewriteValues, and every XML file adds its @+id names to ids. Files.copy
     * without options throws if the target already exists, which the res wipe in main avoids.
     */
    static void copyRes(Path res, Path out, Map<String, String> macros, Set<String> ids) throws IOException {
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) {
            dirs = s.filter(Files::isDirectory).collect(Collectors.toList());
        }
        for (Path dir : dirs) {
            Matcher v = VERSIONED.matcher(dir.getFileName().toString());
            // For example, values-v31 is skipped while values-v21 is kept; a folder without a -vN
            // suffix is always copied.
            if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
            Path dest = out.resolve(dir.getFileName().toString());
            Files.createDirectories(dest);
            try (Stream<Path> s = Files.list(dir)) {
                for (Path f : s.collect(Collectors.toList())) {
                    Path d = dest.resolve(f.getFileName().toString());
                    if (!f.toString().endsWith(".xml")) {
                        Files.copy(f, d);
                        continue;
                    }
                    String text = Files.readString(f);
                    // Only values folders are rewritten; other XML is copied as written.
                    if (dir.getFileName().toString().startsWith("values")) text = rewriteValues(text, macros);
                    Matcher m = NEW_ID.matcher(text);
                    while (m.find()) ids.add(m.group(1));
                    Files.writeString(d, text);
                }
            }
        }
    }

    /**
     * Works by regex on the raw text, so it matches only these exact attribute orders and spacing.
     * Macro bodies are stored trimmed; a later AAR defining the same name overwrites the earlier
     * body.
     */
    static String rewriteValues(String text, Map<String, String> macros) {
        // Both the self-closing form and the empty open/close pair of <id> become <item
        // type="id"/>.
        text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        text = text.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        Matcher m = MACRO.matcher(text);
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
        // Removal happens only after the loop above has read every definition.
        text = MACRO.matcher(text).replaceAll("");
        // Drops the format from a redeclared android: attr, in either attribute order.
        text = text.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"");
        text = text.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"", "<attr name=\"$1\"");
        // For example, <dimen name="x">50%</dimen> becomes a fraction item with the value 50%.
        text = text.replaceAll("<dimen name=\"([^\"]+)\">([-0-9.]+%)</dimen>",
                "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
        text = text.replaceAll("<attr name=\"android:lStar\"\\s*/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        return text;
    }

    /**
     * Walks the app's res tree at any depth, collecting ids without copying anything.
     */
    static void collectIds(Path res, Set<String> ids) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                Matcher m = NEW_ID.matcher(Files.readString(f));
                while (m.find()) ids.add(m.group(1));
            }
        }
    }

    static void unzip(Path zip, Path dest, List<String> record) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // normalize plus the startsWith check skip any entry that would resolve outside
                // dest, such as "../x".
                Path out = dest.resolve(e.getName()).normalize();
                // Every jar carries this same path, and all jars share one classes dir.
                if (e.isDirectory() || !out.startsWith(dest) || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                Files.createDirectories(out.getParent());
                // When a class appears in several jars, the copy from the last jar unzipped wins.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                if (record != null) record.add(out.toString());
            }
        }
    }

    /**
     * Does nothing when the directory is absent.
     */
    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order visits children before their parents, so each directory is already
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
