/*
 * Prepares Android resources for a build in one fixed pass: it makes sure aapt and the framework
 * resource package exist, then reads the framework's public attr names into the shared fwAttrs
 * set, which must be filled before unpack because unpack's rewriting consults it. It unpacks the
 * AARs, pins committed R ids in a generated public.xml after a discovery aapt run, and runs aapt
 * to produce the resource package and a symbol table. That table feeds the generated library R
 * classes, after patchStyleables has re-added attrs the framework lacks, and then the check that
 * every committed id came out unchanged. The shared dropped set is cleared for each unpacked AAR
 * and filled by dropNewer, while androidAll is loaded on first use only.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Android resource step of the Maven build; run by maven-antrun-plugin in generate-sources
 * as a JDK single-file program:  java tools/AndroidRes.java   (settings come as -D properties).
 *
 *  0. installs Debian's aapt + android-framework-res with apt-get if missing (root only).
 *  1. unpacks every AAR that maven-dependency-plugin copied to target/aar-files (main) and
 *     target/aar-test-files (test) -- plexus-archiver has no "aar" unarchiver, so Maven can't --
 *     rewrites aapt2-only forms in their res for aapt v1 (aapt1Compat), and extracts their
 *     classes.jar (+ libs/*.jar) into target/classes resp. target/test-classes, which puts them on
 *     the compile and test class path.
 *  2. writes target/aapt-public/values/public.xml pinning every id of the COMMITTED R.java files
 *     (src/main/java/&#42;&#42;/R.java) plus one entry of every other resource type (aapt v1 needs type
 *     0x01 = attr or empty), unless src/main/res/values/public.xml exists.
 *  3. runs Debian's aapt (v1) against framework-res.apk (API 29): app res + each AAR's res as
 *     overlays (AARs in pom.xml declaration order = priority), --auto-add-overlay -> target/resources.ap_
 *  4. writes R.java for each library package (symbols from the AAR's R.txt, values from aapt's
 *     R.txt), except the app package and packages whose R.java is committed.
 *  5. fails if any committed R field differs from the id aapt assigned.
 *  6. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
 */
public class AndroidRes {
    /**
     * aapt and framework-res.apk come from Debian (apt-get install aapt android-framework-res).
     * If missing and we are root with apt-get (CI, fresh machine), install them, unless -Dandroid.autoInstall=false.
     */
    static void ensureAapt(String aapt, Path framework) throws Exception {
        // Returns at once only when both the tool and the framework file are present; in every
        // other case it tries an install when allowed and then checks again.
        if (onPath(aapt) && Files.isRegularFile(framework)) return;
        // Being root is judged by the user.name system property alone.
        boolean root = "root".equals(System.getProperty("user.name"));
        if (root && Files.isExecutable(Paths.get("/usr/bin/apt-get")) && !"false".equals(System.getProperty("android.autoInstall"))) {
            System.out.println("android-res: aapt/framework-res missing: apt-get install -y aapt android-framework-res");
            List<String> install = List.of("apt-get", "install", "-y", "-q", "--no-install-recommends", "aapt", "android-framework-res");
            // A failed first install is retried once, and only if apt-get update succeeds; the
            // retry's exit code is ignored because the check below decides.
            if (sh(install) != 0 && sh(List.of("apt-get", "update", "-q")) == 0) sh(install);
        }
        // Runs whether or not an install was tried, so a missing tool always ends the build here
        // with an install hint.
        if (!onPath(aapt) || !Files.isRegularFile(framework))
            throw new IllegalStateException("need Debian's aapt and " + framework + ": apt-get install aapt android-framework-res");
    }

