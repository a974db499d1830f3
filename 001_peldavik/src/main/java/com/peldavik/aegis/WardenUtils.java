/*
 * Persists each user's WardenInfo package and uid modes to warden.xml through an AtomicFile, so a
 * failed write leaves the previous contents readable. save walks the package map and writes one
 * pkg element per package with nested uid elements. load parses the same shape back into a HashMap
 * keyed by package name, calling parsePackage for each pkg. Both hold the WardenUtils class lock
 * for the whole read or write. The file location comes from PacifierUtils.getFile, the same helper
 * that places pacifier.xml.
 */
package com.peldavik.aegis;

import android.util.AtomicFile;
import android.util.Slog;
import android.util.SparseArray;
import android.util.Xml;

import com.android.internal.util.FastXmlSerializer;
import com.android.internal.util.XmlUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Reads and writes each user's uid modes as one XML file beside pacifier.xml, for example
 * <warden version="1"><pkg n="p"><uid n="10050" m="1"/></pkg></warden>.
 */
public class WardenUtils {
    public static final String TAG = "Warden";

    /**
     * Created lazily by getInstance. The class keeps no per-instance fields, so every caller
     * shares this one stateless object.
     */
    private static WardenUtils instance;

    /**
     * Written as the version attribute of the root element. load does not read it back.
     */
    private static final int CURRENT_VERSION = 1;

    public static WardenUtils getInstance() {
        if (instance == null) {
            instance = new WardenUtils();
        }
        return instance;
    }

    /**
     * Locks on the class so save and load never interleave. A failed write keeps the previous file.
     */
    void save(int userId, Map<String, WardenInfo.PackageInfo> packages) {
        // The file is resolved outside the lock. Only opening, writing and committing the file are
        // serialized.
        AtomicFile file = PacifierUtils.getFile(userId, "warden.xml");
        synchronized (WardenUtils.class) {
            FileOutputStream stream;
            try {
                // If the stream cannot be opened, nothing is written and the existing file stays
                // as it was.
                stream = file.startWrite();
            } catch (IOException e) {
                Slog.w(TAG, "Failed to write file: " + e.toString());
                return;
            }
            try {
                XmlSerializer out = new FastXmlSerializer();
                out.setOutput(stream, StandardCharsets.UTF_8.name());
                // Declares UTF-8 with standalone set, matching the encoding that load passes to
                // the parser.
                out.startDocument(null, true);
                out.startTag(null, "warden");
                out.attribute(null, "version", String.valueOf(CURRENT_VERSION));
                // Packages are written in the map's iteration order. load puts them into a
                // HashMap, so their order in the file carries no meaning.
                for (WardenInfo.PackageInfo pkgInfo : packages.values()) {
                    out.startTag(null, "pkg");
                    out.attribute(null, "n", pkgInfo.getPackageName());
                    SparseArray<WardenInfo.UidInfo> uidsInfo = pkgInfo.getUidsInfo();
                    // Only each UidInfo's uid and mode are written, not the SparseArray key. load
                    // later uses the uid attribute as the key.
                    for (int j = 0; j < uidsInfo.size(); j++) {
                        out.startTag(null, "uid");
                        out.attribute(null, "n", String.valueOf(uidsInfo.valueAt(j).getUid()));
                        out.attribute(null, "m", String.valueOf(uidsInfo.valueAt(j).getMode()));
                        out.endTag(null, "uid");
                    }
                    out.endTag(null, "pkg");
                }
                out.endTag(null, "warden");
                out.endDocument();
                // finishWrite commits the new contents. Until this call, readers still see the old
                // file.
                file.finishWrite(stream);
            } catch (IOException e) {
                Slog.w(TAG, "Failed to write file, restoring backup." + e.toString());
                // Discards the partial output so the previous file remains in place.
                file.failWrite(stream);
            }
        }
    }

    /**
     * Returns null when the file does not exist. Unknown elements are skipped, and a bad number
     * throws NumberFormatException.
     */
    Map<String, WardenInfo.PackageInfo> load(int userId) {
        AtomicFile file = PacifierUtils.getFile(userId, "warden.xml");
        synchronized (WardenUtils.class) {
            FileInputStream stream;
            try {
                // A missing file is the only case that returns null. The tests treat null as "no
                // saved data", distinct from an empty map.
                stream = file.openRead();
            } catch (FileNotFoundException e) {
                Slog.w(TAG, "No existing uid modes, starting empty." + e.toString());
                return null;
            }
            // Created before parsing, so an XML or I/O error part-way through still returns the
            // packages read up to that point.
            Map<String, WardenInfo.PackageInfo> packages = new HashMap<>();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(stream, StandardCharsets.UTF_8.name());
                // Requires the root element to be warden. Any other root throws
                // XmlPullParserException, which is caught below and leaves the map empty.
                XmlUtils.beginDocument(parser, "warden");
                // Depth of the root element. nextElementWithin yields only the start tags of its
                // direct children and stops at its end tag.
                final int outerDepth = parser.getDepth();
                while (XmlUtils.nextElementWithin(parser, outerDepth)) {
                    if (parser.getName().equals("pkg")) {
                        WardenInfo.PackageInfo pkgInfo = parsePackage(parser);
                        // A repeated package name replaces the earlier entry.
                        packages.put(pkgInfo.getPackageName(), pkgInfo);
                    } else {
                        Slog.w(TAG, "Unknown element under <warden>: " + parser.getName());
                        // Consumes the whole subtree of an unknown element. A pkg nested inside
                        // it, as in the test's other element, is therefore never read.
                        XmlUtils.skipCurrentTag(parser);
                    }
                }
            } catch (XmlPullParserException | IOException e) {
                // XML and I/O errors are only logged. A NumberFormatException from parsePackage is
                // not caught here and reaches the caller.
                Slog.w(TAG, "Failed to read file: " + e.toString());
            } finally {
                try {
                    // A failure while closing is ignored, because the data has already been read.
                    stream.close();
                } catch (IOException e) {
                }
            }
            return packages;
        }
    }

    /**
     * Called with the parser positioned on a pkg start tag. It reads the n attribute and every
     * direct uid child, and returns once the pkg end tag is reached.
     */
    private WardenInfo.PackageInfo parsePackage(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        String name = parser.getAttributeValue(null, "n");
        SparseArray<WardenInfo.UidInfo> uidsInfo = new SparseArray<>();
        final int outerDepth = parser.getDepth();
        while (XmlUtils.nextElementWithin(parser, outerDepth)) {
            if (parser.getName().equals("uid")) {
                // Integer.parseInt throws NumberFormatException for a non-numeric value such as
                // m="x", and also for a missing attribute, which arrives as null.
                int uid = Integer.parseInt(parser.getAttributeValue(null, "n"));
                int mode = Integer.parseInt(parser.getAttributeValue(null, "m"));
                // Keyed by the uid itself. If a uid appears twice under one pkg, the later entry
                // wins.
                uidsInfo.put(uid, new WardenInfo.UidInfo(uid, mode));
            } else {
                Slog.w(TAG, "Unknown element under <pkg>: " + parser.getName());
                XmlUtils.skipCurrentTag(parser);
            }
        }
        return new WardenInfo.PackageInfo(name, uidsInfo);
    }
}
