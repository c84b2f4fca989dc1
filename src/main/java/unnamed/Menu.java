package unnamed;

import javax.microedition.media.Player;

/**
 * A sound track under the name the sound helpers take it by (getSocketState, releaseMenu,
 * finishMenu): the sound Link (Link extends Menu). player is the track's MMAPI player; source is
 * the player under the name the state query reads (kept equal with setPlayer; getSocketState
 * reports its Player state, 200 realized / 300 prefetched, 0 without one).
 */
public class Menu {
    public Player player;
    public Player source;

    /**
     * Sets both names together. Assigning player alone would leave the state query reading a
     * different player.
     */
    public void setPlayer(Player player) {
        this.player = player;
        this.source = player;
    }
}
