package unnamed.appengine;

/** Supplies the raw data of a sound track (MIDI, AMR or WAV) to SoundPlayer. */
public interface EventSource {
    /**
     * Returns the complete encoded track as one byte array.
     */
    byte[] getSoundData(int track);
}
