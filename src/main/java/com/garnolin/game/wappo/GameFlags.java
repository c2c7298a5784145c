package com.garnolin.game.wappo;

/**
 * Flags of one board cell; every field starts false or zero.
 */
public class GameFlags {
	public byte cellIndex;
	public byte terrain; 
	public byte beeHeading; 
	public boolean beeHeld;
	public boolean canMoveDownRight;
	public boolean platform;
	public boolean canMoveUpRight;
	public boolean occupied;
	public boolean canMoveRight, canMoveDown;
	public boolean canMoveUpLeft;
	public boolean canMoveLeft;
    public boolean canMoveUp;
    public boolean canMoveDownLeft;
    
    
}
