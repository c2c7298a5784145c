/*
 * Holds the persistent settings in static fields shared by every canvas: sound, backlight and
 * vibration switches, five slots of level, score, difficulty and name, a best score and a player
 * name. The constructor allocates them and calls loadSettings, which fills them from record 1 of
 * the "settings" record store; saveSettings writes the same byte layout back, so both must change
 * together. A record is accepted only if its version byte and eight IMEI digit pairs match,
 * otherwise defaults are set. Music is played through one Player field.
 */
package com.garnolin.game.wappo;

import com.siemens.mp.game.Light;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public abstract class BaseCanvas extends Canvas{
    /**
     * Shared by load and save; the largest record is 1 + 8 + 1 + 35 + 5×11 + 3 + 12 = 115 bytes,
     * within these 125.
     */
    public static byte[] recordBuffer = null;

    private static byte saveVersion;

    /**
     * IMEI as eight two-digit groups, compared on load and written back unchanged on save.
     */
    private static byte[] imeiDigits = new byte[8];

    private static boolean lightOn;
    private static boolean soundOn = false;
    private static boolean vibrateOn;

    private static char[] nameChars;
    private static byte nameLength;

    /**
     * levelStats[i][0] is the slot's level and levelStats[i][1] its score, for slots 0-4.
     */
    private static int[][] levelStats = null;

    /**
     * Up to 10 chars per slot; levelNameLengths says how many are in use.
     */
    private static char[][] playerNames = null;

    private static byte[] levelNameLengths = null;

    private static char[] scratchChars = null;
    private static byte[] slotDifficulty = null;
    private static int bestScore;
    private static boolean scoreDirty;

    Player player;

    byte loadAttempts = 0;
    byte[] imeiBytes = new byte[8];
    byte[] tempBytes = new byte[3];
    
    protected BaseCanvas() throws Exception
    {
		try
		{
            nameChars = new char[12];
            recordBuffer = new byte[125];
		}
		catch(Exception e)
		{
			System.out.println("error1"+e);
		}
		try
		{
            levelStats = new int[5][2];

            playerNames = new char[5][10];

            levelNameLengths = new byte[5];

            slotDifficulty = new byte[5];
            scratchChars = new char[15];
            loadSettings();
		}
		catch(Exception e)
		{
			System.out.println("error in base"+e);
		}
    }

    /**
     * Also switches the backlight at once through the Siemens Light API.
     */
    public void setLight(boolean b) {
        lightOn = b;
        if (!lightOn)
            Light.setLightOff();
        else
            Light.setLightOn();
    }


    /**
     * Turning sound off also closes any playing music.
     */
    public void setSound(boolean b) {
        soundOn = b;

        if(!soundOn)
            stopMusic();
    }

    public void setVibrate(boolean b) {
        vibrateOn = b;
    }


    public void setSlotLevel(int which, int num) {
        levelStats[which][0] = num;
    }

    public void readName(TextField tf) {
        if (tf == null)
            return;

        // getChars throws if the field holds more than the 12 chars nameChars can take.
        nameLength = (byte)tf.getChars(nameChars);
        nameLength = CharGrid.trimLeadingSpaces(nameChars, nameLength);
    }

    public void readLevelName(int i, TextField tf) {
        if (tf == null)
            return;

        levelNameLengths[i] = (byte)tf.getChars(playerNames[i]);
        levelNameLengths[i] = CharGrid.trimLeadingSpaces(playerNames[i], levelNameLengths[i]);
    }

    public void setSlotDifficulty(int i, int difficulty) {
        slotDifficulty[i] = (byte)difficulty;
    }

    /**
     * For example i=2 gives "Game3" with length 5.
     */
    public void resetPlayerName(int i) {
        String s = "Game";
        byte len = (byte)s.length();
        for(byte j = 0; j < len; j++) {
            playerNames[i][j] = s.charAt(j);
        }
        playerNames[i][len] = (char)((byte)'0' + (byte)(i + 1));
        levelNameLengths[i] = (byte)(len + 1);
    }

    /**
     * A lower or equal n changes nothing.
     */
    public void updateBestScore(int n) {
        if (n > bestScore) {
            scoreDirty = true;
            bestScore = n;
        }
    }

    public void setSlotScore(int whichSlot, int numScore) {
        levelStats[whichSlot][1] = numScore;
    }

    public void resetScores() {
        scoreDirty = true;
        bestScore = 0;
        nameLength = 0;
    }

    public boolean isLightOn() {
        return lightOn;
    }

    public boolean isSoundOn() {
        return soundOn;
    }

    public boolean isVibrateOn() {
        return vibrateOn;
    }

    public int getSlotLevel(int which) {
        return levelStats[which][0];
    }

    public char[] getNameChars() {
        return nameChars;
    }

    public void writeName(TextField tf) {
        if (tf == null)
            return;

        tf.setChars(nameChars, 0, nameLength);
    }

    public void writeLevelName(int i, TextField tf) {
        if (tf == null)
            return;

        tf.setChars(playerNames[i], 0, levelNameLengths[i]);
    }

    public char[] getPlayerName(int i) {
        return playerNames[i];
    }

    public byte getSlotDifficulty(int i) {
        return slotDifficulty[i];
    }

    public byte getLevelNameLength(int i) {
        return levelNameLengths[i];
    }

    public byte getNameLength() {
        return nameLength;
    }

    public int getBestScore() {
        return bestScore;
    }

    public int getSlotScore(int i) {
        return levelStats[i][1];
    }

    // Gets the trimmed length of the text field's contents
    public byte readNameLength(TextField textField) {
        // Reads into the shared 15-char scratchChars and leaves the field's text unchanged.
        byte numChars = (byte) textField.getChars(scratchChars);
        return CharGrid.trimLeadingSpaces(scratchChars, numChars);
    }


    protected void loadSettings() throws Exception
    {
		try
		{
			// Counted before any work so the retry in the catch block sees the running total;
			// after the third failure the error is rethrown instead of retried.
			loadAttempts++;

			RecordStore rs = RecordStore.openRecordStore("settings", true);

			// No records returned? Force default settings
			if (rs.getNumRecords() <= 0) {
				resetSettings();
				rs.closeRecordStore();
				return;
			}
			// Record 1 is the only record saveSettings creates; getRecord throws if it exceeds the
			// 125-byte buffer.
			int numBytes = rs.getRecord(1, recordBuffer, 0);
			System.out.println(
					"rs " + numBytes
					);
			byte recordTmp;
			int index = 0;
			if(numBytes > 0)
			{
				byte recordPtr = 0;

				// Read the saveVersion
				saveVersion = recordBuffer[recordPtr++];
				// 50 is the version resetSettings writes; any other value discards the whole
				// record.
				if ((saveVersion != 50)){
					resetSettings();
					rs.closeRecordStore();
					return;
				}

				// Read the IMEI digits
				for (byte i = 0; i < 8; i++) {
					imeiDigits[i] = recordBuffer[recordPtr++];
				}

				// The device IMEI minus its first character goes through the same digit split, so
				// a record from another device is reset; a missing property throws and is retried
				// by the catch block.
				String imeiNB = System.getProperty("com.siemens.IMEI").substring( 1);

				fillImeiDigits(imeiBytes, Long.parseLong(imeiNB));

				for (byte i = 0; i < 8; i++) {
					if (imeiBytes[i] != imeiDigits[i]) {
						resetSettings();
						rs.closeRecordStore();
						return;
					}
				}

				// Bit 0 is sound, bit 1 light, bit 2 vibration, as saveSettings sets them.
				recordTmp = recordBuffer[recordPtr++];

				if((recordTmp & (byte)1) == 0)
					setSound(false);
				else
					setSound(true);

				if((recordTmp & (byte)2) == 0)
					setLight(false);
				else
					setLight(true);
				if((recordTmp & (byte)4) == 0)
					setVibrate(false);
				else
					setVibrate(true);

				for(byte i = 0; i < 5; i++) {
					// Three base-100 pairs, low first: bytes 56, 34, 12 give 56 + 3400 + 120000 =
					// 123456.
					levelStats[i][0] =
							recordBuffer[recordPtr++] +
							recordBuffer[recordPtr++] * 100 +
							recordBuffer[recordPtr++] * 10000;
					slotDifficulty[i] = recordBuffer[recordPtr++];
					levelStats[i][1] =
							recordBuffer[recordPtr++] +
							recordBuffer[recordPtr++] * 100 +
							recordBuffer[recordPtr++] * 10000;
				}

				for(byte i = 0; i < 5; i++) {
					levelNameLengths[i] = recordBuffer[recordPtr++];
					for(byte j = 0; j < levelNameLengths[i]; j++) {
						playerNames[i][j] = (char)recordBuffer[recordPtr++];
					}
				}

				// Read the best score
				int bestScore = recordBuffer[recordPtr++] +
						recordBuffer[recordPtr++] * 100 +
						recordBuffer[recordPtr++] * 10000
						;
				// Taken only if above the current in-memory best.
				updateBestScore(bestScore);
				nameLength = 0;

				// Read the name, char by char

				while(recordPtr < numBytes) {
					nameChars[nameLength++] = (char)recordBuffer[recordPtr++];
				}

			}
			else
			{
				resetSettings();
			}
			rs.closeRecordStore();
		}
		catch (Exception e) {
			System.out.println("error in loadsettings "+e);
			if(loadAttempts > 2)
				throw new Exception(e.getMessage());
			else
				loadSettings();
		}
	}

	public void saveSettings() throws Exception
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore("settings", true);
			byte recordPtr = 0;
			// Same field order as loadSettings; saveVersion and imeiDigits come from the last load
			// or reset.
			recordBuffer[recordPtr++] = saveVersion;
			for (byte i = 0; i < 8; i++) {
				recordBuffer[recordPtr++] = imeiDigits[i];
			}
			byte recordTmp;
			if(isSoundOn()) 
				recordTmp = (byte)0x01;
			else
				recordTmp = (byte)0x00;
			if(isLightOn()) 
				recordTmp |= (byte)0x02;
			else
				recordTmp |= (byte)0x00;
			if(isVibrateOn())
				recordTmp |= (byte)0x04;
			else
				recordTmp |= (byte)0x00;

			recordBuffer[recordPtr++] = recordTmp;

			for(byte i = 0; i < 5; i++) {
				// A 3-byte split keeps only the low six decimal digits, so values round-trip only
				// within 0 to 999999, and negatives are stored as their absolute value.
				fillImeiDigits(tempBytes, levelStats[i][0]);
				recordBuffer[recordPtr++] = tempBytes[0];
				recordBuffer[recordPtr++] = tempBytes[1];
				recordBuffer[recordPtr++] = tempBytes[2];

				recordBuffer[recordPtr++] = slotDifficulty[i];

				fillImeiDigits(tempBytes, levelStats[i][1]);
				recordBuffer[recordPtr++] = tempBytes[0];
				recordBuffer[recordPtr++] = tempBytes[1];
				recordBuffer[recordPtr++] = tempBytes[2];

			}

			for(byte i = 0; i < 5; i++) {
				recordBuffer[recordPtr++] = levelNameLengths[i];
				for(byte j = 0; j < levelNameLengths[i]; j++) {
					recordBuffer[recordPtr++] = (byte)playerNames[i][j];
				}
			}


			fillImeiDigits(tempBytes, getBestScore());
			recordBuffer[recordPtr++] = tempBytes[0];
			recordBuffer[recordPtr++] = tempBytes[1];
			recordBuffer[recordPtr++] = tempBytes[2];

			for(byte i = 0; i < nameLength; i++) {
				recordBuffer[recordPtr++] = (byte)nameChars[i];
			}

			// An empty store gets a new record, which becomes record 1; otherwise record 1 is
			// overwritten.
			if(rs.getNumRecords() <= 0) 
				rs.addRecord(recordBuffer, 0, recordPtr);
			else 
				rs.setRecord(1, recordBuffer, 0, recordPtr);
			rs.closeRecordStore();
		}
		catch (Exception e) {
			System.out.println(
					"Error in saveSettings: " + e
					);
			// Callers get a plain Exception carrying the original message.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Defaults live in memory until the next saveSettings; updateBestScore(0) keeps any higher
	 * best score, and slot difficulties keep their values.
	 */
	private void resetSettings() {
		
		saveVersion = 50;
		fillImeiDigits(imeiDigits, Long.parseLong(System.getProperty("com.siemens.IMEI").substring( 1)));
		setLight(true);
		setSound(true);
		setVibrate(true);
		updateBestScore(0);
		for(byte i = 0; i < 5; i++) {
			levelStats[i][0] = 0;
			levelStats[i][1] = 0;
			resetPlayerName(i);
		}
	}

	// Splits the number into two-digit groups, least significant group first
	private static void fillImeiDigits(byte[] dest, long imei) {
		// Missing high pairs become 0, so 7 into 3 bytes gives 7, 0, 0, and pairs beyond
		// dest.length are dropped.
		imei = java.lang.Math.abs(imei);
		int k = 0;

		for(int i = 0; i < dest.length; i++) {
			k = 0;
			for(byte j = 0; j < 2; j++) {
				int curPS = (int)(imei % 10);
				if (j > 0) {
					k = curPS * 10 + k;
				}
				else {
					k =  curPS;
				}
				imei /= 10;
			}
			dest[i] = (byte)k;
		}
	}
	
	public void playMusic(String path)
	{
		try
		{
			// Volume is set to full and the clip plays once; any failure is printed and playback
			// skipped.
			player = Manager.createPlayer(path);
			player.realize();
			player.prefetch();
			((VolumeControl)player.getControl("VolumeControl")).setLevel(100);
			player.setLoopCount(1);	  
			player.start();

		}
		catch(Exception e)
		{
			System.out.println(" ErrorAddMidi "+e);
		}
		
	}

	public void stopMusic()
	{
		try
		{
			if(player != null)player.close();
		}
		catch(Exception e)
		{
			
		}
	}

}
