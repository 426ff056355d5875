package com.ixravel.humminggo;

import android.os.Handler;
import android.os.Looper;

import com.ixravel.humminggo.views.CASGraphicsView;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's audio logic: a pitch tracker that turns a recorded hum into notes and durations, and
 * a small software synth that renders packed MIDI events for the playback thread.
 */
public class NativeInterface {

    // ---- Parser ----------------------------------------------------------------------------

    // Frames are analysed at about 11 kHz, which is plenty for 60-1000 Hz voices.
    private static final int ANALYSIS_RATE = 11025;
    private static final double MIN_FREQUENCY = 60.0;
    private static final double MAX_FREQUENCY = 1000.0;
    private static final double YIN_THRESHOLD = 0.15;
    // Frames whose best normalized difference stays above this are not pitched.
    private static final double YIN_REJECT = 0.35;
    // Frames quieter than this (16-bit units), or than a fraction of the loudest frame, are silent.
    private static final double SILENCE_RMS = 200.0;
    private static final double RELATIVE_RMS = 0.05;
    // Runs shorter than 5 frames (50 ms) are absorbed by a neighbour.
    private static final int MIN_RUN_FRAMES = 5;
    // Ticks per quarter note are 480; onsets and lengths snap to sixteenths.
    private static final int TICK_GRID = 120;

    private static final Object parserLock = new Object();
    private static Thread parserThread = null;
    private static int parserGeneration = 0;

