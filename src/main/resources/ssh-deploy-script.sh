#!/bin/sh
# Deploys and starts the agent on a POSIX SSH host. The deployer puts the variables at the top:
# forceful_deploy, cli_version_<P>, cli_url_<P>, cli_sha256_<P>, jbr_url_<P>, jbr_name_<P>, jbr_sha256_<P>
# (P: Linux_x86_64, Linux_aarch64, Darwin_x86_64, Darwin_arm64), cache_dir, cli_path, java_path,
# min_free_mb, cli_debug_port, cli_debug_suspend, run_script_name.
# It talks to the deployer through stdout lines: "~STATE: download file <url> ::: <path>" asks for an
# upload (answered on stdin by "~END DOWNLOAD FILE <url>"), "~ERROR: <text>" reports, "~EXIT-CODE: <n>"
# gives the failure (82 disk, 83 download, 84 launch, 86 java, 87 OS, 88 untar, 89 tar, 90 no agent),
# and the agent it starts prints "~RESULT: <connection details json>".

fail() {
  echo "~ERROR: $2"
  echo "~EXIT-CODE: $1"
  exit "$1"
}

case "$(uname -s)_$(uname -m)" in
  Linux_x86_64|Linux_amd64) platform=Linux_x86_64 ;;
  Linux_aarch64|Linux_arm64) platform=Linux_aarch64 ;;
  Darwin_x86_64) platform=Darwin_x86_64 ;;
  Darwin_arm64) platform=Darwin_arm64 ;;
  *) fail 87 "Unsupported OS: $(uname -s) $(uname -m)" ;;
esac
eval "cli_version=\${cli_version_$platform:-} cli_url=\${cli_url_$platform:-} cli_sha256=\${cli_sha256_$platform:-}"
eval "jbr_url=\${jbr_url_$platform:-} jbr_name=\${jbr_name_$platform:-} jbr_sha256=\${jbr_sha256_$platform:-}"

command -v tar >/dev/null 2>&1 || fail 89 "tar is not installed"
cache=${cache_dir:-$HOME/.cache/JetBrains/ToolboxAgent}
mkdir -p "$cache" || fail 82 "Cannot create $cache"
free_mb=$(df -Pk "$cache" | awk 'NR == 2 { print int($4 / 1024) }')
[ "${free_mb:-0}" -ge "${min_free_mb:-0}" ] || fail 82 "Only ${free_mb} MB free in $cache, ${min_free_mb} MB needed"

sha256() {
  if command -v sha256sum >/dev/null 2>&1; then sha256sum "$1" | cut -d ' ' -f 1; else shasum -a 256 "$1" | cut -d ' ' -f 1; fi
}

fetch() {
  echo "~STATE: download file $1 ::: $2"
  while IFS= read -r reply; do
    [ "$reply" = "~END DOWNLOAD FILE $1" ] && break
  done
  [ -f "$2" ] || fail 83 "Upload of $1 did not arrive"
  [ "$(sha256 "$2")" = "$3" ] || fail 83 "Checksum mismatch for $1"
}

unpack() {
  rm -rf "$2" && mkdir -p "$2" || fail 88 "Cannot create $2"
  tar -xzf "$1" -C "$2" || fail 88 "Cannot unpack $1"
  rm -f "$1"
  touch "$2/.complete"
}

cli_dir="$cache/$cli_version"
[ "$forceful_deploy" = "true" ] && rm -rf "$cli_dir"
if [ -z "$cli_path" ]; then
  if [ ! -f "$cli_dir/.complete" ]; then
    [ -n "$cli_url" ] || fail 90 "No agent distribution for $platform"
    fetch "$cli_url" "$cache/tbcli-$cli_version.tar.gz" "$cli_sha256"
    unpack "$cache/tbcli-$cli_version.tar.gz" "$cli_dir"
  fi
  cli_path="$cli_dir/bin/tbcli"
fi

if [ -z "$java_path" ]; then
  if [ -x "$cli_dir/jbr/bin/java" ]; then java_path="$cli_dir/jbr/bin/java"
  elif command -v java >/dev/null 2>&1; then java_path=$(command -v java)
  elif [ -n "$jbr_url" ]; then
    [ -f "$cache/$jbr_name/.complete" ] || { fetch "$jbr_url" "$cache/$jbr_name.tar.gz" "$jbr_sha256"; unpack "$cache/$jbr_name.tar.gz" "$cache/$jbr_name"; }
    java_path=$(find "$cache/$jbr_name" -path '*/bin/java' -type f | head -n 1)
  fi
fi
[ -n "$java_path" ] && "$java_path" -version >/dev/null 2>&1 || fail 86 "No Java runtime found"
export JAVA_HOME=$(dirname "$(dirname "$java_path")")

[ -x "$cli_path" ] || fail 84 "Agent launcher $cli_path is missing"
if [ -n "$cli_debug_port" ]; then
  export JAVA_TOOL_OPTIONS="-agentlib:jdwp=transport=dt_socket,server=y,suspend=${cli_debug_suspend:-n},address=$cli_debug_port"
fi
exec "$cli_path" --structured-logging agent
