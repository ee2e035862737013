// Runs in Maven's initialize phase (gmavenplus), before anything compiles:
// 1. unpacks each AAR dependency and puts its classes.jar on the class path;
// 2. runs Debian's aapt1 over src/main/res and the AARs' resources (copies made readable to aapt1),
//    pinning the app's resources to the ids of src/main/java/com/valtanex/app/R.java, which stays
//    the app's R class; the libraries' R classes go to target/generated-sources/r;
// 3. writes Robolectric's test_config.properties (manifest, resource apk, package);
// 4. lays out target/main-src: every file of src/main/java but those named in excluded-sources.txt
//    (all of them with -Dall=true).
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

def base = project.basedir
def target = new File(project.build.directory)
def prop = { String k -> session.userProperties.getProperty(k) ?: project.properties.getProperty(k) }
boolean all = prop('all') == 'true'
def frameworkRes = prop('framework.res')

// ---- 1. AARs ----
def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { ZipEntry e ->
            def f = new File(dir, e.name)
            if (!f.canonicalPath.startsWith(dir.canonicalPath)) return
            if (e.directory) { f.mkdirs(); return }
            f.parentFile.mkdirs()
            z.getInputStream(e).withCloseable { f.bytes = it.bytes }
        }
    }
}
def mergeJars = { File out, List<File> jars ->
    def tmp = new File(out.path + '.tmp')
    def seen = [] as Set
    new ZipOutputStream(new FileOutputStream(tmp)).withCloseable { zos ->
        jars.findAll { it.exists() }.each { j ->
            new ZipFile(j).withCloseable { z ->
                z.entries().each { ZipEntry e ->
                    if (e.directory || e.name.equalsIgnoreCase('META-INF/MANIFEST.MF') || !seen.add(e.name)) return
                    zos.putNextEntry(new ZipEntry(e.name))
                    z.getInputStream(e).withCloseable { zos << it }
                    zos.closeEntry()
                }
            }
        }
    }
    out.delete()
    tmp.renameTo(out)
}

def libraries = []   // [package, res dir]
def aarRoot = new File(target, 'aars')
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(aarRoot, "${a.groupId}_${a.artifactId}_${a.version}")
    def jar = new File(dir, 'classes.jar')
    def stamp = new File(dir, '.unpacked')
    if (!stamp.exists()) {
        dir.deleteDir()
        dir.mkdirs()
        unzip(a.file, dir)
        def extra = (new File(dir, 'libs').listFiles() ?: []).findAll { it.name.endsWith('.jar') }
        mergeJars(jar, [jar] + extra)
        stamp.text = ''
    }
    a.file = jar
    def handler = new DefaultArtifactHandler('aar')
    handler.addedToClasspath = true
    handler.language = 'java'
    handler.extension = 'jar'
    a.artifactHandler = handler
    def manifest = new File(dir, 'AndroidManifest.xml')
    def res = new File(dir, 'res')
    if (manifest.exists() && res.isDirectory() && res.list().length > 0) {
        def pkg = (manifest.text =~ /package\s*=\s*"([^"]+)"/)[0][1]
        libraries << [pkg, res, dir.name]
    }
}

