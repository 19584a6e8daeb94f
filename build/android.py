#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for (run by antrun in generate-sources).

1. Puts each AAR's classes.jar (and libs/*.jar) into target/classes (main AARs) or
   target/test-classes (test AARs); META-INF stays, it holds the Kotlin module files.
2. Unpacks every AAR's res/, manifest and R.txt, rewrites the aapt2-only `<id name=".."/>` shorthand,
   and merges the app manifest with the libraries' permissions and application entries.
3. Links app and library resources once with Debian's aapt against framework-res.apk (plus a stub apk
   that declares `android:lStar`, an API 31 attribute the API 29 framework-res lacks): R.java for the app
   and every library package, and target/resources.ap_ for Robolectric.
4. Writes the test_config.properties that Robolectric reads.
"""
import glob
import os
import re
import shutil
import subprocess
import xml.etree.ElementTree as ET
import zipfile

APP_PACKAGE = "cn.drarozo.paopao"
ANDROID = "http://schemas.android.com/apk/res/android"
TOOLS = "http://schemas.android.com/tools"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
T = os.path.abspath("target")
ET.register_namespace("android", ANDROID)


def a(name):
    return "{%s}%s" % (ANDROID, name)


def unpack_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                tmp = os.path.join(T, "aar-tmp.jar")
                with open(tmp, "wb") as f:
                    f.write(z.read(entry))
                with zipfile.ZipFile(tmp) as jar:
                    for member in jar.namelist():
                        if member.endswith("/") or member.endswith("module-info.class"):
                            continue
                        if member.startswith("META-INF/") and not member.endswith(".kotlin_module"):
                            continue
                        jar.extract(member, dest)
                os.remove(tmp)


def unpack_res(aar):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(T, "aar-res", name)
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry.startswith("res/") or entry in ("AndroidManifest.xml", "R.txt"):
                if not entry.endswith("/"):
                    z.extract(entry, out)
    for values in glob.glob(os.path.join(out, "res", "values*", "*.xml")):
        text = open(values, encoding="utf-8").read()
        fixed = re.sub(r"<id\s+name=", '<item type="id" name=', text)
        if fixed != text:
            open(values, "w", encoding="utf-8").write(fixed)
    return out


def resolve(name, package):
    name = name.replace("${applicationId}", APP_PACKAGE)
    if name.startswith("."):
        return package + name
    if "." not in name:
        return package + "." + name
    return name


def strip_tools(el, package):
    for key in list(el.attrib):
        if key.startswith("{%s}" % TOOLS):
            del el.attrib[key]
        else:
            el.attrib[key] = el.attrib[key].replace("${applicationId}", APP_PACKAGE)
    if a("name") in el.attrib and el.tag in ("activity", "service", "receiver", "provider", "activity-alias"):
        el.attrib[a("name")] = resolve(el.attrib[a("name")], package)
    for child in el:
        strip_tools(child, package)


def merge_manifest(lib_dirs):
    tree = ET.parse("src/main/AndroidManifest.xml")
    root = tree.getroot()
    app = root.find("application")
    seen = {(el.tag, el.get(a("name"))) for el in list(root) + list(app)}
    for lib in lib_dirs:
        path = os.path.join(lib, "AndroidManifest.xml")
        if not os.path.exists(path):
            continue
        lroot = ET.parse(path).getroot()
        package = lroot.get("package")
        for el in lroot:
            if el.tag in ("permission", "uses-permission"):
                key = (el.tag, el.get(a("name")).replace("${applicationId}", APP_PACKAGE))
                if key not in seen:
                    strip_tools(el, package)
                    root.insert(list(root).index(app), el)
                    seen.add(key)
        lapp = lroot.find("application")
        for el in (lapp if lapp is not None else []):
            strip_tools(el, package)
            key = (el.tag, el.get(a("name")))
            if key not in seen:
                app.append(el)
                seen.add(key)
    os.makedirs(os.path.join(T, "manifest"), exist_ok=True)
    merged = os.path.join(T, "manifest", "AndroidManifest.xml")
    tree.write(merged, encoding="utf-8", xml_declaration=True)
    return merged


def android_stub():
    d = os.path.join(T, "android-stub")
    os.makedirs(os.path.join(d, "res", "values"), exist_ok=True)
    open(os.path.join(d, "AndroidManifest.xml"), "w").write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    open(os.path.join(d, "res", "values", "attrs.xml"), "w").write(
        '<resources>\n  <attr name="lStar" format="float"/>\n'
        '  <public type="attr" name="lStar" id="0x01010647"/>\n</resources>\n')
    apk = os.path.join(T, "android-stub.apk")
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(d, "AndroidManifest.xml"),
                    "-S", os.path.join(d, "res"), "-I", FRAMEWORK, "-F", apk], check=True)
    return apk


def main():
    main_aars = sorted(glob.glob(os.path.join(T, "aar", "main", "*.aar")))
    test_aars = sorted(glob.glob(os.path.join(T, "aar", "test", "*.aar")))
    stamp = os.path.join(T, "aar-res", ".unpacked")
    listing = "\n".join(main_aars + ["--"] + test_aars)
    fresh = os.path.exists(stamp) and open(stamp).read() == listing
    lib_dirs = []
    for aar in main_aars + test_aars:
        if not fresh:
            unpack_classes(aar, os.path.join(T, "classes" if aar in main_aars else "test-classes"))
            unpack_res(aar)
        lib_dirs.append(os.path.join(T, "aar-res", os.path.basename(aar)[:-4]))
    if not fresh:
        open(stamp, "w").write(listing)
    packages, res_args = [], []
    for lib in lib_dirs:
        manifest = os.path.join(lib, "AndroidManifest.xml")
        rtxt = os.path.join(lib, "R.txt")
        if os.path.isdir(os.path.join(lib, "res")):
            res_args += ["-S", os.path.join(lib, "res")]
        if os.path.exists(manifest) and os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            package = ET.parse(manifest).getroot().get("package")
            if package and package not in packages and package != APP_PACKAGE:
                packages.append(package)
    merged = merge_manifest(lib_dirs)
    gen = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", merged, "-S", "src/main/res"] + res_args
    cmd += ["-I", FRAMEWORK, "-I", android_stub(), "-J", gen, "--output-text-symbols", T,
            "-F", os.path.join(T, "resources.ap_")]
    if packages:
        cmd += ["--extra-packages", ":".join(packages)]
    if os.path.isdir("src/main/assets"):
        cmd += ["-A", "src/main/assets"]
    result = subprocess.run(cmd, capture_output=True, text=True)
    errors = [l for l in result.stderr.splitlines() if "entry index beyond type entryCount" not in l]
    if errors:
        print("\n".join(errors))
    if result.returncode != 0:
        raise SystemExit("aapt failed")
    config = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % merged)
        f.write("android_resource_apk=%s\n" % os.path.join(T, "resources.ap_"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
