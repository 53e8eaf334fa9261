#!/usr/bin/env bash
# Maven puts no AAR on a class path: this resolves android-deps.txt through a throwaway pom, unzips
# the classes into target/classes (test ones into target/test-classes), makes the libraries' R
# classes and the resource apk with aapt, and writes Robolectric's test_config.properties.
# Run by maven-antrun in generate-sources: $1 = the local repository, $2 = Maven's offline flag.
set -euo pipefail
list=tools/android-deps.txt manifest=src/main/AndroidManifest.xml out=target/android
[ "$out/done" -nt "$list" ] && [ "$out/done" -nt "$manifest" ] && [ "$out/done" -nt "$0" ] && exit 0
rm -rf "$out" && mkdir -p "$out/gen" target/classes target/test-classes/com/android/tools
{
  echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
  echo '<groupId>local</groupId><artifactId>android-deps</artifactId><version>1</version><dependencies>'
  scope=compile
  while read -r group version artifacts; do
    [ "$group" = test ] && { scope=test; continue; }
    for a in $artifacts; do
      # androidx: AARs unless marked :jar, without their own dependencies (the list is the closure);
      # other jars with theirs, less Kotlin's older stdlib and the junit that the main pom names.
      type=jar excl="<exclusion><groupId>org.jetbrains.kotlin</groupId><artifactId>*</artifactId></exclusion>"
      excl+="<exclusion><groupId>junit</groupId><artifactId>junit</artifactId></exclusion>"
      if [[ $group == androidx.* ]]; then
        [[ $a == *:jar ]] || type=aar
        excl="<exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion>"
      fi
      echo "<dependency><groupId>$group</groupId><artifactId>${a%:jar}</artifactId><version>$version</version>"
      echo "<type>$type</type><scope>$scope</scope><exclusions>$excl</exclusions></dependency>"
    done
  done < "$list"
  echo '</dependencies></project>'
} > "$out/pom.xml"
offline=(); [ "$2" = true ] && offline=(-o)
mvn -q -B "${offline[@]}" "-Dmaven.repo.local=$1" -f "$out/pom.xml" -Dmdep.useSubDirectoryPerScope=true \
  "-DoutputDirectory=$PWD/$out/deps" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies

res=() packages=()
for scope in compile test; do
  classes=target/classes; [ $scope = test ] && classes=target/test-classes
  for f in "$out/deps/$scope"/*; do
    if [[ $f == *.jar ]]; then unzip -qq -o "$f" -d "$classes"; continue; fi
    d="$out/aar/$(basename "$f" .aar)"
    mkdir -p "$d" && unzip -qq -o "$f" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes"
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # framework-res is API 29: drop lStar, point system colours at an old one, spell ids as items.
      find "$d/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g' \
        -e 's#@android:color/system_[a-z0-9_]*#@android:color/black#g' \
        -e 's#<id name=#<item type="id" name=#g' {} +
      res+=(-S "$d/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
for classes in target/classes target/test-classes; do
  rm -rf "$classes"/module-info.class "$classes"/META-INF/versions "$classes"/META-INF/*.{MF,SF,RSA}
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$manifest" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$out/gen" -F "$out/resources.apk"
# The app keeps its own hand-written R.
rm -f "$out/gen/com/valvitec/app/R.java"
javac -J-Xmx2g -nowarn -d target/classes $(find "$out/gen" -name R.java)
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$manifest
android_resource_apk=$PWD/$out/resources.apk
android_custom_package=com.valvitec.app
PROPS
touch "$out/done"
