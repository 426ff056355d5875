package app.chart;

/**
 * One MIDI channel message at a tick, as writeTracks writes it.
 */
public class MidiEvent {
    public int tick;
    public byte status;
    public byte data1;
    public byte data2;
}
