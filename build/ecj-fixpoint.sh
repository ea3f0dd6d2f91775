#!/bin/bash
# Developer tool: finds the files that can't compile yet. Kotlin first (a .kt file with errors is dropped and kotlinc
# runs again), then ECJ over every Java file (-proceedOnError reports each file's own errors); the files with errors
# are left out and ECJ runs again, until nothing fails. Writes WORK/out.txt (paths relative to src/main/java).
#   bash build/ecj-fixpoint.sh [WORK] [BUILD_DIR]   (BUILD_DIR: a build that ran `mvn compile`, default target)
set -u
R=$(cd "$(dirname "$0")/.." && pwd)
G=${1:-/tmp/ecjfix}; A=${2:-$R/target}; mkdir -p "$G"; cd "$G"
rm -rf src; cp -a "$R/src/main/java" src
M=$HOME/.m2/repository
KC=$M/org/jetbrains/kotlin/kotlin-compiler-embeddable/1.9.24/kotlin-compiler-embeddable-1.9.24.jar:$M/org/jetbrains/kotlin/kotlin-stdlib/1.9.24/kotlin-stdlib-1.9.24.jar:$M/org/jetbrains/kotlin/kotlin-script-runtime/1.9.24/kotlin-script-runtime-1.9.24.jar:$M/org/jetbrains/kotlin/kotlin-reflect/1.6.10/kotlin-reflect-1.6.10.jar:$M/org/jetbrains/kotlin/kotlin-daemon-embeddable/1.9.24/kotlin-daemon-embeddable-1.9.24.jar:$M/org/jetbrains/intellij/deps/trove4j/1.0.20200330/trove4j-1.0.20200330.jar:$M/org/jetbrains/annotations/13.0/annotations-13.0.jar
# android-all carries its own java.* and javax.xml, which ECJ would take for the JDK's
AA=$M/org/robolectric/android-all/15-robolectric-14663667-2/android-all-15-robolectric-14663667-2.jar
[ -f aa.jar ] || { cp "$AA" aa.jar; zip -q -d aa.jar 'java/*' 'javax/*' 'org/w3c/*' 'org/xml/*' > /dev/null; }
CP="$A/aar-classes:$(sed "s|$AA|$G/aa.jar|" "$A/classpath.txt")"
find "$G/src" "$R/stubs" -name '*.kt' | sort > kts.txt
: > exj.txt; : > dropped.txt
for outer in 1 2 3 4; do
 find "$G/src" "$R/stubs" "$A/generated-sources/r" -name '*.java' | sort | comm -23 - exj.txt > alljava.txt
 for k in 1 2 3; do
  rm -rf kout
  java -cp "$KC" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 17 -language-version 1.6 -api-version 1.6 -Xnullability-annotations=@android.annotation:ignore -cp "$CP" -d kout $(cat alljava.txt) $(comm -23 kts.txt dropped.txt) > kotlinc.log 2>&1
  n=$(grep -c 'error:' kotlinc.log); echo "kotlin $outer.$k: $n errors"
  [ "$n" = 0 ] && break
  grep 'error:' kotlinc.log | cut -d: -f1 | sed "s|^src/|$G/src/|" | sort -u >> dropped.txt; sort -u dropped.txt -o dropped.txt
 done
 changed=0
 for i in $(seq 1 15); do
  find "$G/src" "$R/stubs" "$A/generated-sources/r" -name '*.java' | sort | comm -23 - exj.txt > alljava.txt
  rm -rf ecjout
  java -jar $M/org/eclipse/jdt/ecj/3.33.0/ecj-3.33.0.jar -17 -nowarn -proceedOnError -proc:none -d ecjout -cp "$CP:kout" @alljava.txt > ecj.log 2>&1
  grep -E '^[0-9]+\. ERROR in' ecj.log | sed -E 's/^[0-9]+\. ERROR in ([^ ]+).*/\1/' | sort -u > new.txt
  n=$(wc -l < new.txt); echo "ecj $outer.$i: $n files"
  [ "$n" = 0 ] && break
  changed=1
  cat new.txt >> exj.txt; sort -u exj.txt -o exj.txt
 done
 [ $changed = 0 ] && break
done
cat exj.txt dropped.txt | grep "^$G/src/" | sed "s|^$G/src/||" | sort > out.txt
wc -l < out.txt
