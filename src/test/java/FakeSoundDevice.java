/*
 * A MixerProvider that hands out one mixer whose lines are silent clips, both built as dynamic
 * proxies by fake. Each proxy answers every method call by name in one handler. A clip keeps the
 * frame length of the stream it was opened with and appends it to started each time it is started.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound device for the tests (this machine has none): it hands out clips that play nothing and
 * notes the length in frames of every clip started, so a test can tell which clip the game played.
 */
public class FakeSoundDevice extends MixerProvider {
    /**
     * Vector's methods are synchronized, so an append from the playing side and a test's read of
     * the list do not race.
     */
    static final List<Long> started = new Vector<Long>();
    static final Mixer.Info INFO = new Mixer.Info("fake", "test", "no output", "1") {};

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) fake(Mixer.class);
    }

    /**
     * Each call builds a new handler, so every clip has its own frames counter.
     */
    static Object fake(final Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            // Stays 0 when a clip is opened without an AudioInputStream, so such a start records
            // 0.
            long frames;

            public Object invoke(Object self, Method m, Object[] args) {
                String n = m.getName();
                if (n.equals("getLine")) return fake(Clip.class);
                if (n.equals("getMixerInfo")) return INFO;
                if (n.equals("isLineSupported")) return true;
                if (n.equals("getMaxLines")) return AudioSystem.NOT_SPECIFIED;
                if (n.equals("open") && args != null && args[0] instanceof AudioInputStream) frames = ((AudioInputStream) args[0]).getFrameLength();
                // Records once per start call, so a clip started twice appears twice in started.
                if (n.equals("start")) started.add(frames);
                // Identity equality and hash keep proxies usable as keys or list members.
                if (n.equals("equals")) return self == args[0];
                if (n.equals("hashCode")) return System.identityHashCode(self);
                Class<?> r = m.getReturnType();
                // Every other method gets a neutral value: false, 0, 0L or 0f for those primitive
                // types, and null for object and void returns.
                return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L
                        : r == float.class ? (Object) 0f : null;
            }
        });
    }
}
