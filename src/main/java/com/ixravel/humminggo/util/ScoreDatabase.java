/*
 * Stores score records in one SQLite table. insertScore stamps each row with the email of whoever
 * is signed in, and the two list queries keep only rows with that same email. Deletes and
 * favourite updates find the row by its id alone.
 */
package com.ixravel.humminggo.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixravel.humminggo.HummingGoApplication;
import com.ixravel.humminggo.constants.DBInfo;
import com.ixravel.humminggo.model.ScoreFile;

import java.util.ArrayList;

/**
 * The saved scores of each signed-in user (by email): one row per score file, with its name and
 * the favourite flag.
 */
public class ScoreDatabase extends SQLiteOpenHelper {

    /**
     * Raising DB_VERSION makes SQLiteOpenHelper call onUpgrade on existing installs, and that
     * method leaves the table as it is.
     */
    private static final String DB_NAME = "humminggo.db";
    private static final int DB_VERSION = 1;

    private static final String TBL_SCORE = "scores";
    private static final String ID = "_id";
    private static final String FILE_PATH = "file_path";
    private static final String SCORE_NAME = "score_name";
    private static final String FAVORITE = "favorite";
    // The owner's email.
    private static final String EMAIL = DBInfo.EMAIL;

    public ScoreDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // This runs only when the database file is first created. The column defaults let a row
        // omit name, favourite or email and still meet NOT NULL.
        db.execSQL("CREATE TABLE " + TBL_SCORE + " ("
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + FILE_PATH + " TEXT NOT NULL, "
                + SCORE_NAME + " TEXT NOT NULL DEFAULT '', "
                + FAVORITE + " INTEGER NOT NULL DEFAULT 0, "
                + EMAIL + " TEXT NOT NULL DEFAULT '')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Adds a score of the current user.
     */
    public void insertScore(String filePath, String name) {
        ContentValues values = new ContentValues();
        values.put(FILE_PATH, filePath);
        // A null name is stored as an empty string, because the column rejects NULL.
        values.put(SCORE_NAME, name == null ? "" : name);
        // This ties the row to the user signed in at insert time; a later user with another email
        // will not see it in either list.
        values.put(EMAIL, HummingGoApplication.getUserEmail());
        getWritableDatabase().insert(TBL_SCORE, null, values);
    }

    /**
     * The current user's scores, newest first.
     */
    public ArrayList<ScoreFile> getAllScores() {
        return queryScores(EMAIL + " = ?", new String[]{HummingGoApplication.getUserEmail()});
    }

    public ArrayList<ScoreFile> getFavorites() {
        // The favourite flag is stored as 0 or 1, so "= 1" matches exactly the flagged rows.
        return queryScores(EMAIL + " = ? AND " + FAVORITE + " = 1",
                new String[]{HummingGoApplication.getUserEmail()});
    }

    public void deleteScore(ScoreFile score) {
        // The row is matched by its id with no email check. The score file on disk is left in
        // place.
        getWritableDatabase().delete(TBL_SCORE, ID + " = ?", new String[]{String.valueOf(score.getId())});
    }

    /**
     * Saves the score's favourite flag.
     */
    public void updateScore(ScoreFile score) {
        ContentValues values = new ContentValues();
        values.put(FAVORITE, score.isFavorited() ? 1 : 0);
        // Only the favourite column is written; the path and name stay as they are.
        getWritableDatabase().update(TBL_SCORE, values, ID + " = ?", new String[]{String.valueOf(score.getId())});
    }

    private ArrayList<ScoreFile> queryScores(String selection, String[] selectionArgs) {
        ArrayList<ScoreFile> scores = new ArrayList<>();
        // The projection order fixes the cursor indexes read below: 0 is the id, 1 the path, 2 the
        // name and 3 the favourite. AUTOINCREMENT ids only grow, so sorting by id descending lists
        // the newest rows first.
        Cursor cursor = getReadableDatabase().query(TBL_SCORE,
                new String[]{ID, FILE_PATH, SCORE_NAME, FAVORITE},
                selection, selectionArgs, null, null, ID + " DESC");
        try {
            while (cursor.moveToNext()) {
                // ScoreFile(id, fileName, scoreName): the file path is the fileName.
                ScoreFile score = new ScoreFile(cursor.getInt(0), cursor.getString(1), cursor.getString(2));
                score.setFavorited(cursor.getInt(3) != 0);
                scores.add(score);
            }
        } finally {
            // The cursor is closed even if building a ScoreFile throws partway through the loop.
            cursor.close();
        }
        return scores;
    }
}
