/*
 * Checks which clips and vibrations the game starts for menu changes, settings and hits. start
 * wraps the emulator's Device in a dynamic proxy, but only once, because it first checks whether
 * the device already is a proxy class. Through that proxy every vibrate argument is recorded in
 * vibrations before the call is passed on. Clips are recognised by frame count: each value in
 * FakeSoundDevice.started is compared with frames, which reads the length of the bundled wav file.
 * set changes an option the way the settings menu does, with setItemValue on screen 300 followed
 * by applySettings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Clips and alerts as the game asks for them, seen at the MMAPI and MIDP calls: the clips reach
 * the FakeSoundDevice (this machine has no sound device), the vibrations the emulator's Device.
 */
public class SoundTest {
    /**
     * A synchronized Vector, since entries may be added by a thread other than the test's.
     */
    static final List<Object> vibrations = new Vector<Object>();

    static GameCanvas start() throws Exception {
        GameCanvas canvas = StartTest.startGame();
        StartTest.pressUntilScreen(canvas, '5', 200);
        if (!Proxy.isProxyClass(DeviceFactory.getDevice().getClass())) {
            final Device device = DeviceFactory.getDevice();
            DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                    new InvocationHandler() {
                        public Object invoke(Object self, Method m, Object[] args) throws Exception {
                            if (m.getName().equals("vibrate")) vibrations.add(args[0]);
                            // Every call, vibrate included, still reaches the original device, so
                            // the emulator behaves as it did without the proxy.
                            return m.invoke(device, args);
                        }
                    }));
        }
        return canvas;
    }

    // an option of the settings screen changed as the settings menu changes it
    static void set(GameCanvas canvas, int item, int value) {
        canvas.assets.setItemValue(300, item, value);
        canvas.applySettings();
    }

    static long frames(String clip) throws Exception {
        // Reads the frame count from the header of /name.wav on the classpath.
        return AudioSystem.getAudioInputStream(SoundTest.class.getResource("/" + clip + ".wav")).getFrameLength();
    }

    @Test
    public void aMenuChangePlaysOneOfTheFirstThreeEffects() throws Exception {
        GameCanvas canvas = start();
        set(canvas, 305, 1);
        FakeSoundDevice.started.clear();
        // With sound on, this menu change must start exactly one clip.
        canvas.changeLevel(200, true);
        assertEquals(1, FakeSoundDevice.started.size());
        long played = FakeSoundDevice.started.get(0);
        assertTrue(played == frames("item") || played == frames("hit") || played == frames("hit2"));
    }

    @Test
    public void noClipPlaysWithSoundOffOrWhileHidden() throws Exception {
        GameCanvas canvas = start();
        set(canvas, 305, 0);
        FakeSoundDevice.started.clear();
        canvas.changeLevel(200, true);
        set(canvas, 305, 1);
        canvas.hideNotify();
        canvas.changeLevel(200, true);
        // Sound is set back on and the volume changed while hidden, and still no clip may start.
        GameCanvas.setVolume(1);
        assertEquals(0, FakeSoundDevice.started.size());
        // shown again, the first key plays the resume sound
        canvas.showNotify();
        StartTest.press(canvas, '0');
        assertEquals(1, FakeSoundDevice.started.size());
    }

    @Test
    public void theVolumeSettingGoesToTheClips() throws Exception {
        GameCanvas canvas = start();
        set(canvas, 306, 4);
        // A setting of 4 must give a clip volume of 40.
        assertEquals(40, SoundManager.volume);
    }

    @Test
    public void aHitVibratesOnlyWithAlertsOn() throws Exception {
        GameCanvas canvas = start();
        set(canvas, 302, 1);
        vibrations.clear();
        // The game loop picks up the flag; the 300 ms sleep gives it time, and the first vibrate
        // argument recorded must be 36.
        GameCanvas.hitQueued = true;
        Thread.sleep(300);
        assertEquals(36, vibrations.get(0));
        set(canvas, 302, 0);
        vibrations.clear();
        GameCanvas.alarmQueued = true;
        Thread.sleep(300);
        // With alerts off the queued alarm is still consumed and cleared, but nothing vibrates.
        assertFalse(GameCanvas.alarmQueued);
        assertEquals(0, vibrations.size());
    }
}
