// Stand-in for the device's media store (the MediaStore provider behind content://media), which the
// Robolectric host lacks: a plain ContentProvider for the "media" authority. Rows live in an in-memory SQLite
// table; each row's bytes live in a real file <folder>/<relative_path><display name>, and files put in the
// folder (e.g. Pictures/x.jpg, Music/y.mp3, Movies/z.mp4, Download/f.pdf) show up as rows. The folder is
// the system property hoststubs.media.dir, else target/media-store, or what setFolder chooses.
// Tests and the start runner register it with MediaStoreProvider.install(context).
package hoststubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class MediaStoreProvider extends ContentProvider {
    private static File folder = new File(System.getProperty("hoststubs.media.dir", "target/media-store"));
    private SQLiteDatabase db;

    public static void setFolder(File dir) {
        folder = dir;
    }

    public static File getFolder() {
        return folder;
    }

    /** Registers a new media store for content://media with Robolectric's content resolver. */
    public static MediaStoreProvider install(Context context) {
        MediaStoreProvider provider = new MediaStoreProvider();
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        info.exported = true;
        provider.attachInfo(context, info);
        ReflectionHelpers.callStaticMethod(MediaStoreProvider.class.getClassLoader(),
                "org.robolectric.shadows.ShadowContentResolver", "registerProviderInternal",
                ClassParameter.from(String.class, MediaStore.AUTHORITY),
                ClassParameter.from(ContentProvider.class, provider));
        return provider;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, mime_type TEXT,"
                + " relative_path TEXT, _size INTEGER DEFAULT 0, date_added INTEGER, date_modified INTEGER,"
                + " is_pending INTEGER DEFAULT 0, _data TEXT, media_type INTEGER DEFAULT 0, album_id INTEGER DEFAULT 0)");
        return true;
    }

    /** The rows a Uri names: [SQL condition, its arguments...]; null for a Uri that is no collection or item. */
    private static List<String> where(Uri uri, boolean withPending) {
        List<String> s = uri.getPathSegments();
        // The first segment, the volume name, is never checked, so external, internal or any other
        // volume name all reach this one table; the device keeps the internal volume apart and
        // rejects unknown volumes.
        String kind = s.size() > 1 ? s.get(1) : "";
        boolean media = kind.equals("images") || kind.equals("audio") || kind.equals("video");
        int idAt = media ? 3 : 2;
        if (media ? s.size() < 3 || !s.get(2).equals("media") : !kind.equals("downloads") && !kind.equals("file")) {
            return null;
        }
        if (s.size() > idAt + 1 || s.size() > idAt && !s.get(idAt).matches("\\d+")) {
            return null;
        }
        String cond = kind.equals("downloads") ? "relative_path LIKE 'Download/%'"
                : kind.equals("file") ? "1=1" : "media_type=" + mediaType(prefix(kind));
        List<String> w = new ArrayList<>();
        if (s.size() > idAt) {
            w.add(cond + " AND _id=?");
            w.add(s.get(idAt));
        } else {
            w.add(withPending ? cond : cond + " AND is_pending=0");
        }
        return w;
    }

    /** The MIME prefix of a media collection (images, audio, video). */
    private static String prefix(String kind) {
        return kind.equals("images") ? "image/" : kind + "/";
    }

    private static int mediaType(String mime) {
        if (mime == null) return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        if (mime.startsWith("image/")) return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        if (mime.startsWith("audio/")) return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        if (mime.startsWith("video/")) return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    }

    private static String mimeOf(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mime = name.contains(".") ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) : null;
        return mime != null ? mime : "application/octet-stream";
    }

    private static File fileOf(String relativePath, String name) {
        return new File(new File(folder, relativePath), name);
    }

    private static String[] whereArgs(List<String> w, String selection, String[] selectionArgs) {
        List<String> args = new ArrayList<>(w.subList(1, w.size()));
        if (selection != null && selectionArgs != null) args.addAll(Arrays.asList(selectionArgs));
        return args.toArray(new String[0]);
    }

    private static String whereSql(List<String> w, String selection) {
        return selection == null || selection.isEmpty() ? w.get(0) : "(" + w.get(0) + ") AND (" + selection + ")";
    }

    /** Brings the table in line with the folder: new files become rows, gone files drop theirs, sizes refresh. */
    private void scan() {
        Set<String> known = new HashSet<>();
        try (Cursor c = db.rawQuery("SELECT _id, relative_path, _display_name FROM files", null)) {
            while (c.moveToNext()) {
                File f = fileOf(c.getString(1), c.getString(2));
                if (!f.isFile()) {
                    db.delete("files", "_id=?", new String[] {c.getString(0)});
                    continue;
                }
                known.add(f.getAbsolutePath());
                ContentValues v = new ContentValues();
                v.put("_size", f.length());
                v.put("date_modified", f.lastModified() / 1000);
                db.update("files", v, "_id=?", new String[] {c.getString(0)});
            }
        }
        scanDir(folder, "", known);
    }

    private void scanDir(File dir, String relativePath, Set<String> known) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                scanDir(f, relativePath + f.getName() + "/", known);
            } else if (!f.getName().startsWith(".") && !known.contains(f.getAbsolutePath())) {
                ContentValues v = new ContentValues();
                v.put("_display_name", f.getName());
                v.put("mime_type", mimeOf(f.getName()));
                v.put("relative_path", relativePath);
                v.put("date_added", f.lastModified() / 1000);
                v.put("date_modified", f.lastModified() / 1000);
                v.put("_size", f.length());
                v.put("_data", f.getAbsolutePath());
                v.put("media_type", mediaType(v.getAsString("mime_type")));
                db.insert("files", null, v);
            }
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // A collection query always hides pending rows and ignores any request to include them,
        // which the device honours, for example through the query parameter that
        // MediaStore.setIncludePending adds; update and delete here do reach pending rows.
        List<String> w = where(uri, false);
        if (w == null) throw new IllegalArgumentException("Unknown URI: " + uri);
        scan();
        return db.query("files", projection, whereSql(w, selection), whereArgs(w, selection, selectionArgs),
                null, null, sortOrder);
    }

    @Override
    public synchronized String getType(Uri uri) {
        List<String> w = where(uri, true);
        // A collection Uri gives null here, where the device's provider answers with a directory
        // type such as MediaStore.Images.Media.CONTENT_TYPE.
        if (w == null || w.size() < 2) return null;
        try (Cursor c = db.query("files", new String[] {"mime_type"}, w.get(0), whereArgs(w, null, null),
                null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        List<String> w = where(uri, true);
        if (w == null || w.size() > 1) throw new IllegalArgumentException("Unknown URI: " + uri);
        String kind = uri.getPathSegments().get(1);
        ContentValues v = new ContentValues(values);
        String name = v.containsKey("_display_name") ? v.getAsString("_display_name") : "untitled";
        String mime = v.containsKey("mime_type") ? v.getAsString("mime_type") : mimeOf(name);
        if (!kind.equals("downloads") && !kind.equals("file") && !mime.startsWith(prefix(kind))) {
            throw new IllegalArgumentException("MIME type " + mime + " cannot be inserted into " + uri);
        }
        String path = v.getAsString("relative_path");
        if (path == null) {
            path = kind.equals("images") ? "Pictures" : kind.equals("audio") ? "Music"
                    : kind.equals("video") ? "Movies" : "Download";
        }
        path = path.endsWith("/") ? path : path + "/";
        String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        for (int n = 1; fileOf(path, name).exists(); n++) {
            name = base + " (" + n + ")" + ext;
        }
        File file = fileOf(path, name);
        try {
            file.getParentFile().mkdirs();
            if (!file.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        long now = System.currentTimeMillis() / 1000;
        v.put("_display_name", name);
        v.put("mime_type", mime);
        v.put("relative_path", path);
        v.put("_data", file.getAbsolutePath());
        v.put("media_type", mediaType(mime));
        v.put("date_added", now);
        v.put("date_modified", now);
        long id = db.insert("files", null, v);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    /** The ids, names and paths of the rows that a Uri and selection name. */
    private List<String[]> rows(Uri uri, String selection, String[] selectionArgs) {
        List<String> w = where(uri, true);
        if (w == null) throw new IllegalArgumentException("Unknown URI: " + uri);
        scan();
        List<String[]> rows = new ArrayList<>();
        try (Cursor c = db.query("files", new String[] {"_id", "relative_path", "_display_name"},
                whereSql(w, selection), whereArgs(w, selection, selectionArgs), null, null, null)) {
            while (c.moveToNext()) rows.add(new String[] {c.getString(0), c.getString(1), c.getString(2)});
        }
        return rows;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        for (String[] row : rows(uri, selection, selectionArgs)) {
            ContentValues v = new ContentValues(values);
            String path = v.containsKey("relative_path") ? v.getAsString("relative_path") : row[1];
            path = path.endsWith("/") ? path : path + "/";
            String name = v.containsKey("_display_name") ? v.getAsString("_display_name") : row[2];
            File from = fileOf(row[1], row[2]);
            File to = fileOf(path, name);
            if (!to.equals(from)) {
                to.getParentFile().mkdirs();
                if (to.exists() || !from.renameTo(to)) continue;
            }
            v.put("relative_path", path);
            v.put("_data", to.getAbsolutePath());
            v.put("date_modified", System.currentTimeMillis() / 1000);
            count += db.update("files", v, "_id=?", new String[] {row[0]});
        }
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        for (String[] row : rows(uri, selection, selectionArgs)) {
            fileOf(row[1], row[2]).delete();
            count += db.delete("files", "_id=?", new String[] {row[0]});
        }
        return count;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> w = where(uri, true);
        if (w == null || w.size() < 2) throw new FileNotFoundException("No item at " + uri);
        try (Cursor c = db.query("files", new String[] {"relative_path", "_display_name"}, w.get(0),
                whereArgs(w, null, null), null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException("No item at " + uri);
            return ParcelFileDescriptor.open(fileOf(c.getString(0), c.getString(1)),
                    ParcelFileDescriptor.parseMode(mode));
        }
    }
}
