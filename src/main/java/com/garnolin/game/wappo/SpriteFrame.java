package com.garnolin.game.wappo;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Mutable holder for one animated sprite with its timer and state.
 */
public class SpriteFrame {
    public Sprite sprite;
    public int timer;
    public byte state;
    public byte direction;
    public boolean selected;
    public int index;
    public boolean alive;
    public Image image;
    
}
