/*
 * Runs every game object. GameCanvas builds level actors from records with the params constructor
 * and init, then calls update each frame. update dispatches on type to player input, enemy patrol,
 * pickups, checkpoints and triggers, moves bodies through the 20-pixel tile grid with velocities
 * in 1/256 pixel, and advances the animation that mirrors state; draw or render then paints it.
 * Screen sprites skip all of that and only animate and paint. The statics are shared with
 * GameCanvas: camera and focus links, HUD health, item totals and per-difficulty tables. The first
 * player update of a level starts health and the timer, so resetAll must run between levels for
 * that to happen again.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The game's objects. Level actors come from the level's records (new Actor(params), then init)
 * and live in world pixels: posX is their centre and posY their feet, and they draw at their world
 * position less the camera, under the 38-pixel top strip. Screen sprites (menu buttons, the HUD,
 * the dialog portrait) come from new Actor() and draw at their own screen position. Every actor
 * plays an animation of its SpriteSheet.
 *
 * A level record is count 7 then: type, id, x, y (feet), width, height, and the player's time
 * limit in seconds (0 for none). Types: 0 player, 5 alchemical step (collected), 6 checkpoint,
 * 9 enemy, 19 guard, 22 trigger of the script with the trigger's id. A level actor plays the
 * animation of its state.
 */
final class Actor {

    // Key bits: arrows, keypad 1..9 and the touch pad's cells, which arrive as keypad bits.
    private static final int LEFT_KEYS = 0x1000 | 16 | 2 | 128;

    private static final int RIGHT_KEYS = 0x2000 | 64 | 8 | 512;

    /**
     * Bits 2 and 8 are also in LEFT_KEYS and RIGHT_KEYS, so those keys move and jump in the same
     * frame.
     */
    private static final int JUMP_KEYS = 0x4000 | 4 | 2 | 8;

    private static final int FIRE_KEYS = 0x10000 | 32;

    // Speeds are in 1/256 pixel per frame, like velocityX.
    private static final int WALK = 4 << 8;

    /**
     * Negative is upward: 11 pixels a frame at takeoff, and GRAVITY cancels it in 8 airborne
     * frames (2816 / 384 rounds up to 8).
     */
    private static final int JUMP = -11 << 8;

    /**
     * Added to velocityY on every frame the actor is not on the ground, which is 1.5 pixels per
     * frame more each frame.
     */
    private static final int GRAVITY = 384;

    /**
     * Caps the fall at 12 pixels a frame; move scans every tile row the feet cross, so a landing
     * is still found at this speed.
     */
    private static final int MAX_FALL = 12 << 8;

    // Set by GameCanvas for each frame; every actor draws through it.
    static Graphics graphics;

    // Camera and focus, read by GameCanvas.updateCamera and drawWorld.
    static Actor target;

    static Actor boss;

    static Actor ridden;

    static Actor focused;

    static Actor activeActor;

    static Actor lastCreated;

    static int focusTimer;

    static int focusCount;

    static boolean cameraCentered;

    static boolean highCamera;

    static boolean snapCamera;

    static boolean teleported;

    static boolean padCentered;

    static boolean touchLocked;

    static boolean eventStarted;

    static boolean eventFinished;

    // Toggled with * in a level: actors draw their bounds.
    static boolean debug;

    static boolean censored;

    static boolean allLevelsUnlocked;

    // Totals that GameCanvas.applyItemEffects resets before it applies the items.
    static int equippedItems;

    static int itemBonus;

    static int abilityFlags;

    static int itemCount;

    static int progress;

    // hitPoints[1] is the player's health, the HUD bar; bonusValues[1] its full value.
    static int[] hitPoints = new int[2];

    /**
     * updatePlayer copies this into hitPoints[1] on the level's first player frame, so it must be
     * set before the level runs.
     */
    static int[] bonusValues = new int[2];

    static int gauge;

