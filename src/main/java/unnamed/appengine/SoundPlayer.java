/*
 * Plays one sound at a time through a single MMAPI Player and drives the device's vibration. Sound
 * bytes come from soundSource by track number. prepareTrack builds, realizes and prefetches a
 * player whose content type follows from the first byte, and startPlayer rewinds and starts it,
 * then records currentTrack. The static pendingRelease flag lets callers request a stop that
 * releaseIfPending carries out later, and queuedTrack (-2 for none) holds a track for flushQueued.
 */
package unnamed.appengine;
import unnamed.Codes;
import unnamed.Flags;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    /**
     * Shared by all instances; it is set by markPendingRelease and cleared by releaseIfPending.
     */
    public static boolean pendingRelease = false;
    private static int maxVolume = Codes.hundred();
    public EventSource soundSource;
    public Player player;
    public Display display;

    /**
     * Stored in units of maxVolume; getVolumePercent turns it back into a percent.
     */
    public int volume = maxVolume;
    public int currentTrack;
    public boolean useWav;

    public int loopCount;
    public int playMode;

    public int queuedTrack;
    public boolean enabled;

    /**
     * In MMAPI, -1 loops endlessly; other values below 1 only log in debug builds and are stored
     * anyway.
     */
    public final void setLoopCount(int count) {
        if (Flags.isDebug()) {
            if (count < 1 && count != -1) {
                StringBuffer buf = new StringBuffer();
                buf.append("SDKSound::setCurrentLoop::count: ");
                buf.append(count);
                buf.append(" will result in undefined behavior");
                AppEngine.log(buf.toString());
            }
        }
        this.loopCount = count;
    }

    public SoundPlayer() {
        this.soundSource = null;
        this.player = null;
        this.currentTrack = -1;
        this.useWav = true;
        this.loopCount = 1;
        this.playMode = 0;
        this.queuedTrack = -2;
        this.enabled = true;
        this.currentTrack = -1;
    }

    /**
     * The first byte chooses the content type, useWav chooses between the two wave type names, and
     * any other first byte yields no player.
     */
    private Player createPlayer(byte[] data) {
        switch (data[0]) {
            case 77: /* M */
                return createPlayer(data, "audio/midi");
            case '#':
                return createPlayer(data, "audio/amr");
            case 82: /* R */
                if (useWav) {
                    return createPlayer(data, "audio/x-wav");
                } else {
                    return createPlayer(data, "audio/wav");
                }
            default:
                return null;
        }
    }

    /**
     * Any failure is printed and leaves the result null.
     */
    private Player createPlayer(byte[] data, String type) {
        Player newPlayer = null;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            newPlayer = Manager.createPlayer(bais, type);
            bais.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newPlayer;
    }

    private byte[] loadSoundData(int track) {
        return soundSource.getSoundData(track);
    }

    private boolean isMusicTrack() {
        return currentTrack == 10 || currentTrack == 11;
    }

    public static void markPendingRelease() {
        pendingRelease = true;
    }

    public final void stopPlayback() {
        if (currentTrack != -1 && player != null) {
            try {
                // 400 is Player.STARTED; stop is retried every 10 ms until the player leaves that
                // state, and currentTrack becomes -1 only if nothing threw.
                if (player.getState() == 400) {
                    while (player.getState() == 400) {
                        player.stop();
                        Thread.sleep(10L);
                    }
                }
                player.getState();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            currentTrack = -1;
        }
    }

    public final void flushPending() {
        SoundPlayer.markPendingRelease();
    }

    private int getVolumePercent() {
        return (volume * 100) / maxVolume;
    }

    /**
     * Returns early for the track already recorded as current and keeps its player; otherwise the
     * old player loses this listener and is closed before the new one is built.
     */
    public final void prepareTrack(int track) {
        if (currentTrack == track) {
            return;
        }
        byte[] data = loadSoundData(track);
        if (player != null) {
            player.removePlayerListener(this);
            player.close();
        }
        player = createPlayer(data);
        try {
            player.realize();
            player.prefetch();
            player.addPlayerListener(this);
        } catch (MediaException e) {
        } catch (IllegalStateException e) {
        } catch (SecurityException e) {
        }
    }

    private void playOrQueue(int track) {
        try {
            if (!enabled) {
                return;
            }
            // A music track playing in mode 1 is left running
            if (!isMusicTrack() || playMode != 1) {
                prepareTrack(track);
                startPlayer(track);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void playerUpdate(Player source, String event, Object eventData) {
        System.out.println("event = " + event);
        // Once a finite loop count has run out, currentTrack is cleared, so a later play of the
        // same track builds a new player.
        if (event == "endOfMedia" && loopCount != -1) {
            currentTrack = -1;
        }
    }

    private void setVolume(int percent) {
        // The control is only touched while a track is recorded as current.
        volume = (maxVolume * percent) / 100;
        if (currentTrack != -1) {
            if (player != null) {
                VolumeControl volControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                if (volControl != null) {
                    volControl.setLevel(volume);
                }
            }
        }
    }

    /**
     * Rewinds the player and sets its loop count, runs stopPlayback through applyPendingRelease,
     * then starts the player and reapplies the stored volume. currentTrack is written last, only
     * when these steps succeed.
     */
    private void startPlayer(int track) {
        if (player != null) {
            try {
                player.setLoopCount(loopCount);
                player.setMediaTime(0L);
            } catch (Exception e) {
            }
            try {
                applyPendingRelease();
                player.start();
                setVolume(getVolumePercent());
                currentTrack = track;
            } catch (Exception e) {
            }
        }
    }

    private void applyPendingRelease() {
        stopPlayback();
    }

    public final void flushQueued() {
        System.out.println("currentSound = " + currentTrack);
        // -2 marks an empty queue; the slot is cleared after the attempt whether or not the track
        // played.
        if (queuedTrack != -2) {
            playOrQueue(queuedTrack);
            queuedTrack = -2;
        }
    }

    public final void releaseIfPending() {
        if (pendingRelease) {
            applyPendingRelease();
        }
        pendingRelease = false;
    }

    public final void vibrate(int durationTicks) {
        // Ticks are converted to milliseconds using the Codes ratio.
        int durationMs = (durationTicks * Codes.one()) / Codes.unit();
        display = Display.getDisplay(AppEngine.getInstance().app);
        display.vibrate(durationMs);
    }

    public final void setEnabled(boolean on) {
        this.enabled = on;
        // Turning sound off only raises the shared flag, so playback stops at the next
        // releaseIfPending, while playOrQueue ignores new tracks at once.
        if (!on) {
            SoundPlayer.markPendingRelease();
        }
    }

}
