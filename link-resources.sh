#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of each AAR (copied to target/aars) where
# javac, kotlinc and surefire see them, and links the AARs' and the app's resources with aapt2
# into target/resources.ap_ and the R classes of the app, app.orders and every library.
set -euo pipefail
t=target
rm -rf $t/aar $t/res $t/generated-sources/r
mkdir -p $t/aar $t/res $t/classes $t/generated-sources/r
libs=() packages=app.orders
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o $t/res/$name.zip
    libs+=(-R $t/res/$name.zip)
  fi
  packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
aapt2 compile --dir src/main/res -o $t/res/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay --extra-packages "$packages" \
  "${libs[@]}" $t/res/app.zip --java $t/generated-sources/r -o $t/resources.ap_