    static int hudSelection;

    static boolean hudSelectionActive;

    static int scoreLimit;

    static int selectedIndex;

    // Per difficulty (GameCanvas.difficulty 0..2). levelParams is an enemy's contact damage,
    // levelVariants its walking speed in pixels per frame.
    static int[] levelCaps = {3, 3, 3};

    static int[] levelAllowances = {3, 3, 3};

    /**
     * Indexed by GameCanvas.difficulty: on difficulty 1 a touch costs 12 health, and an enemy's
     * velocityX is 2 << 8 = 512, which is 2 pixels a frame.
     */
    static int[] levelParams = {8, 12, 15};

    static int[] levelVariants = {1, 2, 2};

    /**
     * A player attack takes 10, so an enemy dies on the 2nd hit on difficulty 0 (20, 10, 0) and a
     * guard on the 6th on difficulty 2.
     */
    static int[] enemyMaxHealth = {20, 30, 40};

    static int[] guardMaxHealth = {40, 50, 60};

    static int levelCap;

    static int levelAllowance;

    static int levelParam;

    static int levelVariant;

    // The /2 sheet each type draws with, -1 for none.
    static int[] spriteOfType = {0, -1, -1, -1, -1, 5, 7, -1, -1, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1, 12, -1, -1, -1};

    // String banks of the chosen language: menu, level and extra.
    static int menuTextBank = 0;

    static int levelTextBank = 2;

    static int extraTextBank = 8;

    // True once the player has started the level (health and time limit set).
    private static boolean started;

    int posX;

    int posY;

    // {left, top, right, bottom} in world pixels, kept current by refresh.
    int[] bounds = new int[4];

    // Facing left; drawn mirrored.
    boolean flipped;

    /**
     * In 1/256 pixel per frame; move uses only velocityX >> 8, so anything below 256 does not move
     * the actor.
     */
    int velocityX;

    /**
     * Positive is downward. move zeroes it when the actor lands or hits a ceiling.
     */
    private int velocityY;

    int targetX;

    int targetY;

    int offsetX;

    int offsetY;

    // Camera zones (GameCanvas.activeZone).
    int[] anchor;

    int zoneMode;

    int[] zoneRect;

    int id;

    int type;

    /**
     * Also the animation index: update passes it to setAnimation every frame, so each type's state
     * numbers must match its sheet's animations.
     */
    int state;

    /**
     * For a checkpoint, init copies it into state, so a value restored from the save brings the
     * checkpoint back already lit.
     */
    int status;

    int subStatus;

    /**
     * The player's frames left of protection from hits; an enemy's frames left of stun.
     */
    int counter;

    int flags;

    int mode;

    int layer;

    /**
     * Any negative value means no save slot: init and saveCheckpoint only touch slotStates and
     * saveActor when it is 0 or more.
     */
    int slot = -98;

    int scriptKey;

    int variant;

    int barMode;

    /**
     * Used by enemies and guards only; the player's health is hitPoints[1].
     */
    int health;

    int progressMax = 1;

    Actor grabbed;

    Actor linked;

    SpriteSheet sprite;

    // The animation, its frame and the frames spent in that frame.
    int animation = -1;

    int frame;

    int frameTime;

    /**
     * True only for actors built from a level record. It picks world or screen coordinates in draw
     * and isVisible, and gates the type logic in update.
     */
    private boolean world;

    /**
     * Width and height come from the record (spawn uses 16 by 16); refresh centres the width on
     * posX and stacks the height above posY.
     */
    private int width;

    private int height;

    private int timeLimit;

    /**
     * Frames left of the current attack. attack sets 6 and it drops by one each player frame, so
     * state 3 holds for 6 frames and fire is ignored until it reaches 0.
     */
    private int attackTime;

    Actor() {
    }

