package com.ixravel.humminggo.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.storage.ExternalStorage;

/**
 * The score being edited (instance fields, written into the score header) and the file helpers
 * for recordings and saved scores. Saved scores are score text in HummingGo/score/<name>.msf.
 */
public class RecordFiles {

    private static final String SCORE_EXTENSION = ".msf";

    // Where HummingFragment writes the hummed recordings.
    public static String recordsFolder = ExternalStorage.getBaseDirectory() + "/HummingGo/records";
    // Moves the parsed notes by octaves towards the clef.
    public static boolean deriveOctave = true;
    // Handed to the parser with every recording.
    public static int recordCount = 0;

    public String name = "";
    // The score file's path.
    public String path = "";
    public String composer = "";
    public String lyricist = "";
    public String arranger = "";
    public int clef = 0;
    // Key offset + 7: 7 is no sharps or flats.
    public int keyLevel = 7;
    public int meter = 4;
    public int tempo = 100;
    // Time signature, numerator * 100 + denominator.
    public int timeSign = 404;
    // A new score: saving it adds a database row.
    public boolean isNew = true;

    /**
     * The file's text as UTF-8, or null when it cannot be read.
     */
    public static String readText(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Replaces the file with text (UTF-8), making its folders first.
     */
    public static void writeText(String path, String text) {
        createFolder(path);
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the media scanner about the file so other apps see it.
     */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    /**
     * Removes the empty files in the folder of path (path itself included).
     */
    public static void deleteEmptyFiles(String path) {
        File folder = new File(path).getParentFile();
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isFile() && f.length() == 0) {
                f.delete();
            }
        }
    }

    /**
     * A score name whose file does not exist yet: base, then base_1, base_2 and so on.
     */
    public static String findRecordName(String base) {
        String name = base;
        int index = 1;
        while (new File(newRecordPath(name)).exists()) {
            name = base + "_" + index;
            index++;
        }
        return name;
    }

    public static String newRecordPath(String name) {
        return ExternalStorage.getBaseDirectory() + "/HummingGo/score/" + name + SCORE_EXTENSION;
    }

    /**
     * The file name without folder and extension: ".../score/Untitled.msf" gives "Untitled".
     */
    public static String getBaseName(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Makes the folders that the file at path goes in.
     */
    public static void createFolder(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }
}
