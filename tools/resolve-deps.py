#!/usr/bin/env python3
"""Computes the flat, pinned dependency list of pom.xml from the direct dependencies below.

Maven can't resolve AndroidX transitively (hard version ranges, AAR deps named without a type),
so this walks the poms itself, as Gradle would: the highest version of each artifact wins, each
artifact's type comes from its own pom's <packaging>, and a Kotlin-multiplatform root that only
points at its -android/-jvm variant is replaced by that variant. Poms are fetched by Maven.
Prints the <dependency> block to paste into pom.xml between the DEPS markers.
Usage: python3 tools/resolve-deps.py > /tmp/deps.xml
"""
import os, re, subprocess, sys, tempfile
import xml.etree.ElementTree as ET

DIRECT = """
androidx.appcompat:appcompat:1.7.1
androidx.core:core-ktx:1.16.0
androidx.recyclerview:recyclerview:1.4.0
androidx.cardview:cardview:1.0.0
androidx.viewpager2:viewpager2:1.1.0
androidx.lifecycle:lifecycle-runtime-ktx:2.9.2
androidx.activity:activity-compose:1.10.1
androidx.compose.runtime:runtime:1.8.2
androidx.compose.ui:ui:1.8.2
androidx.compose.foundation:foundation:1.8.2
androidx.compose.animation:animation:1.8.2
androidx.compose.material3:material3:1.3.2
com.google.android.material:material:1.12.0
com.github.bumptech.glide:glide:4.16.0
com.google.code.gson:gson:2.11.0
com.squareup.retrofit2:retrofit:2.11.0
com.squareup.retrofit2:converter-gson:2.11.0
com.squareup.okhttp3:okhttp:4.12.0
org.jetbrains.kotlinx:kotlinx-coroutines-android:1.10.2
com.tencent.mm.opensdk:wechat-sdk-android:6.8.34
com.alipay.sdk:alipaysdk-android:15.8.40
org.jetbrains.kotlin:kotlin-stdlib:2.2.20
""".split()
# Provided by android-all, or build-time only.
SKIP = re.compile(r"^(org\.jetbrains\.kotlin:kotlin-stdlib-(common|jdk7|jdk8)|.*-lint|androidx\.annotation:annotation-experimental-lint)$")

M2 = os.path.expanduser("~/.m2/repository")
NS = "{http://maven.apache.org/POM/4.0.0}"

def pom_path(g, a, v):
    return f"{M2}/{g.replace('.', '/')}/{a}/{v}/{a}-{v}.pom"

def fetch(gavs):
    gavs = [x for x in gavs if not os.path.exists(pom_path(*x))]
    if not gavs:
        return
    deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                   f"<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                   f"</exclusion></exclusions></dependency>" for g, a, v in gavs)
    with tempfile.TemporaryDirectory() as d:
        open(f"{d}/pom.xml", "w").write(
            "<project xmlns='http://maven.apache.org/POM/4.0.0'><modelVersion>4.0.0</modelVersion>"
            f"<groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>{deps}</dependencies></project>")
        subprocess.run(["mvn", "-q", "-B", "-f", f"{d}/pom.xml", "dependency:resolve"], stdout=sys.stderr)

def text(e, tag):
    x = e.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None

def load(g, a, v, seen=None):
    """Returns (packaging, props, managed, deps) of a pom with its parents folded in."""
    path = pom_path(g, a, v)
    if not os.path.exists(path):
        fetch([(g, a, v)])
    if not os.path.exists(path):
        print(f"no pom: {g}:{a}:{v}", file=sys.stderr)
        return "pom", {}, {}, []
    root = ET.parse(path).getroot()
    props, managed = {}, {}
    par = root.find(NS + "parent")
    if par is not None:
        pg, pa, pv = text(par, "groupId"), text(par, "artifactId"), text(par, "version")
        _, props, managed, _ = load(pg, pa, pv)
        props, managed = dict(props), dict(managed)
    props.update({"project.version": v, "project.groupId": g, "pom.version": v})
    pe = root.find(NS + "properties")
    if pe is not None:
        for c in pe:
            props[c.tag.replace(NS, "")] = (c.text or "").strip()
    def sub(s):
        for _ in range(5):
            s = re.sub(r"\$\{([^}]+)\}", lambda m: props.get(m.group(1), m.group(0)), s or "")
        return s
    dm = root.find(f"{NS}dependencyManagement/{NS}dependencies")
    if dm is not None:
        for d in dm:
            if text(d, "scope") != "import":
                managed[(sub(text(d, "groupId")), sub(text(d, "artifactId")))] = sub(text(d, "version"))
    deps = []
    de = root.find(NS + "dependencies")
    if de is not None:
        for d in de:
            if text(d, "optional") == "true" or text(d, "scope") in ("test", "provided", "system"):
                continue
            dg, da = sub(text(d, "groupId")), sub(text(d, "artifactId"))
            dv = sub(text(d, "version")) or managed.get((dg, da))
            deps.append((dg, da, dv))
    return text(root, "packaging") or "jar", props, managed, deps

def vkey(v):
    return [int(p) if p.isdigit() else p for p in re.split(r"[.\-]", v)]

def newer(a, b):
    try:
        return vkey(a) > vkey(b)
    except TypeError:
        return a > b

def plain(v):
    m = re.match(r"^[\[(]([^,\])]*)", v or "")
    v = (m.group(1) if m else v or "").strip()
    return None if v in ("", "unspecified") or "$" in v else v

# Groups whose artifacts Gradle keeps at one version (their Gradle metadata holds constraints).
ALIGNED = re.compile(r"^androidx\.(lifecycle|savedstate|emoji2|activity|compose\.(ui|runtime|foundation|animation))$")

chosen, kinds, order = {}, {}, []
queue = [tuple(x.split(":")) for x in DIRECT]
while True:
  while queue:
      fetch([(g, a, plain(v)) for g, a, v in queue if plain(v)])
      nxt = []
      for g, a, v in queue:
          v = plain(v)
          key = f"{g}:{a}"
          if not v or SKIP.match(key) or (key in chosen and not newer(v, chosen[key])):
              continue
          chosen[key] = v
          if key not in order:
              order.append(key)
          packaging, _, _, deps = load(g, a, v)
          kinds[key] = packaging
          for dg, da, dv in deps:
              if dg == g and da in (a + "-android", a + "-jvm"):
                  kinds[key] = "redirect"
              nxt.append((dg, da, dv))
      queue = nxt

  top = {}
  for key, v in chosen.items():
      g = key.split(":")[0]
      if ALIGNED.match(g) and (g not in top or newer(v, top[g])):
          top[g] = v
  queue = [(*key.split(":"), top[key.split(":")[0]]) for key, v in chosen.items()
           if key.split(":")[0] in top and newer(top[key.split(":")[0]], v)]
  if not queue:
      break

for key in sorted(order):
    if kinds[key] == "redirect" or kinds[key] == "pom":
        continue
    g, a = key.split(":")
    t = "" if kinds[key] in ("jar", "bundle") else f"<type>{kinds[key]}</type>"
    print(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{chosen[key]}</version>{t}"
          f"<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
