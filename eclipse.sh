#!/usr/bin/env bash
# Builds the plug-in, assembles an Eclipse IDE workbench from the bundles that Maven fetched
# (target/eclipse), installs the plug-in in it and opens it.
#   ./eclipse.sh [workspace]  opens the workbench on a workspace folder (default ./workspace)
#   ./eclipse.sh test         runs the tests inside the workbench, prints "N passed, N failed"
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
cd "$here"
mode=start
[ "${1:-}" = test ] && mode=test

mvn -B -q package

eclipse=$here/target/eclipse
rm -rf "$eclipse"
mkdir -p "$eclipse/plugins" "$eclipse/configuration"

# Plain jars become bundles under the symbolic names that Eclipse's bundles require.
bsn_of() {
	case "$1" in
		batik-shared-resources-*) echo org.apache.batik.shared.resources ;;
		batik-*) echo "org.apache.batik.$(echo "$1" | sed 's/^batik-\(.*\)-[0-9.]*\.jar$/\1/')" ;;
		xmlgraphics-commons-*) echo org.apache.xmlgraphics ;;
		xml-apis-ext-*) echo org.w3c.css.sac ;;
		commonmark-ext-gfm-tables-*) echo org.commonmark-gfm-tables ;;
		commonmark-*) echo org.commonmark ;;
		commons-logging-*) echo org.apache.commons.logging ;;
		# its own manifest makes javax.servlet mandatory: wrapped again with optional imports
		commons-jxpath-*) echo org.apache.commons.jxpath ;;
	esac
}
jars=(target/bundles/*.jar target/cyvanex-1.0.0.jar)
[ $mode = test ] && jars+=(target/test-bundles/*.jar target/cyvanex-1.0.0-tests.jar)
for jar in "${jars[@]}"; do
	name=$(basename "$jar")
	case "$name" in animal-sniffer-*|org.eclipse.jdt.launching.macosx-*) continue ;; esac
	bsn=$(bsn_of "$name")
	if [ -n "$bsn" ]; then
		version=$(echo "$name" | sed 's/.*-\([0-9][0-9.]*\)\.jar$/\1/')
		printf 'Export-Package: *;version=%s\nImport-Package: *;resolution:=optional\n' "$version" > target/wrap.bnd
		java -jar target/bnd.jar wrap -f -b "$bsn" -v "$version" -p target/wrap.bnd -o "$eclipse/plugins/$name" "$jar"
	else
		cp "$jar" "$eclipse/plugins/"
	fi
done

# The framework, then every other bundle; the launcher is the java -jar below.
{
	echo "osgi.framework=file:$(ls "$eclipse"/plugins/org.eclipse.osgi-[0-9]*.jar)"
	printf 'osgi.bundles='
	for jar in "$eclipse"/plugins/*.jar; do
		case "$(basename "$jar")" in
			org.eclipse.osgi-[0-9]*|org.eclipse.equinox.launcher-*) continue ;;
			org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) start=@2:start ;;
			org.eclipse.core.runtime-*) start=@4:start ;;
			*) start= ;;
		esac
		printf 'reference:file:%s%s,' "$jar" "$start"
	done
	echo
	echo "osgi.bundles.defaultStartLevel=4"
	echo "eclipse.application=org.eclipse.ui.ide.workbench"
} > "$eclipse/configuration/config.ini"

# The product's installer leaves this marker; the plug-in takes its default folders from it.
printf '[Install]\ndir=%s\n' "$here/stubs/isobuilder" > "$HOME/isoeinstall.dat"
# The stand-in for the Windows command processor, cmd, that the build runs.
export PATH="$here/stubs/bin:$PATH"

if [ -z "${DISPLAY:-}" ]; then
	Xvfb :77 -screen 0 1280x1024x24 >/dev/null 2>&1 &
	xvfb=$!
	trap 'kill $xvfb' EXIT
	export DISPLAY=:77
	sleep 2
fi

launch=(java -jar "$(ls "$eclipse"/plugins/org.eclipse.equinox.launcher-*.jar)"
	-configuration "$eclipse/configuration" -consoleLog -nosplash)
if [ $mode = start ]; then
	workspace=$(realpath -m "${1:-workspace}")
	mkdir -p "$workspace"
	"${launch[@]}" -data "$workspace"
else
	rm -rf target/test-workspace target/test-home
	# The native file dialogs open on the current folder with their location field, where the
	# tests type a path.
	export GSETTINGS_BACKEND=keyfile XDG_CONFIG_HOME=$here/target/test-home XDG_DATA_HOME=$here/target/test-home
	mkdir -p target/test-home/glib-2.0/settings
	printf "[org/gtk/settings/file-chooser]\nlocation-mode='filename-entry'\nstartup-mode='cwd'\n" \
		> target/test-home/glib-2.0/settings/keyfile
	timeout 600 "${launch[@]}" -data target/test-workspace 2>&1 | tee target/test.log
	grep -Eq '^[0-9]+ passed, 0 failed$' target/test.log
fi