    /**
     * Reads only the first four entries; the rest wait for init, so the caller can replace posX
     * and posY between the two calls.
     */
    Actor(short[] params) {
        world = true;
        type = params[0];
        id = params[1];
        posX = params[2];
        posY = params[3];
    }

    // The rest of the record; posX/posY may have been restored from the level's saved state.
    void init(short[] params) {
        width = params[4];
        height = params[5];
        if (type < spriteOfType.length && spriteOfType[type] >= 0) {
            sprite = GameCanvas.sprites[spriteOfType[type]];
        } else if (type == 3 || type == 4 || type == 17) {
            // These types need a record of at least 12 entries, since their variant is entry 11.
            variant = params[11];
            sprite = type == 3 ? SpriteSheet.type3Sprites[variant]
                    : type == 4 ? SpriteSheet.type4Sprites[variant] : SpriteSheet.type17Sprites[variant];
        }
        if (type == 0) {
            timeLimit = params[6];
        } else if (type == 9 || type == 19) {
            // Enemies start walking (state 1), heading left, with a health bar and the full health
            // of the current difficulty.
            health = (type == 9 ? enemyMaxHealth : guardMaxHealth)[GameCanvas.difficulty];
            barMode = 1;
            state = 1;
            flipped = true;
        } else if (type == 6) {
            // A checkpoint restored as passed stays lit.
            state = status;
        }
        // A retry brings this actor back, so its slot no longer counts as gone.
        if (slot >= 0) {
            GameCanvas.slotStates[slot] = 0;
        }
        // refresh must run before the first update, since bounds stay all zero until then and
        // every touch test reads them.
        setAnimation(state);
        refresh();
    }

    // Setting the animation already playing does not restart it.
    void setAnimation(int anim) {
        // update calls this with state on every frame; without the check each call would rewind
        // the animation to frame 0.
        if (anim != animation) {
            animation = anim;
            frame = 0;
            frameTime = 0;
        }
    }

    // True once an animation that does not loop has shown its last frame for its time; an
    // animation the sheet lacks counts as done.
    boolean isAnimationDone() {
        if (sprite == null || animation < 0 || animation >= sprite.animTimes.length) {
            return true;
        }
        int[] times = sprite.animTimes[animation];
        // With times {3, 5}, a non-looping animation is done once frame is 1 and frameTime has
        // reached 5, which is where animate pins it.
        return !sprite.animLoops[animation] && frame >= times.length - 1 && frameTime >= times[times.length - 1];
    }

    private void animate() {
        if (sprite == null || animation < 0 || animation >= sprite.animTimes.length) {
            return;
        }
        int[] times = sprite.animTimes[animation];
        // frameTime is incremented before the test, so a frame of t ticks shows for t calls: with
        // {2, 3} looping, frame 0 lasts 2 calls and frame 1 lasts 3.
        if (times.length == 0 || ++frameTime < times[frame]) {
            return;
        }
        if (frame < times.length - 1) {
            frame++;
            frameTime = 0;
        } else if (sprite.animLoops[animation]) {
            frame = 0;
            frameTime = 0;
        } else {
            // A non-looping animation stays on its last frame with frameTime pinned at that
            // frame's time, which is what isAnimationDone checks.
            frameTime = times[frame];
        }
    }

    // Level actors draw at their world position, screen sprites at their own.
    void draw() {
        if (!world) {
            paint(posX + offsetX, posY + offsetY);
            return;
        }
        // The player blinks while it cannot be hurt.
        if (type != 0 || (counter & 2) == 0) {
            paint(posX - GameCanvas.cameraX, posY - GameCanvas.cameraY + 38);
        }
        if (debug) {
            graphics.setColor(0xff0000);
            // Width and height minus 1 make drawRect outline exactly the pixels inside bounds,
            // whose right and bottom edges are exclusive.
            graphics.drawRect(bounds[0] - GameCanvas.cameraX, bounds[1] - GameCanvas.cameraY + 38,
                    bounds[2] - bounds[0] - 1, bounds[3] - bounds[1] - 1);
        }
    }

