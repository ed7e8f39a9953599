/*
 * Stand-in for the platform's media provider (authority "media"), which Robolectric doesn't have.
 * Tests and the start register it with Robolectric.setupContentProvider. Rows live in SQLite, so
 * the where clauses that MediaStoreUpdater writes run as on a device. Like the platform's
 * provider, a deleted files row deletes its file, and opening album art makes the art's file and
 * its missing folders.
 */
package com.galrevik.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MediaProviderStub extends ContentProvider {
    private static final int FILES = 1, FILE_ID = 2, IMAGES = 3, ALBUM_ART = 4, ALBUM_ART_ID = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("media", "external/file", FILES);
        MATCHER.addURI("media", "external/file/#", FILE_ID);
        MATCHER.addURI("media", "external/images/media", IMAGES);
        MATCHER.addURI("media", "external/audio/albumart", ALBUM_ART);
        MATCHER.addURI("media", "external/audio/albumart/#", ALBUM_ART_ID);
    }
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives only in memory, so rows last only as long as this provider instance,
        // unlike the device's provider, whose data persists.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, parent INTEGER DEFAULT 0,"
                + " _size INTEGER, title TEXT, mime_type TEXT, is_music INTEGER, media_type INTEGER DEFAULT 0,"
                + " album_id INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE album_art (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_id INTEGER, _data TEXT)");
        return true;
    }

    /**
     * The URI is ignored and the files table is always queried, unlike the platform provider,
     * which limits results to the URI's collection, so an images URI gives only images there.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query("files", projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match == ALBUM_ART) {
            return ContentUris.withAppendedId(uri, db.insert("album_art", null, values));
        }
        ContentValues row = new ContentValues(values);
        String parent = new File(values.getAsString("_data")).getParent();
        row.put("parent", parent == null ? 0 : idOf(parent));
        long id = db.insert("files", null, row);
        return ContentUris.withAppendedId(Uri.parse("content://media/external/file"), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        if (MATCHER.match(uri) == ALBUM_ART_ID) {
            return db.update("album_art", values, "album_id=?", new String[] {uri.getLastPathSegment()});
        }
        return db.update(MATCHER.match(uri) == ALBUM_ART ? "album_art" : "files", values, selection, args);
    }

    /**
     * Every delete works on the files table with the given selection, whatever the URI. The
     * platform provider deletes within the URI's collection.
     */
    @Override
    public int delete(Uri uri, String selection, String[] args) {
        Cursor cursor = db.query("files", new String[] {"_data"}, selection, args, null, null, null);
        while (cursor.moveToNext()) {
            new File(cursor.getString(0)).delete();
        }
        cursor.close();
        return db.delete("files", selection, args);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        boolean art = MATCHER.match(uri) == ALBUM_ART_ID;
        Cursor cursor = art
                ? db.query("album_art", new String[] {"_data"}, "album_id=?", new String[] {uri.getLastPathSegment()}, null, null, null)
                : db.query("files", new String[] {"_data"}, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(cursor.getString(0));
            if (art) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        } finally {
            cursor.close();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private long idOf(String path) {
        Cursor cursor = db.query("files", new String[] {"_id"}, "_data=?", new String[] {path}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
