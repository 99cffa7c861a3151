/*
 * A mixer offering silent clips: each clip reads its stream, counts a start and tells its
 * listeners STOP once the stream's playing time passes.
 */
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the machine's sound device, for the tests: this machine has no audio line, so
 * MicroEmulator's players could not be created. A mixer of silent clips: a clip reads its stream,
 * "plays" for the stream's length and then reports STOP like a real line. Counts the starts.
 */
public class SilentMixerProvider extends MixerProvider {

    public static volatile int starts;

    static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "Hellboy tests", "stand-in for a sound device", "1") {
    };

    static final Mixer MIXER = (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[] { Mixer.class },
        (proxy, m, args) -> {
            switch (m.getName()) {
            case "getMixerInfo": return INFO;
            case "isLineSupported": return ((Line.Info) args[0]).getLineClass() == Clip.class;
            // Any requested line gives a new clip here, unlike Mixer, which throws
            // IllegalArgumentException for an unsupported line.
            case "getLine": return clip();
            case "getSourceLineInfo": return args == null ? new Line.Info[] { new DataLine.Info(Clip.class, null) } : new Line.Info[0];
            case "getTargetLineInfo": return new Line.Info[0];
            case "getSourceLines": case "getTargetLines": return new Line[0];
            case "getMaxLines": return -1;
            default: return none(m.getReturnType());
            }
        });

    static Object none(Class<?> type) {
        return type == boolean.class ? Boolean.FALSE : type == int.class ? 0 : type == long.class ? 0L : type == float.class ? 0f : null;
    }

    static Clip clip() {
        List<LineListener> listeners = new ArrayList<>();
        long[] length = new long[1];
        boolean[] running = new boolean[1];
        AudioFormat[] format = new AudioFormat[1];
        Clip[] self = new Clip[1];
        Runnable stop = () -> {
            synchronized (running) {
                if (!running[0])
                    return;
                running[0] = false;
            }
            for (LineListener l : new ArrayList<>(listeners))
                l.update(new LineEvent(self[0], LineEvent.Type.STOP, 0));
        };
        self[0] = (Clip) Proxy.newProxyInstance(Clip.class.getClassLoader(), new Class[] { Clip.class }, (proxy, m, args) -> {
            switch (m.getName()) {
            case "open":
                // Opening with a format and byte array loads nothing here, unlike Clip, which
                // takes those bytes as its data.
                if (args != null && args[0] instanceof AudioInputStream) {
                    AudioInputStream s = (AudioInputStream) args[0];
                    format[0] = s.getFormat();
                    length[0] = s.readAllBytes().length * 1000L / Math.max(1, format[0].getFrameSize()) / (long) Math.max(1f, format[0].getFrameRate());
                }
                return null;
            // loop plays once here, like start, where Clip repeats.
            case "start": case "loop":
                running[0] = true;
                starts++;
                new Thread(() -> {
                    try {
                        Thread.sleep(length[0]);
                    } catch (InterruptedException e) {
                    }
                    stop.run();
                }).start();
                return null;
            case "stop": case "close": stop.run(); return null;
            case "isRunning": case "isActive": return running[0];
            case "isOpen": return format[0] != null;
            case "getFormat": return format[0];
            case "getLineInfo": return new DataLine.Info(Clip.class, format[0]);
            case "addLineListener": listeners.add((LineListener) args[0]); return null;
            case "removeLineListener": listeners.remove(args[0]); return null;
            case "getMicrosecondLength": return length[0] * 1000L;
            default: return none(m.getReturnType());
            }
        });
        return self[0];
    }

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        return MIXER;
    }
}
