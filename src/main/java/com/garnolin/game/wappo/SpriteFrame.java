package com.garnolin.game.wappo;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Mutable holder for one animated sprite with its position and state.
 */
public class SpriteFrame {
    public Sprite sprite;
    public int x;
    public byte state;
    public byte cell;
    public boolean selected;
    public int y;
    public boolean alive;
    public Image image;
    
}
