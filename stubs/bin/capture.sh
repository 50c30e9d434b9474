#!/usr/bin/env bash
# Stand-in for the device's log capture script (LogCaptureService.saveLogsOnUSB runs
# `<script> <outdir>/ <outdir>/smartlogs <model> <mode>`, waits for it, reads the first line it prints
# and its exit code, then renames the newest "logs*" file in <outdir>).
# It gathers what this machine has into <capturedir> (the arguments, date, uname, disk usage and the
# logcat buffer through `logcat -d`, or $LOGCAT_BUFFER / /tmp/logcat.buffer when no logcat is on PATH),
# keeping anything already there, zips <capturedir> as <outdir>/logs-<time>.zip (with zip, else
# python3's zipfile, else the JDK's jar), prints one line and exits 0; 1 when it could not make the zip.
# Nothing else goes to stdout: the caller waits for the script before reading it.
set -u

if [ $# -lt 2 ]; then
    echo "usage: capture.sh <outdir>/ <capturedir> [model] [mode]"
    exit 2
fi
outdir="${1%/}"
capdir="${2%/}"
model="${3:-}"
mode="${4:-}"

if ! mkdir -p "$outdir" "$capdir" 2>/dev/null; then
    echo "Log capture failed: cannot make $capdir"
    exit 1
fi

{
    echo "outdir: $1"
    echo "capturedir: $2"
    echo "model: $model"
    echo "mode: $mode"
} > "$capdir/capture-args.txt"
date '+%Y-%m-%d %H:%M:%S %Z' > "$capdir/date.txt" 2>&1
uname -a > "$capdir/uname.txt" 2>&1
df -h "$outdir" > "$capdir/df.txt" 2>&1
if command -v logcat >/dev/null 2>&1; then
    logcat -d > "$capdir/logcat.txt" 2>&1
elif [ -f "${LOGCAT_BUFFER:-/tmp/logcat.buffer}" ]; then
    cp "${LOGCAT_BUFFER:-/tmp/logcat.buffer}" "$capdir/logcat.txt"
fi

zipfile="$outdir/logs-$(date +%Y%m%d-%H%M%S).zip"
parent="$(dirname "$capdir")"
name="$(basename "$capdir")"
rm -f "$zipfile"
if command -v zip >/dev/null 2>&1; then
    (cd "$parent" && zip -q -r "$(realpath "$zipfile")" "$name") >/dev/null 2>&1
elif command -v python3 >/dev/null 2>&1; then
    (cd "$parent" && python3 -m zipfile -c "$(realpath "$zipfile")" "$name") >/dev/null 2>&1
elif command -v jar >/dev/null 2>&1; then
    jar cfM "$zipfile" -C "$parent" "$name" >/dev/null 2>&1
fi

if [ ! -s "$zipfile" ]; then
    echo "Log capture failed: could not write $zipfile"
    exit 1
fi
echo "Logs saved to $zipfile"
exit 0
