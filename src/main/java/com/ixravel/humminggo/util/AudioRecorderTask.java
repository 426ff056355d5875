package com.ixravel.humminggo.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Captures 44100 Hz mono 16-bit PCM from the shared recorder until stopRecording. Every buffer
 * feeds the live graphs on the main thread; while writing is enabled it is also appended to the
 * output file, a WAV whose 44-byte header gets its sizes when the file is finished.
 */
public class AudioRecorderTask extends AsyncTask<Void, short[], Boolean> {

    private static final String TAG = "AudioRecorderTask";
    private static final int SAMPLE_RATE = 44100;
    // Reads of 50 ms, about 20 graph updates a second.
    private static final int READ_SIZE = SAMPLE_RATE / 20;

    private static AudioRecord audioRecord = null;

    private RecordingListener listener = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object fileLock = new Object();
    private volatile boolean recording = false;
    private volatile boolean writeEnabled = false;
    // Set while a buffer waits for the main thread, so a slow UI skips buffers instead of
    // queueing them.
    private volatile boolean updatePending = false;
    private String outputPath = null;
    private RandomAccessFile outputFile = null;
    private long dataBytes = 0;

    public interface RecordingListener {
        void onWaiting();

        void onRecordingStarted();

        void onRecordingStopped();

        void onVolumeChanged(int value);

        void onBufferReady(short[] data, int size);

        void onRecordingError();

        void start();

        void stop();
    }

    /**
     * Creates the shared recorder if there is none. Returns false when the device refuses it, for
     * example without the microphone permission.
     */
    public static synchronized boolean initRecorder() {
        if (audioRecord != null) {
            return true;
        }
        int minBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        if (minBytes <= 0) {
            return false;
        }
        try {
            AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBytes, READ_SIZE * 4));
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                return false;
            }
            audioRecord = record;
            return true;
        } catch (IllegalArgumentException | SecurityException e) {
            Log.e(TAG, "recorder unavailable", e);
            return false;
        }
    }

    /** Releases the shared recorder; a task still reading from it ends with onRecordingError. */
    public static synchronized void releaseRecorder() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }

    public void setListener(RecordingListener listener) {
        this.listener = listener;
    }

    public boolean isRecording() {
        return recording;
    }

    /** A new path finishes the file written so far; the next enabled buffer starts the new one. */
    public void setOutputPath(String path) {
        synchronized (fileLock) {
            finishFile();
            outputPath = path;
        }
    }

    public void setWriteEnabled(boolean enabled) {
        writeEnabled = enabled;
    }

    /**
     * Ends the capture. The output file is complete, header included, when this returns; the
     * background loop stops after its current read.
     */
    public void stopRecording() {
        synchronized (fileLock) {
            recording = false;
            finishFile();
        }
    }

    @Override
    protected void onPreExecute() {
        recording = true;
        if (listener != null) {
            listener.onWaiting();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        AudioRecord record;
        synchronized (AudioRecorderTask.class) {
            record = audioRecord;
        }
        if (record == null) {
            return false;
        }
        try {
            record.startRecording();
        } catch (IllegalStateException e) {
            return false;
        }
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            return false;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.start();
                    listener.onRecordingStarted();
                }
            }
        });

        boolean failed = false;
        short[] buffer = new short[READ_SIZE];
        long startNanos = System.nanoTime();
        long samplesRead = 0;
        while (recording) {
            int read = record.read(buffer, 0, buffer.length);
            if (read < 0) {
                failed = true;
                break;
            }
            if (read == 0) {
                continue;
            }
            write(buffer, read);
            if (!updatePending) {
                updatePending = true;
                publishProgress(Arrays.copyOf(buffer, read));
            }
            // A microphone never delivers faster than the clock; a source that does (a test
            // stand-in) is held to that pace.
            samplesRead += read;
            long ahead = samplesRead * 1000 / SAMPLE_RATE - (System.nanoTime() - startNanos) / 1000000;
            if (ahead > 0) {
                try {
                    Thread.sleep(ahead);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        try {
            record.stop();
        } catch (IllegalStateException e) {
            failed = true;
        }
        return !failed;
    }

    @Override
    protected void onProgressUpdate(short[]... values) {
        updatePending = false;
        short[] data = values[0];
        int peak = 0;
        for (short sample : data) {
            peak = Math.max(peak, Math.abs(sample));
        }
        if (listener != null) {
            listener.onVolumeChanged(Math.min(peak, 32767));
            listener.onBufferReady(data, data.length);
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        stopRecording();
        if (listener == null) {
            return;
        }
        if (!success) {
            listener.onRecordingError();
        }
        listener.stop();
        listener.onRecordingStopped();
    }

    /** Appends samples as little-endian bytes, opening the file with a blank header first. */
    private void write(short[] samples, int count) {
        synchronized (fileLock) {
            if (!recording || !writeEnabled || outputPath == null) {
                return;
            }
            try {
                if (outputFile == null) {
                    outputFile = new RandomAccessFile(outputPath, "rw");
                    outputFile.setLength(0);
                    outputFile.write(wavHeader(0));
                    dataBytes = 0;
                }
                byte[] bytes = new byte[count * 2];
                for (int i = 0; i < count; i++) {
                    bytes[i * 2] = (byte) samples[i];
                    bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
                }
                outputFile.write(bytes);
                dataBytes += bytes.length;
            } catch (IOException e) {
                Log.e(TAG, "cannot write " + outputPath, e);
                writeEnabled = false;
            }
        }
    }

    /** Writes the final sizes into the header and closes the file; called under fileLock. */
    private void finishFile() {
        if (outputFile == null) {
            return;
        }
        try {
            outputFile.seek(0);
            outputFile.write(wavHeader(dataBytes));
            outputFile.close();
        } catch (IOException e) {
            Log.e(TAG, "cannot finish " + outputPath, e);
        }
        outputFile = null;
    }

    /** The 44-byte header of a 44100 Hz mono 16-bit PCM WAV holding dataSize bytes. */
    private static byte[] wavHeader(long dataSize) {
        byte[] header = new byte[44];
        putText(header, 0, "RIFF");
        putInt(header, 4, (int) (36 + dataSize));
        putText(header, 8, "WAVE");
        putText(header, 12, "fmt ");
        putInt(header, 16, 16);
        putInt(header, 20, 1 | (1 << 16));              // PCM, one channel
        putInt(header, 24, SAMPLE_RATE);
        putInt(header, 28, SAMPLE_RATE * 2);            // bytes per second
        putInt(header, 32, 2 | (16 << 16));             // block align, bits per sample
        putText(header, 36, "data");
        putInt(header, 40, (int) dataSize);
        return header;
    }

    private static void putText(byte[] bytes, int position, String text) {
        for (int i = 0; i < 4; i++) {
            bytes[position + i] = (byte) text.charAt(i);
        }
    }

    private static void putInt(byte[] bytes, int position, int value) {
        for (int i = 0; i < 4; i++) {
            bytes[position + i] = (byte) (value >> (8 * i));
        }
    }
}
