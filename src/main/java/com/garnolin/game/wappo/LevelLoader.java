/*
 * Returns one level's bytes from /res/levels.dat in a static 85-byte buffer that every call
 * reuses, or null on any error.
 */
package com.garnolin.game.wappo;

import java.io.DataInputStream;

public class LevelLoader {

	static byte[] levelBuffer = null;
	public LevelLoader()
	{
		levelBuffer = new byte[85];
	}
	public byte[] loadLevel(int index)
	{
		byte lineLen;
		
		try
		{
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/res/levels.dat"));
			int seq = 0;
			
			while(seq < index)
			{
				
				
				if((byte)dis.read() == 100)
				{
					
					seq++;
				}	
			}
			
			// After index bytes equal to 100 are skipped, this byte is the count copied next.
			lineLen = (byte)dis.read();
			dis.read(levelBuffer,0,lineLen);
			dis.close();
			
			return levelBuffer;
		}
		catch(Exception e)
		{
			
			System.out.println("Error "+e);
			return null;
		}
		
	}

}
