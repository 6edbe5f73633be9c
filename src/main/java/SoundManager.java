import javax.microedition.lcdui.Display;
import javax.microedition.media.control.VolumeControl;

/**
 * The volume of the clips and the alerts. An alert is a vibration of the given number of
 * milliseconds (36, 77 or 130), switched by its own setting (item 302) apart from the sound.
 */
class SoundManager {
    // 0..100, ten times the volume setting; starts where volumeSetting starts, so a saved 0 stays 0
    static int volume;

    // sets the volume on the clip that is playing, where the platform has a volume control
    static void applyVolume() {
        try {
            ((VolumeControl) AudioPlayer.player.getControl("VolumeControl")).setLevel(volume);
        } catch (Throwable t) {
        }
    }

    // one vibration lasting the given number of milliseconds
    static void playSound(int millis) {
        try {
            Display.getDisplay(NET_Lizard.midlet).vibrate(millis);
        } catch (Throwable t) {
        }
    }

    // alerts turned on: one vibration shows it
    static void playMusic() {
        playSound(130);
    }
}
