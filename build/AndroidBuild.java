/*
 * Prepares the Android side of a JVM build for the project directory given as the first argument.
 * It extracts each AAR under target and rewrites the library resource folders into a form aapt
 * accepts. It then runs aapt over the app and library resources together and turns the resulting
 * R.txt into R sources for the library packages. main does everything in one pass. It sets the
 * static base and target that copyAppRes and the other path code read, so it must run first. Every
 * generated file goes through writeIfChanged, so outputs whose content is unchanged are left as
 * they are.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The Android part of the Maven build, run by exec-maven-plugin in generate-sources:
 * unpacks the AARs' classes onto the class paths, compiles the resources with Debian's aapt into
 * target/resources.ap_ (the first commit's R ids pinned by a generated public.xml), writes the
 * libraries' R classes and Robolectric's test_config.properties.
 */
public class AndroidBuild {
    /**
     * Passed to aapt with -I, so android: references resolve against the platform's resource
     * package.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "cloud.tellevel.radio";
    /** Packages whose R classes are the first commit's own files. */
    static final List<String> OWN_R = List.of(APP_PACKAGE, "androidx.recyclerview");
    /**
     * Finds a -vNN qualifier that ends the folder name or is followed by another qualifier, e.g.
     * "values-night-v31" gives 31. copyFixed uses it to keep within the --max-res-version 29 given
     * to aapt.
     */
    static final Pattern VERSION = Pattern.compile("-v(\\d+)(?=-|$)");
    /**
     * Group 1 is the element kind; for item elements it is the whole text `item type="id"`, which
     * copyAppRes splits on the quotes to get the type.
     */
    static final Pattern NAMED = Pattern.compile(
            "<(string|color|dimen|style|item type=\"(?:id|dimen)\"|declare-styleable)\\s+name=\"([^\"]+)\"");
    /**
     * Catches items that put name before type, an attribute order NAMED does not match.
     */
    static final Pattern ITEM = Pattern.compile("<item name=\"(\\w+)\" type=\"(\\w+)\"");
    static final Pattern NEW_ID = Pattern.compile("@\\+id/(\\w+)");
    static final Pattern MACRO_REF = Pattern.compile("@macro/(\\w+)");
    /**
     * Group 1 is set on a nested class opener and groups 2 and 3 on an int field with a decimal
     * value; int[] fields do not match.
     */
    static final Pattern FIELD = Pattern.compile(
            "class (\\w+) \\{|public static int (\\w+) = (\\d+);");

    /**
     * Assigned at the start of main; copyAppRes and the paths built in main depend on them.
     */
    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Path.of(args[0]);
        target = base.resolve("target");
        Path aarDir = target.resolve("aar");
        // The list is sorted, so the order of -S folders and R outputs is stable from run to run.
        List<Path> mainAars = list(target.resolve("aars/main"));
        List<String> mainNames = mainAars.stream().map(p -> p.getFileName().toString()).toList();
        for (Path aar : mainAars) unpack(aar, aarDir, target.resolve("classes"));
        for (Path aar : list(target.resolve("aars/test"))) {
            // A test AAR whose file name matches a main AAR is skipped, so its classes go only to
            // classes and not again to test-classes.
            if (!mainNames.contains(aar.getFileName().toString())) {
                unpack(aar, aarDir, target.resolve("test-classes"));
            }
        }

        // The app's res comes first, then material's, then appcompat's, then the rest.
        List<Path> libs = new ArrayList<>();
        for (String first : List.of("material-", "appcompat-")) {
            for (Path aar : mainAars) {
                if (aar.getFileName().toString().startsWith(first)) libs.add(aar);
            }
        }
        // The contains check keeps each AAR once, including those already placed by the material
        // and appcompat prefixes.
        for (Path aar : mainAars) if (!libs.contains(aar)) libs.add(aar);

        // --auto-add-overlay lets each later -S folder add resources the earlier ones lack, and
        // the version cap matches the folders copyFixed drops.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "--max-res-version", "29", "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", FRAMEWORK));
        Path appRes = target.resolve("app-res");
        // The app's folder is added before any library folder; copyAppRes fills it later, before
        // aapt actually starts.
        cmd.add("-S");
        cmd.add(appRes.toString());
        List<Path> libRes = new ArrayList<>();
        for (Path aar : libs) {
            // unpack extracted the AAR into aar/<stem>, so its res folder is there; AARs without
            // resources add no -S.
            Path res = aarDir.resolve(stem(aar)).resolve("res");
            if (Files.isDirectory(res)) {
                Path fixed = target.resolve("aar-res").resolve(stem(aar));
                copyFixed(res, fixed);
                libRes.add(fixed);
                cmd.add("-S");
                cmd.add(fixed.toString());
            }
        }
        // Runs after every library res has been copied and fixed, because it scans those copies to
        // learn which resources exist.
        copyAppRes(appRes, libRes);

