// Stand-in for the phone's camera ("capture://video"): a Player that is its own VideoControl. Its frames are
// made here: a sky gradient with a sun going round once a minute and the time of day in block digits.
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.BasicPlayer;

class CameraPlayer extends BasicPlayer implements VideoControl, Runnable {
    // 3x5 block digits 0-9 and ':', one row of 3 bits per entry.
    private static final int[][] DIGITS = {
        {7, 5, 5, 5, 7}, {2, 6, 2, 2, 7}, {7, 1, 7, 4, 7}, {7, 1, 7, 1, 7}, {5, 5, 7, 1, 1},
        {7, 4, 7, 1, 7}, {7, 4, 7, 5, 7}, {7, 1, 1, 1, 1}, {7, 5, 7, 5, 7}, {7, 5, 7, 1, 7}, {0, 2, 0, 2, 0}};

    private int width = 128;
    private int height = 96;
    private volatile boolean visible = true;
    private ImageItem item;
    private volatile Thread updater;

    public String getContentType() {
        return "video/raw";
    }

    public void realize() throws MediaException {
        checkNotClosed();
        if (getState() == UNREALIZED) {
            setState(REALIZED);
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (getState() == REALIZED) {
            setState(PREFETCHED);
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        setState(STARTED);
        if (updater == null) {
            updater = new Thread(this, "camera");
            updater.setDaemon(true);
            updater.start();
        }
    }

    public synchronized void stop() throws MediaException {
        checkNotClosed();
        if (getState() == STARTED) {
            setState(PREFETCHED);
        }
        updater = null;
    }

    public synchronized void close() {
        setState(CLOSED);
        updater = null;
        MIDletBridge.removeMediaPlayer(this);
    }

    private void checkNotClosed() {
        if (getState() == CLOSED) {
            throw new IllegalStateException("Camera closed");
        }
    }

    public Control getControl(String type) {
        checkNotClosed();
        if (type.equals("VideoControl") || type.equals("javax.microedition.media.control.VideoControl")) {
            return this;
        }
        return null;
    }

    public Control[] getControls() {
        checkNotClosed();
        return new Control[] {this};
    }

    // Shows the frames in an ImageItem (the only display mode the camera has).
    public synchronized Object initDisplayMode(int mode, Object arg) {
        if (mode != USE_GUI_PRIMITIVE) {
            throw new IllegalArgumentException("Unsupported display mode " + mode);
        }
        if (item == null) {
            item = new ImageItem(null, toImage(frame()), ImageItem.LAYOUT_CENTER, "camera");
        }
        return item;
    }

    public void setDisplaySize(int width, int height) throws MediaException {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Bad size " + width + "x" + height);
        }
        synchronized (this) {
            this.width = width;
            this.height = height;
        }
        showFrame();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        showFrame();
    }

    // The current frame, PNG by default or JPEG for "encoding=jpeg".
    public byte[] getSnapshot(String imageType) throws MediaException {
        checkNotClosed();
        String format = "png";
        if (imageType != null) {
            String t = imageType.toLowerCase();
            if (t.indexOf("jpeg") >= 0 || t.indexOf("jpg") >= 0) {
                format = "jpg";
            } else if (t.indexOf("png") < 0) {
                throw new MediaException("Unsupported snapshot type " + imageType);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(frame(), format, out);
        } catch (IOException e) {
            throw new MediaException("Snapshot failed: " + e);
        }
        return out.toByteArray();
    }

    public void run() {
        while (updater == Thread.currentThread()) {
            showFrame();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void showFrame() {
        ImageItem target;
        synchronized (this) {
            target = item;
        }
        if (target != null && visible && getState() != CLOSED) {
            target.setImage(toImage(frame()));
        }
    }

    private static Image toImage(BufferedImage frame) {
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] rgb = frame.getRGB(0, 0, w, h, null, 0, w);
        return Image.createRGBImage(rgb, w, h, false);
    }

    synchronized BufferedImage frame() {
        int w = width;
        int h = height;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Calendar now = Calendar.getInstance();
        int second = now.get(Calendar.SECOND);
        double angle = Math.PI * 2 * second / 60;
        int sunX = (int) (w / 2 + Math.cos(angle) * w / 3);
        int sunY = (int) (h / 2 + Math.sin(angle) * h / 3);
        int sunR = Math.max(3, h / 10);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = 0x204080 + ((y * 0x7f / h) << 16) + ((y * 0x7f / h) << 8);
                int dx = x - sunX;
                int dy = y - sunY;
                if (dx * dx + dy * dy <= sunR * sunR) {
                    c = 0xffd020;
                }
                img.setRGB(x, y, c);
            }
        }
        int[] time = {now.get(Calendar.HOUR_OF_DAY) / 10, now.get(Calendar.HOUR_OF_DAY) % 10, 10,
            now.get(Calendar.MINUTE) / 10, now.get(Calendar.MINUTE) % 10, 10, second / 10, second % 10};
        int scale = Math.max(1, w / 64);
        int x0 = Math.max(0, (w - time.length * 4 * scale) / 2);
        int y0 = Math.max(0, h - 7 * scale);
        for (int i = 0; i < time.length; i++) {
            for (int row = 0; row < 5; row++) {
                for (int col = 0; col < 3; col++) {
                    if ((DIGITS[time[i]][row] >> (2 - col) & 1) != 0) {
                        fill(img, x0 + (i * 4 + col) * scale, y0 + row * scale, scale, 0xffffff);
                    }
                }
            }
        }
        return img;
    }

    private static void fill(BufferedImage img, int x, int y, int size, int color) {
        for (int j = y; j < y + size && j < img.getHeight(); j++) {
            for (int i = x; i < x + size && i < img.getWidth(); i++) {
                img.setRGB(i, j, color);
            }
        }
    }
}
