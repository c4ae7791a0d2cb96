"""Build step: unpacks the AARs that Maven copied to target/aar into target/classes, makes R with
Debian's aapt from the app's and the AARs' resources, and tells Robolectric where the app is."""
import glob, os, re, subprocess, sys, zipfile

target = sys.argv[1]
classes, gen = target + "/classes", target + "/generated-sources/r"
res, packages = [], []
for aar in sorted(glob.glob(target + "/aar/*.aar")):
    out = aar[:-4]
    zipfile.ZipFile(aar).extractall(out)
    for jar in glob.glob(out + "/classes.jar") + glob.glob(out + "/libs/*.jar"):
        zipfile.ZipFile(jar).extractall(classes)
    if os.path.isdir(out + "/res"):
        res += ["-S", out + "/res"]
    packages += re.findall(r'package="([^"]+)"', open(out + "/AndroidManifest.xml").read())
os.makedirs(gen, exist_ok=True)
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
                "-S", "src/main/res", *res, "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", gen, "-F", target + "/resources.ap_", "--extra-packages", ":".join(packages)], check=True)
subprocess.run(["javac", "-nowarn", "-d", classes, *glob.glob(gen + "/**/R.java", recursive=True)], check=True)
os.makedirs(target + "/test-classes/com/android/tools", exist_ok=True)
with open(target + "/test-classes/com/android/tools/test_config.properties", "w") as config:
    config.write(f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
                 f"android_resource_apk={target}/resources.ap_\nandroid_custom_package=com.gardeza.filemanager\n")