    // Draws at the world position whatever the actor is, and advances its animation.
    void render() {
        // Unlike draw, this ignores world, the player's blinking and the debug bounds.
        paint(posX - GameCanvas.cameraX, posY - GameCanvas.cameraY + 38);
        animate();
    }

    private void paint(int x, int y) {
        if (sprite != null && animation >= 0) {
            sprite.drawFrame(graphics, animation, frame, x, y, flipped ? 1 : 0, 0, 0);
        }
    }

    boolean isVisible() {
        // Screen sprites always count as visible; level actors only while their bounds overlap the
        // camera's.
        return !world || intersects(bounds, GameCanvas.cameraBounds);
    }

    // Recomputes bounds from the position, after any move.
    void refresh() {
        // With posX 100, posY 200, width 16 and height 32, bounds become {92, 168, 108, 200};
        // right and bottom are exclusive, as intersects treats them.
        bounds[0] = posX - width / 2;
        bounds[1] = posY - height;
        bounds[2] = bounds[0] + width;
        bounds[3] = posY;
    }

    void release() {
        grabbed = null;
        linked = null;
    }

    // One frame: a level actor acts by its type; every actor advances its animation.
    void update() {
        if (world) {
            Actor player = GameCanvas.player;
            // The player never touches itself. The test uses the player's bounds as they stand at
            // this point in the frame, which changes once the player's own update has moved it.
            boolean touching = this != player && intersects(bounds, player.bounds);
            switch (type) {
                case 0:
                    updatePlayer();
                    break;
                case 5:
                    if (touching) {
                        GameCanvas.removeActor(this);
                        GameCanvas.tickAlchemicalStep();
                        // The removed step returns before setAnimation and animate.
                        return;
                    }
                    break;
                case 6:
                    // state goes 0 to 1 only once, so a checkpoint saves on the first touch and
                    // never again until it is rebuilt.
                    if (touching && state == 0) {
                        state = 1;
                        status = 1;
                        saveCheckpoint();
                    }
                    break;
                case 9:
                case 19:
                    updateEnemy(touching);
                    break;
                case 22:
                    // A trigger starts its script once.
                    if (touching && state == 0) {
                        // state is set even when no script has this id, so the trigger does not
                        // try again.
                        state = 1;
                        int script = GameCanvas.findScriptIndex(id);
                        if (script >= 0) {
                            GameCanvas.startScript(script);
                        }
                    }
                    break;
            }
            setAnimation(state);
        }
        animate();
    }

    // States: 0 stand, 1 walk, 2 in the air, 3 attack (6 frames), 4 hurt. counter counts down
    // the frames in which the player cannot be hurt again.
    private void updatePlayer() {
        // Runs once per level, on the player's first update, since started is static and only
        // resetAll clears it.
        if (!started) {
            started = true;
            hitPoints[1] = bonusValues[1];
            GameCanvas.hudDirty = true;
            if (timeLimit > 0) {
                // GameCanvas.startLevel(true) gives a retry the same time again.
                GameCanvas.timeLimitMs = timeLimit * 1000L;
                GameCanvas.deadline = System.currentTimeMillis() + GameCanvas.timeLimitMs;
                GameCanvas.timerActive = true;
            }
        }
        // Counting down first means a hit's 20 runs 19, 18 and so on; hurt is possible again once
        // it reaches 0, 20 player frames later.
        if (counter > 0) {
            counter--;
        }
        // Knocked back for the first frames of a hit, without control.
        if (counter <= 12) {
            velocityX = 0;
            // Left wins when left and right are both held; with neither held velocityX stays 0, so
            // walking stops at once.
            if (GameCanvas.isPressLatched(LEFT_KEYS)) {
                velocityX = -WALK;
            } else if (GameCanvas.isPressLatched(RIGHT_KEYS)) {
                velocityX = WALK;
            }
            // Facing changes only while moving, so a standing player keeps its last facing, which
            // attack uses to aim.
            if (velocityX != 0) {
                flipped = velocityX < 0;
            }
            // Jumping needs the feet on the ground at the start of the frame; move then keeps the
            // upward speed because it only cancels downward speed on the ground.
            if (onGround() && GameCanvas.isPressed(JUMP_KEYS)) {
                velocityY = JUMP;
            }
            if (GameCanvas.isPressed(FIRE_KEYS) && attackTime == 0) {
                attack();
            }
        }
        move();
        // The order gives attack priority over hurt, hurt over falling or jumping, and those over
        // walking or standing.
        if (attackTime > 0) {
            attackTime--;
        } else if (counter > 12) {
            state = 4;
        } else if (!onGround()) {
            state = 2;
        } else {
            state = velocityX != 0 ? 1 : 0;
        }
    }