    /**
     * Runs a command with the console inherited and returns its exit code; the noninteractive
     * variable keeps apt from stopping to ask questions.
     */
    static int sh(List<String> cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).inheritIO();
        pb.environment().put("DEBIAN_FRONTEND", "noninteractive");
        return pb.start().waitFor();
    }

    static boolean onPath(String exe) {
        // A name containing a slash is taken as a path and checked directly, with no PATH search.
        if (exe.contains("/")) return Files.isExecutable(Paths.get(exe));
        // Each colon-separated PATH entry is tried in turn; when PATH is unset only /usr/bin is
        // searched.
        for (String d : System.getenv().getOrDefault("PATH", "/usr/bin").split(":"))
            if (Files.isExecutable(Paths.get(d, exe))) return true;
        return false;
    }

    /** public android:attr names of the framework-res.apk aapt links against (API 29 on Debian 12) */
    static Set<String> fwAttrs = Set.of();

    /**
     * Dumps the framework's resource table through aapt, with stderr merged into the same stream,
     * and keeps the names of all public attrs.
     */
    static Set<String> frameworkAttrs(String aapt, Path framework) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(aapt, "dump", "resources", framework.toString()).redirectErrorStream(true).start();
        Set<String> out = new TreeSet<>();
        // Only ids in the 0x0101xxxx range match, that is package 0x01 and type 0x01; a line such
        // as "spec resource 0x01010000 android:attr/theme:" yields "theme".
        Pattern spec = Pattern.compile("spec resource 0x0101[0-9a-f]{4} android:attr/(\\w+):");
        try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()))) {
            for (String l; (l = r.readLine()) != null; ) {
                Matcher m = spec.matcher(l);
                if (m.find()) out.add(m.group(1));
            }
        }
        // An empty result counts as failure as well, because an empty fwAttrs would make dropNewer
        // treat every android attr as newer and strip it.
        if (p.waitFor() != 0 || out.isEmpty()) throw new IllegalStateException("aapt dump resources " + framework + " failed");
        return out;
    }

    /** id of android.R.attr.NAME in the android-all jar Robolectric runs (for attrs newer than framework-res) */
    static int androidAttrId(String name) throws Exception {
        // The jar named by -Dandroid.jar is loaded once, and only when patchStyleables needs an
        // id; the null parent loader makes android.R$attr come from that jar alone.
        if (androidAll == null) {
            Path jar = Paths.get(prop("android.jar", null));
            androidAll = new java.net.URLClassLoader(new java.net.URL[]{jar.toUri().toURL()}, null).loadClass("android.R$attr");
        }
        // Reads the static int field by reflection; an unknown attr name throws
        // NoSuchFieldException and stops the build.
        return androidAll.getField(name).getInt(null);
    }

    /**
     * Cached android.R$attr class from the android-all jar; null until androidAttrId first runs.
     */
    static Class<?> androidAll;

    static String prop(String k, String def) {
        String v = System.getProperty(k);
        // An empty property counts as unset, so -Dx= falls back to the default.
        if (v == null || v.isEmpty()) v = def;
        // A null default makes the property mandatory.
        if (v == null) throw new IllegalArgumentException("missing -D" + k);
        return v;
    }

    public static void main(String[] args) throws Exception {
        // Every project path below is resolved against this absolute base directory.
        Path base = Paths.get(prop("basedir", ".")).toAbsolutePath();
        Path target = Paths.get(prop("target", base.resolve("target").toString()));
        // Required: it names the app's R package and is passed to aapt as --custom-package.
        String appPkg = prop("app.package", null);
        String aapt = prop("aapt", "aapt");
        Path framework = Paths.get(prop("framework", "/usr/share/android-framework-res/framework-res.apk"));
        // A relative -Dmanifest is taken from the base directory; an absolute one is used as it
        // is.
        Path manifest = base.resolve(prop("manifest", "src/main/AndroidManifest.xml"));
        Path appRes = base.resolve("src/main/res");
        Path appAssets = base.resolve("src/main/assets");
        Path srcJava = base.resolve("src/main/java");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path aarDir = target.resolve("aar");
        // Must come first, since frameworkAttrs and every later step call aapt.
        ensureAapt(aapt, framework);

        // ---- 1. AARs ----
        fwAttrs = frameworkAttrs(aapt, framework);
        // fwAttrs was filled just above, before any AAR is unpacked and rewritten against it.
        List<String> order = aarOrder(base.resolve("pom.xml"));
        // The returned directories follow pom.xml order, and that order becomes the order of the
        // -S overlays given to aapt.
        List<Path> libs = unpack(target.resolve("aar-files"), aarDir, order);
        extractClasses(libs, classes, aarDir.resolve(".classes.stamp"));
        // Test AARs get no order list, so they sort by path; only their classes are used, and
        // their res never reaches aapt.
        List<Path> testLibs = unpack(target.resolve("aar-test-files"), target.resolve("aar-test"), List.of());
        extractClasses(testLibs, testClasses, target.resolve("aar-test/.classes.stamp"));

        // ---- 2. the committed R.java files: their ids must come out of aapt unchanged ----
        List<Path> committed;
        // Every file named R.java anywhere under src/main/java counts as committed, whatever its
        // package.
        try (Stream<Path> s = Files.walk(srcJava)) {
            committed = s.filter(p -> p.getFileName().toString().equals("R.java")).sorted().collect(Collectors.toList());
        }
        Set<String> committedPkgs = new TreeSet<>();
        Map<String, String> pinned = new TreeMap<>();           // "type/field" -> 0x7f......
        for (Path r : committed) {
            String src = Files.readString(r);
            // Takes the first package declaration of the file.
            Matcher m = Pattern.compile("(?m)^\\s*package\\s+([\\w.]+)\\s*;").matcher(src);
            if (m.find()) committedPkgs.add(m.group(1));
            // Files are sorted by path, so a type/field that appears twice keeps the value from
            // the later path.
            pinned.putAll(rIds(src));
        }

        // ---- 3. aapt ----
        List<String> aaptBase = new ArrayList<>(List.of(aapt, "package", "-f", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", framework.toString()));
        // The app's res directory comes first; the AARs' res directories are then appended in
        // priority order.
        List<String> resDirs = new ArrayList<>(List.of("-S", appRes.toString()));
        List<String> assets = new ArrayList<>();
        if (Files.isDirectory(appAssets)) assets.addAll(List.of("-A", appAssets.toString()));
        Map<String, List<Path>> libRtxt = new LinkedHashMap<>();   // package -> R.txt files
        for (Path lib : libs) {
            Path res = lib.resolve("res");
            // Empty res directories are left out of the -S list.
            if (Files.isDirectory(res) && !isEmptyDir(res)) resDirs.addAll(List.of("-S", res.toString()));
            if (Files.isDirectory(lib.resolve("assets"))) assets.addAll(List.of("-A", lib.resolve("assets").toString()));
            Path rtxt = lib.resolve("R.txt"), man = lib.resolve("AndroidManifest.xml");
            // A library R class is generated only when the AAR has both a manifest and a non-empty
            // R.txt; AARs sharing one package collect their R.txt files into one list and so into
            // one R class.
            if (Files.isRegularFile(man) && Files.isRegularFile(rtxt) && Files.size(rtxt) > 0) {
                String p = manifestPackage(man);
                // The app package and committed packages are skipped, so the committed R.java
                // files are never overwritten by generated ones.
                if (!p.equals(appPkg) && !committedPkgs.contains(p)) libRtxt.computeIfAbsent(p, k -> new ArrayList<>()).add(rtxt);
            }
        }
        Path work = target.resolve("aapt-work"), syms = target.resolve("aapt-symbols");
        Path pubRes = target.resolve("aapt-public");
        // All three output trees are cleared so that nothing from an earlier run reaches this one.
        deleteTree(work);
        deleteTree(syms);
        deleteTree(pubRes);
        // the app's own @+id names, declared up front (same aapt v1 limitation as for the AARs)
        Files.createDirectories(pubRes.resolve("values"));
        // The app's declarations go into pubRes, which precedes every other -S directory on the
        // aapt command line.
        declareIds(appRes, pubRes.resolve("values/aapt1_ids.xml"));
        // pubArgs is always passed, even when no public.xml is written, because it carries the
        // app's id declarations.
        List<String> pubArgs = new ArrayList<>(List.of("-S", pubRes.toString()));
        // A committed public.xml wins; the pins are then not trimmed to present resources, so step
        // 5 checks every committed field.
        if (Files.exists(appRes.resolve("values/public.xml"))) {
            System.out.println("android-res: using committed " + appRes.resolve("values/public.xml"));
        } else if (!pinned.isEmpty()) {
            // aapt v1 aborts ("First type is not attr!") unless type 0x01 is attr or empty, and fills
            // unpinned types into free type ids from 0x01 up: so pin EVERY type. A first aapt run
            // without pins lists them.
            Path disc = work.resolve("discover");
            // The discovery run uses the same base arguments with no assets and no -F, since only
            // its R.txt is read.
            Files.createDirectories(disc);
            List<String> cmd = new ArrayList<>(aaptBase);
            cmd.addAll(pubArgs);
            cmd.addAll(resDirs);
            cmd.addAll(List.of("-m", "-J", disc.toString(), "--output-text-symbols", disc.toString()));
            run(cmd);
            Map<String, String> firstOfType = new LinkedHashMap<>();
            // R.txt lines have the form "int type name value"; the first name seen for each
            // non-styleable type is kept, in file order, and that order decides which new type id
            // each type gets.
            for (String line : Files.readAllLines(disc.resolve("R.txt"))) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 4 && f[0].equals("int") && !f[1].equals("styleable")) firstOfType.putIfAbsent(f[1], f[2]);
            }
            Map<String, Integer> typeIds = new TreeMap<>();
            for (Map.Entry<String, String> e : pinned.entrySet()) {
                String type = e.getKey().substring(0, e.getKey().indexOf('/'));
                // The type byte is the second byte of the id: 0x7f030012 >> 16 is 0x7f03, masked
                // with 0xff gives 0x03.
                int tid = (int) ((Long.parseLong(e.getValue().substring(2), 16) >> 16) & 0xff);
                Integer old = typeIds.put(type, tid);
                // Committed fields of one type must all share one type id, otherwise the build
                // stops.
                if (old != null && old != tid) throw new IllegalStateException("type " + type + " has ids 0x" + Integer.toHexString(old) + " and 0x" + Integer.toHexString(tid));
            }
            // resources come in area by area: pin only the committed ids whose resource exists
            Set<String> present = new TreeSet<>();
            for (String line : Files.readAllLines(disc.resolve("R.txt"))) {
                String[] f = line.trim().split("\\s+");
                // The set includes styleable index fields too; they never match a pin because rIds
                // skips styleable.
                if (f.length == 4 && f[0].equals("int")) present.add(f[1] + "/" + f[2]);
            }
            int declared = pinned.size();
            // Pins for resources that do not exist yet are dropped here, and step 5 then skips
            // them as well.
            pinned.keySet().retainAll(present);
            System.out.println("android-res: " + pinned.size() + " of " + declared + " committed R ids have a resource");
            Set<Integer> used = new TreeSet<>(typeIds.values());
            // If a committed type other than attr holds 0x01, the build stops with this error.
            if (used.contains(1) && !Integer.valueOf(1).equals(typeIds.get("attr")))
                throw new IllegalStateException("aapt v1 needs type id 0x01 to be attr (or unused)");
            Map<String, String> extraPins = new TreeMap<>();
            // Ids for unpinned types are searched from 0x02 upward, since 0x01 is kept for attr.
            int next = 2;
            // Example: with attr committed at 0x01 and drawable and string at 0x02 and 0x03,
            // discovered types color then dimen get 0x04 and 0x05; attr, if not committed, takes
            // 0x01 when it is free.
            for (Map.Entry<String, String> e : firstOfType.entrySet()) {
                if (typeIds.containsKey(e.getKey())) continue;
                int tid;
                if (e.getKey().equals("attr") && !used.contains(1)) tid = 1;
                else { while (used.contains(next)) next++; tid = next; }
                used.add(tid);
                typeIds.put(e.getKey(), tid);
                // The type's first discovered resource is pinned to entry 0 of its new type id, so
                // 0x04 becomes 0x7f040000.
                extraPins.put(e.getKey() + "/" + e.getValue(), String.format("0x7f%02x0000", tid));
            }
            // a committed type none of whose committed resources exist yet still keeps its type id
            Set<String> pinnedTypes = new TreeSet<>();
            // Collects the types that still have at least one committed pin after trimming.
            for (String k : pinned.keySet()) pinnedTypes.add(k.substring(0, k.indexOf('/')));
            // A type whose committed pins were all trimmed still gets its id held, through an
            // entry-0 pin on its first discovered name, unless that type is missing from the
            // discovery output.
            for (Map.Entry<String, Integer> e : typeIds.entrySet())
                if (!pinnedTypes.contains(e.getKey()) && firstOfType.containsKey(e.getKey()) && !extraPins.containsKey(e.getKey() + "/" + firstOfType.get(e.getKey())))
                    extraPins.put(e.getKey() + "/" + firstOfType.get(e.getKey()), String.format("0x7f%02x0000", e.getValue()));
            // R fields carry underscores where resource names have dots, and public.xml needs the
            // real name.
            Map<String, String> dotted = dottedNames(appRes, libs);   // Theme_P -> Theme.P
            StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<!-- generated by tools/AndroidRes.java: the ids of the committed R.java files, plus one\n"
                    + "     entry per other resource type so that aapt v1 keeps every type id where it is -->\n<resources>\n");
            // Committed and added pins are merged into one map sorted by type/name, which becomes
            // the order of the XML entries.
            Map<String, String> all = new TreeMap<>(pinned);
            all.putAll(extraPins);
            all.forEach((k, id) -> {
                String type = k.substring(0, k.indexOf('/')), name = k.substring(k.indexOf('/') + 1);
                // Names with no dotted form are written unchanged.
                x.append("  <public type=\"").append(type).append("\" name=\"")
                        .append(dotted.getOrDefault(name, name)).append("\" id=\"").append(id).append("\"/>\n");
            });
            x.append("</resources>\n");
            Files.createDirectories(pubRes.resolve("values"));
            Files.writeString(pubRes.resolve("values/public.xml"), x);
            System.out.println("android-res: pinned " + pinned.size() + " ids from " + committed.size()
                    + " committed R.java file(s); type ids " + typeIds);
        }
        Path apk = target.resolve("resources.ap_");
        Path rjunk = work.resolve("r");
        // The app-package R.java that -J writes goes here and is never read.
        Files.createDirectories(rjunk);
        Files.createDirectories(syms);
        List<String> cmd = new ArrayList<>(aaptBase);
        cmd.addAll(pubArgs);
        cmd.addAll(resDirs);
        cmd.addAll(assets);
        // -J is needed for R.txt; that R.java (app package) is thrown away: the committed one is used
        cmd.addAll(List.of("-m", "-J", rjunk.toString(), "--custom-package", appPkg,
                "--output-text-symbols", syms.toString(), "-F", apk.toString()));
        // The exact aapt command line is saved beside the outputs so the run can be repeated by
        // hand.
        Files.writeString(target.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
        // run stops the build on a non-zero aapt exit.
        run(cmd);

        // ---- 4. R classes of the library packages: each AAR's R.txt names its symbols,
        //         the final table (aapt's R.txt) gives the values ----
        Map<String, String> table = new LinkedHashMap<>();       // "int type name" / "int[] styleable name" -> value
        for (String line : Files.readAllLines(syms.resolve("R.txt"))) {
            // The split limit of 4 keeps an array value such as "{ 0x..., 0x... }" whole; the key
            // "int string app_name" maps to its hex value.
            String[] f = line.trim().split("\\s+", 4);
            if (f.length == 4) table.put(f[0] + " " + f[1] + " " + f[2], f[3]);
        }
        // Must run before the R classes are written, since it rewrites styleable arrays and index
        // values in table.
        patchStyleables(table, libRtxt);
        Path genR = target.resolve("generated-sources/aapt");
        // Cleared so that R classes of packages no longer present do not linger.
        deleteTree(genR);
        int missing = 0;
        // One R class is generated for each library package.
        for (Map.Entry<String, List<Path>> e : libRtxt.entrySet()) {
            Map<String, Map<String, String>> byType = new TreeMap<>();
            for (Path rtxt : e.getValue()) {
                for (String line : Files.readAllLines(rtxt)) {
                    String[] f = line.trim().split("\\s+", 4);
                    // Lines with fewer than three fields are skipped.
                    if (f.length < 3) continue;
                    String key = f[0] + " " + f[1] + " " + f[2], v = table.get(key);
                    // Symbols that aapt did not keep are counted and left out rather than failing
                    // the build.
                    if (v == null) { missing++; continue; }
                    // Nested classes come out sorted by type name, while fields keep R.txt order;
                    // a symbol listed by several R.txt files of one package is written once.
                    byType.computeIfAbsent(f[1], k -> new LinkedHashMap<>()).put(key, v);
                }
            }
            StringBuilder j = new StringBuilder("/* generated by tools/AndroidRes.java from the AAR's R.txt and aapt's table */\n")
                    .append("package ").append(e.getKey()).append(";\n\npublic final class R {\n    private R() {}\n");
            byType.forEach((type, fields) -> {
                j.append("    public static final class ").append(type).append(" {\n        private ").append(type).append("() {}\n");
                fields.forEach((key, v) -> {
                    String[] f = key.split(" ");
                    // For int[] symbols the table value is already a Java array initializer, so it
                    // is copied as it stands.
                    if (f[0].equals("int[]"))
                        j.append("        public static final int[] ").append(f[2]).append(" = ").append(v).append(";\n");
                    else
                        j.append("        public static final int ").append(f[2]).append(" = ").append(v).append(";\n");
                });
                j.append("    }\n");
            });
            j.append("}\n");
            // The output path mirrors the package name under generated-sources/aapt.
            Path out = genR.resolve(e.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, j);
        }
        System.out.println("android-res: " + apk + "; R classes generated for " + libRtxt.keySet()
                + (missing > 0 ? " (" + missing + " R.txt symbols not in the table, left out)" : ""));

        // ---- 5. committed ids == aapt ids ----
        List<String> bad = new ArrayList<>();
        pinned.forEach((k, v) -> {
            // The pin key "string/app_name" becomes the table key "int string app_name".
            String t = table.get("int " + k.replace('/', ' '));
            // The table value is lowercased because rIds formats committed ids as lowercase hex; a
            // missing symbol also counts as a mismatch.
            if (t == null || !v.equals(t.toLowerCase())) bad.add(k + ": committed " + v + ", resource table " + (t == null ? "(missing)" : t));
        });
        // All mismatches are reported together in one exception.
        if (!bad.isEmpty())
            throw new IllegalStateException("committed R ids differ from the resource table:\n  " + String.join("\n  ", bad));
        System.out.println("android-res: all " + pinned.size() + " committed R ids match the resource table");

        // ---- 6. Robolectric ----
        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // Points Robolectric at the manifest, the resource package just built and the app's R
        // package.
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + appPkg + "\n");
    }

    /**
     * A library R.txt may index a styleable with an android attr that framework-res (API 29) lacks,
     * e.g. core's ColorStateListItem_android_lStar: it was dropped for aapt, so put its id (from
     * android-all, which Robolectric runs) back into the styleable array and re-index the fields.
     */
    static void patchStyleables(Map<String, String> table, Map<String, List<Path>> libRtxt) throws Exception {
        // Rebuilds each styleable's index-field list from table, which keeps R.txt order; this
        // relies on every int[] styleable line being followed by its own fields, whose names start
        // with the styleable name and an underscore.
        Map<String, List<String>> fieldsOf = new LinkedHashMap<>();     // styleable -> its index fields, R.txt order
        String cur = null;
        for (String k : table.keySet()) {
            // 16 and 14 are the lengths of the "int[] styleable " and "int styleable " prefixes.
            if (k.startsWith("int[] styleable ")) { cur = k.substring(16); fieldsOf.put(cur, new ArrayList<>()); }
            else if (k.startsWith("int styleable ") && cur != null && k.substring(14).startsWith(cur + "_")) fieldsOf.get(cur).add(k.substring(14));
        }
        Map<String, Set<String>> need = new TreeMap<>();
        for (List<Path> l : libRtxt.values())
            for (Path rtxt : l)
                for (String line : Files.readAllLines(rtxt)) {
                    String[] f = line.trim().split("\\s+");
                    // Only styleable index symbols from library R.txt files that are absent from
                    // aapt's table are candidates; these are the ones dropped because of newer
                    // attrs.
                    if (f.length != 4 || !f[0].equals("int") || !f[1].equals("styleable") || table.containsKey("int styleable " + f[2])) continue;
                    for (String s : fieldsOf.keySet())
                        if (f[2].startsWith(s + "_android_")) {
                            // 9 is the length of "_android_", so the substring is the bare attr
                            // name.
                            String attr = f[2].substring(s.length() + 9);
                            // Attrs the framework knows are skipped: their absence from the table
                            // has some other cause.
                            if (!fwAttrs.contains(attr)) need.computeIfAbsent(s, k -> new TreeSet<>()).add(attr);
                        }
                }
        for (Map.Entry<String, Set<String>> e : need.entrySet()) {
            String s = e.getKey();
            long[] arr = parseArray(table.get("int[] styleable " + s));
            Map<String, Long> idOf = new LinkedHashMap<>();
            // Each existing field's id is found by looking up its current index in the parsed
            // array.
            for (String f : fieldsOf.get(s)) idOf.put(f, arr[Integer.parseInt(table.get("int styleable " + f))]);
            for (String a : e.getValue()) idOf.put(s + "_android_" + a, (long) androidAttrId(a));
            // The ids are deduplicated and sorted ascending; for example 0x01010031, 0x7f040001
            // and an added 0x0101055c become indices 0, 1 and 2.
            List<Long> ids = idOf.values().stream().distinct().sorted().collect(Collectors.toList());
            // Written back in the "{ 0x..., ... }" form aapt uses, so the R generator copies it
            // unchanged.
            table.put("int[] styleable " + s, ids.stream().map(x -> String.format("0x%08x", x)).collect(Collectors.joining(", ", "{ ", " }")));
            // Every field is re-indexed by its id's position in the new array, and fields that
            // share an id get the same index.
            idOf.forEach((f, id) -> table.put("int styleable " + f, String.valueOf(ids.indexOf(id))));
            System.out.println("android-res: styleable " + s + ": re-added android:" + e.getValue() + " (ids from android-all)");
        }
    }

    static long[] parseArray(String v) {
        // Strips the braces; an empty body such as "{ }" gives an empty array.
        String in = v.replace("{", "").replace("}", "").trim();
        if (in.isEmpty()) return new long[0];
        // Long.decode accepts both 0x-prefixed and plain decimal entries.
        return java.util.Arrays.stream(in.split(",")).map(String::trim).mapToLong(x -> Long.decode(x)).toArray();
    }

    static void run(List<String> cmd) throws IOException, InterruptedException {
        // stderr is merged into stdout, so one reader sees all of aapt's output.
        Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        List<String> out = new ArrayList<>();
        try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(proc.getInputStream()))) {
            for (String l; (l = r.readLine()) != null; )
                if (!l.contains("No default translation") && !l.isBlank()) out.add(l);
        }
        out.forEach(System.out::println);
        // A non-zero exit becomes an exception that stops the build.
        if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed (exit " + proc.exitValue() + ")");
    }

    /** AAR keys (groupId.artifactId) in pom.xml declaration order: earlier = higher resource priority. */
    static List<String> aarOrder(Path pom) throws Exception {
        // Parses pom.xml and keeps every dependency whose type is aar.
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pom.toFile());
        List<String> out = new ArrayList<>();
        // getElementsByTagName finds dependency elements at any depth, including any inside
        // dependencyManagement or plugin sections.
        NodeList deps = d.getElementsByTagName("dependency");
        for (int i = 0; i < deps.getLength(); i++) {
            Element e = (Element) deps.item(i);
            // The key must equal the AAR file name minus .aar for unpack to find it in this list.
            if ("aar".equals(text(e, "type"))) out.add(text(e, "groupId") + "." + text(e, "artifactId"));
        }
        return out;
    }

    static String text(Element e, String tag) {
        NodeList n = e.getElementsByTagName(tag);
        // Reads the first descendant with that tag; when none exists it returns null, which then
        // becomes part of the key as the text "null".
        return n.getLength() == 0 ? null : n.item(0).getTextContent().trim();
    }

    /** Unpacks from/*.aar to to/NAME/ (only when the .aar is newer); returns dirs in priority order. */
    static List<Path> unpack(Path from, Path to, List<String> order) throws IOException {
        List<Path> out = new ArrayList<>();
        // A missing input directory gives an empty list rather than an error.
        if (!Files.isDirectory(from)) return out;
        List<Path> aars;
        try (Stream<Path> s = Files.list(from)) {
            aars = s.filter(p -> p.toString().endsWith(".aar")).collect(Collectors.toList());
        }
        // AARs named in order sort by their position there; all others go last, with ties broken
        // by path.
        aars.sort(Comparator.comparingInt((Path p) -> {
            int i = order.indexOf(p.getFileName().toString().replaceAll("\\.aar$", ""));
            return i < 0 ? Integer.MAX_VALUE : i;
        }).thenComparing(Path::toString));
        for (Path aar : aars) {
            Path dir = to.resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
            Path stamp = dir.resolve(".stamp");
            // The stamp records path, size and modification time, so any change to the archive
            // triggers a fresh unpack.
            String id = aar + " " + Files.size(aar) + " " + Files.getLastModifiedTime(aar);
            if (!Files.exists(stamp) || !Files.readString(stamp).equals(id)) {
                // The old directory is deleted first, so files missing from the new archive do not
                // linger.
                deleteTree(dir);
                unzip(aar, dir, n -> true);
                // Cleared for each archive, so the log line lists only the attrs dropped from this
                // AAR.
                dropped.clear();
                // The rewrite runs only after a fresh unpack; on later runs the stamp skips it and
                // the rewritten files stay as they are.
                int fixed = aapt1Compat(dir.resolve("res"));
                if (fixed > 0) System.out.println("android-res: " + dir.getFileName() + ": " + fixed + " aapt2-only value(s) rewritten for aapt v1"
                        + (dropped.isEmpty() ? "" : "; dropped android attrs newer than framework-res: " + dropped));
                // Written last, so an unpack that fails partway is redone on the next run.
                Files.writeString(stamp, id);
            }
            out.add(dir);
        }
        return out;
    }

    /**
     * Matches both the self-closing and the empty-body form of an id tag.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    static final Pattern ATTR_TAG = Pattern.compile("<attr\\b[^>]*>");
    static final Pattern FORMAT = Pattern.compile("\\s+format=\"[^\"]*\"");

    /**
     * AARs are built for aapt2; two of its value forms break aapt v1:
     *  - {@code <id name="x"/>}                      -> {@code <item type="id" name="x"/>}
     *  - {@code <attr name="android:alpha" format="float"/>} in a declare-styleable (re-declaring a
     *    framework attr's format)                    -> format dropped
     */
    static int aapt1Compat(Path res) throws IOException {
        // An AAR without res reports zero rewrites.
        if (!Files.isDirectory(res)) return 0;
        int n = 0;
        try (Stream<Path> s = Files.walk(res, 2)) {
            for (Path p : (Iterable<Path>) s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml"))::iterator) {
                String in = Files.readString(p, StandardCharsets.UTF_8);
                Matcher m = ID_TAG.matcher(in);
                StringBuilder sb = new StringBuilder();
                int c = 0;
                // Each id tag that is rewritten adds one to the count.
                while (m.find()) { m.appendReplacement(sb, Matcher.quoteReplacement("<item type=\"id\" name=\"" + m.group(1) + "\"/>")); c++; }
                m.appendTail(sb);
                m = ATTR_TAG.matcher(sb.toString());
                StringBuilder sb2 = new StringBuilder();
                while (m.find()) {
                    String tag = m.group();
                    // Only attr tags that name an android attr and carry a format lose their
                    // format; other attr tags are copied back verbatim.
                    if (tag.contains("name=\"android:") && FORMAT.matcher(tag).find()) { tag = FORMAT.matcher(tag).replaceAll(""); c++; }
                    m.appendReplacement(sb2, Matcher.quoteReplacement(tag));
                }
                m.appendTail(sb2);
                String out = sb2.toString();
                // android attrs newer than framework-res: drop <attr> decls in declare-styleable
                // (re-added to the generated R arrays, see patchStyleables) and style <item>s
                String o2 = dropNewer(dropNewer(out, NEWER_ATTR_DECL), NEWER_ITEM);
                // Dropping newer attrs counts as one change per file, however many were removed.
                if (!o2.equals(out)) { c++; out = o2; }
                // A file is rewritten only when something in it changed.
                if (c > 0) { Files.writeString(p, out, StandardCharsets.UTF_8); n += c; }
            }
        }
        // other XML (layouts, drawables, color lists): drop android:X="..." attributes newer than framework-res
        try (Stream<Path> s = Files.walk(res, 2)) {
            for (Path p : (Iterable<Path>) s.filter(p -> !p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml"))::iterator) {
                // Android attributes that the framework does not know are removed from non-values
                // XML; each changed file counts once.
                String in = Files.readString(p, StandardCharsets.UTF_8), out = dropNewer(in, NEWER_XML_ATTR);
                if (!out.equals(in)) { Files.writeString(p, out, StandardCharsets.UTF_8); n++; }
            }
        }
        // Forward-referenced ids are declared in the AAR's own values directory, and their count
        // is added to the total.
        n += declareIds(res, res.resolve("values/aapt1_ids.xml"));
        return n;
    }

    /**
     * DOTALL with a lazy body lets a declaration spanning several lines, such as enum or flag
     * children, be removed whole.
     */
    static final Pattern NEWER_ATTR_DECL = Pattern.compile("<attr\\s+name=\"android:(\\w+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);
    /**
     * Matches style items whose value is plain text with no nested tags.
     */
    static final Pattern NEWER_ITEM = Pattern.compile("<item\\s+name=\"android:(\\w+)\"[^>]*>[^<]*</item>");
    /**
     * Group 1 of every NEWER pattern is the bare attr name that dropNewer looks up.
     */
    static final Pattern NEWER_XML_ATTR = Pattern.compile("\\s+android:(\\w+)=\"[^\"]*\"");
    /**
     * Attr names dropped since unpack last cleared the set; filled only by dropNewer.
     */
    static final Set<String> dropped = new TreeSet<>();

    static String dropNewer(String in, Pattern p) {
        Matcher m = p.matcher(in);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // Any name missing from fwAttrs counts as newer, so the result depends on
            // frameworkAttrs having run first.
            boolean newer = !fwAttrs.contains(m.group(1));
            if (newer) dropped.add(m.group(1));
            // A kept match is re-inserted through quoteReplacement, so $ or \ in its text are not
            // treated as group references.
            m.appendReplacement(sb, newer ? "" : Matcher.quoteReplacement(m.group()));
        }
        return m.appendTail(sb).toString();
    }

    /**
     * Id names may contain dots.
     */
    static final Pattern PLUS_ID = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)");
    /**
     * Group 1 or group 2 is set, depending on whether type comes before or after name.
     */
    static final Pattern ITEM_ID = Pattern.compile("<item\\s+type=\"id\"\\s+name=\"([^\"]+)\"|<item\\s+name=\"([^\"]+)\"\\s+type=\"id\"");

    /**
     * aapt v1 links XML files one by one, so {@code @id/x} before {@code @+id/x} (material's layouts
     * do this) fails; aapt2 doesn't care. Declare every {@code @+id} of a res tree up front.
     */
    static int declareIds(Path res, Path out) throws IOException {
        // Collects every @+id name in the res tree and every id already declared in values files.
        Set<String> plus = new TreeSet<>(), declared = new TreeSet<>();
        try (Stream<Path> s = Files.walk(res, 2)) {
            // The output file is skipped so that its earlier entries are not taken as existing
            // declarations.
            for (Path p : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".xml") && !p.equals(out))::iterator) {
                String x = Files.readString(p, StandardCharsets.UTF_8);
                Matcher m = PLUS_ID.matcher(x);
                while (m.find()) plus.add(m.group(1));
                if (p.getParent().getFileName().toString().startsWith("values")) {
                    m = ITEM_ID.matcher(x);
                    while (m.find()) declared.add(m.group(1) != null ? m.group(1) : m.group(2));
                }
            }
        }
        // Ids that already have a declaration are not declared a second time.
        plus.removeAll(declared);
        // Nothing is written when every id is already declared.
        if (plus.isEmpty()) return 0;
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : plus) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.createDirectories(out.getParent());
        Files.writeString(out, sb.append("</resources>\n"));
        return plus.size();
    }

    static void extractClasses(List<Path> libs, Path dest, Path stamp) throws IOException {
        // Extraction is skipped only when the stamp and destination both exist and no jar is newer
        // than the stamp.
        boolean fresh = Files.exists(stamp) && Files.exists(dest);
        List<Path> jars = new ArrayList<>();
        for (Path lib : libs) {
            if (Files.isRegularFile(lib.resolve("classes.jar"))) jars.add(lib.resolve("classes.jar"));
            if (Files.isDirectory(lib.resolve("libs")))
                try (Stream<Path> s = Files.list(lib.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
        }
        for (Path j : jars)
            if (fresh && Files.getLastModifiedTime(j).compareTo(Files.getLastModifiedTime(stamp)) > 0) fresh = false;
        // With no jars nothing is extracted and no stamp is written.
        if (fresh || jars.isEmpty()) return;
        // META-INF is skipped except for services entries; later jars overwrite same-named files
        // from earlier ones.
        for (Path j : jars) unzip(j, dest, n -> !n.startsWith("META-INF/") || n.startsWith("META-INF/services/"));
        Files.createDirectories(stamp.getParent());
        Files.writeString(stamp, "");
    }

    interface NameFilter { boolean ok(String name); }

    static void unzip(Path zip, Path dest, NameFilter f) throws IOException {
        Files.createDirectories(dest);
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                if (e.isDirectory() || !f.ok(n)) continue;
                // Entry paths are normalized so that any that would land outside dest are refused
                // with an IOException.
                Path p = dest.resolve(n).normalize();
                if (!p.startsWith(dest)) throw new IOException("bad entry " + n + " in " + zip);
                Files.createDirectories(p.getParent());
                // Copies the current entry's bytes, replacing any file already at that path.
                Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** "type/field" -> id for every int field outside styleable in an R.java source. */
    static Map<String, String> rIds(String src) {
        Map<String, String> out = new LinkedHashMap<>();
        // Each "class X {" opens a section that runs until the next class header; nested classes
        // are not tracked by brace depth.
        Matcher cls = Pattern.compile("class\\s+(\\w+)\\s*\\{").matcher(src);
        List<int[]> spans = new ArrayList<>();
        List<String> names = new ArrayList<>();
        while (cls.find()) { spans.add(new int[]{cls.end()}); names.add(cls.group(1)); }
        // Matches plain int fields only, since int[] cannot match int followed by whitespace; both
        // hex and decimal values are accepted.
        Pattern field = Pattern.compile("\\bint\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;");
        for (int i = 0; i < spans.size(); i++) {
            String type = names.get(i);
            // The outer R class and styleable are skipped, so index fields and arrays are never
            // pinned.
            if (type.equals("R") || type.equals("styleable")) continue;
            int end = i + 1 < spans.size() ? spans.get(i + 1)[0] : src.length();
            Matcher m = field.matcher(src.substring(spans.get(i)[0], end));
            while (m.find()) {
                String v = m.group(2);
                long id = v.startsWith("0x") ? Long.parseLong(v.substring(2), 16) : Long.parseLong(v);
                // Ids are normalized to eight lowercase hex digits: decimal 2131034113 becomes
                // 0x7f050001.
                out.put(type + "/" + m.group(1), String.format("0x%08x", id));
            }
        }
        return out;
    }

    /** R field name -> resource name for value resources whose name has dots (styles, mostly). */
    static Map<String, String> dottedNames(Path appRes, List<Path> libs) throws IOException {
        // Maps each dotted resource name in values files to its underscore form, with app res
        // searched before the AARs.
        Map<String, String> out = new TreeMap<>();
        List<Path> roots = new ArrayList<>();
        roots.add(appRes);
        for (Path l : libs) roots.add(l.resolve("res"));
        Pattern name = Pattern.compile("name=\"([^\"]*\\.[^\"]*)\"");
        for (Path root : roots) {
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> s = Files.walk(root, 2)) {
                for (Path p : (Iterable<Path>) s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                        && p.toString().endsWith(".xml"))::iterator) {
                    Matcher m = name.matcher(Files.readString(p, StandardCharsets.UTF_8));
                    while (m.find()) out.putIfAbsent(m.group(1).replace('.', '_'), m.group(1));
                }
            }
        }
        return out;
    }

    static String manifestPackage(Path man) throws Exception {
        try (InputStream in = Files.newInputStream(man)) {
            // Returns the package attribute of the manifest's root element.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement().getAttribute("package");
        }
    }

    static boolean isEmptyDir(Path d) throws IOException {
        // True when the directory has no entries at all.
        try (Stream<Path> s = Files.list(d)) { return s.findAny().isEmpty(); }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Deepest paths come first in reverse order, so files are deleted before the
            // directories that hold them; a failed delete surfaces as UncheckedIOException.
            s.sorted(Comparator.reverseOrder()).forEach(x -> {
                try { Files.delete(x); } catch (IOException e) { throw new UncheckedIOException(e); }
            });
        }
    }
}
