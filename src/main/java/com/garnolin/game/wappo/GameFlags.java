package com.garnolin.game.wappo;

/**
 * Plain flag holder for game progress; every field starts false or zero.
 */
public class GameFlags {
	public byte lives;
	public byte level; 
	public byte stage; 
	public boolean paused;
	public boolean dead;
	public boolean locked;
	public boolean falling;
	public boolean musicOn;
	public boolean attacking, moving;
	public boolean hintShown;
	public boolean gameOver;
    public boolean tutorialDone;
    public boolean won;
    
    
}
