import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprite that moves with a fixed-point speed and damages the
 * dragon on contact.
 */
public class Explosion extends Sprite {

    /**
     * Shared by all instances. setSheet must run before any reset, since reset reads the sheet's
     * size.
     */
    public static Image sheet = null;
    public static int NUM_FRAMES = 0;
    public static int DELAY = 0;
    public int shotType = 0;
    public int frameCounter = 0;
    public int dx, dy;
    public int xFixed;
    public int yFixed;
    public GameScreen game;

    /**
     * dx and dy are in 1/256 pixel units and are added to the 8-bit fixed-point position on each
     * update.
     */
    public Explosion(GameScreen game_, int shotType_, int x_, int y_, int dx_, int dy_) {

        game = game_;
        dx=dx_;
        dy=dy_;
        
        reset(x_, y_, shotType_);
    }

    // Set the sprite image and parameters of animation
    public static void setSheet(Image e) {
        sheet = e;
        NUM_FRAMES = 2;
        DELAY = 2;
    }

    // make explosion active on a given position, with the given shot type
    public void reset(int x, int y, int shotType) {
        this.x = x;
        this.y = y;
        xFixed = x << 8;
        yFixed = y << 8;
        active = 1;
        this.shotType = shotType;
        // Both sides use the sheet's height, so frames are treated as square.
        width = sheet.getHeight();
        height = sheet.getHeight();
        frameCounter = 0;
    }

    // draw explosion. If it is not active, return
    public void draw(Graphics g) {
        if (active == 0) {
            return;
        }
        frameCounter++;
        // Each of the NUM_FRAMES frames stays for DELAY draws. The width x height clip, with the
        // image shifted left by frame * width, shows one frame of the sheet.
        int frame = (frameCounter / DELAY) % NUM_FRAMES;
        // The clip is left in place; later drawing on g has to set its own.
        g.setClip(x, y, width, height);
        g.drawImage(sheet, x - (frame * width), y,
                Graphics.TOP | Graphics.LEFT);
    }

    public boolean hitsDragon() {
        if (game.playState == 1) { // dragon is alive
            boolean heroHit = (game.dragonX + game.dragonWidth > this.x &&
                    game.dragonY + game.dragonHeight > this.y &&
                    game.dragonX < this.x + this.width &&
                    game.dragonY < this.y + this.height);
            if (heroHit) {
                return true;
            }
        }

        return false;

    }

    /**
     * The hit test runs before movement, and even after a hit the position still advances in the
     * same call.
     */
    public void update() {
        if (active == 1) {
            if (hitsDragon()) {

                GameScreen.energy--;
                // Energy at zero costs a life and spawns a second sprite at the dragon's centre.
                // Energy refills to 10 unless no lives remain; then game over is flagged with a
                // delay of 10.
                if (GameScreen.energy <= 0) {
                    game.activateSprite(game.spawnSprite(3,
                            game.dragonX + game.dragonWidth / 2, game.dragonY + game.dragonHeight / 2,
                            0, 20, 0, 2, GameScreen.explosionWidth, GameScreen.explosionHeight, 0, 0));
                    game.clearPlayerShots();
                    game.playState = 0; // died
                    GameScreen.lives--;
                    GameScreen.weaponLevel = 0;
                    GameScreen.playSound(1);
                    if (GameScreen.lives == 0) {
                        GameScreen.gameOverPending = true;
                        GameScreen.gameOverDelay = 10;
                        GameScreen.gameState = 6; // game over
                    } else {
                        GameScreen.energy = 10;
                    }
                }
                game.activateSprite(game.spawnSprite(3,
                        this.x, this.y - this.height,
                        0, 20, 0, 2, GameScreen.explosionWidth, GameScreen.explosionHeight,0,0
                        ));
                       GameScreen.playSound(1);
               
                this.active = 0;
            }

            // vertical check
            if (this.y < game.canvasHeight && this.y > 0) {
                // Moves only while strictly inside the canvas; at 0 or at the edge it is
                // deactivated instead.
                yFixed += dy;
                // Example: y = 100 gives 25600; dy = 384 makes 25984, and 25984 >> 8 = 101.
                this.y = yFixed >> 8;
            } else {
                this.active = 0;
            }

            // horizontal check
            if (this.x < game.canvasWidth && this.x > 0) {
                xFixed += dx;
                this.x = xFixed >> 8;
            } else {
                this.active = 0;
            }
        }
    }
}
