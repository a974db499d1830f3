/*
 * Reads and writes one user's action rules as an XML file named pacifier.xml, held in an
 * AtomicFile under that user's system directory. save walks the package map and writes a pacifier
 * root with a version attribute, then nested pkg, uid and action elements whose n and m attributes
 * hold the name or id and the mode. load reads the same layout back with a pull parser;
 * parsePackage and parseUid each consume one element with its children and return a new holder
 * object. Both save and load take the class lock, so only one of them runs at a time in the
 * process. The class is used through a lazily created single instance.
 */
package com.peldavik.aegis;

import android.os.Environment;
import android.util.AtomicFile;
import android.util.Slog;
import android.util.SparseArray;
import android.util.Xml;

import com.android.internal.util.FastXmlSerializer;
import com.android.internal.util.XmlUtils;

import java.io.File;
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

public class PacifierUtils {
    public static final String TAG = "Pacifier";

    /**
     * The mode that addActionInfo gives each newly recorded action.
     */
    public static final int MODE_ALLOWED = 0;
    public static final int MODE_ERRORED = 1;

    /**
     * AtomicFile writes to a new file and swaps it in on finishWrite, so a failed write leaves the
     * previous contents readable. Each user has files of their own: user 0 in the data directory's
     * system folder, other users in their own system folder. WardenUtils keeps its file there too.
     */
    static AtomicFile getFile(int userId, String name) {
        File dir = userId == 0 ? new File(Environment.getDataDirectory(), "system")
                : Environment.getUserSystemDirectory(userId);
        return new AtomicFile(new File(dir, name));
    }

    private static PacifierUtils instance;

    /**
     * Written as the root "version" attribute on every save; a file of an older version is not
     * read.
     */
    private static final int CURRENT_VERSION = 1;
    /**
     * Set by load from the last version attribute it reads; it lives on the single instance, so
     * all loads share it.
     */
    private int version = 0;

    public static PacifierUtils getInstance() {
        // Creates the instance on the first call and returns the same one afterwards.
        if (instance == null) {
            instance = new PacifierUtils();
        }
        return instance;
    }

    /**
     * Locks on the class so save and load never interleave. The caller must not change the map
     * during the save, or HashMap iteration throws ConcurrentModificationException.
     */
    void save(int userId, Map<String, PacifierInfo.PackageInfo> packages) {
        // The file path is resolved outside the lock; only the write itself is serialized.
        AtomicFile file = getFile(userId, "pacifier.xml");
        // Atomically overwrite the existing file
        synchronized (PacifierUtils.class) {
            FileOutputStream stream;
            try {
                // When a write cannot be started, the method returns and the file on disk is left
                // as it was.
                stream = file.startWrite();
            } catch (IOException e) {
                Slog.w(TAG, "Failed to write file: " + e.toString());
                return;
            }
            try {
                XmlSerializer out = new FastXmlSerializer();
                out.setOutput(stream, StandardCharsets.UTF_8.name());
                // Writes the XML declaration with the UTF-8 encoding and standalone set to true.
                out.startDocument(null, true);
                out.startTag(null, "pacifier");
                out.attribute(null, "version", String.valueOf(CURRENT_VERSION));
                // Packages and actions come out in HashMap order, which is unspecified; uids come
                // out in ascending order, because SparseArray indexes its keys sorted.
                for (String pkgName : packages.keySet()) {
                    out.startTag(null, "pkg");
                    PacifierInfo.PackageInfo pkgInfo = packages.get(pkgName);
                    // The attribute comes from the PackageInfo, not from the map key; load keys
                    // packages by this attribute, so an entry stored under another key comes back
                    // under the package's own name.
                    out.attribute(null, "n", pkgInfo.getPackageName());
                    SparseArray<PacifierInfo.UidInfo> uidsInfo = pkgInfo.getUidsInfo();
                    for (int j = 0; j < uidsInfo.size(); j++) {
                        out.startTag(null, "uid");
                        PacifierInfo.UidInfo uidInfo = uidsInfo.valueAt(j);
                        out.attribute(null, "n", String.valueOf(uidInfo.getUid()));
                        out.attribute(null, "m", Integer.toString(uidInfo.getMode()));
                        Map<String, PacifierInfo.Action> actions = uidInfo.getActions();
                        for (String actionName : actions.keySet()) {
                            PacifierInfo.Action action = actions.get(actionName);
                            out.startTag(null, "action");
                            out.attribute(null, "n", action.getName());
                            out.attribute(null, "m", String.valueOf(action.getMode()));
                            out.endTag(null, "action");
                        }
                        out.endTag(null, "uid");
                    }
                    out.endTag(null, "pkg");
                }
                out.endTag(null, "pacifier");
                out.endDocument();
                // finishWrite commits the new contents; only after it do later reads see this
                // save.
                file.finishWrite(stream);
            } catch (IOException e) {
                Slog.w(TAG, "Failed to write file, restoring backup." + e.toString());
                // failWrite drops the partial file, so the previous contents stay in place.
                file.failWrite(stream);
            }
        }
    }