// android-all holds the platform's hidden methods too; the SDK's android.jar does not. The app's own
// private getUserId() clashes with the hidden Context.getUserId(), so compile against a copy without it.
def androidAll = project.artifacts.find { it.groupId == 'org.robolectric' && it.artifactId == 'android-all' }
if (androidAll) {
    def patched = new File(target, "android-all-compile-${androidAll.version}.jar")
    if (!patched.exists()) {
        def tmp = new File(patched.path + '.tmp')
        Files.copy(androidAll.file.toPath(), tmp.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
        java.nio.file.FileSystems.newFileSystem(tmp.toPath(), [:]).withCloseable { fs ->
            ['android/content/Context.class', 'android/content/ContextWrapper.class'].each { name ->
                def p = fs.getPath(name)
                def reader = new org.objectweb.asm.ClassReader(Files.readAllBytes(p))
                def writer = new org.objectweb.asm.ClassWriter(0)
                reader.accept(new org.objectweb.asm.ClassVisitor(org.objectweb.asm.Opcodes.ASM9, writer) {
                    org.objectweb.asm.MethodVisitor visitMethod(int acc, String n, String d, String sig, String[] ex) {
                        (n == 'getUserId' && d == '()I') ? null : super.visitMethod(acc, n, d, sig, ex)
                    }
                }, 0)
                Files.write(p, writer.toByteArray())
            }
        }
        tmp.renameTo(patched)
    }
    androidAll.file = patched
}

// ---- 2. resources ----
// aapt1 predates some of what the AARs hold: rewrite copies, never the jars.
def fixLibraryRes = { File src, File dst ->
    def macros = [:]
    src.eachFileRecurse { f ->
        if (f.name.endsWith('.xml')) {
            (f.text =~ /<macro name="([^"]+)">([^<]*)<\/macro>/).each { m -> macros[m[1]] = m[2].trim() }
        }
    }
    // aapt1 wants an id declared before a layout names it with @id/
    def ids = [] as Set
    src.eachFileRecurse { f ->
        if (f.name.endsWith('.xml')) (f.text =~ /@\+?id\/([\w.]+)/).each { m -> ids << m[1] }
    }
    src.eachFileRecurse { f ->
        if (f.parentFile.name.startsWith('values') && f.name.endsWith('.xml')) {
            (f.text =~ /<(?:item|id)\b[^>]*?name="([^"]+)"[^>]*>/).each { m -> if (m[0].contains('type="id"') || m[0].startsWith('<id')) ids.remove(m[1]) }
        }
    }
    new File(dst, 'values').mkdirs()
    new File(dst, 'values/zz_declared_ids.xml').text = '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
        ids.sort().collect { "    <item type=\"id\" name=\"$it\"/>\n" }.join('') + '</resources>\n'
    src.eachDir { d ->
        def v = (d.name =~ /-v(\d+)/)
        if (v.find() && (v.group(1) as int) >= 30) return
        def out = new File(dst, d.name)
        out.mkdirs()
        d.eachFile { f ->
            def o = new File(out, f.name)
            if (!f.name.endsWith('.xml')) { o.bytes = f.bytes; return }
            def t = f.text
            t = t.replaceAll(/<macro name="[^"]+">[^<]*<\/macro>/, '')
            macros.each { k, val -> t = t.replace("@macro/$k", val) }
            t = t.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            t = t.replaceAll(/<id name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
            t = t.replaceAll(/<dimen name="([^"]+)">([0-9.]+%)<\/dimen>/, '<item type="dimen" name="$1" format="fraction">$2</item>')
            t = t.replace('<attr name="android:lStar"/>', '<attr name="lStarCompat" format="float"/>')
            // a framework attribute may be named in a styleable, not declared again with a format
            t = t.replaceAll(/<attr format="[^"]*" name="(android:[^"]+)"\s*\/>/, '<attr name="$1"/>')
            t = t.replaceAll(/<attr name="(android:[^"]+)" format="[^"]*"\s*\/>/, '<attr name="$1"/>')
            // one declaration per attribute inside each declare-styleable
            t = t.replaceAll(/(?s)<declare-styleable[^>]*>.*?<\/declare-styleable>/) { String block ->
                def names = [] as Set
                block.replaceAll(/<attr name="([^"]+)"[^>]*?(\/>|>.*?<\/attr>)/) { all2, n, rest -> names.add(n) ? all2 : '' }
            }
            o.text = t
        }
    }
}

