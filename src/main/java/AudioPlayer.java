import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays short WAV clips from the jar, one at a time. A clip is named without its extension: "hit"
 * is /hit.wav. Where no player can be made (no sound device) nothing is played and nothing fails.
 */
class AudioPlayer {
    // preloaded clips by slot, in the order given to preload
    static byte[][] clips = new byte[0][];
    static Player player;

    static void preload(String[] names) {
        clips = new byte[names.length][];
        for (int i = 0; i < names.length; i++) {
            clips[i] = load(names[i]);
        }
    }

    // plays the preloaded clip in the given slot
    static void setVolume(int slot) {
        if (slot < clips.length) {
            play(clips[slot]);
        }
    }

    static void playSound(int slot) {
        setVolume(slot);
    }

    static void playNamed(String name) {
        play(load(name));
    }

    static byte[] load(String name) {
        try {
            InputStream in = AudioPlayer.class.getResourceAsStream("/" + name + ".wav");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    static synchronized void play(byte[] clip) {
        stopAll();
        if (clip == null) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(clip), "audio/x-wav");
            player.realize();
            player.prefetch();
            SoundManager.applyVolume();
            player.start();
        } catch (Throwable t) {
            // also IllegalArgumentException, which some platforms throw without a sound device
            player = null;
        }
    }

    static synchronized void stopAll() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable t) {
            }
            player = null;
        }
    }

    static void closePlayers() {
        stopAll();
        clips = new byte[0][];
    }
}
