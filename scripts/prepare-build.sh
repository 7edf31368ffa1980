#!/usr/bin/env bash
# Lays out what Maven compiles, in the generate-sources phase (pom.xml runs it):
#  1. each AAR that maven-dependency-plugin copied to target/aars is unzipped; its classes go to target/classes
#     (the compile and test class path) and its res/ is rewritten where Debian's aapt1 rejects aapt2 forms;
#  2. aapt compiles src/main/res with the AARs' res into target/app.ap_ and writes R.java for the app, each AAR
#     package and the promotion SDK's package;
#  3. src/main/java less the files named in not-built.txt is copied to target/gen-src, with R and BuildConfig,
#     and src/test/kotlin less the files named there to target/gen-test;
#  4. Robolectric is pointed at the resource package and the manifest.
# Arguments: the build directory (target) and the not-built list (not-built.txt), both as pom.xml passes them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m --relative-to=. "${1:-target}")
NOT_BUILT=${2:-not-built.txt}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/r $T/gen-src $T/gen-test $T/test-classes/com/android/tools

packages=()
res_args=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes -x 'META-INF/*'; done
    [ -d "$dir/res" ] && python3 - "$dir/res" <<'EOF'
import pathlib, re, sys
for f in pathlib.Path(sys.argv[1]).rglob('*.xml'):
    t = s = f.read_text(encoding='utf-8')
    if f.parent.name.startswith('values'):
        t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
        t = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', t)
        t = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', t)
    elif f.parent.name.startswith('layout'):
        t = t.replace('"@id/', '"@+id/')
    if t != s:
        f.write_text(t, encoding='utf-8')
EOF
    touch "$dir/.done"
  fi
  # Kotlin finds top-level functions (lifecycleScope, ...) through each jar's META-INF/*.kotlin_module.
  if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.kotlin_module" ]; then
    unzip -qo "$dir/classes.jar" 'META-INF/*.kotlin_module' -d $T/classes 2>/dev/null || true
    touch "$dir/.kotlin_module"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
packages+=(net.fenvaro.promotionsdk)

rm -rf $T/r && mkdir -p $T/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $FRAMEWORK --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $T/r -F $T/app.ap_

sed -n 's|^src/main/java/|/|p' "$NOT_BUILT" > $T/not-built-main.txt
sed -n 's|^src/test/kotlin/|/|p' "$NOT_BUILT" > $T/not-built-test.txt
rsync -a --delete --delete-excluded --exclude-from=$T/not-built-main.txt src/main/java/ $T/gen-src/
mkdir -p src/test/kotlin
rsync -a --delete --delete-excluded --exclude-from=$T/not-built-test.txt src/test/kotlin/ $T/gen-test/
rsync -a $T/r/ $T/gen-src/
[ -d stubs ] && rsync -a stubs/ $T/gen-src/
cat > $T/gen-src/com/quavitia/tools/file/share/BuildConfig.java <<'EOF'
package com.quavitia.tools.file.share;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.quavitia.tools.file.share";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
EOF

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.quavitia.tools.file.share
EOF
