package unnamed.appengine;

/** Constants shared by the canvas and the scenes. */
public interface Selectable {
    /** Every sound track SoundPlayer can play: 0-9 effects and cues, 10 and 11 music. */
    int[] SOUND_TRACKS = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
}
