// Runs inside Maven (gmavenplus-plugin:execute, phase generate-sources).
// 1. Unpacks every resolved AAR dependency to target/aar/<g>-<a>-<v>/ and swaps the artifact's
//    file to its classes.jar (marked as a classpath jar), so kotlinc/javac/surefire see its classes.
// 2. Runs Debian's aapt (v1) over src/main/res + the AARs' res to generate R.java for the app
//    package and every AAR package that has an R.txt, and the resource apk target/resources.ap_.
// 3. Writes com/android/tools/test_config.properties for Robolectric's binary-resources mode.
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def props = project.properties
def basedir = project.basedir
def target = new File(project.build.directory)
def aarRoot = new File(target, 'aar')
def genDir = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
def manifest = new File(basedir, 'src/main/AndroidManifest.xml')
def appRes = new File(basedir, 'src/main/res')
def appAssets = new File(basedir, 'src/main/assets')
def frameworkRes = props['framework.res'] ?: '/usr/share/android-framework-res/framework-res.apk'
def appPackage = props['app.package']

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.setAddedToClasspath(true)
jarHandler.setExtension('jar')
jarHandler.setLanguage('java')

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            def out = new File(dest, e.name)
            if (!out.canonicalPath.startsWith(dest.canonicalPath)) throw new IllegalStateException("bad entry ${e.name}")
            if (e.directory) { out.mkdirs() } else {
                out.parentFile.mkdirs()
                zf.getInputStream(e).withCloseable { ins -> out.withOutputStream { os -> os << ins } }
            }
        }
    }
}

// AAR resources are written for aapt2; rewrite the two aapt2-only forms that aapt v1 rejects.
def sanitizeForAaptV1 = { File res ->
    if (!res.isDirectory()) return
    // aapt2 accepts forward references @id/x before the @+id/x; aapt v1 does not: make them @+id/x
    res.listFiles().findAll { it.isDirectory() && !it.name.startsWith('values') }.each { d ->
        d.listFiles().findAll { it.name.endsWith('.xml') }.each { f ->
            def t = f.getText('UTF-8')
            def u = t.replace('"@id/', '"@+id/')
            if (u != t) f.setText(u, 'UTF-8')
        }
    }
    res.listFiles().findAll { it.isDirectory() && it.name.startsWith('values') }.each { vd ->
        vd.listFiles().findAll { it.name.endsWith('.xml') }.each { f ->
            def t = f.getText('UTF-8')
            def u = t
            // <id name="x"/>  ->  <item type="id" name="x"/>
            u = u.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            u = u.replaceAll(/<id\s+name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
            // format= on a framework attr inside <declare-styleable> ("already been defined" in aapt v1)
            u = u.replaceAll(/<attr\s+format="[^"]*"\s+name="(android:[^"]+)"/, '<attr name="$1"')
            u = u.replaceAll(/<attr\s+name="(android:[^"]+)"\s+format="[^"]*"/, '<attr name="$1"')
            if (u != t) f.setText(u, 'UTF-8')
        }
    }
}

def resDirs = []
def packages = new LinkedHashSet<String>()
// the project's second R package (the SDK's com.jalvalia.sdk.R), same resources
(props['extra.packages'] ?: '').split(':').findAll { it }.each { packages << it }
def inputs = [manifest]
project.artifacts.each { a ->
    if (a.type != 'aar') return
    File aar = a.file
    File dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
    File stamp = new File(dir, '.unpacked')
    if (!stamp.exists() || stamp.lastModified() < aar.lastModified()) {
        dir.deleteDir(); dir.mkdirs()
        unzip(aar, dir)
        sanitizeForAaptV1(new File(dir, 'res'))
        stamp.text = aar.path
    }
    File classes = new File(dir, 'classes.jar')
    if (!classes.exists()) {            // resource-only AAR: give it an empty jar
        new java.util.zip.ZipOutputStream(new FileOutputStream(classes)).close()
    }
    a.setFile(classes)
    a.setArtifactHandler(jarHandler)
    if (a.scope == 'test') return       // test-only AARs (androidx.test:monitor ...) give no resources
    File res = new File(dir, 'res')
    if (res.isDirectory() && res.list().length > 0) { resDirs << res; inputs << stamp }
    File rtxt = new File(dir, 'R.txt')
    File man = new File(dir, 'AndroidManifest.xml')
    if (rtxt.exists() && rtxt.length() > 0 && man.exists()) {
        def m = (man.text =~ /package\s*=\s*"([^"]+)"/)
        if (m.find() && m.group(1) != appPackage) packages << m.group(1)
    }
}

// aapt only when an input changed
long latest = 0
def walk
walk = { File f -> if (f.isDirectory()) f.listFiles().each { walk(it) } else latest = Math.max(latest, f.lastModified()) }
walk(manifest); if (appRes.exists()) walk(appRes); if (appAssets.exists()) walk(appAssets)
inputs.each { walk(it) }
if (!apk.exists() || apk.lastModified() < latest || !genDir.exists()) {
    genDir.deleteDir(); genDir.mkdirs()
    def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
               '-M', manifest.path, '-I', frameworkRes, '-J', genDir.path, '-F', apk.path]
    if (appRes.exists()) cmd += ['-S', appRes.path]
    resDirs.each { cmd += ['-S', it.path] }
    if (appAssets.exists()) cmd += ['-A', appAssets.path]
    if (packages) cmd += ['--extra-packages', packages.join(':')]
    log.info("aapt: ${resDirs.size()} AAR res dirs, extra packages: ${packages.join(', ')}")
    def proc = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def output = proc.inputStream.text
    int rc = proc.waitFor()
    if (output.trim()) log.info(output.trim())
    if (rc != 0) throw new IllegalStateException("aapt failed (exit ${rc})")
} else {
    log.info('aapt: up to date')
}

// Robolectric "build system API" config, read from the test class path
def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=${appPackage}
"""
