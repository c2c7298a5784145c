// Stand-in for the MIDP media Manager (javax.microedition.media.Manager), replacing MicroEmulator's, whose
// createPlayer(String) gives null: a class-path name such as "start.mid" plays as MIDI through MicroEmulator's
// MIDI player, and "capture://video" gives the phone's camera (CameraPlayer).
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("No locator");
        }
        if (locator.equals("capture://video")) {
            CameraPlayer camera = new CameraPlayer();
            MIDletBridge.addMediaPlayer(camera);
            return camera;
        }
        String lower = locator.toLowerCase();
        if (locator.indexOf("://") >= 0 || !(lower.endsWith(".mid") || lower.endsWith(".midi"))) {
            throw new MediaException("Cannot play " + locator);
        }
        InputStream in = resource(locator);
        if (in == null) {
            throw new IOException("No such resource: " + locator);
        }
        MidiAudioPlayer player = new MidiAudioPlayer();
        try {
            player.open(in, "audio/midi");
        } finally {
            in.close();
        }
        MIDletBridge.addMediaPlayer(player);
        System.out.println("[phone] music " + locator);
        return player;
    }

    private static InputStream resource(String name) {
        String path = name.startsWith("/") ? name.substring(1) : name;
        InputStream in = Manager.class.getResourceAsStream("/" + path);
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (in == null && context != null) {
            in = context.getResourceAsStream(path);
        }
        return in;
    }
}