    // Hits every enemy within 26 pixels in front of the player.
    private void attack() {
        state = 3;
        attackTime = 6;
        // A box 26 pixels wide in front of posX with the player's full height: facing right at
        // posX 100, posY 200, height 32 it is {100, 168, 126, 200}.
        int[] reach = {flipped ? posX - 26 : posX, posY - height, flipped ? posX : posX + 26, posY};
        for (int i = 0; i < GameCanvas.actorCount; i++) {
            Actor a = GameCanvas.actors[i];
            if (a != null && (a.type == 9 || a.type == 19) && intersects(reach, a.bounds)) {
                // Each hit takes 10, stuns the enemy for 6 frames in state 2, and at 0 health
                // removes it and adds to counter 0.
                a.health -= 10;
                a.state = 2;
                a.counter = 6;
                if (a.health <= 0) {
                    GameCanvas.removeActor(a);
                    GameCanvas.incrementCounter(0);
                }
            }
        }
    }

    // The player loses health, unless just hit; at 0 the level is failed: screen 13 with reason 1
    // (string 72, defeated).
    private void hurt(int damage, Actor from) {
        // A nonzero counter means the player was hit within the last 20 frames; further hits are
        // ignored, so standing against an enemy costs health only once per 20 frames.
        if (counter > 0) {
            return;
        }
        counter = 20;
        // Knockback is 5 pixels a frame upward and 3 sideways away from the attacker; when both
        // have the same posX the player goes right.
        velocityY = -5 << 8;
        velocityX = from.posX > posX ? -3 << 8 : 3 << 8;
        if ((hitPoints[1] -= damage) <= 0) {
            // Health is clamped so the HUD never shows a negative value.
            hitPoints[1] = 0;
            GameCanvas.cursor = 1;
            GameCanvas.changeScreen(13);
        }
        GameCanvas.hudDirty = true;
    }

    // Enemies walk their ground, turning at walls and edges, and hurt the player on contact.
    // State 1 walks, 2 is stunned by a hit for counter frames.
    private void updateEnemy(boolean touching) {
        // While stunned the enemy stands still and keeps state 2; on the first frame after, it
        // walks again in state 1.
        if (counter > 0) {
            counter--;
            velocityX = 0;
        } else {
            state = 1;
            int speed = levelVariants[GameCanvas.difficulty] << 8;
            velocityX = flipped ? -speed : speed;
            // The column just past the leading edge: bounds[0] - 1 going left, or bounds[2], the
            // exclusive right edge, going right.
            int front = flipped ? bounds[0] - 1 : bounds[2];
            // It turns back in the same frame if that column is solid at body height just above
            // the feet (a wall) or not solid at the row the feet stand on (an edge).
            if (solid(front, posY - 1) || !solid(front, posY)) {
                flipped = !flipped;
                velocityX = -velocityX;
            }
        }
        move();
        if (touching) {
            GameCanvas.player.hurt(levelParams[GameCanvas.difficulty], this);
        }
    }