// The app's res, plus values/public.xml (R.java's id for each resource res/ defines) and
// values/ids.xml (each id of R.java that a layout gives with @+id).
def rJava = new File(base, 'src/main/java/com/valtanex/app/R.java').text
def rIds = [:]   // "type/name" -> id
def type = null
rJava.eachLine { l ->
    def c = (l =~ /static final class (\w+)/)
    if (c.find()) type = c.group(1)
    def f = (l =~ /public static int (\w+) = (\d+);/)
    if (f.find() && type) rIds["$type/${f.group(1)}"] = f.group(2) as long
}
def appRes = new File(target, 'app-res')
appRes.deleteDir()
def srcRes = new File(base, 'src/main/res')
def defined = [] as Set
def layoutIds = [] as Set
if (srcRes.isDirectory()) {
    srcRes.eachFileRecurse { f ->
        if (f.isDirectory()) return
        def rel = srcRes.toPath().relativize(f.toPath()).toString()
        def o = new File(appRes, rel)
        o.parentFile.mkdirs()
        o.bytes = f.bytes
        def dirType = f.parentFile.name.split('-')[0]
        def name = f.name.replaceAll(/\..*$/, '')
        if (dirType == 'values') {
            def t = f.text
            (t =~ /<(string|color|dimen|style|array|string-array|integer-array|bool|integer|item type="(\w+)")\s+name="([^"]+)"/).each { m ->
                def kind = m[2] ?: m[1]
                if (kind.endsWith('-array')) kind = 'array'
                defined << "$kind/${m[3]}".toString()
            }
        } else {
            defined << "$dirType/$name".toString()
            if (f.name.endsWith('.xml')) (f.text =~ /@\+id\/(\w+)/).each { m -> layoutIds << m[1] }
        }
    }
}
def valuesDir = new File(appRes, 'values')
valuesDir.mkdirs()
new File(valuesDir, 'zz_generated_ids.xml').text = '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
    layoutIds.findAll { rIds.containsKey("id/$it".toString()) && !defined.contains("id/$it".toString()) }.sort()
        .collect { "    <item type=\"id\" name=\"$it\"/>\n" }.join('') + '</resources>\n'
layoutIds.each { defined << "id/$it".toString() }
new File(valuesDir, 'zz_generated_public.xml').text = '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' +
    defined.findAll { rIds.containsKey(it.replace('.', '_')) && !it.startsWith('anim/') }.sort().collect {
        def (t, n) = it.split('/', 2)
        "    <public type=\"$t\" name=\"$n\" id=\"0x${Long.toHexString(rIds[it.replace('.', '_')])}\"/>\n"
    }.join('') + '</resources>\n'

def libRes = new File(target, 'aar-res')
libRes.deleteDir()
def resArgs = ['-S', appRes.path]
libraries.each { pkg, res, name ->
    def dst = new File(libRes, name)
    fixLibraryRes(res, dst)
    resArgs += ['-S', dst.path]
}
def genR = new File(target, 'generated-sources/r')
genR.deleteDir()
genR.mkdirs()
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '--non-constant-id',
           '-M', manifest.path] + resArgs + ['-I', frameworkRes, '-F', apk.path, '-m', '-J', genR.path]
def extra = libraries.collect { it[0] }.unique().findAll { it != 'com.valtanex.app' }
if (extra) cmd += ['--extra-packages', extra.join(':')]
def proc = cmd.execute()
def err = new StringBuilder()
proc.consumeProcessOutput(new StringBuilder(), err)
if (proc.waitFor() != 0) {
    throw new org.apache.maven.plugin.MojoExecutionException("aapt failed:\n" + err)
}
new File(genR, 'com/valtanex/app/R.java').delete()
genR.eachFileRecurse { f ->
    if (f.name == 'R.java') f.text = f.text.replace('ColorStateListItem_lStarCompat', 'ColorStateListItem_android_lStar')
}

// ---- 3. Robolectric ----
def cfg = new File(target, 'test-classes/com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = "android_merged_manifest=${manifest.absolutePath}\n" +
    "android_resource_apk=${apk.absolutePath}\n" +
    "android_custom_package=com.valtanex.app\n"

// ---- 4. sources ----
def srcMain = new File(base, 'src/main/java')
def excluded = [] as Set
def list = new File(base, 'excluded-sources.txt')
if (!all && list.exists()) {
    list.eachLine { l -> l = l.replaceAll(/#.*/, '').trim(); if (l) excluded << l }
}
def mainSrc = new File(target, 'main-src')
mainSrc.deleteDir()
srcMain.eachFileRecurse { f ->
    if (f.isDirectory()) return
    def rel = srcMain.toPath().relativize(f.toPath()).toString()
    if (excluded.contains(rel)) return
    def link = new File(mainSrc, rel)
    link.parentFile.mkdirs()
    Files.createSymbolicLink(link.toPath(), f.toPath().toAbsolutePath())
}
project.compileSourceRoots.clear()
project.compileSourceRoots.add(mainSrc.path)
project.compileSourceRoots.add(genR.path)
log.info("android-prepare: ${libraries.size()} resource libraries, ${excluded.size()} sources left out" + (all ? ' (all compiled)' : ''))
