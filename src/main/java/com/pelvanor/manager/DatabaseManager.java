/*
 * Keeps books in one SQLite table in books.db, schema version 1, and maps rows to dao.Book and
 * back. Reads return every row in id order. Inserts write the generated id back onto the Book, and
 * updates rewrite every column of the row with that id. Each call gets its database through
 * SQLiteOpenHelper, which keeps the opened database for reuse.
 */
package com.pelvanor.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvanor.dao.Book;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the books in the local SQLite database.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static final String TABLE = "books";

    public DatabaseManager(Context context) {
        super(context, "books.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE books (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, name TEXT, volume TEXT, url TEXT, size TEXT, download_status INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public List<Book> getBooks() {
        List<Book> books = new ArrayList<>();
        // Columns are read by index, so indexes 0 to 6 must keep the column order of the CREATE
        // TABLE in onCreate; ordering by id returns rows in insertion order.
        Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            books.add(new Book(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6)));
        }
        cursor.close();
        return books;
    }

    public void insertBook(Book book) {
        // insert returns the new row id, or -1 on failure, and that value becomes the Book's id.
        book.setId(getWritableDatabase().insert(TABLE, null, values(book)));
    }

    public void updateBook(Book book) {
        // Matches by id only; a Book whose id is null gives the string "null", which matches no
        // row.
        getWritableDatabase().update(TABLE, values(book), "id = ?", new String[]{String.valueOf(book.getId())});
    }

    /**
     * Every column but id, so the same map serves both insert and update.
     */
    private ContentValues values(Book book) {
        ContentValues values = new ContentValues();
        values.put("title", book.getTitle());
        values.put("name", book.getName());
        values.put("volume", book.getVolume());
        values.put("url", book.getUrl());
        values.put("size", book.getSize());
        values.put("download_status", book.getDownloadStatus());
        return values;
    }
}
