#!/usr/bin/env bash
# The Android steps Maven has no plugin for, run by exec-maven-plugin at generate-sources after
# maven-dependency-plugin wrote the AAR paths (target/aar/main.txt, target/aar/all.txt):
# 1. unpack each AAR: its classes.jar and libs/*.jar into target/classes (test-only AARs into
#    target/test-classes), its res rewritten for aapt1 and the API 29 framework;
# 2. aapt: app resources + AAR resources -> target/resources.ap_, the app's R.java and R.txt;
# 3. one R.java per library package with only that library's symbols, values from the app's R.txt;
# 4. com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
B=$PWD/target A=$PWD/target/aar X=$PWD/target/aar/x R=$PWD/target/generated-sources/r S=$PWD/target/r-txt
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$PWD/src/main/AndroidManifest.xml
mkdir -p "$A" "$R" "$S" "$B/tmp" "$B/classes" "$B/test-classes/com/android/tools"
exec 9> "$A/.lock"; flock 9   # one build at a time in this tree
for f in main all; do touch "$A/$f.txt"; tr ':' '\n' < "$A/$f.txt" | sed '/^$/d' > "$A/$f.list"; done
awk 'NR == FNR { m[$0] = 1; next } !($0 in m)' "$A/main.list" "$A/all.list" > "$A/test.list"
cat "$A/main.list" "$A/test.list" > "$A/aars.now"

# 1. Unpack when the AAR set changed. Classes of an older set are dropped with the class folders
#    (the compile steps after this rebuild them).
if ! cmp -s "$A/aars.now" "$A/aars.done"; then
    rm -rf "$X" "$B/classes" "$B/test-classes" "$B/resources.ap_" "$A/aars.done"
    mkdir -p "$X" "$B/classes" "$B/test-classes/com/android/tools"
    unpack() { # list prefix classes-dir
        local i=0 aar d j
        while read -r aar; do
            i=$((i + 1)); d=$X/$2$(printf %03d $i)-$(basename "$aar" .aar)
            unzip -q -o "$aar" -d "$d"
            for j in "$d"/classes.jar "$d"/libs/*.jar; do
                if [ -f "$j" ]; then unzip -q -o "$j" -d "$3"; fi
            done
        done < "$1"
    }
    unpack "$A/main.list" M "$B/classes"
    unpack "$A/test.list" T "$B/test-classes"
    # aapt1 against API 29 rejects parts of current AAR resources: rewrite the unpacked copies.
    find "$X" -path '*/res/*' -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -prune -exec rm -rf {} +
    find "$X" -path '*/res/values/*.xml' -print0 | xargs -0 -r \
        sed -n -E 's#.*<macro name="([^"]*)">([^<]*)</macro>.*#s|@macro/\1(["<])|\2\\1|g#p' > "$A/macros.sed"
    find "$X" -path '*/res/*' -name '*.xml' -print0 | xargs -0 -r sed -i -E -f "$A/macros.sed" -e '/<macro /d' \
        -e 's#<dimen name="([^"]*)">([^<]*%)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
        -e 's#<id name=#<item type="id" name=#g' -e 's#="@id/#="@+id/#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' -e 's# android:lStar="[^"]*"##g'
    cp "$A/aars.now" "$A/aars.done"
fi

# 2. aapt, when an input changed since the start of its last successful run (res.stamp).
inputs=("$MANIFEST" "$A/aars.done")
for d in src/main/res src/main/assets; do if [ -d "$d" ]; then inputs+=("$d"); fi; done
if [ ! -f "$A/res.stamp" ] || [ ! -f "$B/resources.ap_" ] || [ -n "$(find "${inputs[@]}" -newer "$A/res.stamp" -print -quit)" ]; then
    N=$B/r-new; rm -rf "$A/res.stamp" "$N"; mkdir -p "$N"; touch "$A/res.stamp.new"
    args=()
    if [ -d src/main/res ]; then args+=(-S src/main/res); fi
    for d in "$X"/M*/res; do if [ -d "$d" ]; then args+=(-S "$d"); fi; done
    if [ -d src/main/assets ]; then args+=(-A src/main/assets); fi
    aapt package -f -m --auto-add-overlay -I "$FRAMEWORK" -M "$MANIFEST" "${args[@]}" \
        -J "$N" --output-text-symbols "$S" -F "$B/resources.ap_.new"

    # 3. Library R classes: `pkg=NAME R.txt` pairs for awk, after the app's R.txt.
    libs=()
    for d in "$X"/M*/; do
        pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | sed -n 1p)
        if [ -n "$pkg" ] && [ -s "$d/R.txt" ]; then libs+=("pkg=$pkg" "$d/R.txt"); fi
    done
    awk -v out="$N" '
        FNR == 1 { first = (NR == 1) }
        first { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); app[$2 " " $3] = v; next }
        NF < 3 || seen[pkg, $2, $3]++ { next }
        {
            if (!(pkg in pkgs)) { pkgs[pkg] = 1; order[++n] = pkg }
            v = ($2 " " $3) in app ? app[$2 " " $3] : ($1 == "int[]" ? "{ }" : "0")
            if (!((pkg, $2) in body)) types[pkg] = types[pkg] " " $2
            body[pkg, $2] = body[pkg, $2] "        public static final " $1 " " $3 " = " v ";\n"
        }
        END {
            for (i = 1; i <= n; i++) {
                p = order[i]; dir = p; gsub(/\./, "/", dir); dir = out "/" dir
                system("mkdir -p \"" dir "\""); f = dir "/R.java"
                printf "package %s;\n\npublic final class R {\n", p > f
                k = split(substr(types[p], 2), t, " ")
                for (j = 1; j <= k; j++)
                    printf "    public static final class %s {\n%s    }\n", t[j], body[p, t[j]] > f
                print "}" > f; close(f)
            }
        }' "$S/R.txt" "${libs[@]}"
    # Only changed R.java files are replaced, so a build reading them never sees them missing.
    (cd "$R" && find . -name R.java) | while read -r f; do if [ ! -f "$N/$f" ]; then rm "$R/$f"; fi; done
    (cd "$N" && find . -name R.java) | while read -r f; do
        if ! cmp -s "$N/$f" "$R/$f"; then mkdir -p "$(dirname "$R/$f")"; mv "$N/$f" "$R/$f"; fi
    done
    rm -rf "$N"
    mv "$B/resources.ap_.new" "$B/resources.ap_"; mv "$A/res.stamp.new" "$A/res.stamp"
fi

# 4. Robolectric's binary resource mode reads these three keys from the test class path.
pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$MANIFEST" | sed -n 1p)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
    "$B/resources.ap_" "$MANIFEST" "$pkg" > "$B/test-classes/com/android/tools/test_config.properties"
