/*
 * Runs as one build step with three arguments, and its steps must keep this order. main first
 * expands every AAR under aars/all, then writes one manifest and passes it with the app's and each
 * library's res folders to aapt. Next it reads the R that aapt generated as the id table, checks
 * the committed app R.java against it, and writes an R.java for each other library package.
 * Finally it points the Robolectric test config at the linked APK. An aapt failure or an id
 * mismatch throws and stops the build.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step Maven has no plugin for (run from antrun as `java tools/AndroidBuild.java`):
 * expands the AARs, links the resources with Debian's aapt v1, writes the library R classes and
 * Robolectric's test_config.properties, and checks the app's ids against the committed R.java.
 * Args: target dir, project dir, framework-res.apk.
 */
public class AndroidBuild {
    static Path target, project;

    public static void main(String[] a) throws Exception {
        target = Paths.get(a[0]).toAbsolutePath();
        project = Paths.get(a[1]).toAbsolutePath();
        String framework = a[2];
        // File names found in aars/main mark the main AARs; a missing or empty folder makes every
        // AAR a test AAR.
        Set<String> mainAars = names(target.resolve("aars/main"));
        List<Path> resDirs = new ArrayList<>();
        List<Path> rTxts = new ArrayList<>();
        Map<Path, String> pkgOf = new HashMap<>();
        StringBuilder testActivities = new StringBuilder();
        // aars/all must exist, since newDirectoryStream throws on a missing folder.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(target.resolve("aars/all"), "*.aar")) {
            List<Path> all = new ArrayList<>();
            ds.forEach(all::add);
            // Sorting fixes the order of the -S folders passed to aapt on every run, and when two
            // AARs declare one package, the R.txt of the first in this order is the one used.
            Collections.sort(all);
            for (Path aar : all) {
                // An AAR is main only if a file of the same name lies in aars/main; its classes
                // then go to classes, otherwise to test-classes.
                boolean test = !mainAars.contains(aar.getFileName().toString());
                Path classes = target.resolve(test ? "test-classes" : "classes");
                Path out = target.resolve("aar-res").resolve(aar.getFileName().toString().replace(".aar", ""));
                String pkg = expand(aar, classes, out);
                if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res"));
                Path rtxt = out.resolve("R.txt");
                // Only AARs with a non-empty R.txt and a package in their manifest get a library R
                // later.
                if (Files.exists(rtxt) && Files.size(rtxt) > 0 && pkg != null) { rTxts.add(rtxt); pkgOf.put(rtxt, pkg); }
                if (test && Files.exists(out.resolve("AndroidManifest.xml"))) {
                    // The pattern takes a self-closed activity or one with a body up to the
                    // nearest closing tag; DOTALL lets that body span lines.
                    Matcher m = Pattern.compile("<activity\\b[^>]*?/>|<activity\\b[^>]*[^/]>.*?</activity>", Pattern.DOTALL)
                        .matcher(read(out.resolve("AndroidManifest.xml")));
                    while (m.find()) testActivities.append(m.group()).append('\n');
                }
            }
        }
        // The linked manifest also declares the test AARs' activities (no manifest merger here).
        String manifest = read(project.resolve("src/main/AndroidManifest.xml"));
        // The test activities go just before the last closing application tag; with no such tag,
        // end is -1 and substring throws, stopping the build.
        int end = manifest.lastIndexOf("</application>");
        manifest = manifest.substring(0, end) + testActivities + manifest.substring(end);
        Path linkDir = target.resolve("link");
        Files.createDirectories(linkDir.resolve("gen"));
        Files.writeString(linkDir.resolve("AndroidManifest.xml"), manifest);
        // -m writes R.java under package folders in gen, -f overwrites an old APK, and
        // --auto-add-overlay lets library folders add names the app lacks; aapt gives the first -S
        // folder precedence, so the app's own res wins over the libraries that follow.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
            "-M", linkDir.resolve("AndroidManifest.xml").toString(), "-I", framework,
            "-J", linkDir.resolve("gen").toString(), "-F", linkDir.resolve("app.apk").toString(),
            "-S", project.resolve("src/main/res").toString()));
        if (Files.isDirectory(project.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(project.resolve("src/main/assets").toString()); }
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO sends aapt's messages to the build log; a nonzero exit stops the build before
        // any R is read.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // aapt's full R of the merged package is the id table; each library gets an R of its own symbols.
        Map<String, Integer> ids = new HashMap<>();
        Map<String, List<String>> styleables = new HashMap<>();
        // With one manifest, aapt writes a single R for the app package holding every linked
        // symbol, so this file serves as the whole id table, keyed as type.name.
        readR(linkDir.resolve("gen/com/mireto/app/R.java"), ids, styleables);
        // This runs before any library R is written, so a drift in the app's ids stops the build
        // early.
        checkApp(project.resolve("src/main/java/com/mireto/app/R.java"), ids);
        Path gen = target.resolve("generated-sources/r");
        Set<String> done = new HashSet<>();
        for (Path rtxt : rTxts) {
            String pkg = pkgOf.get(rtxt);
            // The app package is skipped because its R.java is committed and only checked; a
            // package already written is skipped too.
            if (pkg.equals("com.mireto.app") || !done.add(pkg)) continue;
            Path f = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, libraryR(pkg, Files.readAllLines(rtxt), ids));
        }
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // Robolectric reads this file from the test classpath to take resources from the linked
        // APK under the app package.
        Files.writeString(cfg, "android_resource_apk=" + linkDir.resolve("app.apk") + "\nandroid_custom_package=com.mireto.app\n");
    }

    static Set<String> names(Path dir) throws IOException {
        Set<String> s = new HashSet<>();
        // A missing folder gives an empty set rather than an error.
        if (Files.isDirectory(dir)) try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) { ds.forEach(x -> s.add(x.getFileName().toString())); }
        return s;
    }

    static String read(Path p) throws IOException { return Files.readString(p, StandardCharsets.UTF_8); }

    /** Classes (classes.jar, libs/*.jar) go to the class folder; res, R.txt and the manifest to out. */
    static String expand(Path aar, Path classes, Path out) throws IOException {
        // pkg stays null when the AAR has no manifest or its manifest has no package attribute,
        // and main then skips the R.txt.
        String pkg = null;
        try (ZipInputStream z = new ZipInputStream(new FileInputStream(aar.toFile()))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    // The jar is copied into bytes first because unjar closes the stream it is
                    // given, and closing z itself would end this loop.
                    unjar(new ByteArrayInputStream(z.readAllBytes()), classes);
                } else if (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml")) {
                    byte[] b = z.readAllBytes();
                    // Only XML under res/values is rewritten; other res files, R.txt and the
                    // manifest are written byte for byte.
                    if (n.startsWith("res/values") && n.endsWith(".xml")) b = fixValues(new String(b, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    if (n.equals("AndroidManifest.xml")) {
                        // The first package attribute in the manifest text is taken, e.g.
                        // package="a.b" gives a.b.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(b, StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    }
                    Path f = out.resolve(n);
                    Files.createDirectories(f.getParent());
                    Files.write(f, b);
                }
            }
        }
        return pkg;
    }

    /** aapt v1 reads neither the short id form nor android:lStar (API 31). */
    static String fixValues(String s) {
        // For example, <id name="foo"/> becomes <item type="id" name="foo"/>, a form aapt v1
        // accepts.
        s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        s = s.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
        // An lStar attribute is cut out together with the whitespace before it, so the rest of its
        // tag stays as it was.
        s = s.replaceAll("\\s*android:lStar=\"[^\"]*\"", "");
        s = s.replaceAll("<item name=\"android:lStar\">[^<]*</item>", "");
        return s;
    }

    static void unjar(InputStream in, Path dest) throws IOException {
        try (ZipInputStream z = new ZipInputStream(in)) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
                if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
                // normalize with the startsWith check drops any entry whose name climbs out of
                // dest, such as one starting with ../.
                Path f = dest.resolve(e.getName()).normalize();
                if (!f.startsWith(dest)) continue;
                Files.createDirectories(f.getParent());
                Files.write(f, z.readAllBytes());
            }
        }
    }

    static void readR(Path r, Map<String, Integer> ids, Map<String, List<String>> styleables) throws IOException {
        String type = null;
        // Each matcher is built once and reset per line; a field is keyed under the last class
        // header seen, so one before any header gets null as its type.
        Matcher cls = Pattern.compile("public static final class (\\w+)").matcher("");
        // int[] lines do not match, since the pattern needs a space right after int;
        // Integer.decode reads 0x7f010001 and plain decimals alike, but a hex value above
        // 0x7fffffff throws.
        Matcher fld = Pattern.compile("public static (?:final )?int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+);").matcher("");
        for (String line : Files.readAllLines(r)) {
            if (cls.reset(line).find()) type = cls.group(1);
            else if (fld.reset(line).find()) ids.put(type + "." + fld.group(1), Integer.decode(fld.group(2)));
        }
    }

    static void checkApp(Path committed, Map<String, Integer> ids) throws IOException {
        Map<String, Integer> mine = new HashMap<>();
        readR(committed, mine, new HashMap<>());
        // Every symbol in the committed file must have the same id in the link; symbols only in
        // the link pass, and one missing from the link shows as null in the message.
        for (Map.Entry<String, Integer> e : mine.entrySet())
            if (!e.getValue().equals(ids.get(e.getKey())))
                throw new IllegalStateException("R." + e.getKey() + " is " + Integer.toHexString(e.getValue()) + " in the committed R.java but linked as " + ids.get(e.getKey()));
    }

    /** The R of one library: its own symbols (from R.txt) with the linked ids; framework attrs kept. */
    static String libraryR(String pkg, List<String> lines, Map<String, Integer> ids) {
        Map<String, StringBuilder> byType = new TreeMap<>();
        Map<String, int[]> arrays = new HashMap<>();
        Map<String, List<String[]>> children = new HashMap<>();
        for (String l : lines) {
            // An R.txt line splits into kind, type, name and value, e.g. int attr foo 0x7f010001;
            // the limit of 4 keeps an array's braces and commas together in the value.
            String[] t = l.trim().split("\\s+", 4);
            if (t.length < 4) continue;
            if (t[0].equals("int[]")) {
                String body = t[3].replaceAll("[{}\\s]", "");
                // This first pass collects the styleable arrays so the second pass can tell their
                // index fields from plain symbols.
                arrays.put(t[2], body.isEmpty() ? new int[0] : Arrays.stream(body.split(",")).mapToInt(x -> Integer.decode(x)).toArray());
                children.put(t[2], new ArrayList<>());
            }
        }
        for (String l : lines) {
            String[] t = l.trim().split("\\s+", 4);
            if (t.length < 4 || t[0].equals("int[]")) continue;
            if (t[1].equals("styleable")) {
                String owner = null;
                // The longest array name that prefixes the field wins: with arrays A and A_B, the
                // field A_B_c belongs to A_B, not to A.
                for (String s : arrays.keySet()) if (t[2].startsWith(s + "_") && (owner == null || s.length() > owner.length())) owner = s;
                if (owner != null) { children.get(owner).add(new String[]{t[2].substring(owner.length() + 1), t[3]}); continue; }
            }
            // A symbol the link does not know is written with id 0 rather than failing; byType is
            // a TreeMap, so the type classes come out sorted by name.
            Integer id = ids.get(t[1] + "." + t[2]);
            byType.computeIfAbsent(t[1], k -> new StringBuilder())
                .append("    public static int ").append(t[2]).append(" = 0x").append(Integer.toHexString(id == null ? 0 : id)).append(";\n");
        }
        // The styleable class is made even when there are no arrays; the empty-class check below
        // then leaves it out.
        StringBuilder st = byType.computeIfAbsent("styleable", k -> new StringBuilder());
        for (Map.Entry<String, int[]> e : arrays.entrySet()) {
            int[] old = e.getValue();
            List<String[]> kids = children.get(e.getKey());
            int[] now = new int[old.length];
            String[] kidNames = new String[old.length];
            for (String[] k : kids) {
                int i = Integer.parseInt(k[1]);
                // An index at or beyond the array length is dropped rather than thrown on.
                if (i >= old.length) continue;
                kidNames[i] = k[0];
                // A top byte of 0x01 marks a framework attr, e.g. 0x010100d4 >>> 24 is 1, and
                // keeps its value; any other takes the linked attr id, or 0 if unknown.
                if ((old[i] >>> 24) == 0x01) now[i] = old[i];
                else { Integer id = ids.get("attr." + k[0]); now[i] = id == null ? 0 : id; }
            }
            Integer[] order = new Integer[old.length];
            for (int i = 0; i < order.length; i++) order[i] = i;
            // The slots are sorted by unsigned value and the index fields renumbered to match: old
            // {0x7f010005, 0x010100d4}, with 0x7f010002 linked for slot 0, becomes {0x010100d4,
            // 0x7f010002}, and that child's index turns from 0 to 1.
            Arrays.sort(order, Comparator.comparingLong(i -> now[i] & 0xffffffffL));
            st.append("    public static int[] ").append(e.getKey()).append(" = {");
            for (int i = 0; i < order.length; i++) st.append(i == 0 ? "" : ", ").append("0x").append(Integer.toHexString(now[order[i]]));
            st.append("};\n");
            // Slots with no index field stay in the array but get no named index.
            for (int i = 0; i < order.length; i++)
                if (kidNames[order[i]] != null) st.append("    public static int ").append(e.getKey()).append('_').append(kidNames[order[i]]).append(" = ").append(i).append(";\n");
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> e : byType.entrySet()) {
            // Type classes with no symbols are left out.
            if (e.getValue().length() == 0) continue;
            sb.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
        }
        return sb.append("}\n").toString();
    }
}
