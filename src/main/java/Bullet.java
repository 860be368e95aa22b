import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*This class represents all types of bullets. Some bullets are used by aliens, some by the hero*/
public class Bullet extends Sprite {

	/**
	 * Shared by all bullets. Every constructor and updateSpeed set it again from deviceType: 3 for
	 * type 4, 7 for type 1, otherwise 5.
	 */
	public static int speedScale = 0;
	public int dx, dy;
	public int frameIndex;

	public static Image frames[];

	public static void setFrames(Image bulletFrames[]) {
		frames = bulletFrames;
	}

	public static void updateSpeed() {
		speedScale = 5;
		
		if(GameScreen.deviceType==4)
			speedScale = 3;		
		else if(GameScreen.deviceType==1)
			speedScale = 7;		
	}

	/**
	 * Default constructor. The bullet is not active. It will become active when
	 * launch is called.
	 */
	public Bullet() {
		speedScale = 5;
		
		if(GameScreen.deviceType==4)
			speedScale = 3;
		else if(GameScreen.deviceType==1)
			speedScale = 7;
		
		reset();
	}

	/*
	 * Draws itself in given graphics context
	 */
	public void draw(Graphics g) {
		g.drawImage(frames[frameIndex], this.x, this.y,
				Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Stops bullet
	 */
	public void reset() {
		// -999 puts the bullet off screen, but it is active = 0 that stops updates and drawing.
		x = -999;
		y = -999;
		active = 0;

	}

	/*
	 * Moves and draws the bullet; an inactive bullet is not drawn
	 */
	public void updateAndDraw(Graphics g) {
		if (active == 0)
			return;
		move();
		draw(g);
	}

	/**
	 * Launches bullet with defined position and speed
	 * 
	 * @param startX
	 *            X position of bullet
	 * @param startY
	 *            Y position of bullet
	 * @param speedX
	 *            x speed of bullet, positive = to right
	 * @param speedY
	 *            y speed of bullet, positive = to down
	 */
	public void launch(int startX, int startY, int speedX, int speedY, int frame) {
		x = startX;
		y = startY;
		dx = speedX;
		dy = speedY;
		active = 1;
		frameIndex = frame;
	}

	// / sets bullet's position to next position with bullets speed
	/*
	 * dx and dy are scaled by 256, so the movement is divided by 256. Without
	 * scaling, a speed of 1 would not have any effect because of rounding.
	 */
	public void move() {
		// Example: dx = 100 with speedScale 5 gives 500 / 256 = 1 pixel per move. Integer division
		// truncates toward zero, so dx = -100 moves -1.
		x += (speedScale * dx) / 256;
		y += (speedScale * dy) / 256;

		// Leaving by any edge of the game area retires a bullet.
		if (x < 0 || x > GameScreen.screenWidth || y < 0 || y > GameScreen.screenHeight) {
			reset();
			return;
		}
	}
}