        Path symbols = target.resolve("aapt");
        Files.createDirectories(symbols);
        cmd.addAll(List.of("-F", target.resolve("resources.ap_").toString(),
                "-J", symbols.toString(), "--output-text-symbols", symbols.toString()));
        // inheritIO sends aapt's output to the build log, and a nonzero exit aborts the build with
        // the full command line.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed: " + cmd);

        Map<String, Integer> finalIds = new HashMap<>();
        for (String line : Files.readAllLines(symbols.resolve("R.txt"))) {
            // An R.txt line such as "int string app_name 0x7f0e001b" splits into four parts,
            // giving the key "string app_name" and the value 2131623963. int[] lines fail the
            // first test, and styleable index lines are skipped.
            String[] p = line.split(" ", 4);
            if (p[0].equals("int") && !p[1].equals("styleable")) {
                finalIds.put(p[1] + " " + p[2], Integer.decode(p[3]));
            }
        }
        Path rOut = target.resolve("generated-sources/r");
        for (Path aar : libs) {
            Path dir = aarDir.resolve(stem(aar));
            String pkg = manifestPackage(dir);
            // Skips packages whose R is a source file in the project, AARs without a manifest
            // package, and AARs without an R.txt.
            if (pkg != null && !OWN_R.contains(pkg) && Files.exists(dir.resolve("R.txt"))) {
                writeIfChanged(rOut.resolve(pkg.replace('.', '/') + "/R.java"),
                        libraryR(pkg, Files.readAllLines(dir.resolve("R.txt")), finalIds));
            }
        }

        // Robolectric reads this from the test class path to find the manifest, the compiled
        // resource package and the app's package.
        writeIfChanged(target.resolve("test-classes/com/android/tools/test_config.properties"),
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                        + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                        + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing folder yields an empty list rather than an exception.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
    }

    static String stem(Path aar) {
        String name = aar.getFileName().toString();
        // Drops the ".aar" suffix; list only returns paths ending with it.
        return name.substring(0, name.length() - 4);
    }

