// Stand-in for the MIDP media Manager (javax.microedition.media.Manager), replacing MicroEmulator's, whose
// createPlayer(String) gives null: a class-path name such as "start.mid" plays as MIDI through MicroEmulator's
// MIDI player, and "capture://video" gives the phone's camera (CameraPlayer).
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {

    public static Player createPlayer(String locator) throws IOException, MediaException {
        Player player;
        if (locator.equals("capture://video")) {
            player = new CameraPlayer();
        } else {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            InputStream in = Manager.class.getResourceAsStream("/" + locator);
            midi.open(in, "audio/midi");
            in.close();
            System.out.println("[phone] music " + locator);
            player = midi;
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }
}
