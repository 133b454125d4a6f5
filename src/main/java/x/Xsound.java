/*
 * Plays short audio files through one MIDP media Player per file name, kept in a static singly
 * linked list starting at m_sounds. findSound returns the list entry for a file, or creates one
 * and adds it, so each file has one shared Player and one playing flag. Callers can bind a sound
 * to a numeric channel, give it a repeat count, or queue another sound behind it in m_playNext.
 * When a Player reports END_OF_MEDIA, playerUpdate runs the remaining repeats and then the queued
 * sound; stop closes the Player, and findSound loads it again on the next request.
 */
package x;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class Xsound extends X implements PlayerListener {

    /**
     * Head of the list of every loaded sound; findSound pushes new entries at the front, and all
     * the static methods walk it from here.
     */
    public static Xsound m_sounds;
    public Player m_player;
    /**
     * Set by play(int, ...) and playNext; isPlaying matches it only together with m_playing.
     */
    int m_channel;
    public String m_filename;
    public boolean m_playing;
    public Xsound m_next;
    /**
     * Plays still owed after the current one: nrepeat 3 stores 2. A negative value never reaches
     * zero through decrementing, so nrepeat 0 keeps the sound repeating.
     */
    int m_rpt;
    /**
     * Sound to start when this one ends; start and stop both clear it.
     */
    Xsound m_playNext;

    /**
     * Unlinks each entry before stopping it, so the list is empty afterwards; a null player makes
     * removePlayerListener throw, and the catch absorbs that.
     */
    public static void dispose() {
        while (m_sounds != null) {
            Xsound s = m_sounds;
            m_sounds = s.m_next;
            try {
                s.m_player.removePlayerListener(s);
            } catch (Throwable ex) {
            }
            s.stop();
        }
    }

    /**
     * Linear search by exact file name. Because one file maps to one entry, the same file can't
     * overlap with itself. An entry whose player was closed by stop is reloaded in place.
     */
    private static final Xsound findSound(String filename) {
        Xsound s = m_sounds;
        while (s != null) {
            if (s.m_filename.equals(filename)) {
                if (s.m_player == null) {
                    s.loadSound(filename);
                }
                return s;
            }
            s = s.m_next;
        }
        s = new Xsound();
        s.loadSound(filename);
        s.m_next = m_sounds;
        m_sounds = s;
        return s;
    }

    public static final Xsound isPlaying(int channel) {
        Xsound s = m_sounds;
        while (s != null) {
            if (s.m_channel == channel && s.m_playing) {
                return s;
            }
            s = s.m_next;
        }
        return null;
    }

    /**
     * "music.ogg" becomes locator "music" with type audio/ogg; any other name is passed whole as
     * WAV. If creation fails, m_player stays unset and start does nothing.
     */
    private final void loadSound(String filename) {
        try {
            m_filename = filename;
            String tp = "audio/x-wav";
            if (filename.endsWith(".ogg")) {
                tp = "audio/ogg";
                filename = filename.substring(0, filename.length() - 4);
            }
            m_player = Manager.createPlayer(filename, tp);
        } catch (Throwable ex) {
        }
    }

    public static Xsound play(String filename) {
        if (xSoundOff) {
            return null;
        }
        Xsound s = findSound(filename);
        s.start();
        return s;
    }

    /**
     * If the sound is already playing, it queues itself, so it plays once more after the current
     * play ends.
     */
    public static void playMultiple(String filename) {
        if (xSoundOff) {
            return;
        }
        Xsound s = findSound(filename);
        if (s.m_playing) {
            s.m_playNext = s;
        } else {
            s.start();
        }
    }

    /**
     * With m_nomix set, the request is dropped while any sound in the list is playing.
     */
    public static void playBackground(String filename) {
        if (m_nomix) {
            Xsound s = m_sounds;
            while (s != null) {
                if (s.m_playing) {
                    return;
                }
                s = s.m_next;
            }
        }
        play(filename);
    }
    public static boolean m_nomix;

    /**
     * Whatever holds the channel is stopped and closed first, which also clears its repeats and
     * queue.
     */
    public static Xsound play(int channel, String filename, int nrepeat) {
        if (xSoundOff) {
            return null;
        }
        Xsound s = isPlaying(channel);
        if (s != null) {
            s.stop();
        }
        s = findSound(filename);
        s.m_channel = channel;
        s.m_rpt = nrepeat - 1;
        s.start();
        return s;
    }

    /**
     * Queues behind the sound on the channel, or plays at once when the channel is idle; a later
     * call replaces the earlier queued sound.
     */
    public static void playNext(int channel, String filename, int nrepeat) {
        if (xSoundOff) {
            return;
        }
        Xsound s = isPlaying(channel);
        if (s == null) {
            play(channel, filename, nrepeat);
        } else {
            Xsound ns = findSound(filename);
            s.m_playNext = ns;
            ns.m_rpt = nrepeat - 1;
            ns.m_channel = channel;
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        if (event == END_OF_MEDIA) {
            m_playing = false;

            // With m_nomix, another entry still flagged as playing is restarted instead, and this
            // sound's repeats and queue are skipped.
            if (m_nomix) {
                Xsound s = m_sounds;
                while (s != null) {
                    if (s.m_playing) {
                        try {
                            s.m_player.start();
                        } catch (Throwable ex) {
                        }
                        return;
                    }
                    s = s.m_next;
                }
            }

            if (m_rpt != 0) {
                // start() clears the queue, so a sound queued behind the repeats is kept.
                Xsound next = m_playNext;
                m_rpt--;
                start();
                m_playNext = next;
            } else if (m_playNext != null) {
                m_playNext.start();
            }
        }
    }

    /**
     * Does nothing while already playing or without a player; the flag is set before starting and
     * reset if start throws.
     */
    public void start() {
        if (xSoundOff) {
            return;
        }
        if (!m_playing) {
            if (m_player != null) {
                m_playing = true;
                m_playNext = null;
                try {
                    m_player.start();
                } catch (Throwable ex) {
                    m_playing = false;
                }
            }
        }
    }

    public void stop() {
        if (m_player != null) {
            try {
                // Clearing repeats and queue means playerUpdate finds nothing left to restart for
                // this sound.
                m_rpt = 0;
                m_playNext = null;
                m_player.stop();
                m_playing = false;
                // Dropping the closed player makes findSound reload the file next time. If stop
                // throws, the flags stay as they were.
                m_player.close();
                m_player = null;
            } catch (Throwable ex) {
            }
        }
    }

    public static void stopAll() {
        Xsound s = m_sounds;
        while (s != null) {
            if (s.m_playing) {
                s.stop();
            }
            s = s.m_next;
        }
    }
}