    /**
     * Returns null when the file does not exist, has no start tag or is of an older version. On an
     * XML or IO error it returns whatever packages were parsed so far. A NumberFormatException from
     * a bad number propagates out, though the stream is still closed.
     */
    Map<String, PacifierInfo.PackageInfo> load(int userId) {
        // Parsed packages collect here; after an XML or IO error, this partly filled map is what
        // gets returned.
        Map<String, PacifierInfo.PackageInfo> packages = new HashMap<>();
        AtomicFile file = getFile(userId, "pacifier.xml");
        synchronized (PacifierUtils.class) {
            // Also holds the instance lock, because the version field on this instance is written
            // below.
            synchronized (this) {
                FileInputStream stream;
                try {
                    stream = file.openRead();
                } catch (FileNotFoundException e) {
                    Slog.w(TAG, "No existing action block rules, " +
                            "starting empty." + e.toString());
                    return null;
                }
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(stream, StandardCharsets.UTF_8.name());
                    int type;
                    // Advances past the prolog to the root start tag, or to the end of a document
                    // that has no elements.
                    while ((type = parser.next()) != XmlPullParser.START_TAG
                            && type != XmlPullParser.END_DOCUMENT) {
                        // Empty loop
                    }
                    if (type != XmlPullParser.START_TAG) {
                        return null;
                    }
                    // Example: "1" passes the check below, "0" returns null, and any number above
                    // 1 passes too.
                    version = Integer.valueOf(parser.getAttributeValue(null, "version"));
                    if (version < CURRENT_VERSION) {
                        return null;
                    }
                    // The root element's depth; the loop below ends at the root's end tag, the
                    // first END_TAG at this depth or less.
                    final int outerDepth = parser.getDepth();
                    while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                            && (type != XmlPullParser.END_TAG ||
                            parser.getDepth() > outerDepth)) {
                        // next() reports only start tags, end tags, text and document events, so
                        // once these are skipped the event is a start tag.
                        if (type == XmlPullParser.END_TAG
                                || type == XmlPullParser.TEXT) {
                            continue;
                        }
                        String tagName = parser.getName();
                        // A nested pacifier element is checked again; an older version there
                        // discards everything parsed so far and returns null.
                        if (tagName.equals("pacifier")) {
                            version = Integer.valueOf(parser.getAttributeValue(
                                    null, "version"));
                            if (version < CURRENT_VERSION) {
                                return null;
                            }
                        } else if (tagName.equals("pkg")) {
                            PacifierInfo.PackageInfo pkgInfo = parsePackage(parser);
                            // A later pkg element with the same name replaces an earlier one.
                            packages.put(pkgInfo.getPackageName(), pkgInfo);
                        } else {
                            Slog.w(TAG, "Unknown element under <pacifier>: "
                                    + parser.getName());
                            // skipCurrentTag consumes the unknown element together with its
                            // children, leaving the parser on that element's end tag.
                            XmlUtils.skipCurrentTag(parser);
                        }
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // A failure to close is ignored, so the parsed result is still returned.
                        stream.close();
                    } catch (IOException e) {

                    }
                }
                return packages;
            }
        }
    }

    /**
     * Called with the parser on a pkg start tag; it reads up to that tag's end. The name is null
     * when the n attribute is missing.
     */
    private PacifierInfo.PackageInfo parsePackage(XmlPullParser parser)
            throws NumberFormatException, XmlPullParserException,
            IOException {
        String name = parser.getAttributeValue(null, "n");
        final int outerDepth = parser.getDepth();
        int type;
        SparseArray<PacifierInfo.UidInfo> uidsInfo = new SparseArray<>();
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG ||
                parser.getDepth() > outerDepth)) {
            if (type == XmlPullParser.END_TAG
                    || type == XmlPullParser.TEXT) {
                continue;
            }

            if (parser.getName().equals("uid")) {
                PacifierInfo.UidInfo uidInfo = parseUid(parser);
                // When uid elements repeat, the later one wins.
                uidsInfo.put(uidInfo.getUid(), uidInfo);
            } else {
                Slog.w(TAG, "Unknown element under <pkg>: "
                        + parser.getName());
                XmlUtils.skipCurrentTag(parser);
            }
        }
        return new PacifierInfo.PackageInfo(name, uidsInfo);
    }

    /**
     * Called on a uid start tag; a missing or non-numeric n or m throws NumberFormatException,
     * which passes up through load.
     */
    private PacifierInfo.UidInfo parseUid(XmlPullParser parser)
            throws NumberFormatException, XmlPullParserException,
            IOException {
        int uid = Integer.parseInt(parser.getAttributeValue(null, "n"));

        int mode = Integer.parseInt(parser.getAttributeValue(null, "m"));
        final int outerDepth = parser.getDepth();
        int type;
        Map<String,  PacifierInfo.Action> actions = new HashMap<>();
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && (type != XmlPullParser.END_TAG ||
                parser.getDepth() > outerDepth)) {
            if (type == XmlPullParser.END_TAG
                    || type == XmlPullParser.TEXT) {
                continue;
            }

            // Action elements are read from their attributes alone; their end tags are deeper than
            // the uid, so the skip above passes over them.
            if (parser.getName().equals("action")) {
                String name = parser.getAttributeValue(null, "n");
                String actionMode = parser.getAttributeValue(null, "m");
                // A missing m attribute throws NumberFormatException; a later action with the same
                // name replaces an earlier one.
                PacifierInfo.Action actionInfo = new PacifierInfo.Action(name, Integer.parseInt(actionMode));
                actions.put(name, actionInfo);
            } else {
                Slog.w(TAG, "Unknow element under <pkg>: "
                        + parser.getName());
                XmlUtils.skipCurrentTag(parser);
            }
        }
        return new PacifierInfo.UidInfo(uid, mode, actions);
    }
}
