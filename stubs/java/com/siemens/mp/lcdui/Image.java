// Stand-in for the phone maker's image file API (com.siemens.mp.lcdui.Image): writes a MIDP Image as a JPEG
// file on the phone's drive 0: and reads one back.
package com.siemens.mp.lcdui;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import standin.PhoneServices;

public class Image {

    // path is a phone path ("0:/Pictures/x.jpg"); the stand-in always writes JPEG, whatever the format code.
    public static void writeImageToFile(javax.microedition.lcdui.Image img, String path, int format)
            throws IOException {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] argb = new int[w * h];
        img.getRGB(argb, 0, w, 0, 0, w, h);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < argb.length; i++) {
            argb[i] = overWhite(argb[i]);
        }
        out.setRGB(0, 0, w, h, argb, 0, w);
        File file = PhoneServices.driveFile(path);
        file.getParentFile().mkdirs();
        ImageIO.write(out, "jpg", file);
    }

    // JPEG has no transparency: blend the pixel over white.
    private static int overWhite(int p) {
        int a = p >>> 24;
        int r = ((p >> 16 & 0xff) * a + 255 * (255 - a)) / 255;
        int g = ((p >> 8 & 0xff) * a + 255 * (255 - a)) / 255;
        int b = ((p & 0xff) * a + 255 * (255 - a)) / 255;
        return r << 16 | g << 8 | b;
    }

    public static javax.microedition.lcdui.Image createImageFromFile(String path, boolean cached)
            throws IOException {
        byte[] data = Files.readAllBytes(PhoneServices.driveFile(path).toPath());
        return javax.microedition.lcdui.Image.createImage(data, 0, data.length);
    }
}
