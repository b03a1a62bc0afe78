#!/usr/bin/env python3
"""Build step for the Android parts Maven can't do by itself (run by exec-maven-plugin).

1. Unpacks each AAR that maven-dependency-plugin copied to target/aar/ and puts the classes of all of
   them (classes.jar and libs/*.jar) into target/aar-classes/, which the compilers and tests use.
2. Runs Debian's aapt on src/main/res plus every AAR's res/: one resource APK (target/resources.ap_)
   and R.java for the app and for each library package (target/generated-sources/r/).
3. Writes com/android/tools/test_config.properties (under target/test-config/) so that Robolectric
   finds that APK, the manifest and the assets.

Usage: android_resources.py <framework-res.apk>
"""
import os, re, subprocess, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, "target")
aar_dir = os.path.join(target, "aar")
classes_dir = os.path.join(target, "aar-classes")
gen_dir = os.path.join(target, "generated-sources", "r")
manifest = os.path.join(root, "src", "main", "AndroidManifest.xml")
res = os.path.join(root, "src", "main", "res")
assets = os.path.join(root, "src", "main", "assets")
apk = os.path.join(target, "resources.ap_")

res_dirs, packages = [], []
os.makedirs(classes_dir, exist_ok=True)
for name in sorted(os.listdir(aar_dir)):
    if not name.endswith(".aar"):
        continue
    out = os.path.join(aar_dir, name[:-4])
    if not os.path.isdir(out):
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as z:
            z.extractall(out)
        # aapt 1 reads ids only in the long form <item type="id" .../>.
        for d, _, files in os.walk(os.path.join(out, "res")):
            for v in files:
                if os.path.basename(d).startswith("values") and v.endswith(".xml"):
                    path = os.path.join(d, v)
                    with open(path, encoding="utf-8") as f:
                        text = f.read()
                    fixed = re.sub(r"<id name=", '<item type="id" name=', text)
                    if fixed != text:
                        with open(path, "w", encoding="utf-8") as f:
                            f.write(fixed)
        jars = [os.path.join(out, "classes.jar")]
        libs = os.path.join(out, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
        for jar in jars:
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith("META-INF/")])
    lib_res = os.path.join(out, "res")
    if os.path.isdir(lib_res) and os.listdir(lib_res):
        res_dirs.append(lib_res)
        with open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8") as f:
            packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

os.makedirs(gen_dir, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", manifest, "-I", sys.argv[1], "-F", apk, "-J", gen_dir, "-S", res]
for d in res_dirs:
    cmd += ["-S", d]
if os.path.isdir(assets):
    cmd += ["-A", assets]
if packages:
    cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
subprocess.run(cmd, check=True)

config = os.path.join(target, "test-config", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={manifest}\n"
            f"android_resource_apk={apk}\n"
            f"android_merged_assets={assets}\n"
            "android_custom_package=net.taltetix.app\n")
