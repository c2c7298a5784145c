/*
 * Loads 143 UTF strings from a per-locale language file into a static array and serves them by
 * index to the whole game; loadTexts must run before getText or getTextChars.
 */
package com.garnolin.game.wappo;

import java.io.DataInputStream;

public class TextResources {
    public static String[] texts = null;
    private char separator = 0x7c;
    private short textCount = 143;       // Number of texts

    public TextResources() {
        texts = new String[textCount];
    }

    public void loadTexts() throws Exception {
        try {
            // Read the proper language file from the JAR
            String language = System.getProperty("microedition.locale");
            if (language == null)
                language = "en";

            DataInputStream dis = null;
            String fragment = null;
            try {
                dis = new DataInputStream(getClass().getResourceAsStream("/lang/" + language + ".lng"));
                // available() throws when the locale file is absent, since the stream is then
                // null, so the catch falls back to en.lng.
                System.out.println(
                    "dis " + dis.available()
                    );

            } catch (Exception e) {
                System.out.println(
                    "error in dis" + e
                    );
                dis = new DataInputStream(getClass().getResourceAsStream("/lang/en.lng"));
            }

            // Texts are read in file order, so index i is the i-th string; a short file throws and
            // the error is rethrown.
            for (int i = 0; i < textCount; i++) {
                texts[i] = dis.readUTF();
            }

            dis.close();
        } catch (Exception e) {
            System.out.println("Error in loading the texts: " + e);
            throw e;
        }
    }

    public static String getText(short textID) {
        return texts[textID];
    }

    public static boolean containsRtlText(String text) {
        for (int i = 0; i < text.length(); i++) {
            if ((text.charAt(i) >= 0x0590) && (text.charAt(i) <= 0x06FF))
                return true;
        }

        return false;
    }

    public static char[] getTextChars(short textID, byte additionalSpaces) {
        byte len = (byte)(texts[textID].length());
        // Slots past the text stay as zero chars, so a 5-char text with 2 extra gives 7 chars.
        char[] output = new char[len + additionalSpaces];

        for (byte i = 0; i < len; i++) {
            output[i] = texts[textID].charAt(i);
        }

        return output;
    }
}
