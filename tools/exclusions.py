#!/usr/bin/env python3
"""Rewrites excluded-sources.txt: the files of src/main/java that fail to compile, and those that
then fail because they name one of them. Runs `mvn compile` until the build passes.
Lines after a '# kept out for good' marker are kept as they are."""
import re, subprocess

LIST = "excluded-sources.txt"
MARK = "# kept out for good"
text = open(LIST).read() if __import__("os").path.exists(LIST) else ""
keep = text[text.index(MARK):] if MARK in text else MARK + "\n"
forever = {l.strip() for l in keep.splitlines()[1:] if l.strip() and not l.startswith("#")}

def failing(args):
    out = subprocess.run(["mvn", "-q", "-B", "compile"] + args, capture_output=True, text=True).stdout
    files = set(re.findall(r"main-src/(\S+?\.kt):\d+:\d+", out)) | set(re.findall(r"main-src/(\S+?\.java):\[\d+", out))
    if not files and "BUILD FAILURE" in out or ("[ERROR]" in out and not files):
        print(out[-3000:])
        raise SystemExit("build failed outside the sources")
    return files

def write(files):
    body = "".join(f"{f}\n" for f in sorted(files - forever))
    open(LIST, "w").write("# Files of src/main/java left out of the build until they compile (see README).\n"
                          "# Made by tools/exclusions.py.\n" + body + keep)

out = set(forever)
write(out)
out |= failing(["-Dall=true"])
while True:
    write(out)
    new = failing([])
    print(f"{len(out)} out, {len(new)} more fail")
    if not new:
        break
    out |= new
