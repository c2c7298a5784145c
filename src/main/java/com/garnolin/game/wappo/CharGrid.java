/*
 * Static char-array helpers: split an index into column and row of a six-wide grid (14 gives
 * column 2, row 2), right-align a number, and trim chars up to space from both ends.
 */
package com.garnolin.game.wappo;

public class CharGrid {

	public static byte column(byte blockType) {
		return ((byte)(blockType % 6));   
	}

	public static byte row(byte blockType) {
		return ((byte)(blockType / 6));
	}

	public static void writeNumber(char[] chars, int n,int len, int w) 
	{
		byte i;

		// n=42, len=5, w=3 blanks slots 3 to 5, then writes '2' at 5 and '4' at 4.
		for(i = (byte) (len-w+1); i<=len; i++) 
			chars[i] = ' ';

		i = (byte) len;
		if (n <= 0) {
			chars[i]='0';
		}
		else 
		{
			while(n > 0) {
				chars[i--] = (char)('0' + n%10);
				n /= 10;
			}
		}
	}

	public static byte trimLeadingSpaces(char[] buffer, byte len) {
		if (buffer == null)
			return 0;

		int i=0;
		while((buffer[0] <= ' ')&&(len>0)) {
			for(i=0;i<(len-1); i++) {
				buffer[i] = buffer[i+1];
			}
			len--;
		}

		while((len>0)&&(buffer[len-1] <= ' '))
			len--;

		return len;
	}
}
