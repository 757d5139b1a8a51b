#!/usr/bin/env bash
# Stand-in data: assembles a SITE_DIR for stubs/DownloadServer.java from what it makes itself. None
# of it is the real client, game cache or Java runtime:
# - client.jar holding the stand-in client (stubs/client), and client.sha256;
# - a small random game cache as cache.zip, and cache_version.txt describing it;
# - java17-linux-<arch>.tar.gz, one top folder with a release file and a bin/java that runs this
#   machine's own Java 17, and its .sha256.txt.
# Usage: bash stubs/make-site.sh SITE_DIR   (run with the machine's Java 17 on PATH)
set -euo pipefail
java_home=$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')
if ! grep -q '^JAVA_VERSION="17' "$java_home/release"; then
    echo "make-site.sh: the java on PATH ($java_home) is not Java 17" >&2
    exit 1
fi
[ "$(uname -s)" = Linux ] || { echo "make-site.sh: only Linux is supported" >&2; exit 1; }
case "$(uname -m)" in x86_64|amd64) arch=x64 ;; aarch64|arm64) arch=aarch64 ;; *) echo "make-site.sh: unsupported architecture" >&2; exit 1 ;; esac
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
site=$(cd "$1" && pwd)
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
sha() { sha256sum "$1" | cut -d' ' -f1; }

javac -d "$work/classes" "$here/client/lanvitix/live/LanvitixLauncher.java"
jar cf "$site/client.jar" -C "$work/classes" .
sha "$site/client.jar" > "$site/client.sha256"

# The cache: LIVE with the data file and two indexes, and one support file under cache/.
live="$work/cache/jagexcache/oldschool/LIVE"
mkdir -p "$live" "$work/cache/cache"
head -c 65536 /dev/urandom > "$live/main_file_cache.dat2"
head -c 4096 /dev/urandom > "$live/main_file_cache.idx255"
head -c 2048 /dev/urandom > "$live/main_file_cache.idx2"
head -c 512 /dev/urandom > "$work/cache/cache/support.dat"
rm -f "$site/cache.zip"
jar cfM "$site/cache.zip" -C "$work/cache" .
{
    echo "dat2=$(stat -c %s "$live/main_file_cache.dat2")"
    echo "idx255=$(stat -c %s "$live/main_file_cache.idx255")"
    echo "dat2sha256=$(sha "$live/main_file_cache.dat2")"
    echo "idx255sha256=$(sha "$live/main_file_cache.idx255")"
    echo "idx2sha256=$(sha "$live/main_file_cache.idx2")"
} > "$site/cache_version.txt"

# The runtime: its java hands every call to this machine's Java 17.
home="$work/runtime/jdk-17-stand-in"
mkdir -p "$home/bin"
cp "$java_home/release" "$home/release"
printf '#!/bin/sh\n# Stand-in runtime: runs this machine'"'"'s own Java 17.\nexec "%s/bin/java" "$@"\n' "$java_home" > "$home/bin/java"
chmod +x "$home/bin/java"
archive="java17-linux-$arch.tar.gz"
tar -czf "$site/$archive" -C "$work/runtime" jdk-17-stand-in
echo "$(sha "$site/$archive")  $archive" > "$site/$archive.sha256.txt"
echo "make-site.sh: site assembled in $site"
ls -l "$site"
