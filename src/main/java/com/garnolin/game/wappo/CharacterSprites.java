package com.garnolin.game.wappo;

import javax.microedition.lcdui.game.Sprite;

/**
 * Groups the layered sprites of one character with its position and combat state; callers set
 * fields directly.
 */
public class CharacterSprites {
		public int posX, posY;
		public boolean active;

	    public Sprite bodySprite;
	    public Sprite armSprite;
	    public Sprite headSprite;
	    public Sprite tailSprite;
	    public Sprite legsSprite;
	    public Sprite shadowSprite;
	    public Sprite effectSprite;
	    public byte animation;
	    public byte weapon;
	    public byte frame;
	    
	    public boolean blinking;
	    public boolean invincible;
	    public byte speedLevel;
	    
	    public boolean collidable;
	    public boolean flipped;
	    
	    public boolean grounded;
	    public byte direction;
		public byte hitPoints;
		public boolean attacking;
}
