#!/usr/bin/env python3
"""Does for the Android libraries (AARs) what the Android Gradle plugin would do.

Usage: android_libraries.py AAR_DIR CLASSES_DIR R_SOURCES_DIR APP_SOURCES_DIR [APP_RES_DIR LIBRARY_RES_DIR]

- unpacks each AAR's classes.jar into CLASSES_DIR, so that the compile and the tests see them;
- writes one R.java per AAR package into R_SOURCES_DIR from the AAR's R.txt. Every distinct
  (type, name) gets one non-zero id 0x7fTTEEEE, with type numbers from 0x20 up (above the app's
  own R), and styleable arrays get the ids of their attrs. Packages whose R.java is already in
  APP_SOURCES_DIR keep that one;
- with APP_RES_DIR and LIBRARY_RES_DIR: writes the AARs' default strings (which library code reads
  at run time, e.g. material3's dialog title) into LIBRARY_RES_DIR/values, with public ids in the
  app's string type after the app's own, for aapt to add to the app's resources (Debian's aapt
  cannot compile the AARs' res folders); the library R classes get those ids.
"""
import os
import re
import sys
import zipfile

aar_dir, classes_dir, r_dir, app_sources = sys.argv[1:5]
app_res, library_res = (sys.argv[5:7] + [None, None])[:2]

libraries = []  # (package, R.txt lines)
strings = {}  # name -> its <string> element, with the text as the AAR's values.xml writes it
for name in sorted(os.listdir(aar_dir)):
    if not name.endswith('.aar'):
        continue
    with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
        entries = set(aar.namelist())
        if 'classes.jar' in entries:
            jar_path = os.path.join(classes_dir, '.aar-' + name + '.jar')
            os.makedirs(classes_dir, exist_ok=True)
            with open(jar_path, 'wb') as out:
                out.write(aar.read('classes.jar'))
            with zipfile.ZipFile(jar_path) as jar:
                for member in jar.namelist():
                    if member.startswith('META-INF/') and not member.endswith('.kotlin_module'):
                        continue
                    target = os.path.join(classes_dir, member)
                    if not member.endswith('/') and not os.path.exists(target):
                        jar.extract(member, classes_dir)
            os.remove(jar_path)
        manifest = aar.read('AndroidManifest.xml').decode('utf-8')
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        r_txt = aar.read('R.txt').decode('utf-8').splitlines() if 'R.txt' in entries else []
        if 'res/values/values.xml' in entries:
            values_xml = aar.read('res/values/values.xml').decode('utf-8')
            for match in re.finditer(r'<string name="([^"]+)"[^>]*>(.*?)</string>', values_xml, re.S):
                # The AARs name the xliff namespace ns1, ns2, ...; the written file declares it as xliff.
                text = re.sub(r'(</?)ns\d+:', r'\1xliff:', match.group(2))
                strings.setdefault(match.group(1), '<string name="%s" formatted="false">%s</string>' % (match.group(1), text))
        libraries.append((package, r_txt))

types = {}
counts = {}
ids = {}
if library_res:
    public_xml = open(os.path.join(app_res, 'values', 'public.xml')).read()
    app_string = max(int(i, 16) for i in re.findall(r'type="string"[^>]*id="(0x[0-9a-fA-F]+)"', public_xml))
    types['string'] = (app_string >> 16) & 0xFF
    counts['string'] = app_string & 0xFFFF
for _, lines in libraries:
    for line in lines:
        parts = line.split()
        if len(parts) >= 4 and parts[0] == 'int' and parts[1] != 'styleable':
            key = (parts[1], parts[2])
            if key not in ids:
                type_number = types.setdefault(parts[1], 0x20 + len(types))
                counts[parts[1]] = counts.get(parts[1], -1) + 1
                ids[key] = 0x7f000000 | (type_number << 16) | counts[parts[1]]

by_package = {}
for package, lines in libraries:
    by_package.setdefault(package, []).extend(lines)

for package, lines in sorted(by_package.items()):
    if os.path.exists(os.path.join(app_sources, *package.split('.'), 'R.java')) or not lines:
        continue
    classes = {}
    styleables = {}
    indexes = {}
    for line in lines:
        parts = line.split(None, 3)
        if len(parts) < 4:
            continue
        kind, rtype, name, value = parts
        if rtype == 'styleable':
            if kind == 'int[]':
                values = [v.strip() for v in value.strip('{} ').split(',') if v.strip()]
                styleables[name] = values
            else:
                indexes[name] = int(value)
        else:
            classes.setdefault(rtype, {})[name] = ids[(rtype, name)]
    for array, values in styleables.items():
        for child, index in indexes.items():
            if child.startswith(array + '_') and index < len(values) and int(values[index], 16) == 0:
                attr = child[len(array) + 1:]
                if ('attr', attr) in ids:
                    values[index] = hex(ids[('attr', attr)])
    out = ['package %s;' % package, '', 'public final class R {', '  private R() {}']
    for rtype, members in sorted(classes.items()):
        out.append('  public static final class %s {' % rtype)
        out += ['    public static final int %s = 0x%08x;' % (n, v) for n, v in sorted(members.items())]
        out.append('  }')
    if styleables:
        out.append('  public static final class styleable {')
        for array, values in sorted(styleables.items()):
            out.append('    public static final int[] %s = { %s };' % (array, ', '.join(values)))
        out += ['    public static final int %s = %d;' % (n, v) for n, v in sorted(indexes.items())]
        out.append('  }')
    out.append('}')
    folder = os.path.join(r_dir, *package.split('.'))
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'R.java'), 'w') as f:
        f.write('\n'.join(out) + '\n')

if library_res:
    names = sorted(name for (rtype, name) in ids if rtype == 'string' and name in strings)
    folder = os.path.join(library_res, 'values')
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'library_strings.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n')
        f.write('<resources xmlns:xliff="urn:oasis:names:tc:xliff:document:1.2">\n')
        f.writelines('    %s\n' % strings[name] for name in names)
        f.writelines('    <public type="string" name="%s" id="0x%08x"/>\n' % (name, ids[('string', name)]) for name in names)
        f.write('</resources>\n')
