/*
 * Plays MIDI songs through MIDP's Mobile Media API. loadSongs reads every file into memory once,
 * and each play builds a fresh Player from those bytes through loadPlayer. playEffect plays once,
 * while playMusic loops with count -1; both go through playSong, which first tears down the
 * previous Player with stopSong. The state field is kept by hand and read through getState, and
 * volume and currentSong are static, so all instances share them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener {
    private String[] songNames = null;
    private byte[][] songData = null;
    private Player player;
    /**
     * Selects the loudness rule in setVolume; playEffect sets it and playMusic clears it.
     */
    private boolean playingEffect = true;
    public static int currentSong = -1;
    private static int volume = 100;
    public int state;
    private int pendingSong = -1;

    public MidiPlayer() {
    }

    public MidiPlayer(String[] songs) {
        loadSongs(songs);
    }

    /**
     * Names without a leading slash get one, and every name gets .mid, so title becomes
     * /title.mid. Returns false if any resource came back null, though the others still load.
     */
    public final synchronized boolean loadSongs(String[] names) {
        int count = names.length;
        try {
            songNames = new String[count];
            for (int i = 0; i < count; i++) {
                if (names[i].indexOf('/') != 0) {
                    songNames[i] = new StringBuffer().append("/").append(names[i]).append(".mid").toString();
                } else {
                    songNames[i] = new StringBuffer().append(names[i]).append(".mid").toString();
                }
            }
            songData = new byte[count][];
            boolean loaded = true;
            for (int i = 0; i < count; i++) {
                songData[i] = readResource(songNames[i]);
                loaded = loaded && songData[i] != null;
            }
            return loaded;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each step after createPlayer sits in its own try, so one failure does not skip the rest. The
     * result is true whenever the Player was created.
     */
    public final synchronized boolean loadPlayer(int index) {
        try {
            InputStream stream = openStream(index);
            player = Manager.createPlayer(stream, "audio/midi");
            try {
                player.realize();
            } catch (Exception e) {
            }
            try {
                player.prefetch();
            } catch (Exception e) {
            }
            try {
                player.addPlayerListener(this);
            } catch (Exception e) {
            }
            try {
                stream.close();
            } catch (Exception e) {
            }
            Thread.yield();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private synchronized boolean playSong(int index, int loops) {
        try {
            stopSong();
            // stopSong always leaves player null, so this condition holds and a new Player is
            // loaded on every call.
            if ((null == player || Player.STARTED != getState() && Player.PREFETCHED != getState()) && !loadPlayer(index)) {
                return false;
            }
            // Volume is applied both before and after start, through the new Player's
            // VolumeControl.
            setVolume(volume);
            player.setLoopCount(loops);
            player.start();
            setVolume(volume);
            state = Player.STARTED;
            currentSong = index;
            return true;
        } catch (Exception e) {
            stopSong();
            return false;
        }
    }

    /**
     * Stops the player only if it is started, then detaches the listener, deallocates and closes
     * it. Each step has its own try, so the later steps still run; afterwards player is null and
     * state is 0.
     */
    public final synchronized void stopSong() {
        try {
            if (null == player) {
                return;
            }
            if (Player.STARTED == getState()) {
                try {
                    player.stop();
                } catch (Exception e) {
                }
            }
            try {
                player.removePlayerListener(this);
            } catch (Exception e) {
            }
            try {
                player.deallocate();
            } catch (Exception e) {
            }
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
            state = 0;
        } catch (Exception e) {
        }
    }

    public final int getState() {
        if (null == player) {
            return 0;
        }
        return state;
    }

    public final synchronized void setVolume(int level) {
        try {
            volume = level;
            int effective = level;
            if (playingEffect) {
                // Effects are raised halfway toward 100, so level 60 gives 60 + 40 / 2 = 80.
                // volume is stored before the control lookup, so it is kept even when no Player
                // exists.
                effective += (100 - level) / 2;
            }
            VolumeControl ctrl = (VolumeControl) player.getControl("VolumeControl");
            ctrl.setLevel(effective);
        } catch (Exception e) {
        }
    }

    public final boolean playEffect(int songIndex) {
        playingEffect = true;
        return playSong(songIndex, 1);
    }

    public final boolean playMusic(int songIndex) {
        pendingSong = songIndex;
        playingEffect = false;
        return playSong(pendingSong, -1);
    }

    public final void release() {
        stopSong();
    }

    public final void playerUpdate(Player p, String event, Object data) {
        try {
            // Events are compared by identity with the PlayerListener constants. A finished effect
            // is marked PREFETCHED, so getState stops reporting it as started; music is left as it
            // is.
            if (event == END_OF_MEDIA && playingEffect) {
                state = Player.PREFETCHED;
            }
            if (event == DEVICE_UNAVAILABLE) {
                try {
                    stopSong();
                    Thread.yield();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies a resource into memory byte by byte and returns null if it cannot be opened or read.
     */
    private byte[] readResource(String name) {
        byte[] data = null;
        try {
            InputStream in = getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int read = in.read();
            while (read >= 0) {
                out.write(read);
                read = in.read();
            }
            data = out.toByteArray();
            in.close();
            System.gc();
        } catch (Exception e) {
        }
        return data;
    }

    private InputStream openStream(int index) {
        return new ByteArrayInputStream(songData[index]);
    }
}
