#!/bin/bash
# Builds PowerScript Junkie, lays out an Eclipse IDE workbench from Maven Central with the plug-in
# installed and stubs/ first on the PATH, and starts it (under Xvfb when no DISPLAY is set).
# "bash run.sh test" runs the plug-in's tests inside that workbench instead.
set -e
cd "$(dirname "$0")"
top=$PWD
export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1) PATH="$PWD/stubs:$PATH"
if [ -z "$DISPLAY" ]; then
	Xvfb :99 -screen 0 1280x1024x24 >/dev/null 2>&1 &
	export DISPLAY=:99
fi

rm -rf target/plugins target/test-workspace
mvn -B -q dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=target/plugins
cd target/plugins
rm animal-sniffer-annotations-*.jar batik-shared-resources-*.jar

# batik and xml-apis-ext carry no OSGi manifest: give them one
for j in batik-*.jar xmlgraphics-commons-*.jar xml-apis-ext-*.jar; do
	n=${j%-*} v=${j##*-}
	v=${v%.jar} sym=org.apache.${n//-/.}
	[ "$n" = xml-apis-ext ] && sym=org.w3c.css.sac
	pkgs=$("$JAVA_HOME/bin/jar" tf "$j" | grep '/[^/]*\.class$' | sed 's|/[^/]*$||' | sort -u | tr / . | sed "s/\$/;version=$v/" | paste -sd,)
	printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\nExport-Package: %s\nDynamicImport-Package: *\n' "$sym" "$v" "$pkgs" |
		awk '{ print substr($0, 1, 70); for (i = 71; i <= length($0); i += 69) print " " substr($0, i, 69) }' > ../manifest.mf
	"$JAVA_HOME/bin/jar" --update --file "$j" --manifest ../manifest.mf
done

bundles=
for j in *.jar; do
	case $j in
	org.eclipse.osgi-*) continue ;;
	org.apache.felix.scr-*|org.eclipse.equinox.event-*|org.apache.aries.spifly.*|org.eclipse.equinox.common-*) j=$j@2:start ;;
	org.eclipse.core.runtime-*) j=$j@start ;;
	esac
	bundles=$bundles,reference:file:$PWD/$j
done
cd "$top"

# config DIR PLUGIN...: the workbench's config.ini, with the plug-in's bundles after Eclipse's
config() {
	mkdir -p "$1"
	printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\nosgi.clean=true\n' "${bundles#,}$2" > "$1/config.ini"
}

if [ "$1" = test ]; then
	config target/test-config ",reference:file:$top/target/classes/,reference:file:$top/target/test-classes/"
	exec mvn -B test
fi
config target/config ",reference:file:$top/target/org.dorrator.powerscriptjunkie.jar"
mvn -B -q package -DskipTests
exec "$JAVA_HOME/bin/java" -jar target/plugins/org.eclipse.osgi-*.jar -configuration target/config -data workspace \
	-application org.eclipse.ui.ide.workbench -consoleLog
