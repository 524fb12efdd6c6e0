// Runs in Maven's initialize phase (gmavenplus). Maven resolves AARs but never puts them on a class
// path: this takes each AAR's classes.jar (merged with its libs/*.jar) as the artifact's file, then
// builds the resource apk that Robolectric reads (app res + the AARs' res) with Debian's aapt, and
// the R classes of the libraries' packages, so that their ids match the packaged resources.
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def jarDir = new File(target, 'aar-classes'); jarDir.mkdirs()
def resRoot = new File(target, 'aar-res')
def genDir = new File(target, 'generated-sources/aapt')
def handler = new DefaultArtifactHandler('aar')
handler.addedToClasspath = true
handler.extension = 'aar'
handler.language = 'java'

// Libraries whose resources no job shows (appcompat: only pre-28 biometric dialogs use it).
def skipAars = ['appcompat', 'appcompat-resources']

def packages = []
def resDirs = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def aar = a.file
    if (!aar.name.endsWith('.aar')) return
    def name = "${a.groupId}_${a.artifactId}-${a.version}"
    def jar = new File(jarDir, name + '.jar')
    def zip = new ZipFile(aar)
    if (!jar.exists() || jar.lastModified() < aar.lastModified()) {
        def seen = [] as Set
        jar.withOutputStream { os ->
            def out = new ZipOutputStream(os)
            zip.entries().findAll { it.name == 'classes.jar' || (it.name.startsWith('libs/') && it.name.endsWith('.jar')) }.each { e ->
                def inner = File.createTempFile('aar', '.jar')
                inner.bytes = zip.getInputStream(e).bytes
                def iz = new ZipFile(inner)
                iz.entries().each { ie ->
                    if (ie.isDirectory() || !seen.add(ie.name)) return
                    out.putNextEntry(new ZipEntry(ie.name))
                    out << iz.getInputStream(ie)
                    out.closeEntry()
                }
                iz.close(); inner.delete()
            }
            if (seen.isEmpty()) { out.putNextEntry(new ZipEntry('META-INF/EMPTY')); out.closeEntry() }
            out.close()
        }
    }
    def manifest = zip.getEntry('AndroidManifest.xml')
    def pkg = manifest ? (zip.getInputStream(manifest).text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null } : null
    def rtxt = zip.getEntry('R.txt')
    if (pkg && rtxt && zip.getInputStream(rtxt).text.trim()) packages << pkg
    def resEntries = skipAars.contains(a.artifactId) ? [] :
        zip.entries().findAll { !it.isDirectory() && it.name.startsWith('res/') }
    if (resEntries) {
        def dir = new File(resRoot, name)
        dir.deleteDir()
        resEntries.each { e ->
            def f = new File(dir, e.name.substring(4))
            f.parentFile.mkdirs()
            if (e.name.contains('/values') && e.name.endsWith('.xml')) {
                // aapt takes ids only in the <item type="id"> form; framework-res (API 29) has no lStar
                f.text = zip.getInputStream(e).getText('UTF-8').replaceAll(/<id ([^>]*?)\/>/, '<item type="id" $1/>')
                    .replaceAll(/\s*<attr name="android:lStar"\/>/, '')
            } else {
                f.bytes = zip.getInputStream(e).bytes
            }
        }
        resDirs << dir
    }
    zip.close()
    a.file = jar
    a.artifactHandler = handler
}

// The resource apk: the app's res and assets over the libraries' res.
genDir.deleteDir(); genDir.mkdirs()
def apk = new File(target, 'resources.ap_')
// framework-res (API 29) has no foregroundServiceType "microphone" (API 30): aapt gets the manifest
// without it; Robolectric reads src/main/AndroidManifest.xml itself (test_config.properties).
def aaptManifest = new File(target, 'aapt/AndroidManifest.xml')
aaptManifest.parentFile.mkdirs()
aaptManifest.text = new File(base, 'src/main/AndroidManifest.xml').getText('UTF-8')
    .replaceAll(/\s*android:foregroundServiceType="[^"]*"/, '')
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
           '-M', aaptManifest.path,
           '-I', project.properties['android.framework.res'],
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
def assets = new File(base, 'src/main/assets')
if (assets.isDirectory()) cmd += ['-A', assets.path]
cmd += ['-m', '-J', genDir.path, '-F', apk.path, '--extra-packages', packages.unique().join(':')]
def proc = cmd.execute()
def err = new StringBuffer()
proc.consumeProcessOutput(err, err)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n" + err)
// The app's own R.java is the first commit's (src/main/java), with the same fixed ids (res/values/public.xml).
new File(genDir, 'ai/garmerix/guardian/R.java').delete()
project.addCompileSourceRoot(genDir.path)
// Java stand-ins (stubs/java) are compiled by javac too, so they are on the run-time class path.
project.addCompileSourceRoot(new File(project.basedir, 'stubs/java').path)
