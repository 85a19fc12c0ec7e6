#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): Android resources and sources for the JVM build.

1. Unpacks the AARs listed in target/aars.txt: their classes into target/classes (test AARs into
   target/test-classes), their resources, fixed up for aapt 1, into target/android/aars/.
2. Runs Debian's aapt over src/main/res and the libraries' resources against framework-res.apk:
   the resource table (resources.ap_) Robolectric loads, and R.txt.
3. Generates from R.txt the app's R (com.zalrebex.project.R, by aapt),
   the holder classes (res.StringRes, res.IdRes, resources.ColorRes, ...) and a slim R per library
   package, and compiles them into target/classes.
4. Copies src/main/java, less the files named in the sources-out list, to
   target/generated-sources/app, which the compilers read.
5. Writes Robolectric's test_config.properties.
"""
import hashlib, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1])
sources_out = sys.argv[2]
target = os.path.join(base, "target")
work = os.path.join(target, "android")
classes = os.path.join(target, "classes")
test_classes = os.path.join(target, "test-classes")
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
app_res = os.path.join(base, "src/main/res")
assets = os.path.join(base, "src/main/assets")
framework = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.zalrebex.project"
HOLDER_PACKAGES = ["res", "resources"]
HOLDERS = {"StringRes": "string", "IdRes": "id", "ColorRes": "color", "DrawableRes": "drawable",
           "LayoutRes": "layout", "StyleRes": "style", "DimenRes": "dimen", "ArrayRes": "array",
           "RawRes": "raw", "AnimRes": "anim", "AnimResources": "anim", "ResMenu": "menu"}
MAX_API = 29


def read(path):
    with open(path, encoding="utf-8") as f:
        return f.read()


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def unzip_jar(data_or_path, dest):
    with zipfile.ZipFile(data_or_path) as z:
        for name in z.namelist():
            # A Kotlin library's module file lets kotlinc find its top-level functions (core-ktx's toUri, doOnLayout).
            if (name.endswith(".class") and not name.startswith("META-INF/")) or name.endswith(".kotlin_module"):
                z.extract(name, dest)


def fix_values(text):
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:)', r"<attr \1", text)
    text = re.sub(r'(<attr\s+name="android:[^"]*")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<dimen\s+name="([^"]*)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text


def unpack_aar(aar, dest_classes):
    """Returns (package, res dir or None, R.txt path or None)."""
    name = os.path.basename(aar)[:-4]
    out = os.path.join(work, "aars", name)
    stamp = os.path.join(out, ".done")
    if not os.path.exists(stamp):
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(os.path.join(out, "raw"))
        raw = os.path.join(out, "raw")
        res = os.path.join(raw, "res")
        if os.path.isdir(res):
            fixed = os.path.join(out, "res")
            macros = {}
            for root, _, files in os.walk(res):
                for f in files:
                    if f.endswith(".xml") and os.path.basename(root).startswith("values"):
                        for m in re.finditer(r'<macro name="([^"]*)">([^<]*)</macro>', read(os.path.join(root, f))):
                            macros[m.group(1)] = m.group(2).strip()
            for folder in os.listdir(res):
                v = re.search(r"-v(\d+)(-|$)", folder)
                if v and int(v.group(1)) > MAX_API:
                    continue
                for f in os.listdir(os.path.join(res, folder)):
                    src = os.path.join(res, folder, f)
                    dst = os.path.join(fixed, folder, f)
                    os.makedirs(os.path.dirname(dst), exist_ok=True)
                    if not f.endswith(".xml"):
                        shutil.copy(src, dst)
                        continue
                    text = read(src)
                    text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)
                    if folder.startswith("values"):
                        text = re.sub(r'\s*<macro name="[^"]*">[^<]*</macro>', "", fix_values(text))
                    else:
                        text = text.replace('="@id/', '="@+id/')
                    write(dst, text)
        open(stamp, "w").close()
    raw = os.path.join(out, "raw")
    libs_dir = os.path.join(raw, "libs")
    jars = [os.path.join(raw, "classes.jar")]
    if os.path.isdir(libs_dir):
        jars += [os.path.join(libs_dir, j) for j in sorted(os.listdir(libs_dir)) if j.endswith(".jar")]
    done = os.path.join(out, ".classes-" + os.path.basename(dest_classes))
    if not os.path.exists(done):
        for jar in jars:
            if os.path.exists(jar):
                unzip_jar(jar, dest_classes)
        open(done, "w").close()
    package = re.search(r'package="([^"]+)"', read(os.path.join(raw, "AndroidManifest.xml"))).group(1)
    res = os.path.join(out, "res")
    rtxt = os.path.join(raw, "R.txt")
    return package, (res if os.path.isdir(res) else None), (rtxt if os.path.exists(rtxt) else None)


def tree_stamp(paths):
    h = hashlib.sha1()
    for p in paths:
        if os.path.isfile(p):
            st = os.stat(p)
            h.update(f"{p}:{st.st_size}:{st.st_mtime_ns}".encode())
        elif os.path.isdir(p):
            for root, dirs, files in os.walk(p):
                dirs.sort()
                for f in sorted(files):
                    fp = os.path.join(root, f)
                    st = os.stat(fp)
                    h.update(f"{fp}:{st.st_size}:{st.st_mtime_ns}".encode())
    return h.hexdigest()


def parse_rtxt(path):
    """[(java type, res type, name, value)] in file order."""
    out = []
    for line in read(path).splitlines():
        m = re.match(r"(int\[\]|int) (\w+) (\w+) (.*)$", line.strip())
        if m:
            out.append(m.groups())
    return out


def r_class(package, entries, final=True):
    mod = "public static final" if final else "public static"
    by_type = {}
    for jtype, rtype, name, value in entries:
        by_type.setdefault(rtype, []).append((jtype, name, value))
    lines = [f"package {package};", "", "public final class R {"]
    for rtype in sorted(by_type):
        lines.append(f"    public static final class {rtype} {{")
        for jtype, name, value in by_type[rtype]:
            lines.append(f"        {mod} {jtype} {name} = {value.strip()};")
        lines.append("    }")
    lines.append("}")
    return "\n".join(lines) + "\n"


def holder_class(package, cls, rtype, entries):
    lines = [f"package {package};", "", f"/** The app's {rtype} resources (generated from aapt's R.txt). */",
             f"public final class {cls} {{"]
    for jtype, t, name, value in entries:
        if t == rtype and jtype == "int":
            lines.append(f"    public static final int {name} = {value};")
    lines.append("}")
    return "\n".join(lines) + "\n"


def main():
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    aars = [p for p in read(os.path.join(target, "aars.txt")).strip().split(os.pathsep) if p]
    libs = []
    for aar in aars:
        is_test = "/androidx/test/" in aar.replace(os.sep, "/")
        pkg, res, rtxt = unpack_aar(aar, test_classes if is_test else classes)
        if not is_test:
            libs.append((pkg, res, rtxt))

    if not os.path.isdir(assets):
        os.makedirs(os.path.join(work, "assets"), exist_ok=True)
    assets_dir = assets if os.path.isdir(assets) else os.path.join(work, "assets")
    stamp_file = os.path.join(work, "resources.stamp")
    stamp = tree_stamp([manifest, app_res, assets_dir, os.path.join(target, "aars.txt"), __file__])
    ap = os.path.join(work, "resources.ap_")
    rtxt = os.path.join(work, "R.txt")
    if not (os.path.exists(stamp_file) and read(stamp_file) == stamp and os.path.exists(ap)
            and os.path.exists(os.path.join(classes, APP_PACKAGE.replace(".", "/"), "R.class"))):
        gen = os.path.join(work, "r-src")
        shutil.rmtree(gen, ignore_errors=True)
        os.makedirs(gen)
        cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
               "--custom-package", APP_PACKAGE, "-M", manifest]
        if os.path.isdir(app_res):
            cmd += ["-S", app_res]
        for _, res, _ in libs:
            if res:
                cmd += ["-S", res]
        cmd += ["-A", assets_dir, "-I", framework, "-J", gen, "--output-text-symbols", work, "-F", ap]
        r = subprocess.run(cmd, capture_output=True, text=True)
        if r.returncode != 0:
            sys.stderr.write(r.stdout + r.stderr)
            sys.exit("aapt failed")
        entries = parse_rtxt(rtxt)
        values = {(t, n): (j, v) for j, t, n, v in entries}
        for pkg in HOLDER_PACKAGES:
            for cls, rtype in HOLDERS.items():
                write(os.path.join(gen, pkg, cls + ".java"), holder_class(pkg, cls, rtype, entries))
        lib_entries = {}
        for pkg, _, lib_rtxt in libs:
            if lib_rtxt and pkg != APP_PACKAGE:
                seen = lib_entries.setdefault(pkg, {})
                for j, t, n, _ in parse_rtxt(lib_rtxt):
                    if (t, n) in values:
                        seen[(t, n)] = (values[(t, n)][0], t, n, values[(t, n)][1])
        for pkg, seen in lib_entries.items():
            write(os.path.join(gen, pkg.replace(".", "/"), "R.java"), r_class(pkg, list(seen.values()), final=False))
        srcs = [os.path.join(root, f) for root, _, files in os.walk(gen) for f in files if f.endswith(".java")]
        listing = os.path.join(work, "r-sources.txt")
        write(listing, "\n".join(srcs) + "\n")
        r = subprocess.run(["javac", "-nowarn", "-encoding", "UTF-8", "--release", "17", "-d", classes, "@" + listing],
                           capture_output=True, text=True)
        if r.returncode != 0:
            sys.stderr.write(r.stdout + r.stderr)
            sys.exit("javac of R failed")
        # javac inlines R constants: make the compiler plugin recompile everything.
        shutil.rmtree(os.path.join(target, "maven-status"), ignore_errors=True)
        write(stamp_file, stamp)

    out_list = set()
    if os.path.exists(sources_out):
        for line in read(sources_out).splitlines():
            line = line.split("#")[0].strip()
            if line:
                out_list.add(line)
    src_root = os.path.join(base, "src/main/java")
    dest = os.path.join(target, "generated-sources/app")
    shutil.rmtree(dest, ignore_errors=True)
    for root, _, files in os.walk(src_root):
        for f in files:
            rel = os.path.relpath(os.path.join(root, f), src_root)
            if rel not in out_list:
                os.makedirs(os.path.join(dest, os.path.dirname(rel)), exist_ok=True)
                shutil.copy2(os.path.join(root, f), os.path.join(dest, rel))

    write(os.path.join(test_classes, "com/android/tools/test_config.properties"),
          f"android_merged_manifest={manifest}\n"
          f"android_merged_assets={assets_dir}\n"
          f"android_resource_apk={ap}\n"
          f"android_custom_package={APP_PACKAGE}\n")


main()
