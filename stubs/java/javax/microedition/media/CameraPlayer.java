// Stand-in for the phone's camera ("capture://video"): a Player that is its own VideoControl. Its frames are
// made here: a sky gradient that shifts with the seconds.
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.BasicPlayer;

class CameraPlayer extends BasicPlayer implements VideoControl, Runnable {
    private int width = 128;
    private int height = 96;
    private ImageItem item;
    private volatile Thread updater;

    public String getContentType() {
        return "video/raw";
    }

    // Shows a new frame in the item every half second until stopped.
    public synchronized void start() throws MediaException {
        super.start();
        updater = new Thread(this, "camera");
        updater.setDaemon(true);
        updater.start();
    }

    public synchronized void stop() throws MediaException {
        super.stop();
        updater = null;
    }

    public synchronized void close() {
        setState(CLOSED);
        updater = null;
        MIDletBridge.removeMediaPlayer(this);
    }

    public Control getControl(String type) {
        return type.equals("VideoControl") ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    // Shows the frames in an ImageItem (the only display mode the camera has). As in the media API, arg names the
    // item's class or is null.
    public Object initDisplayMode(int mode, Object arg) {
        if (arg != null && !arg.equals("javax.microedition.lcdui.Item"))
            throw new IllegalArgumentException("not an item class: " + arg);
        item = new ImageItem(null, Image.createRGBImage(frame(), width, height, false), ImageItem.LAYOUT_CENTER,
                "camera");
        return item;
    }

    public void setDisplaySize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    // The frames show from initDisplayMode on.
    public void setVisible(boolean visible) {
    }

    // The current frame as a PNG.
    public byte[] getSnapshot(String imageType) throws MediaException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, width, height, frame(), 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }

    public void run() {
        while (updater == Thread.currentThread()) {
            item.setImage(Image.createRGBImage(frame(), width, height, false));
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    // A sky gradient that shifts with the seconds.
    private int[] frame() {
        int[] rgb = new int[width * height];
        int shift = (int) (System.currentTimeMillis() / 1000 % 60) * height / 60;
        for (int i = 0; i < rgb.length; i++) {
            int g = (i / width + shift) % height * 0x7f / height;
            rgb[i] = 0x204080 + (g << 16) + (g << 8);
        }
        return rgb;
    }
}