    /** Unzips an AAR once, and its classes.jar and libs/*.jar into the given classes folder. */
    static void unpack(Path aar, Path aarDir, Path classes) throws IOException {
        Path dir = aarDir.resolve(stem(aar));
        Path done = dir.resolve(".unpacked");
        // The marker skips work on later runs, but only while the classes folder still exists;
        // cleaning it forces a fresh unpack.
        if (Files.exists(done) && Files.exists(classes)) return;
        // A null suffix extracts every entry of the AAR.
        unzip(Files.newInputStream(aar), dir, null);
        try (Stream<Path> s = Files.walk(dir)) {
            // The walk finds classes.jar and any libs jars; only their .class entries go into the
            // class folder.
            for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).toList()) {
                unzip(Files.newInputStream(jar), classes, ".class");
            }
        }
        // Written last, so a run that fails partway unpacks again next time.
        Files.writeString(done, "");
    }

    static void unzip(InputStream in, Path to, String suffix) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || (suffix != null && !e.getName().endsWith(suffix))) continue;
                // Entries whose normalized path leaves the target folder, e.g. "../x.class", are
                // skipped.
                Path out = to.resolve(e.getName()).normalize();
                if (!out.startsWith(to)) continue;
                Files.createDirectories(out.getParent());
                // Copies only the current entry's bytes; REPLACE_EXISTING lets reruns and repeated
                // classes overwrite.
                Files.copy(zip, out, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Copies an AAR's res, rewriting the AAPT2-era syntax that aapt1 rejects. */
    static void copyFixed(Path res, Path to) throws IOException {
        Map<String, String> macros = new HashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(Files::isRegularFile).toList();
        }
        // A first pass over every XML file collects the macros, so a reference in one file
        // resolves to a macro defined in another.
        for (Path f : files) {
            if (f.toString().endsWith(".xml")) {
                Matcher m = macro.matcher(Files.readString(f));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
        }
        for (Path f : files) {
            String folder = f.getParent().getFileName().toString();
            Matcher v = VERSION.matcher(folder);
            // Folders with a version above 29, e.g. values-v31, are left out entirely.
            if (v.find() && Integer.parseInt(v.group(1)) > 29) continue;
            Path out = to.resolve(res.relativize(f).toString());
            Files.createDirectories(out.getParent());
            if (!f.toString().endsWith(".xml")) {
                // Non-XML files are copied once and are not refreshed while the output exists.
                if (!Files.exists(out)) Files.copy(f, out);
                continue;
            }
            String x = Files.readString(f);
            if (folder.startsWith("values")) {
                // Turns <id> into an id item, removes macro definitions, drops format from
                // android: attr declarations, turns percentage dimens into fraction items and
                // removes the lStar attr.
                x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "")
                        .replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1")
                        .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                                "<item type=\"dimen\" name=\"$1\" format=\"fraction\">$2</item>")
                        .replace("<attr name=\"android:lStar\"/>", "");
            } else if (folder.startsWith("layout")) {
                // Layouts then declare each id they use, even when no values file declares it.
                x = x.replace("\"@id/", "\"@+id/");
            }
            x = MACRO_REF.matcher(x).replaceAll(m -> macros.get(m.group(1)));
            writeIfChanged(out, x);
        }
    }

    /**
     * Copies the app's res and adds a public.xml that pins every resource an R class names, and
     * that some res folder defines, to the id its R field holds.
     */
    static void copyAppRes(Path to, List<Path> libRes) throws IOException {
        // The walk collects "type name" keys for everything the app res and each fixed library res
        // defines.
        Path res = base.resolve("src/main/res");
        TreeSet<String> defined = new TreeSet<>();
        List<Path> all = new ArrayList<>(List.of(res));
        all.addAll(libRes);
        for (Path dir : all) {
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path f : s.filter(Files::isRegularFile).toList()) {
                    String folder = f.getParent().getFileName().toString();
                    // Type is the folder name up to the first dash and name is the file name up to
                    // the first dot, e.g. drawable-hdpi/bg.9.png gives "drawable bg".
                    String type = folder.split("-")[0];
                    if (!type.equals("values")) {
                        String name = f.getFileName().toString();
                        defined.add(type + " " + name.substring(0, name.indexOf('.')));
                    }
                    if (!f.toString().endsWith(".xml")) continue;
                    String x = Files.readString(f);
                    Matcher m = NAMED.matcher(x);
                    while (m.find()) {
                        // Splitting `item type="id"` on quotes gives ["item type=", "id"], so the
                        // kind becomes "id".
                        String kind = m.group(1).startsWith("item") ? m.group(1).split("\"")[1]
                                : m.group(1);
                        // Dots become underscores as in R field names, e.g. style Theme.App gives
                        // "style Theme_App".
                        defined.add(kind + " " + m.group(2).replace('.', '_'));
                    }
                    Matcher item = ITEM.matcher(x);
                    while (item.find()) defined.add(item.group(2) + " " + item.group(1));
                    Matcher id = NEW_ID.matcher(x);
                    while (id.find()) defined.add("id " + id.group(1));
                }
            }
        }
        if (Files.exists(to)) {
            try (Stream<Path> s = Files.walk(to)) {
                // Reverse order visits children before parents. Only regular files whose source no
                // longer exists under src/main/res are deleted.
                for (Path p : s.sorted(java.util.Comparator.reverseOrder()).toList()) {
                    if (Files.isRegularFile(p) && !Files.exists(res.resolve(to.relativize(p).toString()))) {
                        Files.delete(p);
                    }
                }
            }
        }
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(Files::isRegularFile).toList()) {
                Path out = to.resolve(res.relativize(f).toString());
                Files.createDirectories(out.getParent());
                // Only changed files are rewritten.
                writeIfChanged(out, Files.readString(f));
            }
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String r : List.of("src/main/java/cloud/tellevel/radio/R.java",
                "src/main/java/androidx/recyclerview/R.java")) {
            Matcher m = FIELD.matcher(Files.readString(base.resolve(r)));
            String type = null;
            // type follows the last class opener, so each field is attributed to its enclosing
            // nested class.
            while (m.find()) {
                if (m.group(1) != null) {
                    type = m.group(1);
                } else if (!type.equals("attr") && !type.equals("styleable")
                        && defined.contains(type + " " + m.group(2))) {
                    // Style fields use underscores where the resource uses dots, so Theme_App is
                    // pinned as Theme.App.
                    String name = type.equals("style") ? m.group(2).replace('_', '.') : m.group(2);
                    pub.append("    <public type=\"").append(type).append("\" name=\"").append(name)
                            .append("\" id=\"0x").append(Integer.toHexString(Integer.parseInt(m.group(3))))
                            .append("\"/>\n");
                    // Each pinned id is also declared as an id item in public_ids.xml.
                    if (type.equals("id")) {
                        ids.append("    <item type=\"id\" name=\"").append(name).append("\"/>\n");
                    }
                }
            }
        }
        writeIfChanged(to.resolve("values/public.xml"), pub.append("</resources>\n").toString());
        writeIfChanged(to.resolve("values/public_ids.xml"), ids.append("</resources>\n").toString());
    }

    static String manifestPackage(Path dir) throws IOException {
        Path manifest = dir.resolve("AndroidManifest.xml");
        // null signals that there is no package; main then writes no R for that AAR.
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    /**
     * A library's R class from its R.txt, with the ids of the final table. Styleable arrays keep
     * the platform attrs' ids and take the table's ids for the others, sorted by id, with the
     * indices following that order.
     */
    static String libraryR(String pkg, List<String> rTxt, Map<String, Integer> finalIds) {
        Map<String, int[]> arrays = new HashMap<>();
        Map<String, String> owners = new HashMap<>();
        for (String line : rTxt) {
            String[] p = line.split(" ", 4);
            if (p.length == 4 && p[0].equals("int[]")) {
                // "int[] styleable Foo { 0x0101, 0x7f04 }" keeps "0x0101,0x7f04" after stripping,
                // and "{ }" gives an empty array.
                String body = p[3].replaceAll("[{}\\s]", "");
                arrays.put(p[2], body.isEmpty() ? new int[0]
                        : Arrays.stream(body.split(",")).mapToInt(Integer::decode).toArray());
            }
        }
        // An index field S_attr belongs to the longest styleable name S it starts with.
        Map<String, Integer> entryIds = new HashMap<>();
        for (String line : rTxt) {
            String[] p = line.split(" ", 4);
            if (p.length < 4 || !p[0].equals("int") || !p[1].equals("styleable")) continue;
            String owner = null;
            for (String name : arrays.keySet()) {
                // The longest match wins: with arrays Foo and Foo_Bar, the field Foo_Bar_size
                // belongs to Foo_Bar.
                if (p[2].startsWith(name + "_") && (owner == null || name.length() > owner.length())) {
                    owner = name;
                }
            }
            if (owner == null) continue;
            String attr = p[2].substring(owner.length() + 1);
            // The field's value is an index into the library's own array, so raw is the id the
            // library was built with.
            int raw = arrays.get(owner)[Integer.parseInt(p[3])];
            owners.put(p[2], owner);
            // android_ entries keep the platform id, and other entries take the final attr id, or
            // 0 when the final table lacks it.
            entryIds.put(p[2], attr.startsWith("android_") ? raw
                    : finalIds.getOrDefault("attr " + attr, 0));
        }
        Map<String, List<Integer>> sorted = new HashMap<>();
        for (Map.Entry<String, String> e : owners.entrySet()) {
            sorted.computeIfAbsent(e.getValue(), k -> new ArrayList<>()).add(entryIds.get(e.getKey()));
        }
        // Sorting each array ascending puts platform ids (0x01...) before app ids (0x7f...).
        sorted.values().forEach(java.util.Collections::sort);
        Map<String, List<String>> fields = new LinkedHashMap<>();
        for (String line : rTxt) {
            String[] p = line.split(" ", 4);
            if (p.length < 4) continue;
            String field;
            if (p[0].equals("int[]")) {
                field = "int[] " + p[2] + " = new int[] {"
                        + String.join(", ", sorted.getOrDefault(p[2], List.of()).stream()
                        .map(String::valueOf).toList()) + "}";
            } else if (p[1].equals("styleable")) {
                if (!owners.containsKey(p[2])) continue;
                // The index is the position of the entry's id in the sorted array, so array and
                // indices agree.
                field = "int " + p[2] + " = "
                        + sorted.get(owners.get(p[2])).indexOf(entryIds.get(p[2]));
            } else {
                // Ids the final table lacks become 0.
                field = "int " + p[2] + " = " + finalIds.getOrDefault(p[1] + " " + p[2], 0);
            }
            // The LinkedHashMap keeps the nested classes in the order their types first appear in
            // R.txt.
            fields.computeIfAbsent(p[1], k -> new ArrayList<>()).add("public static " + field + ";");
        }
        StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, List<String>> e : fields.entrySet()) {
            out.append("  public static final class ").append(e.getKey()).append(" {\n");
            for (String f : e.getValue()) out.append("    ").append(f).append('\n');
            out.append("  }\n");
        }
        return out.append("}\n").toString();
    }

    static void writeIfChanged(Path file, String content) throws IOException {
        // Identical content leaves the file and its modification time untouched.
        if (Files.exists(file) && Files.readString(file).equals(content)) return;
        Files.createDirectories(file.getParent());
        Files.writeString(file, content, StandardCharsets.UTF_8);
    }
}
