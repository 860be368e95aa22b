/**
 * Base class for all game objects(heros, aliens or explosions). It defines
 * drawing shape, position, size and visiblility of objects. Also it provides
 * method for rectangle based collision detection.
 */
public class Sprite {
	public int x, y, width, height, active;
	public short[][][] shapeData; // defines drawing shape of sprite

	/**
	 * Returns true if given bullet is in rectangle (x, y, x+width, y+height)
	 * 
	 * @param b
	 *            Bullet
	 */
	public boolean overlaps(Bullet b) {
		// Across, any overlap counts, and touching an edge counts as a hit.
		if (b.y < y)
			return false; // hero bullet is above alien
		// also hit if bullet overlaps alien to left or right
		return (b.x + b.width >= x && b.x <= x + width && b.y < y + height);
	}
}
