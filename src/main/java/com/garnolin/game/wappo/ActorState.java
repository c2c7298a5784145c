/*
 * Public fields with no methods, grouping one actor's scores, frame and animation index, cell,
 * position, sprite, shadow sprite, image and state flags.
 */
package com.garnolin.game.wappo;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class ActorState {
	public int currentScore;
	public int score;
	public byte frame;
	public boolean onGround;
	public byte cell;

	public byte animIndex;
	
	//sprite
	public Sprite sprite;
	public boolean acted;
	public int posX, posY;
	public boolean active;
	public Sprite shadowSprite;
	public Image image;
	public boolean walking;
	public byte state;
	
}
