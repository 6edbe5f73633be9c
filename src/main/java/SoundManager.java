import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * The volume setting and the short alert tones.
 */
class SoundManager {
    // 0..100, ten times the volume setting
    static int volume = 100;
    // the note of the alert tones
    static final int NOTE = 72;

    // sets the volume on the clip that is playing, where the platform has a volume control
    static void applyVolume() {
        try {
            ((VolumeControl) AudioPlayer.player.getControl("VolumeControl")).setLevel(volume);
        } catch (Throwable t) {
        }
    }

    // one alert tone lasting the given number of milliseconds
    static void playSound(int millis) {
        try {
            Manager.playTone(NOTE, millis, volume);
        } catch (Throwable t) {
        }
    }

    // the clip that confirms sound is on again
    static void playMusic() {
        AudioPlayer.playNamed("msnd");
    }
}
