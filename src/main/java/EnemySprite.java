/*
 * Runs one enemy that shoots at and collides with the player's dragon. The constructor scales
 * speed by device and difficulty, sizes the sprite from its image, shape data or first frame, and
 * configureKind turns a numeric kind into flags, health and fire timing. Each update moves the
 * sprite along its kind's path and its enabled flag behaviours, calls fire when allowed, and then
 * checks for hits from the world's super shot and for contact with the dragon. draw renders the
 * current frame, steps the animation counters and overlays a health bar for big enemies. All
 * shared state lives on the GameScreen: shots are appended to world.enemyShots, aim reads the
 * dragon's box, and score, lives and game-over fields are changed in place.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EnemySprite extends Sprite {

    /**
     * Shared game state. Screen and canvas sizes, level, difficulty, the dragon's box, the enemy
     * shot list, score and lives are all read or written through this reference.
     */
    public GameScreen world;
    public int phase;
    /**
     * When non-null, draw uses these frames through DirectGraphics and picks frames[frameIndex +
     * frameBase]; when null it draws the single image instead.
     */
    public Image[] frames = null;
    /**
     * Moves within 0..2 for three-frame sets and toggles between 0 and 1 for two- and four-frame
     * sets, and only draw changes it.
     */
    public int frameIndex = 0;
    public int spareCounter = 0;
    public int speed = 0;
    public int shotType = 0;
    public int shotSpeed = 0;
    /**
     * Selects behaviour in configureKind, update and fire. The values handled are 0 to 12, 20 to
     * 31 and 50 to 52, and 13 and 14 are handled only in update. Kinds 50 and up return from
     * update before either collision check.
     */
    public int kind;
    public Image image;
    public boolean bounces = false;
    public boolean respawns = false;
    public boolean patrolling = false;
    public boolean bouncesHorizontal = false;
    public boolean bouncesVertical = false;
    public boolean bounceAtFloor = false;
    public boolean zigzag = false;
    /**
     * Enables firing: update calls fire() only for grounded sprites with y > 0 and frameBase 0,
     * with kind 8 as the one exception.
     */
    public boolean grounded = false;
    public boolean steering = false;
    public boolean stationary = false;
    public boolean spinner;
    public boolean hasHealthBar;
    public int health = 0;
    public int maxHealth = 0;
    public int ammo = 0;
    /**
     * Lane or path selector that patrol direction, lane direction, the kind 8 arc side and the
     * steering target all read.
     */
    public int variant = 0;
    /**
     * Offset added to frameIndex when choosing a frame, so 2 selects a second frame set in the
     * same array.
     */
    public int frameBase;
    /**
     * Passed as the DirectGraphics manipulation in draw. fire() also reads it: a non-boss volley
     * is only emitted while it is 0.
     */
    public int angle;
    /**
     * Counts moves for kind 11, which reverses dx after every sixth horizontal step.
     */
    public int zigzagCount = 0;
    public boolean exploded = false;
    /**
     * Direction signs, usually ±1, multiplied by speed. Kind 4 instead stores pixels per tick here
     * once it dives.
     */
    public int dx = 1;
    public int dy = 1;
    /**
     * phaseTimer and fireDelay pace kind 12's bursts in update.
     */
    public int phaseTimer = 0;
    public boolean animForward;
    public int animTick;
    public int fireDelay = 0;
    /**
     * fire() increments shotTimer once per call, and a paced volley leaves when it exceeds
     * fireInterval.
     */
    public int shotTimer = 0;
    public int fireInterval = 2;
    /**
     * Orbit phase in 0..255, advanced and wrapped with % 256 by the orbiting kinds.
     */
    public int sinePhase;
    /**
     * Orbit centre for kinds 20 to 24; the constructor leaves these at 0.
     */
    public int baseX;
    public int baseY;
    public int speedBonus;
    /**
     * Current orbit radius for kind 24, kept between screenHeight/8 and screenHeight/4 by
     * amplitudeStep.
     */
    public int amplitude;
    public int amplitudeStep;
    /**
     * Vertical offset of kind 8's arc; it grows by 2 on each wrap, so every pass runs lower.
     */
    public int drift;
    /**
     * Spiral countdown and step: burstCount counts calls down to the next shot and burstIndex
     * picks its direction.
     */
    public int burstCount;
    public int burstIndex;
    public boolean spiral = false;
    /**
     * Set once kind 4 commits to its dive; after that it only adds dx and dy.
     */
    public boolean moving = false;

    /**
     * The field assignments before world_ repeat the initialisers. Speed is baseSpeed - 1, halved
     * on deviceType 4 for kinds below 50, then raised by world.difficulty: baseSpeed 5 on
     * deviceType 4 with difficulty 1 gives 4 / 2 + 1 = 3.
     */
    public EnemySprite(final GameScreen world_, final Image image, final Image[] frames, final int x_, final int y_, final int baseSpeed, final int shotType, final int kind, final int variant_) {
        this.phase = 1;
        this.frames = null;
        this.frameIndex = 0;
        this.spareCounter = 0;
        this.speed = 0;
        this.shotType = 0;
        this.shotSpeed = 0;
        this.bounces = false;
        this.respawns = false;
        this.patrolling = false;
        this.bouncesHorizontal = false;
        this.bouncesVertical = false;
        this.bounceAtFloor = false;
        this.zigzag = false;
        this.grounded = false;
        this.steering = false;
        this.stationary = false;
        this.health = 0;
        this.maxHealth = 0;
        this.ammo = 0;
        this.variant = 0;
        this.zigzagCount = 0;
        this.exploded = false;
        this.dx = 1;
        this.dy = 1;
        this.phaseTimer = 0;
        this.fireDelay = 0;
        this.shotTimer = 0;
        this.fireInterval = 2;
        this.world = world_;
        this.x = x_;
        this.y = y_;
        this.kind = kind;
        this.speed = baseSpeed - 1;
        if (this.world.deviceType == 4 && this.kind < 50) {
            this.speed /= 2;
        }
        this.speed += this.world.difficulty;
        this.shotType = shotType;
        this.image = image;
        this.frames = frames;
        this.variant = variant_;
        // Size comes from the single image first, then from the inherited shapeData entry [0][0]
        // (indices 2 and 3), then from the first frame. If all three are null, width and height
        // keep whatever Sprite gave them.
        if (this.image != null) {
            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
        }
        else if (this.shapeData != null) {
            this.width = this.shapeData[0][0][2];
            this.height = this.shapeData[0][0][3];
        }
        else if (this.frames != null) {
            this.width = this.frames[0].getWidth();
            this.height = this.frames[0].getHeight();
        }
        // fire() sends shots at shotSpeed, on the same 1500 scale as the aimed step vectors. Kinds
        // that set 1200 fire slower shots.
        this.shotSpeed = 1500;
        // Starts active (1). update and draw both do nothing for any other value.
        this.active = 1;
        this.fireInterval = 10;
        this.burstCount = 2;
        this.burstIndex = 0;
        this.animForward = true;
        this.animTick = 0;
        // configureKind reads world, kind, variant and shotType, so it must run after they are
        // set, and it may override shotType, fireInterval, shotSpeed and the flags. The three
        // assignments after it then set frameBase, angle and drift to 0 whatever the kind chose.
        this.configureKind();
        this.frameBase = 0;
        this.angle = 0;
        this.drift = 0;
    }
    
    /**
     * Maps kind to behaviour flags, health and fire timing. Unlisted kinds keep the constructor's
     * defaults (fireInterval 10, health 0, no flags). Many intervals shrink with
     * world.levelNumber: 15 - 2 * levelNumber is 11 at level 2 and 5 at level 5, and fire() waits
     * for shotTimer to exceed that number.
     */
    public void configureKind() {
        switch (this.kind) {
            case 0: {
                // From level 3 on, kind 0 fires, using the directional shotType 2 that aims along
                // rows, columns and diagonals.
                if (this.world.levelNumber > 2) {
                    this.grounded = true;
                    this.shotType = 2;
                }
                this.frameBase = 2;
                // Variants 0 to 2 get FLIP_HORIZONTAL here. In update they patrol with +dx, while
                // variants 3 and up patrol with -dx.
                if (this.variant < 3) {
                    this.angle = DirectGraphics.FLIP_HORIZONTAL;
                }
                else {
                    this.angle = 0;
                }
                this.patrolling = true;
                this.fireInterval = 15 - 2 * this.world.levelNumber;
                this.health = 2;
                this.maxHealth = 2;
                break;
            }
            case 1: {
                if (this.world.levelNumber > 1) {
                    this.grounded = true;
                    this.shotType = 2;
                }
                this.fireInterval = 15 - 2 * this.world.levelNumber;
                this.health = 2;
                this.maxHealth = 2;
                break;
            }
            case 2: {
                if (this.world.levelNumber > 1) {
                    this.grounded = true;
                    this.shotType = 2;
                }
                this.grounded = true;
                this.fireInterval = 15 - 2 * this.world.levelNumber;
                this.health = 2;
                this.maxHealth = 2;
                break;
            }
            case 3: {
                this.frameBase = 0;
                this.fireInterval = 15 - 2 * this.world.levelNumber;
                this.health = 2;
                this.maxHealth = 2;
                final int defaultLanes = 8;
                int laneCount;
                // deviceType 1 uses eight lanes and other devices use four. The first half of the
                // variants start moving right and the rest move left; with four lanes, variants 0
                // and 1 get dx = 1 and variants 2 and 3 get dx = -1.
                if (this.world.deviceType == 1) {
                    laneCount = 8;
                }
                else {
                    laneCount = 4;
                }
                if (this.variant < laneCount / 2) {
                    this.dx = 1;
                }
                else {
                    this.dx = -1;
                }
                this.bouncesHorizontal = true;
                // With dy 0 the angle-from-dy step in update leaves alone the sideways 90/270
                // angle that kind 3 sets each tick.
                this.dy = 0;
                break;
            }
            case 4: {
                this.grounded = true;
                this.fireInterval = 25 - this.world.levelNumber;
                this.health = 2;
                this.maxHealth = 2;
                break;
            }
            case 5: {
                this.bounces = true;
                this.grounded = true;
                this.ammo = 0;
                this.fireInterval = 30 - this.world.levelNumber;
                this.shotSpeed = 1200;
                this.health = 2;
                this.maxHealth = 2;
                break;
            }
            case 6: {
                this.grounded = true;
                // Kind 6 is the only kind given steering, so the variant-driven sideways drift in
                // update applies to it alone.
                this.steering = true;
                this.fireInterval = 25 - this.world.levelNumber;
                this.shotSpeed = 1200;
                this.health = 3;
                this.maxHealth = 3;
                break;
            }
            case 7: {
                if (this.world.levelNumber > 1) {
                    this.grounded = true;
                }
                this.bouncesVertical = true;
                this.fireInterval = 25 - this.world.levelNumber;
                this.health = 2;
                this.maxHealth = 2;
                break;
            }
            case 8: {
                this.bouncesVertical = true;
                this.grounded = true;
                this.fireInterval = 20;
                // Starting the timer at 10 means the first shot needs 11 more calls to pass 20,
                // instead of 21.
                this.shotTimer = 10;
                this.health = 2;
                this.maxHealth = 2;
                this.dy = 0;
                break;
            }
            case 9: {
                this.fireInterval = 25 - this.world.levelNumber;
                this.bouncesHorizontal = true;
                this.health = 2;
                this.maxHealth = 2;
                break;
            }
            case 10: {
                this.grounded = true;
                this.fireInterval = 20 - this.world.levelNumber;
                this.health = 2;
                this.maxHealth = 2;
                break;
            }
            case 11: {
                this.fireInterval = 20 - this.world.levelNumber;
                this.bouncesHorizontal = true;
                this.zigzagCount = 0;
                this.health = 2;
                this.maxHealth = 2;
                break;
            }
            case 12: {
                // fire() gets no pacing from this interval: update calls fire in bursts from its
                // own phaseTimer/fireDelay cycle, and with interval 0 every one of those calls
                // passes the interval test.
                this.stationary = true;
                this.health = 12;
                this.ammo = 0;
                this.fireInterval = 0;
                this.shotSpeed = 1200;
                break;
            }
            case 20: {
                this.spinner = true;
                this.ammo = 0;
                this.fireInterval = 25 - 2 * this.world.levelNumber;
                // Each sprite starts from its own random count, so sprites of this kind spawned
                // together need not fire on the same tick.
                this.shotTimer = this.world.randomRange(0, this.fireInterval - 1);
                this.shotSpeed = 1200;
                this.health = 2;
                this.maxHealth = 2;
                this.grounded = true;
                break;
            }
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26: {
                this.ammo = 0;
                this.fireInterval = 35;
                this.shotTimer = this.world.randomRange(0, this.fireInterval - 1);
                this.shotSpeed = 1200;
                this.grounded = true;
                this.health = 2;
                break;
            }
            case 27: {
                // Kinds 27 to 31 draw a health bar. When they ram the dragon they lose 5 health
                // instead of vanishing outright.
                this.hasHealthBar = true;
                this.grounded = true;
                this.zigzag = true;
                this.fireInterval = 18;
                this.shotTimer = 10;
                this.health = 50;
                this.maxHealth = 50;
                break;
            }
            case 28: {
                this.hasHealthBar = true;
                this.grounded = true;
                this.fireInterval = 15;
                this.health = 60;
                this.maxHealth = 60;
                // Kind 28 waits 10 calls before its first spiral shot. Kind 29 sets no burstCount,
                // so it keeps the constructor's 2.
                this.spiral = true;
                this.burstIndex = 0;
                this.burstCount = 10;
                break;
            }
            case 29: {
                this.hasHealthBar = true;
                this.grounded = true;
                this.bounceAtFloor = true;
                this.fireInterval = 10;
                this.spiral = true;
                this.health = 100;
                this.maxHealth = 100;
                break;
            }
            case 30: {
                this.hasHealthBar = true;
                this.grounded = true;
                this.zigzag = true;
                this.fireInterval = 18;
                this.shotTimer = 10;
                this.health = 50;
                this.maxHealth = 50;
                break;
            }
            case 31: {
                this.hasHealthBar = true;
                this.grounded = true;
                if (this.world.levelNumber > 10) {
                    this.fireInterval = 1;
                }
                else {
                    this.fireInterval = 2;
                }
                if (this.world.levelNumber > 10) {
                    this.health = 100;
                    this.maxHealth = 100;
                    break;
                }
                this.health = 80;
                this.maxHealth = 80;
                break;
            }
            case 50:
            case 51: {
                this.grounded = true;
                this.fireInterval = 11;
                // Health and maxHealth both scale with level, so level 3 gives 7.
                this.maxHealth = (this.health = 4 + this.world.levelNumber);
                break;
            }
            case 52: {
                this.grounded = true;
                this.fireInterval = 6;
                this.health = 1;
                this.maxHealth = 1;
                break;
            }
        }
    }
    
    /**
     * Draws the current frame, then advances the animation counters. Drawing is the only place
     * frames step. The angle is passed as the DirectGraphics drawImage manipulation, so 90, 180
     * and 270 rotate the frame.
     */
    public void draw(final Graphics g) {
        // Only active sprites draw. Any exception from the image calls, such as an out-of-range
        // frame index, is swallowed, and the animation counters below still advance.
        if (this.active == 1) {
            try {
                if (this.frames != null) {
                    final DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
                    // An empty slot in the frame array falls back to the set's first frame,
                    // frames[frameBase].
                    if (this.frames[this.frameIndex + this.frameBase] != null) {
                        directGraphics.drawImage(this.frames[this.frameIndex + this.frameBase], this.x, this.y, Graphics.TOP | Graphics.LEFT, this.angle);
                    }
                    else {
                        directGraphics.drawImage(this.frames[this.frameBase], this.x, this.y, Graphics.TOP | Graphics.LEFT, this.angle);
                    }
                }
                else {
                    g.drawImage(this.image, this.x, this.y, Graphics.TOP | Graphics.LEFT);
                }
                // Kind 27 publishes its current frame and position to the world on every draw.
                if (this.kind == 27) {
                    this.world.bossPhase = this.frameIndex;
                    this.world.bossX = this.x;
                    this.world.bossY = this.y;
                }
            }
            catch (Exception ex) {}
            g.setColor(255, 252, 0);
            // Ping-pong stepping on every third draw: the index runs 0, 1, 2, 1, 0, 1, 2… because
            // overshooting 2 or dropping below 0 resets it to 1 and reverses direction. Kinds
            // below 27 also reach the else branch further down, which shares animTick, so both
            // blocks advance the same counters in one draw.
            if (this.frames != null && this.kind < 27) {
                if (this.animTick < 2) {
                    ++this.animTick;
                }
                else {
                    this.animTick = 0;
                    if (this.animForward) {
                        if (++this.frameIndex > 2) {
                            this.frameIndex = 1;
                            this.animForward = false;
                        }
                    }
                    else if (--this.frameIndex < 0) {
                        this.frameIndex = 1;
                        this.animForward = true;
                    }
                }
            }
            // Kinds 27 to 29 toggle a two-frame set or ping-pong a three-frame set, each on every
            // third draw.
            if (this.frames != null && this.kind >= 27 && this.kind < 30) {
                if (this.frames.length == 2) {
                    if (this.animTick < 2) {
                        ++this.animTick;
                    }
                    else {
                        this.animTick = 0;
                        if (this.frameIndex == 0) {
                            this.frameIndex = 1;
                        }
                        else {
                            this.frameIndex = 0;
                        }
                    }
                }
                else if (this.frames.length == 3) {
                    if (this.animTick < 2) {
                        ++this.animTick;
                    }
                    else {
                        this.animTick = 0;
                        if (this.animForward) {
                            if (++this.frameIndex > 2) {
                                this.frameIndex = 1;
                                this.animForward = false;
                            }
                        }
                        else if (--this.frameIndex < 0) {
                            this.frameIndex = 1;
                            this.animForward = true;
                        }
                    }
                }
            }
            else if (this.frames != null) {
                if (this.frames.length == 2 || this.frames.length == 4) {
                    if (this.animTick < 1) {
                        ++this.animTick;
                    }
                    else {
                        this.animTick = 0;
                        if (this.frameIndex == 0) {
                            this.frameIndex = 1;
                        }
                        else {
                            this.frameIndex = 0;
                        }
                    }
                }
                else if (this.frames.length == 3) {
                    if (this.animTick < 2) {
                        ++this.animTick;
                    }
                    else {
                        this.animTick = 0;
                        if (this.animForward) {
                            if (++this.frameIndex > 2) {
                                this.frameIndex = 1;
                                this.animForward = false;
                            }
                        }
                        else if (--this.frameIndex < 0) {
                            this.frameIndex = 1;
                            this.animForward = true;
                        }
                    }
                }
            }
            // The bar is half the sprite's width, centred, and 5 px tall. The red fill is width *
            // health / (2 * maxHealth): width 48 with health 25 of 50 fills 12 of the 24 px. The
            // maxHealth test keeps the division from hitting zero.
            if (this.hasHealthBar && this.maxHealth != 0) {
                final int barX = this.x + this.width / 4;
                g.setColor(0xffffff);
                g.fillRect(barX, this.y, this.width / 2, 5);
                g.setColor(0xffff40);
                g.drawRect(barX, this.y, this.width / 2, 5);
                g.setColor(0xff0000);
                g.fillRect(barX + 1, this.y + 1, this.width * this.health / (2 * this.maxHealth), 3);
                g.setColor(0xffffff);
                // Kind 29 also draws a vertical line from the top of the screen down to its own
                // top edge, through its centre.
                if (this.kind == 29) {
                    g.drawLine(this.x + this.width / 2, 0, this.x + this.width / 2, this.y);
                }
            }
        }
    }
    
    /**
     * Advances one tick in a fixed order: kind-specific paths, the on-screen or off-screen step,
     * the flag behaviours (steering, bouncing, patrol, zigzag), the angle from dy, firing, edge
     * nudges, and last the two collision checks. Each later step sees the positions and directions
     * the earlier ones just set, so reordering changes which edge tests a sprite can pass.
     */
    public void update() {
        if (this.active != 1) {
            return;
        }
        // Kind 12 drops to y 10 and then fires in bursts. After each reset fireDelay is 30 and
        // falls by one per tick, so fire() runs only while phaseTimer is 31 to 35: five calls per
        // 36-tick cycle. The early return skips everything else, including both collision checks.
        if (this.kind == 12) {
            if (this.y < 10) {
                this.y += this.speed;
            }
            else {
                ++this.phaseTimer;
                --this.fireDelay;
                if (this.phaseTimer > 35) {
                    this.fireDelay = 30;
                    this.phaseTimer = 0;
                }
                if (this.fireDelay < 0) {
                    this.fire();
                }
            }
            return;
        }
        // Kinds 13 and 14 switch bouncing on once they reach a quarter of the screen height, and
        // nothing here turns it off.
        if (this.kind == 13 || this.kind == 14) {
            if (this.y >= this.world.screenHeight / 4) {
                this.bounces = true;
            }
        }
        else if (this.kind == 20) {
            // Kind 20 circles an ellipse with half-axes screenWidth/4 and screenHeight/4 around
            // (baseX, baseY). sinePhase advances 6 of 256 per tick, so a lap takes about 43 ticks,
            // and each product is divided by 256, so a table value of 256 gives the full radius.
            // The centre sinks 5 px per tick until it reaches a third of the screen height.
            final int radiusX = this.world.screenWidth / 4;
            final int radiusY = this.world.screenHeight / 4;
            this.sinePhase += 6;
            this.sinePhase %= 256;
            if (this.baseY < this.world.screenHeight / 3) {
                this.baseY += 5;
            }
            this.x = this.baseX - radiusX * this.world.cosine(this.sinePhase) / 256;
            this.y = this.baseY + radiusY * this.world.sine(this.sinePhase) / 256;
        }
        else if (this.kind == 21) {
            // Kind 21 follows the same orbit, but its centre sinks by randomRange(0, 3) per tick.
            final int radiusX = this.world.screenWidth / 4;
            final int radiusY = this.world.screenHeight / 4;
            this.sinePhase += 6;
            this.sinePhase %= 256;
            if (this.baseY < this.world.screenHeight / 3) {
                this.baseY += this.world.randomRange(0, 3);
            }
            this.x = this.baseX - radiusX * this.world.cosine(this.sinePhase) / 256;
            this.y = this.baseY + radiusY * this.world.sine(this.sinePhase) / 256;
        }
        else if (this.kind == 22 || this.kind == 23) {
            final int radiusX = this.world.screenWidth / 4;
            final int radiusY = this.world.screenHeight / 4;
            this.sinePhase += 6;
            this.sinePhase %= 256;
            if (this.baseY < this.world.screenHeight / 3) {
                // Kind 22 sinks by 5 plus a random amount and kind 23 by 5 plus its speedBonus,
                // both until a third of the screen height.
                if (this.kind == 22) {
                    this.baseY += 5 + this.world.randomRange(0, 3);
                }
                else {
                    this.baseY += 5 + this.speedBonus;
                }
            }
            this.x = this.baseX - radiusX * this.world.cosine(this.sinePhase) / 256;
            this.y = this.baseY + radiusY * this.world.sine(this.sinePhase) / 256;
        }
        else if (this.kind == 24) {
            // The radius swings between the two bounds one pixel per tick. With screenHeight 208
            // the bounds are 26 and 52: it climbs to 52, turns and falls to 25, then climbs again,
            // so the actual range is 25..52. A fresh amplitude of 0 sits below the lower bound, so
            // the step starts at +1.
            if (this.amplitude >= this.world.screenHeight / 4) {
                this.amplitudeStep = -1;
            }
            if (this.amplitude < this.world.screenHeight / 8) {
                this.amplitudeStep = 1;
            }
            this.amplitude += this.amplitudeStep;
            this.sinePhase += 6;
            this.sinePhase %= 256;
            if (this.baseY < this.world.screenHeight / 4) {
                this.baseY += 3;
            }
            this.x = this.baseX - this.amplitude * this.world.cosine(this.sinePhase) / 256;
            this.y = this.baseY + this.amplitude * this.world.sine(this.sinePhase) / 256;
        }
        else if (this.kind == 25) {
            if (this.amplitude >= this.world.screenHeight / 4) {
                this.amplitudeStep = -1;
            }
            if (this.amplitude < this.world.screenHeight / 8) {
                this.amplitudeStep = 1;
            }
            this.amplitude += this.amplitudeStep;
            this.sinePhase += 6;
            this.sinePhase %= 256;
            // Kinds 25 and 26 orbit the shared world.orbitCenter instead of their own base. Each
            // such sprite adds 3 to orbitCenterY per update, so three of them move the centre 9
            // px per tick.
            if (this.world.orbitCenterY < this.world.screenHeight / 4) {
                this.world.orbitCenterY += 3;
            }
            this.x = this.world.orbitCenterX - this.amplitude * this.world.cosine(this.sinePhase) / 256;
            this.y = this.world.orbitCenterY + this.amplitude * this.world.sine(this.sinePhase) / 256;
        }
        else if (this.kind == 26) {
            // x runs through one cosine cycle while y runs through two sine cycles at half the
            // radius, tracing a figure-eight around the shared orbit centre. A phase step of 4
            // makes one loop take 64 ticks.
            final int radius = this.world.screenWidth / 2;
            this.sinePhase += 4;
            this.sinePhase %= 256;
            if (this.world.orbitCenterY < this.world.screenHeight / 4) {
                this.world.orbitCenterY += 3;
            }
            this.x = this.world.orbitCenterX - radius * this.world.cosine(this.sinePhase) / 256;
            this.y = this.world.orbitCenterY + radius / 2 * this.world.sine(2 * this.sinePhase % 256) / 256;
        }
        else if (this.kind == 28 && this.y > this.world.canvasHeight / 6) {
            this.world.scrollLocked = true;
            this.dy = 0;
        }
        // Movement happens only above the canvas bottom. Once y reaches canvasHeight the sprite
        // either respawns above the screen or is deactivated.
        if (this.y < this.world.canvasHeight) {
            // Kind 4 falls until it is a third of the way down and then commits once to a dive
            // toward the dragon's centre. If the dragon is above it, dy becomes -3 and it climbs;
            // once y goes negative dy becomes 5 and it falls again.
            if (this.kind == 4) {
                if (this.moving) {
                    this.x += this.dx;
                    this.y += this.dy;
                }
                else {
                    if (this.y < 0) {
                        this.dy = 5;
                    }
                    if (this.y > this.world.canvasHeight / 3) {
                        final int aimX = this.world.dragonX + this.world.dragonWidth / 2 - this.x - this.width / 2;
                        final int aimY = this.world.dragonY + this.world.dragonHeight / 2 - this.y - this.height / 2;
                        int stepX = 0;
                        int stepY = 1500;
                        if (aimY > 0) {
                            // squared sine of the aim angle, scaled to 0..1000, picks one of five dive directions
                            final int ratio = 1000 * aimY * aimY / (aimX * aimX + aimY * aimY);
                            // Each step pair has length about 1500 (1385² + 574² ≈ 1500²). With
                            // aimX 40 and aimY 40 the ratio is 500, giving the 1060/1060 diagonal;
                            // aimX 10 and aimY 100 give 990, a straight drop. A ratio below 38
                            // keeps the default straight-down pair. aimY > 0 keeps the divisor
                            // non-zero.
                            if (ratio >= 38 && ratio <= 308) {
                                stepX = 1385;
                                stepY = 574;
                            }
                            else if (ratio > 308 && ratio <= 691) {
                                stepX = 1060;
                                stepY = 1060;
                            }
                            else if (ratio > 691 && ratio <= 962) {
                                stepX = 574;
                                stepY = 1385;
                            }
                            else if (ratio > 962) {
                                stepX = 0;
                                stepY = 1500;
                            }
                            if (aimX < 0) {
                                stepX = -stepX;
                            }
                            // Scaling by 15/1500 with integer division turns the step into pixels
                            // per tick: 1385 gives 13, 1060 gives 10, 574 gives 5 and 1500 gives
                            // 15.
                            this.dx = 15 * stepX / 1500;
                            this.dy = 15 * stepY / 1500;
                            this.moving = true;
                        }
                        else {
                            this.dy = -3;
                        }
                    }
                    this.y += this.dy;
                }
            }
            else if (this.kind == 8) {
                // Variants 0 to 3 sweep left to right along a parabola whose y is largest at
                // mid-canvas. With canvas 176 × 208 and drift 0, x 88 gives y 94 and x 48 gives
                // 104 - 40 - 10 = 54.
                if (this.variant < 4) {
                    this.x += this.speed;
                    if (this.x < this.world.canvasWidth + 25) {
                        this.y = this.world.canvasHeight / 2 - (this.x - this.world.canvasWidth / 2) * (this.x - this.world.canvasWidth / 2) / 40 - 10 + this.drift;
                        // The canvas splits into bands at w/6, w/3, 2w/3 and 5w/6, each choosing a
                        // frame set and rotation. Between 5w/6 and w the previous choice stays,
                        // and past w the rotation becomes 180.
                        if (this.x < this.world.canvasWidth / 6) {
                            this.frameBase = 0;
                            this.angle = 0;
                        }
                        else if (this.x >= this.world.canvasWidth / 6 && this.x < this.world.canvasWidth / 2 - this.world.canvasWidth / 6) {
                            this.frameBase = 2;
                            this.angle = 0;
                        }
                        else if (this.x >= this.world.canvasWidth / 2 - this.world.canvasWidth / 6 && this.x < this.world.canvasWidth / 2 + this.world.canvasWidth / 6) {
                            this.frameBase = 0;
                            this.angle = 90;
                        }
                        else if (this.x >= this.world.canvasWidth / 2 + this.world.canvasWidth / 6 && this.x < this.world.canvasWidth - this.world.canvasWidth / 6) {
                            this.frameBase = 2;
                            this.angle = 90;
                        }
                        else if (this.x >= this.world.canvasWidth) {
                            this.frameBase = 0;
                            this.angle = 180;
                        }
                    }
                    else {
                        // After passing 25 px beyond the right edge the sprite wraps to x = -20,
                        // and drift grows by 2, so each pass runs 2 px lower.
                        this.drift += 2;
                        this.x = -20;
                        this.y = this.world.canvasHeight / 2 - (this.x - this.world.canvasWidth / 2) * (this.x - this.world.canvasWidth / 2) / 40 - 10 + this.drift;
                    }
                }
                else {
                    // Variants 4 and up run the mirror path from right to left, 20 px below the
                    // first arc (+10 instead of -10), with every rotation offset by 180.
                    this.x -= this.speed;
                    if (this.x > -25) {
                        this.y = this.world.canvasHeight / 2 - (this.x - this.world.canvasWidth / 2) * (this.x - this.world.canvasWidth / 2) / 40 + 10 + this.drift;
                        if (this.x < this.world.canvasWidth / 6) {
                            this.frameBase = 0;
                            this.angle = 180;
                        }
                        else if (this.x >= this.world.canvasWidth / 6 && this.x < this.world.canvasWidth / 2 - this.world.canvasWidth / 6) {
                            this.frameBase = 2;
                            this.angle = 180;
                        }
                        else if (this.x >= this.world.canvasWidth / 2 - this.world.canvasWidth / 6 && this.x < this.world.canvasWidth / 2 + this.world.canvasWidth / 6) {
                            this.frameBase = 0;
                            this.angle = 270;
                        }
                        else if (this.x >= this.world.canvasWidth / 2 + this.world.canvasWidth / 6 && this.x < this.world.canvasWidth - this.world.canvasWidth / 6) {
                            this.frameBase = 2;
                            this.angle = 270;
                        }
                        else if (this.x >= this.world.canvasWidth) {
                            this.frameBase = 0;
                            this.angle = 0;
                        }
                    }
                    else {
                        this.drift += 2;
                        this.x = this.world.canvasWidth + 20;
                        this.y = this.world.canvasHeight / 2 - (this.x - this.world.canvasWidth / 2) * (this.x - this.world.canvasWidth / 2) / 40 + 10 + this.drift;
                    }
                }
            }
            else if (this.kind == 3) {
                // Kind 3 only turns here to face its travel; the horizontal move comes from the
                // bouncesHorizontal step.
                if (this.dx > 0) {
                    this.angle = 90;
                }
                else {
                    this.angle = 270;
                }
            }
            else {
                // dy is normally ±1, so the sprite moves speed px per tick in dy's direction; dy 0
                // holds it still.
                this.y += this.dy * this.speed;
            }
        }
        else if (this.respawns) {
            // The sprite is placed above the top by its height plus levelNumber * canvasHeight /
            // 2. With height 16, level 2 and canvasHeight 208, y becomes -224. The >>> 1 makes the
            // random int non-negative, so the remainder lies in 0..canvasWidth-1.
            this.y = -this.height - this.world.levelNumber * this.world.canvasHeight / 2;
            this.x = (this.world.random.nextInt() >>> 1) % this.world.canvasWidth;
        }
        else {
            // active is cleared but the method does not return, so the steps below still run once
            // on this tick.
            this.active = 0;
        }
        // Once within 15 px of the upper third, variant 0 moves right to 2w/3 and variant 1 moves
        // left to w/3, each at speed/2. Variant 2 moves right to 5w/6, dropping speed px per tick,
        // and variant 3 moves left to w/6, dropping 1.5 × speed. Each clamps to its target and
        // sets grounded; variants 4 and up do nothing here.
        if (this.steering && this.y > this.world.canvasHeight / 3 - 15) {
            switch (this.variant) {
                case 0: {
                    if (this.x < this.world.canvasWidth / 2 + this.world.canvasWidth / 6) {
                        this.x += this.speed / 2;
                        break;
                    }
                    this.x = this.world.canvasWidth / 2 + this.world.canvasWidth / 6;
                    this.grounded = true;
                    break;
                }
                case 1: {
                    if (this.x > this.world.canvasWidth / 2 - this.world.canvasWidth / 6) {
                        this.x -= this.speed / 2;
                        break;
                    }
                    this.x = this.world.canvasWidth / 2 - this.world.canvasWidth / 6;
                    this.grounded = true;
                    break;
                }
                case 2: {
                    if (this.x < this.world.canvasWidth - this.world.canvasWidth / 6) {
                        this.x += 3 * this.speed;
                        this.y += this.speed;
                        break;
                    }
                    this.x = this.world.canvasWidth - this.world.canvasWidth / 6;
                    this.grounded = true;
                    break;
                }
                case 3: {
                    if (this.x > this.world.canvasWidth / 6) {
                        this.x -= 3 * this.speed;
                        this.y += this.speed + this.speed / 2;
                        break;
                    }
                    this.x = this.world.canvasWidth / 6;
                    this.grounded = true;
                    break;
                }
            }
        }
        // Bouncing moves x by speed * dx and turns dx at the side edges. Turning dy only sets
        // direction; the vertical move itself is the default step above.
        if (this.bounces) {
            this.x += this.speed * this.dx;
            if (this.x >= this.world.canvasWidth - this.width) {
                this.dx = -1;
            }
            else if (this.x <= 0) {
                this.dx = 1;
            }
            // dy turns downward at the top only while it is negative, so a sprite entering from
            // above (y ≤ 0, dy positive) keeps falling.
            if (this.y >= this.world.canvasHeight - this.height) {
                this.dy = -1;
            }
            else if (this.y <= 0 && this.dy < 0) {
                this.dy = 1;
            }
        }
        // Patrolling has no edge test and is exempt from the 5 px nudges below, so a patrolling
        // sprite can leave the sides of the screen.
        if (this.patrolling) {
            if (this.variant < 3) {
                this.x += this.dx * this.speed;
            }
            else {
                this.x -= this.dx * this.speed;
            }
        }
        if (this.bouncesHorizontal) {
            this.x += this.speed * this.dx;
            // Kind 11 reverses on a timer instead of at the walls: zigzagCount climbs 0 to 5 and
            // the sixth tick flips dx, so it makes six moves each way. Only the 5 px nudges below
            // keep it on screen.
            if (this.kind == 11) {
                if (this.zigzagCount > 4) {
                    this.zigzagCount = 0;
                    this.dx *= -1;
                }
                else {
                    ++this.zigzagCount;
                }
            }
            else if (this.x >= this.world.canvasWidth - this.width) {
                this.dx = -1;
            }
            else if (this.x <= 0) {
                this.dx = 1;
            }
        }
        // This only turns dy; the vertical move itself happens in the default step above.
        if (this.bouncesVertical) {
            if (this.y >= this.world.canvasHeight - this.height) {
                this.dy = -1;
            }
            else if (this.y < 0 && this.dy < 0) {
                this.dy = 1;
            }
        }
        // Kind 29 turns back up two thirds of the way down instead of at the bottom.
        if (this.bounceAtFloor) {
            if (this.y >= 2 * this.world.canvasHeight / 3 - this.height) {
                this.dy = -1;
            }
            else if (this.y < 0 && this.dy < 0) {
                this.dy = 1;
            }
        }
        // Sprites with zigzag (kinds 27 and 30) stop descending below y 10 and sway 1 px per tick
        // between the screen edges. The bound here is screenWidth, while the nudges below use
        // canvasWidth.
        if (this.zigzag && this.y > 10) {
            this.dy = 0;
            this.x += this.dx;
            if (this.x < 0) {
                this.dx = 1;
            }
            if (this.x + this.width > this.world.screenWidth) {
                this.dx = -1;
            }
        }
        // Kinds below 27 other than 7 face down (0) when dy > 0 and up (180) when dy < 0; dy 0
        // leaves the angle alone. fire() emits non-boss volleys only at angle 0, so a rising
        // sprite holds fire.
        if (this.kind < 27 && this.kind != 7) {
            if (this.dy > 0) {
                this.angle = 0;
            }
            else if (this.dy < 0) {
                this.angle = 180;
            }
        }
        // fire() runs on every qualifying tick because it also advances the shot timers; the
        // timers, not this gate, decide when a shot leaves.
        if ((this.y > 0 && this.grounded && this.frameBase == 0) || this.kind == 8) {
            this.fire();
        }
        // Sprites past either side edge are nudged 5 px back per tick, except patrolling ones and
        // kinds 3, 4 and 8, which manage their own x.
        if (this.x > this.world.canvasWidth - this.width && !this.patrolling && this.kind != 4 && this.kind != 3 && this.kind != 8) {
            this.x -= 5;
        }
        if (this.x < 0 && !this.patrolling && this.kind != 4 && this.kind != 3 && this.kind != 8) {
            this.x += 5;
        }
        // Kinds 50 and up leave here, before both collision checks.
        if (this.kind >= 50) {
            return;
        }
        // The overlap test treats spriteTable columns 2 and 3 as the super shot's left and top and
        // columns 8 and 9 as its width and height. Health drops only once the four overlap tests
        // pass, once per overlapping tick: health 2 goes 1, 0, -1, so the third such tick destroys
        // the sprite.
        if (this.world.superShotId != -1 && this.world.spriteTable[this.world.superShotId][2] + this.world.spriteTable[this.world.superShotId][8] > this.x && this.world.spriteTable[this.world.superShotId][3] + this.world.spriteTable[this.world.superShotId][9] > this.y && this.world.spriteTable[this.world.superShotId][2] < this.x + this.width && this.world.spriteTable[this.world.superShotId][3] < this.y + this.height && --this.health < 0) {
            // A kill scores 100 and spawns an explosion at the sprite's bottom centre.
            if (this.kind != 50 && this.kind != 51) {
                this.world.score += 100;
                this.world.activateSprite(this.world.spawnSprite(3, this.x + this.width / 2, this.y + this.height, 0, 20, 0, 2, this.world.explosionWidth, this.world.explosionHeight, 0, 0));
            }
            else {
                this.world.score += 200;
                this.world.activateSprite(this.world.spawnSprite(3, this.x + this.width / 2, this.y + this.height, 0, 20, 0, 2, this.world.explosionWidth, this.world.explosionHeight, 0, 0));
            }
            // A star drop appears when randomRange(0, 100) returns 97 or more and no star is
            // already out, so at most one exists at a time.
            if (this.world.randomRange(0, 100) >= 97 && this.world.starDropId == -1) {
                this.world.starDropId = this.world.spawnSprite(0, this.x, this.y, 0, 10, 0, 2, this.world.starDropWidth, this.world.starDropHeight, 0, 0);
                this.world.activateSprite(this.world.starDropId);
            }
            this.active = 0;
            this.world.playSound(1);
        }
        // Contact counts only while world.playState is 1. The hit explodes both the dragon and
        // this sprite, clears the player's shots, takes a life and drops all weapon upgrades.
        if (this.world.playState == 1 && this.world.dragonX + this.world.dragonWidth > this.x && this.world.dragonY + this.world.dragonHeight > this.y && this.world.dragonX < this.x + this.width && this.world.dragonY < this.y + this.height) {
            this.world.activateSprite(this.world.spawnSprite(3, this.world.dragonX + this.world.dragonWidth / 2, this.world.dragonY + this.world.dragonHeight / 2, 0, 20, 0, 2, this.world.explosionWidth, this.world.explosionHeight, 0, 0));
            this.world.activateSprite(this.world.spawnSprite(3, this.x, this.y, 0, 20, 0, 2, this.world.explosionWidth, this.world.explosionHeight, 0, 0));
            this.world.playSound(1);
            this.world.clearPlayerShots();
            this.world.playState = 0;
            --this.world.lives;
            this.world.doubleFireTimer = 0;
            this.world.doubleFireFlag = false;
            this.world.weaponLevel = 0;
            // At zero lives the world enters state 6 with a 10-tick game-over delay; otherwise
            // energy refills to 10.
            if (this.world.lives == 0) {
                System.gc();
                this.world.gameOverPending = true;
                this.world.gameOverDelay = 10;
                this.world.gameState = 6;
            }
            else {
                this.world.energy = 10;
            }
            // Health-bar sprites lose 5 health per ram and stay active while health stays above 0,
            // so kind 27 with 50 health falls on its tenth ram. Every other sprite is removed on
            // its first ram.
            if (this.hasHealthBar) {
                this.health -= 5;
                if (this.health <= 0) {
                    this.active = 0;
                }
            }
            else {
                this.active = 0;
            }
        }
    }
    
    /**
     * Shoots toward the dragon's centre from (originX, originY), using the same five-way binning
     * as the kind 4 dive. Shots are added only when the dragon is below the origin. pattern 1 adds
     * one shot, pattern 2 a side-by-side pair, and other values add none.
     */
    private void fireAimed(final int originX, final int originY, final int pattern) {
        final int offsetX = this.world.dragonX + this.world.dragonWidth / 2 - originX;
        final int offsetY = this.world.dragonY + this.world.dragonHeight / 2 - originY;
        int stepX = 0;
        int stepY = 1500;
        if (offsetY > 0) {
            final int ratio = 1000 * offsetY * offsetY / (offsetX * offsetX + offsetY * offsetY);
            if (ratio >= 38 && ratio <= 308) {
                stepX = 1385;
                stepY = 574;
            }
            else if (ratio > 308 && ratio <= 691) {
                stepX = 1060;
                stepY = 1060;
            }
            else if (ratio > 691 && ratio <= 962) {
                stepX = 574;
                stepY = 1385;
            }
            else if (ratio > 962) {
                stepX = 0;
                stepY = 1500;
            }
            if (offsetX < 0) {
                stepX = -stepX;
            }
            if (pattern == 1) {
                this.world.enemyShots.addElement(new Explosion(this.world, 2, originX, originY, stepX, stepY));
            }
            else if (pattern == 2) {
                // The pair is offset along (stepY, -stepX), which is perpendicular to the flight
                // direction. For the 1060/1060 diagonal that is 2 px on each axis, so the two
                // shots fly in parallel about 3 px either side of the line.
                this.world.enemyShots.addElement(new Explosion(this.world, 2, originX + 2 * stepY / 1000, originY - 2 * stepX / 1000, stepX, stepY));
                this.world.enemyShots.addElement(new Explosion(this.world, 2, originX - 2 * stepY / 1000, originY + 2 * stepX / 1000, stepX, stepY));
            }
        }
    }
    
    /**
     * Counts shotTimer on every call and then emits by one of three schemes: the zigzag
     * three-muzzle cycle, the spiral sweep, or an interval-paced volley chosen by shotType. The
     * zigzag and spiral schemes return before the enemyShotBudget cap and the angle test, so
     * neither applies to them.
     */
    private void fire() {
        ++this.shotTimer;
        // Aimed pairs leave from three muzzles 15 px apart, at x + 9, x + 24 and x + 39, when
        // shotTimer is 6, 12 and 18. With fireInterval 18 the timer resets on reaching 19, giving
        // three pairs per 19 calls.
        if (this.zigzag) {
            if (this.shotTimer % 6 == 0) {
                if (this.shotTimer / 6 == 1) {
                    this.fireAimed(this.x + 9, this.y + 48, 2);
                }
                else if (this.shotTimer / 6 == 2) {
                    this.fireAimed(this.x + 24, this.y + 48, 2);
                }
                else if (this.shotTimer / 6 == 3) {
                    this.fireAimed(this.x + 39, this.y + 48, 2);
                }
            }
            if (this.shotTimer > this.fireInterval) {
                this.shotTimer = 0;
            }
            return;
        }
        // One shot leaves every second call, with burstIndex 1 to 12 turning the direction in
        // 22.5° steps from right through straight down (5) and left (9) to up-left (12). Index 13
        // rests for 10 calls, so the whole sweep repeats every 34 calls.
        if (this.spiral) {
            --this.burstCount;
            if (this.burstCount <= 0) {
                ++this.burstIndex;
                switch (this.burstIndex) {
                    case 1: {
                        this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, 1500, 0));
                        this.burstCount = 2;
                        break;
                    }
                    case 2: {
                        this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, 1385, 574));
                        this.burstCount = 2;
                        break;
                    }
                    case 3: {
                        this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, 1060, 1060));
                        this.burstCount = 2;
                        break;
                    }
                    case 4: {
                        this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, 574, 1385));
                        this.burstCount = 2;
                        break;
                    }
                    case 5: {
                        this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, 0, 1500));
                        this.burstCount = 2;
                        break;
                    }
                    case 6: {
                        this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, -574, 1385));
                        this.burstCount = 2;
                        break;
                    }
                    case 7: {
                        this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, -1060, 1060));
                        this.burstCount = 2;
                        break;
                    }
                    case 8: {
                        this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, -1385, 574));
                        this.burstCount = 2;
                        break;
                    }
                    case 9: {
                        this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, -1500, 0));
                        this.burstCount = 2;
                        break;
                    }
                    case 10: {
                        this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, -1385, -574));
                        this.burstCount = 2;
                        break;
                    }
                    case 11: {
                        this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, -1060, -1060));
                        this.burstCount = 2;
                        break;
                    }
                    case 12: {
                        this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, -574, -1385));
                        this.burstCount = 2;
                        break;
                    }
                    case 13: {
                        this.burstCount = 10;
                        this.burstIndex = 0;
                        break;
                    }
                }
            }
            return;
        }
        // The cap is tested once per volley, so a volley of up to eight shots can take the list
        // past enemyShotBudget - 10.
        if (this.shotTimer > this.fireInterval && this.world.enemyShots.size() < this.world.enemyShotBudget - 10) {
            if (this.kind >= 27 && this.kind < 50) {
                this.shotTimer = 0;
                if (this.kind == 29) {
                    this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, 0, -this.shotSpeed + this.world.difficulty));
                    this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, 0, this.shotSpeed + this.world.difficulty));
                    this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, -this.shotSpeed, this.world.difficulty));
                    this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, this.shotSpeed, this.world.difficulty));
                    this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, -this.shotSpeed * 10 / 14, -this.shotSpeed * 10 / 14 + this.world.difficulty));
                    this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, this.shotSpeed * 10 / 14, -this.shotSpeed * 10 / 14 + this.world.difficulty));
                    this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, -this.shotSpeed * 10 / 14, this.shotSpeed * 10 / 14 + this.world.difficulty));
                    this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, this.shotSpeed * 10 / 14, this.shotSpeed * 10 / 14 + this.world.difficulty));
                }
                else if (this.kind == 28 || this.health > 0) {}
                return;
            }
            // The timer resets before the angle test, so a rotated sprite uses up its interval
            // without emitting anything.
            this.shotTimer = 0;
            if (this.angle != 0) {
                return;
            }
            // shotType 0 sends one shot straight down at shotSpeed from the bottom centre, 5 px
            // above the lower edge.
            if (this.shotType == 0) {
                this.world.enemyShots.addElement(new Explosion(this.world, this.shotType, this.x + this.width / 2, this.y + this.height - 5, 0, this.shotSpeed));
            }
            // shotType 1 sends three parallel downward shots 8 px apart, centred on the sprite.
            if (this.shotType == 1) {
                this.world.enemyShots.addElement(new Explosion(this.world, this.shotType, this.x + this.width / 2 - 8, this.y + this.height - 5, 0, this.shotSpeed));
                this.world.enemyShots.addElement(new Explosion(this.world, this.shotType, this.x + this.width / 2, this.y + this.height - 5, 0, this.shotSpeed));
                this.world.enemyShots.addElement(new Explosion(this.world, this.shotType, this.x + this.width / 2 + 8, this.y + this.height - 5, 0, this.shotSpeed));
            }
            if (this.shotType == 2) {
                // The offset runs from the dragon to this sprite, so a positive offsetY means the
                // sprite is below and the shot goes up. A shot fires only when the dragon is near
                // this sprite's column, row, or either diagonal, where |offsetX| ≈ |offsetY|.
                // Otherwise this call emits nothing.
                final int offsetX = this.x + this.width / 2 - this.world.dragonX - this.world.dragonWidth / 2;
                final int offsetY = this.y + this.height / 2 - this.world.dragonY - this.world.dragonHeight / 2;
                // Example: offsetX 60 and offsetY 50 miss both 20 px bands, but |60 - 50| = 10 <
                // 40, so a diagonal shot goes up-left. Diagonal shots here use the full shotSpeed
                // on both axes.
                if (Math.abs(offsetX) < 20) {
                    if (offsetY > 0) {
                        this.world.enemyShots.addElement(new Explosion(this.world, this.shotType, this.x + this.width / 2, this.y + this.height / 2, 0, -this.shotSpeed + this.world.difficulty));
                    }
                    else {
                        this.world.enemyShots.addElement(new Explosion(this.world, this.shotType, this.x + this.width / 2, this.y + this.height / 2, 0, this.shotSpeed + this.world.difficulty));
                    }
                }
                else if (Math.abs(offsetY) < 20) {
                    if (offsetX > 0) {
                        this.world.enemyShots.addElement(new Explosion(this.world, this.shotType, this.x + this.width / 2, this.y + this.height / 2 - 4, -this.shotSpeed, this.world.difficulty));
                    }
                    else {
                        this.world.enemyShots.addElement(new Explosion(this.world, this.shotType, this.x + this.width / 2, this.y + this.height / 2 - 4, this.shotSpeed, this.world.difficulty));
                    }
                }
                else if (Math.abs(Math.abs(offsetX) - Math.abs(offsetY)) < 40) {
                    if (offsetX > 0 && offsetY > 0) {
                        this.world.enemyShots.addElement(new Explosion(this.world, this.shotType, this.x + this.width / 2, this.y + this.height / 2, -this.shotSpeed, -this.shotSpeed + this.world.difficulty));
                    }
                    else if (offsetX < 0 && offsetY > 0) {
                        this.world.enemyShots.addElement(new Explosion(this.world, this.shotType, this.x + this.width / 2, this.y + this.height / 2, this.shotSpeed, -this.shotSpeed + this.world.difficulty));
                    }
                    else if (offsetX > 0 && offsetY < 0) {
                        this.world.enemyShots.addElement(new Explosion(this.world, this.shotType, this.x + this.width / 2, this.y + this.height / 2, -this.shotSpeed, this.shotSpeed + this.world.difficulty));
                    }
                    else if (offsetX < 0 && offsetY < 0) {
                        this.world.enemyShots.addElement(new Explosion(this.world, this.shotType, this.x + this.width / 2, this.y + this.height / 2, this.shotSpeed, this.shotSpeed + this.world.difficulty));
                    }
                }
            }
            // This is an eight-way ring. Diagonals use shotSpeed * 10/14 as an approximation of
            // 1/√2, so 1500 gives 1071 per axis. world.difficulty is added to every vertical
            // component.
            if (this.shotType == 3) {
                this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, 0, -this.shotSpeed + this.world.difficulty));
                this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, 0, this.shotSpeed + this.world.difficulty));
                this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, -this.shotSpeed, this.world.difficulty));
                this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, this.shotSpeed, this.world.difficulty));
                this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, -this.shotSpeed * 10 / 14, -this.shotSpeed * 10 / 14 + this.world.difficulty));
                this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, this.shotSpeed * 10 / 14, -this.shotSpeed * 10 / 14 + this.world.difficulty));
                this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, -this.shotSpeed * 10 / 14, this.shotSpeed * 10 / 14 + this.world.difficulty));
                this.world.enemyShots.addElement(new Explosion(this.world, 2, this.x + this.width / 2, this.y + this.height / 2, this.shotSpeed * 10 / 14, this.shotSpeed * 10 / 14 + this.world.difficulty));
            }
            else if (this.shotType == 4) {
                // shotType 4 aims a single shot from 2 px above the bottom centre, and shotType 5
                // aims a side-by-side pair from the same point.
                this.fireAimed(this.x + this.width / 2, this.y + this.height - 2, 1);
            }
            else if (this.shotType == 5) {
                this.fireAimed(this.x + this.width / 2, this.y + this.height - 2, 2);
            }
        }
    }
}
