/*
 * Public fields with no methods for one character built from body, arm, head, tail, animation,
 * shadow and effect sprites, plus its position, animation counters, heading, hit points and status
 * flags.
 */
package com.garnolin.game.wappo;

import javax.microedition.lcdui.game.Sprite;

public class CharacterSprites {
		public int posX, posY;
		public boolean active;

	    public Sprite bodySprite;
	    public Sprite armSprite;
	    public Sprite headSprite;
	    public Sprite tailSprite;
	    public Sprite animation;
	    public Sprite shadowSprite;
	    public Sprite effectSprite;
	    public byte index;
	    public byte steps;
	    public byte frame;
	    
	    public boolean blinking;
	    public boolean invincible;
	    public byte speedLevel;
	    
	    public boolean collidable;
	    public boolean flipped;
	    
	    public boolean grounded;
	    public byte heading;
		public byte hitPoints;
		public boolean attacking;
}