    // Moves by the velocities, stopping at solid tiles, and falls under gravity.
    private void move() {
        // An arithmetic shift, so -3 << 8 gives -3 back; any fraction of a pixel is dropped.
        int dx = velocityX >> 8;
        if (dx != 0) {
            int half = width / 2;
            int x = posX + dx;
            // The column of the leading pixel after the move: with width 16 and new x 105 going
            // right, 105 - 8 + 15 = 112.
            int edge = dx > 0 ? x - half + width - 1 : x - half;
            if (solidColumn(edge, posY - height, posY)) {
                // Snaps flush against the blocking tile. In the example, tile 5 starts at 100, so
                // x = 100 - 16 + 8 = 92 and the right bound ends at 100; going left, the left
                // bound lands on the tile's right edge.
                x = dx > 0 ? tile(edge) * 20 - width + half : tile(edge) * 20 + 20 + half;
                velocityX = 0;
            }
            posX = x;
            refresh();
        }
        if (onGround()) {
            // On the ground downward speed is cancelled but upward speed kept, so a jump or
            // knockback set this frame leaves the ground.
            velocityY = Math.min(velocityY, 0);
        } else {
            velocityY = Math.min(velocityY + GRAVITY, MAX_FALL);
        }
        int dy = velocityY >> 8;
        if (dy > 0) {
            // Scans the rows the feet enter. From posY 195 with dy 12 it checks rows 9 and 10; if
            // row 10 is solid, dy becomes 200 - 195 = 5 and the feet land on that row's top, a
            // multiple of 20 that onGround accepts.
            for (int row = tile(posY); row <= tile(posY + dy - 1); row++) {
                if (solidRow(row)) {
                    dy = row * 20 - posY;
                    velocityY = 0;
                    break;
                }
            }
        } else if (dy < 0) {
            // Scans from the row just above the head up to the row the head reaches; on a solid
            // row the top stops at that row's bottom edge, (row + 1) * 20.
            for (int row = tile(posY - height - 1); row >= tile(posY - height + dy); row--) {
                if (solidRow(row)) {
                    dy = (row + 1) * 20 + height - posY;
                    velocityY = 0;
                    break;
                }
            }
        }
        posY += dy;
        refresh();
    }

    private boolean onGround() {
        // Feet must sit exactly on a tile boundary, which landing in move guarantees, and the row
        // below must be solid.
        return posY % 20 == 0 && solidRow(tile(posY));
    }

    // Whether any tile of the row under the actor's width is solid.
    private boolean solidRow(int row) {
        // bounds[2] - 1 because the right edge is exclusive; an actor exactly 20 pixels wide and
        // aligned covers one column, not two.
        for (int col = tile(bounds[0]); col <= tile(bounds[2] - 1); col++) {
            // Only the tile value 20 counts as solid, here and in solidColumn and solid.
            if (GameCanvas.getTile(col, row) == 20) {
                return true;
            }
        }
        return false;
    }

    private static boolean solidColumn(int x, int top, int bottom) {
        for (int row = tile(top); row <= tile(bottom - 1); row++) {
            if (GameCanvas.getTile(tile(x), row) == 20) {
                return true;
            }
        }
        return false;
    }

    private static boolean solid(int x, int y) {
        return GameCanvas.getTile(tile(x), tile(y)) == 20;
    }

    // The 20-pixel tile of a coordinate; anything left of or above the map is -1 (solid).
    private static int tile(int p) {
        // Without the test, integer division would put -1 to -19 in column 0 instead of outside
        // the map.
        return p < 0 ? -1 : p / 20;
    }

