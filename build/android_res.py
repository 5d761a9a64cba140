#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).

Maven only copies the AndroidX / Material AARs to target/aars. This script:
  1. unpacks each AAR and extracts its classes.jar (and libs/*.jar) into target/classes;
  2. rewrites the few library res constructs that Debian's aapt v1 (API 29) rejects;
  3. packages src/main/res with every library's res into target/resources.ap_, pinning the app's
     resources to the ids of the hand-written R.java (a generated public.xml) and checking them;
  4. writes and compiles each library's R class from its R.txt with the merged ids;
  5. writes com/android/tools/test_config.properties, which tells Robolectric where the manifest
     and the packaged resources are.
"""
import glob
import os
import re
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
MAIN = os.path.join(ROOT, 'src', 'main')
APP_RES = os.path.join(MAIN, 'res')
MANIFEST = os.path.join(MAIN, 'AndroidManifest.xml')
APP_R = os.path.join(MAIN, 'java', 'com', 'evlalia', 'taqucompanion', 'R.java')
APP_PACKAGE = 'com.evlalia.taqucompanion'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
CLASSES = os.path.join(TARGET, 'classes')
UNPACKED = os.path.join(TARGET, 'aar')
# Libraries that override resources of the ones they depend on come first (aapt: first -S wins).
FIRST = ['material', 'appcompat', 'appcompat-resources']


def run(*cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.exit('failed: %s\n%s%s' % (' '.join(cmd[:3]), r.stdout[-4000:], r.stderr[-4000:]))
    return r.stdout


def unpack(aar):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(UNPACKED, name)
    if os.path.isdir(out):
        return out
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    jars = [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar'))
    for jar in filter(os.path.exists, jars):
        with zipfile.ZipFile(jar) as z:
            for entry in z.namelist():
                upper = entry.upper()
                if entry.endswith('/') or 'module-info' in entry or (upper.startswith('META-INF/') and (
                        upper.endswith('.SF') or upper.endswith('.RSA') or upper.endswith('.DSA'))):
                    continue
                z.extract(entry, CLASSES)
    fix_res(os.path.join(out, 'res'))
    return out


def fix_res(res):
    """Rewrites what aapt v1 rejects; only XML files are touched (a text filter corrupts PNGs)."""
    if not os.path.isdir(res):
        return
    for d in os.listdir(res):
        m = re.search(r'-v(\d+)', d)
        if m and int(m.group(1)) >= 30:
            for f in glob.glob(os.path.join(res, d, '*')):
                os.remove(f)
            os.rmdir(os.path.join(res, d))
    files = glob.glob(os.path.join(res, '*', '*.xml'))
    macros = {}
    for f in files:
        text = open(f, encoding='utf-8').read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value
    for f in files:
        text = open(f, encoding='utf-8').read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', new)
        new = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], new)
        new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
        new = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', new)
        new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', new)
        new = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', new)
        if os.path.basename(os.path.dirname(f)).startswith('layout'):
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(f, 'w', encoding='utf-8').write(new)


def app_symbols():
    """(type, name) -> id of the hand-written R.java."""
    symbols, kind = {}, None
    for line in open(APP_R, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.match(r'\s*public static int (\w+) = (0x[0-9a-fA-F]+);', line)
        if m:
            symbols[(kind, m.group(1))] = int(m.group(2), 16)
    return symbols


def app_defined():
    """(type, R name) of every resource that src/main/res defines."""
    defined = set()
    for d in os.listdir(APP_RES):
        kind = d.split('-')[0]
        for f in glob.glob(os.path.join(APP_RES, d, '*')):
            if kind != 'values':
                defined.add((kind, os.path.splitext(os.path.basename(f))[0]))
                continue
            text = open(f, encoding='utf-8').read()
            for tag, name in re.findall(r'<(string|color|dimen|style)\s+name="([^"]+)"', text):
                defined.add((tag, name.replace('.', '_')))
    return defined


def resource_name(kind, name):
    return name.replace('_', '.') if kind == 'style' else name


def write_pins(symbols):
    """ids.xml and public.xml that give the app's resources R.java's ids."""
    values = os.path.join(TARGET, 'gen-res', 'values')
    os.makedirs(values, exist_ok=True)
    defined = app_defined()
    ids = ['<resources>'] + ['  <item type="id" name="%s"/>' % n for (k, n) in symbols if k == 'id']
    pins = ['<resources>'] + ['  <public type="%s" name="%s" id="0x%08x"/>' % (k, resource_name(k, n), v)
                              for (k, n), v in sorted(symbols.items()) if k == 'id' or (k, n) in defined]
    open(os.path.join(values, 'ids.xml'), 'w').write('\n'.join(ids + ['</resources>\n']))
    open(os.path.join(values, 'public.xml'), 'w').write('\n'.join(pins + ['</resources>\n']))
    return defined


def read_symbols(path):
    """R.txt -> {(type, name): (java type, value text)}"""
    out = {}
    for line in open(path, encoding='utf-8'):
        parts = line.rstrip('\n').split(' ', 3)
        if len(parts) == 4:
            out[(parts[1], parts[2])] = (parts[0], parts[3])
    return out


def library_r(package, lib_symbols, merged):
    classes = {}
    for (kind, name), (jtype, _) in lib_symbols.items():
        value = merged.get((kind, name))
        if value is None and '_android_' in name:
            # aapt v1 lacks API 31's android:lStar; its index falls back to the library's lStar.
            value = merged.get((kind, name.replace('_android_', '_')))
        if value is None:
            continue
        java_value = value[1].replace('{', '{ ').strip() if jtype == 'int[]' else value[1]
        classes.setdefault(kind, []).append('    public static %s %s = %s;' % (jtype, name, java_value))
    body = ['package %s;' % package, '', 'public final class R {']
    for kind in sorted(classes):
        body += ['  public static final class %s {' % kind] + classes[kind] + ['  }']
    return '\n'.join(body + ['}', ''])


def main():
    if not os.path.exists(FRAMEWORK):
        sys.exit('Debian packages aapt and android-framework-res are needed (see README).')
    os.makedirs(CLASSES, exist_ok=True)
    aars = sorted(glob.glob(os.path.join(TARGET, 'aars', '*.aar')))
    libs = [unpack(a) for a in aars]
    first = lambda lib: next((i for i, n in enumerate(FIRST) if re.fullmatch(re.escape(n) + r'-[\d.]+', os.path.basename(lib))), len(FIRST))
    libs.sort(key=first)

    symbols = app_symbols()
    defined = write_pins(symbols)
    out = os.path.join(TARGET, 'aapt')
    os.makedirs(out, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', MANIFEST, '-I', FRAMEWORK,
           '-S', APP_RES, '-S', os.path.join(TARGET, 'gen-res')]
    for lib in libs:
        if os.path.isdir(os.path.join(lib, 'res')):
            cmd += ['-S', os.path.join(lib, 'res')]
    cmd += ['-F', os.path.join(TARGET, 'resources.ap_'), '-J', out, '--output-text-symbols', out]
    run(*cmd)
    merged = read_symbols(os.path.join(out, 'R.txt'))

    drifted = ['%s.%s' % key for key, v in symbols.items()
               if (key[0] == 'id' or key in defined) and merged.get(key, ('', ''))[1] != '0x%08x' % v]
    if drifted:
        sys.exit('resource ids differ from R.java: ' + ', '.join(sorted(drifted)))

    sources = []
    packages = set()
    for lib in libs:
        rtxt, man = os.path.join(lib, 'R.txt'), os.path.join(lib, 'AndroidManifest.xml')
        if not os.path.exists(rtxt) or not os.path.getsize(rtxt):
            continue
        package = re.search(r'package="([^"]+)"', open(man, encoding='utf-8').read()).group(1)
        if package in packages or package == APP_PACKAGE:
            continue
        packages.add(package)
        src = os.path.join(TARGET, 'lib-r', package.replace('.', '/'), 'R.java')
        os.makedirs(os.path.dirname(src), exist_ok=True)
        open(src, 'w', encoding='utf-8').write(library_r(package, read_symbols(rtxt), merged))
        sources.append(src)
    run('javac', '-nowarn', '-encoding', 'UTF-8', '-d', CLASSES, *sources)

    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % MANIFEST)
        f.write('android_resource_apk=%s\n' % os.path.join(TARGET, 'resources.ap_'))
        f.write('android_custom_package=%s\n' % APP_PACKAGE)


if __name__ == '__main__':
    main()