    /**
     * Analyses the recording at path on a worker thread and posts the result to
     * CASGraphicsView.ReceiveParserData on the main looper. The time signature and record count
     * are accepted as the callers pass them; only the tempo (quarter notes per minute) sets the
     * tick scale.
     */
    public static void ParserStart(final String path, final int tempo, int beats, int beatUnit, int recordCount) {
        synchronized (parserLock) {
            if (parserThread != null) {
                parserThread.interrupt();
            }
            final int generation = ++parserGeneration;
            parserThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    int[][] analysed;
                    try {
                        analysed = analyse(path, tempo);
                    } catch (RuntimeException | OutOfMemoryError e) {
                        analysed = new int[][]{new int[0], new int[0]};
                    }
                    final int[][] result = analysed;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // A cancel or a newer start after the analysis drops this result.
                            synchronized (parserLock) {
                                if (generation != parserGeneration) {
                                    return;
                                }
                                parserThread = null;
                                CASGraphicsView.ReceiveParserData(result[0], result[1]);
                            }
                        }
                    });
                }
            }, "NotesParser");
            parserThread.start();
        }
    }

    /**
     * Stops any running analysis; a result not yet delivered is discarded. Safe from any thread
     * and any number of times.
     */
    public static void ParserCancel() {
        synchronized (parserLock) {
            ++parserGeneration;
            if (parserThread != null) {
                parserThread.interrupt();
                parserThread = null;
            }
        }
    }

    /**
     * The whole analysis, run synchronously: returns {notes, durations}, two arrays of equal
     * length, empty when the file is missing, unreadable or silent, or the thread is interrupted.
     * Notes are MIDI keys with 0 for a rest, never first or last; durations are ticks at 480 per
     * quarter note (seconds * tempo * 8), multiples of 120. Example: 1 s of 440 Hz then 1 s of
     * 494 Hz at tempo 60 gives {69, 71} and {480, 480}.
     */
    static int[][] analyse(String path, int tempo) {
        int[][] empty = {new int[0], new int[0]};
        if (path == null || tempo <= 0) {
            return empty;
        }
        double[] rate = new double[1];
        float[] samples = readSamples(path, rate);
        if (samples == null) {
            return empty;
        }

        int window = (int) Math.round(0.025 * rate[0]);
        int hop = (int) Math.round(0.010 * rate[0]);
        int minLag = Math.max(2, (int) Math.floor(rate[0] / MAX_FREQUENCY));
        int maxLag = (int) Math.ceil(rate[0] / MIN_FREQUENCY);
        int frames = samples.length < window + maxLag ? 0 : (samples.length - window - maxLag) / hop + 1;
        if (frames <= 0) {
            return empty;
        }

        double[] energy = new double[frames];
        double loudest = 0;
        for (int i = 0; i < frames; i++) {
            double sum = 0;
            for (int j = i * hop; j < i * hop + window; j++) {
                sum += samples[j] * samples[j];
            }
            energy[i] = Math.sqrt(sum / window);
            loudest = Math.max(loudest, energy[i]);
        }
        double gate = Math.max(SILENCE_RMS, loudest * RELATIVE_RMS);

        // Pitch of each frame as a fractional MIDI key, 0 when silent or unpitched.
        float[] pitch = new float[frames];
        double[] diff = new double[maxLag + 1];
        for (int i = 0; i < frames; i++) {
            if (Thread.currentThread().isInterrupted()) {
                return empty;
            }
            if (energy[i] < gate) {
                continue;
            }
            double frequency = estimateFrequency(samples, i * hop, window, minLag, maxLag, rate[0], diff);
            if (frequency >= MIN_FREQUENCY && frequency <= MAX_FREQUENCY) {
                pitch[i] = (float) (69.0 + 12.0 * Math.log(frequency / 440.0) / Math.log(2.0));
            }
        }

        // Rounded keys, kept while the pitch stays within 0.75 semitone of the mean since the key
        // began, so vibrato or a voice hovering near a semitone border keeps its key. -1 marks
        // silence.
        int[] keys = new int[frames];
        int previous = -1;
        double mean = 0;
        int held = 0;
        for (int i = 0; i < frames; i++) {
            if (pitch[i] <= 0) {
                keys[i] = -1;
            } else if (previous >= 0 && Math.abs(pitch[i] - mean) < 0.75) {
                keys[i] = previous;
                held++;
                mean += (pitch[i] - mean) / held;
            } else {
                keys[i] = Math.round(pitch[i]);
                held = 1;
                mean = pitch[i];
            }
            previous = keys[i];
        }

        // Runs of equal keys as {key, firstFrame, endFrame}. A change must hold for
        // MIN_RUN_FRAMES to count: shorter runs are merged into their longer neighbour.
        ArrayList<int[]> runs = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            if (runs.isEmpty() || runs.get(runs.size() - 1)[0] != keys[i]) {
                runs.add(new int[]{keys[i], i, i + 1});
            } else {
                runs.get(runs.size() - 1)[2] = i + 1;
            }
        }
        while (runs.size() > 1) {
            int shortest = -1;
            for (int k = 0; k < runs.size(); k++) {
                int length = runs.get(k)[2] - runs.get(k)[1];
                if (length < MIN_RUN_FRAMES && (shortest < 0 || length < runs.get(shortest)[2] - runs.get(shortest)[1])) {
                    shortest = k;
                }
            }
            if (shortest < 0) {
                break;
            }
            int target;
            if (shortest == 0) {
                target = 1;
            } else if (shortest == runs.size() - 1) {
                target = shortest - 1;
            } else {
                int[] before = runs.get(shortest - 1);
                int[] after = runs.get(shortest + 1);
                target = before[2] - before[1] >= after[2] - after[1] ? shortest - 1 : shortest + 1;
            }
            int[] removed = runs.remove(shortest);
            int[] keeper = runs.get(target > shortest ? target - 1 : target);
            keeper[1] = Math.min(keeper[1], removed[1]);
            keeper[2] = Math.max(keeper[2], removed[2]);
            joinEqualRuns(runs);
        }

        // Each pitched run sounds at the median pitch of its pitched frames.
        for (int[] run : runs) {
            if (run[0] < 0) {
                run[0] = 0;
                continue;
            }
            float[] values = new float[run[2] - run[1]];
            int count = 0;
            for (int i = run[1]; i < run[2]; i++) {
                if (pitch[i] > 0) {
                    values[count++] = pitch[i];
                }
            }
            Arrays.sort(values, 0, count);
            run[0] = count == 0 ? 0 : Math.round(values[count / 2]);
        }
        joinEqualRuns(runs);

        // Run edges sit half a hop either side of the frame centres, then snap to the grid.
        // Leading and trailing silence is left out and zero-length runs vanish.
        double ticksPerSecond = tempo * 8.0;
        ArrayList<int[]> result = new ArrayList<>();
        for (int[] run : runs) {
            if (result.isEmpty() && run[0] == 0) {
                continue;
            }
            long start = gridTick((run[1] * hop + (window - hop) / 2.0) / rate[0] * ticksPerSecond);
            long end = gridTick((run[2] * hop + (window - hop) / 2.0) / rate[0] * ticksPerSecond);
            if (end <= start) {
                continue;
            }
            int[] last = result.isEmpty() ? null : result.get(result.size() - 1);
            if (last != null && last[0] == 0 && run[0] == 0) {
                last[1] += (int) (end - start);
            } else {
                result.add(new int[]{run[0], (int) (end - start)});
            }
        }
        while (!result.isEmpty() && result.get(result.size() - 1)[0] == 0) {
            result.remove(result.size() - 1);
        }

        int[] notes = new int[result.size()];
        int[] durations = new int[result.size()];
        for (int k = 0; k < notes.length; k++) {
            notes[k] = result.get(k)[0];
            durations[k] = result.get(k)[1];
        }
        return new int[][]{notes, durations};
    }

    private static long gridTick(double ticks) {
        return Math.round(ticks / TICK_GRID) * TICK_GRID;
    }

    private static void joinEqualRuns(ArrayList<int[]> runs) {
        for (int k = runs.size() - 1; k > 0; k--) {
            if (runs.get(k)[0] == runs.get(k - 1)[0]) {
                runs.get(k - 1)[2] = runs.remove(k)[2];
            }
        }
    }

    /**
     * YIN: the cumulative mean normalized difference over window samples, the first dip below
     * the threshold (or the deepest one if it is clear enough), refined by a parabola. Returns
     * the frequency in Hz, or 0 when the frame has no clear period.
     */
    private static double estimateFrequency(float[] x, int start, int window, int minLag, int maxLag,
                                            double rate, double[] diff) {
        double running = 0;
        for (int lag = 1; lag <= maxLag; lag++) {
            double sum = 0;
            for (int j = start; j < start + window; j++) {
                double delta = x[j] - x[j + lag];
                sum += delta * delta;
            }
            running += sum;
            diff[lag] = running > 0 ? sum * lag / running : 1.0;
        }

        int best = -1;
        for (int lag = minLag; lag <= maxLag; lag++) {
            if (diff[lag] < YIN_THRESHOLD) {
                while (lag < maxLag && diff[lag + 1] < diff[lag]) {
                    lag++;
                }
                best = lag;
                break;
            }
        }
        if (best < 0) {
            best = minLag;
            for (int lag = minLag + 1; lag <= maxLag; lag++) {
                if (diff[lag] < diff[best]) {
                    best = lag;
                }
            }
            if (diff[best] > YIN_REJECT) {
                return 0;
            }
        }

        double period = best;
        if (best > 1 && best < maxLag) {
            double curve = diff[best - 1] - 2 * diff[best] + diff[best + 1];
            if (curve > 0) {
                period += 0.5 * (diff[best - 1] - diff[best + 1]) / curve;
            }
        }
        return rate / period;
    }

    /**
     * Reads 16-bit little-endian PCM, from the data chunk of a WAV file or, without a RIFF
     * header, as raw 44100 Hz mono. Channels are averaged and the signal is box-filtered down to
     * about ANALYSIS_RATE, whose exact value goes into rate[0]. Returns null when the file is
     * missing or unreadable or not 16-bit.
     */
    private static float[] readSamples(String path, double[] rate) {
        byte[] bytes;
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            bytes = new byte[(int) file.length()];
            file.readFully(bytes);
        } catch (IOException e) {
            return null;
        }

        int offset = 0;
        int end = bytes.length;
        int sampleRate = 44100;
        int channels = 1;
        int bits = 16;
        if (bytes.length >= 12 && hasTag(bytes, 0, "RIFF") && hasTag(bytes, 8, "WAVE")) {
            offset = -1;
            int position = 12;
            while (position + 8 <= bytes.length) {
                int size = readInt(bytes, position + 4);
                if (hasTag(bytes, position, "data")) {
                    offset = position + 8;
                    // A header never patched (size 0) or cut short still has its samples after it.
                    if (size > 0 && size <= bytes.length - offset) {
                        end = offset + size;
                    }
                    break;
                }
                if (size < 0 || size > bytes.length - position - 8) {
                    break;
                }
                if (hasTag(bytes, position, "fmt ") && size >= 16) {
                    channels = readShort(bytes, position + 10);
                    sampleRate = readInt(bytes, position + 12);
                    bits = readShort(bytes, position + 22);
                }
                position += 8 + size + (size & 1);
            }
        }
        if (offset < 0 || bits != 16 || channels < 1 || sampleRate < 4000) {
            return null;
        }

        int step = Math.max(1, sampleRate / ANALYSIS_RATE);
        int frameBytes = 2 * channels;
        int count = (end - offset) / frameBytes / step;
        float[] samples = new float[count];
        int position = offset;
        for (int k = 0; k < count; k++) {
            float sum = 0;
            for (int s = 0; s < step * channels; s++) {
                sum += (short) ((bytes[position] & 255) | (bytes[position + 1] << 8));
                position += 2;
            }
            samples[k] = sum / (step * channels);
        }
        rate[0] = (double) sampleRate / step;
        return samples;
    }

    private static boolean hasTag(byte[] bytes, int position, String tag) {
        for (int i = 0; i < 4; i++) {
            if (bytes[position + i] != tag.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static int readShort(byte[] bytes, int position) {
        return (bytes[position] & 255) | ((bytes[position + 1] & 255) << 8);
    }

    private static int readInt(byte[] bytes, int position) {
        return readShort(bytes, position) | (readShort(bytes, position + 2) << 16);
    }

    // ---- Synth -----------------------------------------------------------------------------

    private static final int SAMPLE_RATE = 44100;
    // 50 ms of 16-bit stereo: 2205 frames, 8820 bytes.
    private static final int CHUNK_FRAMES = 2205;
    private static final int MAX_EVENTS = 150;
    private static final int VOICE_COUNT = 32;
    private static final int DRUM_CHANNEL = 9;
    private static final float MASTER_GAIN = 0.2f;

    private static final int SINE = 0;
    private static final int TRIANGLE = 1;
    private static final int SQUARE = 2;
    private static final int SAW = 3;
    private static final int PULSE = 4;
    private static final int NOISE = 5;

    /**
     * One row per General MIDI family (program / 8): waveform, attack ms, decay time constant
     * ms, sustain level in percent, release ms (a straight fade to silence after the note-off).
     * Example: program 73 (flute) is in family 9, a sine with a 20 ms attack that holds at 80%.
     */
    private static final int[][] FAMILIES = {
            {TRIANGLE, 2, 600, 0, 100},   // piano
            {SINE, 1, 300, 0, 150},       // chromatic percussion
            {SQUARE, 5, 100, 80, 50},     // organ, accordion
            {SAW, 2, 500, 0, 100},        // guitar
            {TRIANGLE, 3, 400, 30, 80},   // bass
            {SAW, 60, 300, 80, 200},      // strings
            {TRIANGLE, 80, 300, 80, 200}, // ensemble, choir
            {SAW, 20, 200, 70, 100},      // brass
            {PULSE, 15, 200, 80, 80},     // reed
            {SINE, 20, 200, 80, 100},     // pipe
            {SQUARE, 5, 200, 70, 80},     // synth lead
            {TRIANGLE, 150, 400, 80, 300},// synth pad
            {SAW, 50, 500, 50, 300},      // synth effects
            {PULSE, 2, 400, 20, 150},     // ethnic
            {SINE, 1, 200, 0, 100},       // percussive
            {NOISE, 10, 300, 50, 200},    // sound effects
    };

    private static final float[] SINE_TABLE = new float[4096];
    private static final Voice[] voices = new Voice[VOICE_COUNT];
    private static final int[] programs = new int[16];
    private static final int[] volumes = new int[16];
    private static final int[] expressions = new int[16];
    private static final float[] mix = new float[CHUNK_FRAMES];
    private static boolean engineRunning;
    private static long noteCounter = 0;
    private static int noiseState = 22222;

    static {
        for (int i = 0; i < SINE_TABLE.length; i++) {
            SINE_TABLE[i] = (float) Math.sin(2 * Math.PI * i / SINE_TABLE.length);
        }
        for (int i = 0; i < VOICE_COUNT; i++) {
            voices[i] = new Voice();
        }
        resetSynth();
    }

    private static final class Voice {
        boolean active;
        boolean releasing;
        int channel;
        int key;
        int shape;
        long order;
        float velocity;
        // Share of a sine an octave up mixed in, so programs of one family still differ.
        float octave;
        double phase;
        double step;
        double level;
        double attackStep;
        double decayFactor;
        double sustain;
        double releaseSamples;
        double releaseStep;
        boolean attacking;

        float next() {
            float value;
            switch (shape) {
                case TRIANGLE:
                    value = (float) (1 - 4 * Math.abs(phase - 0.5));
                    break;
                case SQUARE:
                    value = phase < 0.5 ? 0.6f : -0.6f;
                    break;
                case SAW:
                    value = (float) (2 * phase - 1);
                    break;
                case PULSE:
                    value = phase < 0.25 ? 0.6f : -0.6f;
                    break;
                case NOISE:
                    noiseState = noiseState * 1103515245 + 12345;
                    value = (noiseState >> 16) / 32768f;
                    break;
                default:
                    value = sine(phase);
                    break;
            }
            if (octave > 0) {
                value += octave * sine(phase * 2 % 1.0);
            }
            phase += step;
            if (phase >= 1.0) {
                phase -= 1.0;
            }

            if (attacking) {
                level += attackStep;
                if (level >= 1.0) {
                    level = 1.0;
                    attacking = false;
                }
            } else if (releasing) {
                level -= releaseStep;
            } else {
                level = sustain + (level - sustain) * decayFactor;
            }
            if (!attacking && (level <= 0 || (sustain == 0 && level < 0.0005))) {
                level = 0;
                active = false;
            }
            return (float) (value * level * velocity);
        }
    }

    private static float sine(double phase) {
        return SINE_TABLE[(int) (phase * SINE_TABLE.length) & (SINE_TABLE.length - 1)];
    }

    private static double decayPerSample(double milliseconds) {
        return Math.exp(-1000.0 / (milliseconds * SAMPLE_RATE));
    }

    private static void resetSynth() {
        for (Voice voice : voices) {
            voice.active = false;
        }
        Arrays.fill(programs, 0);
        Arrays.fill(volumes, 100);
        Arrays.fill(expressions, 127);
        engineRunning = true;
    }

    /**
     * Resets the synth before playback starts: no voices, program 0, volume 100 and expression
     * 127 on every channel. The user name is accepted as callers pass it.
     */
    public static synchronized void InitEngine(String userName) {
        resetSynth();
    }

    /**
     * Cancels any parse and silences every voice. Until the next InitEngine, ProcessingEvents
     * ignores events and returns silence.
     */
    public static synchronized void ExitEngine() {
        ParserCancel();
        for (Voice voice : voices) {
            voice.active = false;
        }
        engineRunning = false;
    }

    /**
     * Renders the next 50 ms. Reads min(count, 150) big-endian ints from header, each status |
     * data1 << 8 | data2 << 16 | delay << 24 with a signed delay in ms clamped to 0-49, applies
     * each at its delay, and fills all 8820 bytes of track with 2205 frames of 44100 Hz stereo
     * 16-bit little-endian PCM. Example: 0x05643C90 starts key 60 at velocity 100 on channel 0,
     * 5 ms (220 frames) into the chunk.
     */
    public static synchronized void ProcessingEvents(int count, ByteBuffer header, ByteBuffer track) {
        int total = 0;
        if (engineRunning && header != null) {
            total = Math.max(0, Math.min(Math.min(count, MAX_EVENTS), header.capacity() / 4));
        }
        ByteBuffer events = total > 0 ? header.duplicate().order(ByteOrder.BIG_ENDIAN) : null;
        if (events != null) {
            // The casts bind clear() to Buffer, which every runtime has.
            ((Buffer) events).clear();
        }
        int[] messages = new int[total];
        int[] offsets = new int[total];
        // Insertion sort by offset keeps events with the same delay in their given order.
        for (int i = 0; i < total; i++) {
            int message = events.getInt(i * 4);
            int delay = Math.max(0, Math.min(49, message >> 24));
            int offset = delay * SAMPLE_RATE / 1000;
            int slot = i;
            while (slot > 0 && offsets[slot - 1] > offset) {
                messages[slot] = messages[slot - 1];
                offsets[slot] = offsets[slot - 1];
                slot--;
            }
            messages[slot] = message;
            offsets[slot] = offset;
        }

        Arrays.fill(mix, 0f);
        int rendered = 0;
        for (int i = 0; i < total; i++) {
            render(rendered, offsets[i]);
            rendered = offsets[i];
            applyMessage(messages[i]);
        }
        render(rendered, CHUNK_FRAMES);

        if (track == null) {
            return;
        }
        ByteBuffer out = track.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) out).clear();
        int frames = Math.min(CHUNK_FRAMES, out.capacity() / 4);
        for (int i = 0; i < frames; i++) {
            int sample = Math.round(mix[i] * MASTER_GAIN * 32767f);
            short value = (short) Math.max(-32768, Math.min(32767, sample));
            out.putShort(i * 4, value);
            out.putShort(i * 4 + 2, value);
        }
    }

    private static void render(int from, int to) {
        for (Voice voice : voices) {
            if (!voice.active) {
                continue;
            }
            float gain = volumes[voice.channel] / 127f * expressions[voice.channel] / 127f;
            for (int i = from; i < to && voice.active; i++) {
                mix[i] += voice.next() * gain;
            }
        }
    }

    private static void applyMessage(int message) {
        int command = message & 0xF0;
        int channel = message & 0x0F;
        int data1 = (message >> 8) & 127;
        int data2 = (message >> 16) & 127;
        switch (command) {
            case 0x90:
                if (data2 > 0) {
                    noteOn(channel, data1, data2);
                } else {
                    noteOff(channel, data1);
                }
                break;
            case 0x80:
                noteOff(channel, data1);
                break;
            case 0xB0:
                if (data1 == 7) {
                    volumes[channel] = data2;
                } else if (data1 == 11) {
                    expressions[channel] = data2;
                }
                break;
            case 0xC0:
                programs[channel] = data1;
                break;
            default:
                break;
        }
    }

    private static void noteOn(int channel, int key, int velocity) {
        // The same key on the same channel restarts its voice; otherwise a free voice is taken,
        // or the oldest, preferring one already released.
        Voice voice = null;
        for (Voice candidate : voices) {
            if (candidate.active && candidate.channel == channel && candidate.key == key) {
                voice = candidate;
                break;
            }
        }
        if (voice == null) {
            for (Voice candidate : voices) {
                if (!candidate.active) {
                    voice = candidate;
                    break;
                }
                if (voice == null || (candidate.releasing && !voice.releasing)
                        || (candidate.releasing == voice.releasing && candidate.order < voice.order)) {
                    voice = candidate;
                }
            }
        }

        double frequency = 440.0 * Math.pow(2.0, (key - 69) / 12.0);
        int attack;
        int decay;
        int sustain;
        int release;
        if (channel == DRUM_CHANNEL) {
            // Drums: a 60 Hz thump for the bass drums, a noise burst for the rest, shorter higher
            // up. Note-offs do not cut them.
            voice.shape = key <= 36 ? SINE : NOISE;
            frequency = 60.0;
            voice.octave = 0;
            attack = 1;
            decay = key <= 36 ? 150 : key < 50 ? 120 : 60;
            sustain = 0;
            release = decay;
        } else {
            int[] family = FAMILIES[programs[channel] / 8];
            voice.shape = family[0];
            voice.octave = (programs[channel] % 8) / 16f;
            attack = family[1];
            decay = family[2];
            sustain = family[3];
            release = family[4];
        }
        if (!voice.active) {
            voice.level = 0;
        }
        voice.active = true;
        voice.releasing = false;
        voice.attacking = true;
        voice.channel = channel;
        voice.key = key;
        voice.order = ++noteCounter;
        voice.velocity = velocity / 127f;
        voice.step = frequency / SAMPLE_RATE;
        voice.attackStep = 1000.0 / (attack * SAMPLE_RATE);
        voice.decayFactor = decayPerSample(decay);
        voice.sustain = sustain / 100.0;
        voice.releaseSamples = release * SAMPLE_RATE / 1000.0;
    }

    private static void noteOff(int channel, int key) {
        if (channel == DRUM_CHANNEL) {
            return;
        }
        for (Voice voice : voices) {
            if (voice.active && voice.channel == channel && voice.key == key) {
                voice.releasing = true;
                voice.attacking = false;
                voice.releaseStep = voice.level / voice.releaseSamples;
            }
        }
    }
}