    /**
     * Writes save offsets 15..37 as startLevel(true) reads them back: the checkpoint's place, the
     * player's facing, the carried values and the counters, with the marker at 15 written last
     * since its short overlaps the low byte of posX at 16. Actors gone so far stay gone on a
     * retry, and the steps of the level so far come back through checkpointStepCount.
     */
    private void saveCheckpoint() {
        // Runs from the checkpoint's own update, so posX and posY are the checkpoint's place; only
        // the facing is read from the player.
        byte[] save = GameCanvas.saveData;
        GameCanvas.setShort(save, 16, (short) posX);
        GameCanvas.setShort(save, 18, (short) posY);
        GameCanvas.setShort(save, 20, (short) (GameCanvas.player.flipped ? 1 : 0));
        GameCanvas.setShort(save, 22, (short) progress);
        GameCanvas.setShort(save, 24, (short) itemCount);
        GameCanvas.setShort(save, 26, GameCanvas.maxHealth);
        GameCanvas.setShort(save, 28, GameCanvas.healthBarWidth);
        GameCanvas.setShort(save, 30, (short) GameCanvas.stepCount);
        GameCanvas.setShort(save, 32, (short) GameCanvas.stats[0]);
        GameCanvas.setShort(save, 34, (short) GameCanvas.stats[3]);
        // stats[2] is stored divided by 1000 so that it fits a short.
        GameCanvas.setShort(save, 36, (short) (GameCanvas.stats[2] / 1000));
        GameCanvas.setByte(save, 15, 1);
        GameCanvas.checkpointStepCount = GameCanvas.levelStepCount;
        for (int i = 0; i < GameCanvas.slotStates.length; i++) {
            // levelData holds 14 entries per record; writing -99 at a record's start marks it in
            // the save as gone.
            if (GameCanvas.slotStates[i] == -99) {
                GameCanvas.levelData[i * 14] = -99;
            }
        }
        // Saves the checkpoint itself with status 1, which init turns back into a lit checkpoint.
        if (slot >= 0) {
            GameCanvas.saveActor(this, slot);
        }
        GameCanvas.syncSaveData(true);
    }

    // Creates an actor of type template (dx, dy) from this one with the given id, adds it to the
    // level and leaves it in lastCreated. Script tracks of kind 3 use it.
    void spawn(int dx, int template, int dy, int newId) {
        // A 7-entry record of 16 by 16 with no time limit; init runs at once, so no saved position
        // can replace the new one.
        short[] params = {(short) template, (short) newId, (short) (posX + dx), (short) (posY + dy), 16, 16, 0};
        lastCreated = new Actor(params);
        lastCreated.init(params);
        GameCanvas.addActor(lastCreated);
    }

    // Script command 100: the actor takes state p1 and faces right (p2 0) or left (p2 1), still.
    void handleEvent(int p1, int p2) {
        state = p1;
        flipped = p2 != 0;
        velocityX = 0;
        setAnimation(state);
    }

    // An event from GameCanvas.notifyNearby: the actor turns to where it came from.
    void onEvent(int event, int x, int y, Actor source) {
        // Only x is used; a source exactly at posX leaves the actor facing right.
        flipped = x < posX;
    }

    static boolean intersects(int[] a, int[] b) {
        // Strict tests, so boxes that only share an edge do not touch: {0, 0, 10, 10} and {10, 0,
        // 20, 10} give false.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    static void enableItems(int count) {
        equippedItems = count;
    }

    static void applyItem(int item) {
        // Sets bit item in abilityFlags, so item must be 0..31; abilityFlags itself is cleared by
        // GameCanvas.applyItemEffects.
        abilityFlags |= 1 << item;
    }

    // Clears the per-level state, at each level load and unload.
    static void resetAll() {
        // hitPoints, the difficulty values, debug and the item totals other than itemCount are
        // left as they are.
        target = null;
        boss = null;
        ridden = null;
        focused = null;
        activeActor = null;
        lastCreated = null;
        focusTimer = 0;
        focusCount = 0;
        cameraCentered = false;
        highCamera = false;
        snapCamera = false;
        teleported = false;
        gauge = 0;
        progress = 0;
        itemCount = 0;
        started = false;
    }
}
