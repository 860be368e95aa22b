/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws an image
 * flipped, or rotated counter-clockwise by 90, 180 or 270 degrees, through MIDP 2.0
 * Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;

	private Graphics graphics;

	public DirectGraphics(Graphics g) {
		graphics = g;
	}

	/**
	 * manipulation is 0, FLIP_HORIZONTAL, FLIP_VERTICAL or a rotation of 90, 180 or 270 degrees;
	 * any other value draws the image unchanged.
	 */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int transform = Sprite.TRANS_NONE;

		if (manipulation == FLIP_HORIZONTAL)
			transform = Sprite.TRANS_MIRROR;
		else if (manipulation == FLIP_VERTICAL)
			transform = Sprite.TRANS_MIRROR_ROT180;
		else if (manipulation == 90)
			transform = Sprite.TRANS_ROT270;
		else if (manipulation == 180)
			transform = Sprite.TRANS_ROT180;
		else if (manipulation == 270)
			transform = Sprite.TRANS_ROT90;

		graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}
}
