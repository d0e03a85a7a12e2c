/*
 * Holds every object of a level in one class, switched on type: the player, shots, air strikes,
 * enemies, checkpoints and boss triggers, plus static state that is shared across the level.
 * loadActors reads the level's actors into actors, and launch adds shots and air strikes to
 * extraActors later. For each actor, think runs the behaviour of its type, update moves it by
 * speedX and speedY against wall tiles, advanceFrame steps its animation and draw blits the
 * current frame. setState must run on every state change, because it loads the collision box that
 * touches, isWallAt and update rely on.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Actor {
    /**
     * Type codes read from level data; they also index ActorType.types. There is no constant for
     * 3.
     */
    public static final int TYPE_PLAYER = 0;
    public static final int TYPE_SHOT = 1;
    public static final int TYPE_AIR_STRIKE = 2;
    public static final int TYPE_ENEMY = 4;
    public static final int TYPE_CHECKPOINT = 5;
    public static final int TYPE_BOSS_TRIGGER = 6;
    /**
     * State codes also index the type's frames and boxes, so any type put in a state needs an
     * animation at that index.
     */
    public static final int STATE_STAND = 0;
    public static final int STATE_FLY = 1;
    public static final int STATE_HURT_LEFT = 6;
    public static final int STATE_HURT_RIGHT = 7;
    public static final int STATE_DYING = 12;
    /**
     * Tile types returned by GameCanvas.getTileTypeAt: a wall blocks update, and a trap under the
     * player's position kills it.
     */
    public static final int TILE_WALL = 1;
    public static final int TILE_TRAP = 2;
    /**
     * Speeds are in pixels per frame. Negative y is up, so shots and air strikes are launched with
     * these values negated.
     */
    public static final int PLAYER_SPEED = 8;
    public static final int ENEMY_SPEED = 2;
    public static final int SHOT_SPEED = 12;
    public static final int AIR_STRIKE_SPEED = 16;
    /**
     * actors holds the loaded actors by index, which is what boss-trigger params and
     * checkpointIndex refer to. Launched shots and air strikes go to extraActors instead.
     */
    public static Actor[] actors;
    public static Actor[] sortedActors;
    public static int actorCount;
    public static int sortedCount;
    public static Vector extraActors = new Vector();
    public static Actor player;
    public static int frameCount;
    public static boolean bossTriggered;
    public static boolean stageCleared;
    public static boolean hasCheckpoint;
    /**
     * Index into actors of the last checkpoint touched, or -1. It survives loadActors, so a reload
     * starts the player there; a cleared boss stage resets it.
     */
    public static int checkpointIndex = -1;
    public static int bonusCount;
    public static int startPosition;
    public static int energy;
    public static int bonusPoints;
    public static int originX;
    public static int originY;
    public static int lastX;
    public static int lastY;
    public static int scrollDistance;
    public static int enemyCounter;
    public static int itemsCollected;
    public int index;
    public int type;
    /**
     * x and y are the point that draw centres the frame on and that the box offsets are added to.
     */
    public int x;
    public int y;
    public int state;
    /** For a boss trigger: the index of the boss it wakes. */
    public int param;
    public int speedX;
    public int speedY;
    public int frame;
    /**
     * For an enemy, the frames left before it picks a new direction.
     */
    public int moveTicks;
    /**
     * Box edges copied from typeInfo by setState. Left and top are inclusive, right and bottom
     * exclusive, as intersects and isWallAt treat them.
     */
    public int boxLeft;
    public int boxRight;
    public int boxTop;
    public int boxBottom;
    public boolean active = true;
    /**
     * Set false for a shot or air strike that has left the view above the camera.
     */
    public boolean alive = true;
    public boolean hit;
    /**
     * Set when the animation wraps and cleared only by setState, so it stays true through later
     * loops.
     */
    public boolean animationFinished;
    public ActorType typeInfo;

    public Actor(int type, int x, int y, int state) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.typeInfo = ActorType.types[type];
        // restart must be true here: state already holds 0, so setState(0, false) would return
        // early and leave the box at zero.
        this.setState(state, true);
    }

    /** Reads one level's actors: u16 count, then u8 type, i16 x, i16 y, u8 state, u8 param, u8 active each. */
    public static void loadActors(DataInputStream dataInputStream) throws IOException {
        actorCount = dataInputStream.readUnsignedShort();
        actors = new Actor[actorCount];
        sortedActors = new Actor[actorCount];
        // Launched actors and the per-level flags are reset before reading, so the only thing kept
        // from the previous level is checkpointIndex.
        extraActors.removeAllElements();
        GameCanvas.bonusActive = false;
        bossTriggered = false;
        stageCleared = false;
        for (int i = 0; i < actorCount; ++i) {
            Actor actor = new Actor(dataInputStream.readUnsignedByte(), dataInputStream.readShort(), dataInputStream.readShort(), dataInputStream.readUnsignedByte());
            actor.index = i;
            actor.param = dataInputStream.readUnsignedByte();
            actor.active = dataInputStream.readBoolean();
            actors[i] = actor;
            // If several player actors are read, the last one becomes player.
            if (actor.type == TYPE_PLAYER) {
                player = actor;
            }
        }
        // checkpointIndex was recorded in an earlier load, so it is checked against the new count
        // and type. A stale or mismatched value leaves the player at its stored start.
        if (checkpointIndex >= 0 && checkpointIndex < actorCount && actors[checkpointIndex].type == TYPE_CHECKPOINT) {
            player.x = actors[checkpointIndex].x;
            player.y = actors[checkpointIndex].y;
        }
    }

    public static boolean intersects(int left1, int right1, int top1, int bottom1, int left2, int right2, int top2, int bottom2) {
        // The comparisons are strict, so boxes that only share an edge do not intersect: right1 =
        // 10 and left2 = 10 gives false.
        return left1 < right2 && left2 < right1 && top1 < bottom2 && top2 < bottom1;
    }

    boolean touches(Actor other) {
        return Actor.intersects(this.x + this.boxLeft, this.x + this.boxRight, this.y + this.boxTop, this.y + this.boxBottom, other.x + other.boxLeft, other.x + other.boxRight, other.y + other.boxTop, other.y + other.boxBottom);
    }

    /** Same state without restart keeps the animation playing. */
    public void setState(int newState, boolean restart) {
        if (newState == this.state && !restart) {
            return;
        }
        this.state = newState;
        // A new state starts its animation from the first frame.
        this.frame = 0;
        this.animationFinished = false;
        // newState must be below the type's animation count, or this throws
        // ArrayIndexOutOfBoundsException.
        int[] box = this.typeInfo.boxes[newState];
        this.boxLeft = box[0];
        this.boxRight = box[1];
        this.boxTop = box[2];
        this.boxBottom = box[3];
    }

    public void advanceFrame() {
        // frames stores four ints per frame, so 12 ints give 3 frames. frame runs 0, 1, 2, and the
        // step to 3 wraps it to 0 and marks the animation finished.
        if (++this.frame >= this.typeInfo.frames[this.state].length / 4) {
            this.frame = 0;
            this.animationFinished = true;
        }
    }

    public void draw(Graphics graphics, int cameraX, int cameraY) {
        int[] frames = this.typeInfo.frames[this.state];
        // Offset of this frame's x, y, width and height within frames.
        int f = this.frame * 4;
        // Resets the clip to the full screen, so a clip set by earlier drawing cannot cut the
        // sprite.
        graphics.setClip(0, 0, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
        // Transform 0 with anchor 20 (TOP | LEFT), minus half the width and height, centres the
        // frame on the position less the camera. With width 24 and x - cameraX = 50, the frame is
        // drawn from 38.
        graphics.drawRegion(ActorType.images[this.typeInfo.imageIndex], frames[f], frames[f + 1], frames[f + 2], frames[f + 3], 0, this.x - cameraX - frames[f + 2] / 2, this.y - cameraY - frames[f + 3] / 2, 20);
    }

    /** Drawn by the stats screen: the player where the level left it. */
    public static void drawSummary(Graphics graphics, int cameraX, int cameraY) {
        player.draw(graphics, cameraX, cameraY);
    }

    /** Drawn by the level result screen: the player where the level left it. */
    public static void drawResult(Graphics graphics, int cameraX, int cameraY) {
        player.draw(graphics, cameraX, cameraY);
    }

    /**
     * Tests the four corner pixels of the box at the candidate position. The right and bottom
     * edges are exclusive, hence the minus 1.
     */
    boolean isWallAt(int newX, int newY) {
        return GameCanvas.getTileTypeAt(newX + this.boxLeft, newY + this.boxTop) == TILE_WALL
                || GameCanvas.getTileTypeAt(newX + this.boxRight - 1, newY + this.boxTop) == TILE_WALL
                || GameCanvas.getTileTypeAt(newX + this.boxLeft, newY + this.boxBottom - 1) == TILE_WALL
                || GameCanvas.getTileTypeAt(newX + this.boxRight - 1, newY + this.boxBottom - 1) == TILE_WALL;
    }

    /** Applies speedX and speedY; walls stop all but air strikes, and a shot that meets one explodes. */
    public void update() {
        if (this.type == TYPE_AIR_STRIKE) {
            this.x += this.speedX;
            this.y += this.speedY;
            return;
        }
        // x moves first, then y from the new x, so a blocked axis does not stop the other and the
        // actor slides along a wall. A blocked step is not shortened: a wall 5 pixels away stops
        // an 8-pixel step entirely.
        if (this.isWallAt(this.x + this.speedX, this.y)) {
            this.speedX = 0;
            if (this.type == TYPE_SHOT) {
                // onHit also zeroes speedY, so a shot that hits sideways skips the y move as well.
                this.onHit();
            }
        }
        this.x += this.speedX;
        if (this.isWallAt(this.x, this.y + this.speedY)) {
            this.speedY = 0;
            if (this.type == TYPE_SHOT) {
                this.onHit();
            }
        }
        this.y += this.speedY;
    }

    /** A shot that hit stops where it is; handleDyingActor plays its explosion. */
    public void onHit() {
        this.hit = true;
        this.speedX = 0;
        this.speedY = 0;
    }

    public void think(Graphics graphics) {
        // Nothing thinks while the level is ending or while enemiesActive is set; thinkPlayer sets
        // enemiesActive when the last life is lost.
        if (GameCanvas.levelEnding || GameCanvas.enemiesActive) {
            return;
        }
        switch (this.type) {
            case TYPE_PLAYER: {
                this.thinkPlayer(graphics);
                break;
            }
            case TYPE_SHOT:
            case TYPE_AIR_STRIKE: {
                // A shot or air strike goes through handleDyingActor every frame, whether it has
                // hit or not.
                GameCanvas.midlet.gameCanvas.handleDyingActor(this);
                // One that has not hit is dropped once its box bottom is above the top of the
                // view. An air strike leaving this way clears bonusActive, so key 0 can call
                // another.
                if (!this.hit && this.y + this.boxBottom < GameCanvas.cameraY) {
                    this.alive = false;
                    if (this.type == TYPE_AIR_STRIKE) {
                        GameCanvas.bonusActive = false;
                    }
                }
                break;
            }
            case TYPE_ENEMY: {
                this.thinkEnemy();
                break;
            }
            case TYPE_CHECKPOINT: {
                if (this.touches(player)) {
                    checkpointIndex = this.index;
                    hasCheckpoint = true;
                    this.active = false;
                }
                break;
            }
            case TYPE_BOSS_TRIGGER: {
                this.thinkBossTrigger();
            }
        }
    }

    void thinkPlayer(Graphics graphics) {
        // Collisions are resolved before the player reads input this frame.
        GameCanvas.midlet.gameCanvas.collideActors(graphics);
        // The level's frame clock: updateLevelFlow blinks the ending's hudIcons by it.
        ++GameCanvas.timerTicks;
        // Speeds are cleared every frame, so the player moves only while a key is held.
        this.speedX = 0;
        this.speedY = 0;
        if (this.state == STATE_DYING) {
            // From level 5 on the dying player stays down: updateLevelFlow shows "THE END?".
            if (this.animationFinished && GameCanvas.levelIndex < 4) {
                // Each finished dying animation costs one life. At zero lives enemiesActive is
                // set, which stops every think call.
                if (--GameCanvas.lives > 0) {
                    GameCanvas.setScreen(0);
                } else {
                    GameCanvas.enemiesActive = true;
                }
            }
            return;
        }
        // The trap test uses only the position point, not the box.
        if (GameCanvas.health <= 0 || GameCanvas.getTileTypeAt(this.x, this.y) == TILE_TRAP) {
            this.setState(STATE_DYING, true);
            return;
        }
        // A hurt or other state lasts one animation, then the player stands again. Since
        // thinkEnemy hurts only a standing player, this is also how long the player cannot be hurt
        // again.
        if (this.state != STATE_STAND && this.animationFinished) {
            this.setState(STATE_STAND, true);
        }
        // Left wins over right and up over down; holding one key from each pair moves diagonally.
        if (GameCanvas.isHeld(GameCanvas.KEY_LEFT)) {
            this.speedX = -PLAYER_SPEED;
        } else if (GameCanvas.isHeld(GameCanvas.KEY_RIGHT)) {
            this.speedX = PLAYER_SPEED;
        }
        if (GameCanvas.isHeld(GameCanvas.KEY_UP)) {
            this.speedY = -PLAYER_SPEED;
        } else if (GameCanvas.isHeld(GameCanvas.KEY_DOWN)) {
            this.speedY = PLAYER_SPEED;
        }
        // spawnReady is cleared here and set again elsewhere, so holding fire does not shoot every
        // frame. The shot starts at the top edge of the player's box and flies up.
        if (GameCanvas.spawnReady && GameCanvas.isHeld(GameCanvas.KEY_FIRE)) {
            GameCanvas.spawnReady = false;
            GameCanvas.spawnDelay = 0;
            Actor.launch(TYPE_SHOT, this.x, this.y + this.boxTop, -SHOT_SPEED);
        }
        // Needs key 0 newly pressed, not held, and no strike already out. With no marked columns,
        // nothing is launched.
        if (!GameCanvas.bonusActive && GameCanvas.isKeyPressed(GameCanvas.KEY_0) && GameCanvas.coinTileIndices.length > 0) {
            // Air support flies up the lanes marked in the map's third row.
            GameCanvas.bonusActive = true;
            for (int i = 0; i < GameCanvas.coinTileIndices.length; ++i) {
                // Each strike flies up the centre of its column from the bottom of the view:
                // column 3 with tileWidth 16 gives x = 56.
                Actor.launch(TYPE_AIR_STRIKE, GameCanvas.coinTileIndices[i] * GameCanvas.tileWidth + GameCanvas.tileWidth / 2, GameCanvas.cameraY + GameCanvas.SCREEN_HEIGHT, -AIR_STRIKE_SPEED);
            }
        }
    }

    static void launch(int type, int x, int y, int speedY) {
        // Launched actors start in STATE_FLY with speedX 0 and live only in extraActors, never in
        // actors.
        Actor actor = new Actor(type, x, y, STATE_FLY);
        actor.speedY = speedY;
        extraActors.addElement(actor);
    }

    void thinkEnemy() {
        // Claims this enemy's tile in the owner map of GameCanvas before moving.
        GameCanvas.setTileOwner(this);
        // When the countdown runs out, a new period from randomInRange(5, 15) and a new direction
        // are drawn. A result that is none of the four directions leaves both speeds at zero, so
        // the enemy waits out that period.
        if (--this.moveTicks <= 0) {
            this.moveTicks = GameCanvas.randomInRange(5, 15);
            int direction = GameCanvas.randomInRange(GameCanvas.ACTION_DOWN, GameCanvas.ACTION_ATTACK);
            this.speedX = direction == GameCanvas.ACTION_LEFT ? -ENEMY_SPEED : direction == GameCanvas.ACTION_RIGHT ? ENEMY_SPEED : 0;
            this.speedY = direction == GameCanvas.ACTION_UP ? -ENEMY_SPEED : direction == GameCanvas.ACTION_DOWN ? ENEMY_SPEED : 0;
        }
        if (this.speedX != 0 || this.speedY != 0) {
            // Step aside from a tile another enemy holds.
            int owner = GameCanvas.getTileOwnerAt(this.x + this.speedX * 8, this.y + this.speedY * 8);
            // The probe looks 8 steps ahead, so speed 2 checks 16 pixels on. A tile held by
            // another enemy stops this one and zeroes moveTicks, so the next frame draws a new
            // direction.
            if (owner != -1 && owner != this.index) {
                this.speedX = 0;
                this.speedY = 0;
                this.moveTicks = 0;
            } else {
                GameCanvas.clearTileOwner(this);
            }
        }
        // The player is hurt to the left when the enemy is left of it, otherwise to the right.
        // Each touch costs one health.
        if (player.state == STATE_STAND && this.touches(player)) {
            --GameCanvas.health;
            player.setState(this.x < player.x ? STATE_HURT_LEFT : STATE_HURT_RIGHT, true);
        }
    }

    void thinkBossTrigger() {
        // param must be a valid index into actors. It is read every frame, including before the
        // trigger fires.
        Actor boss = actors[this.param];
        // bossTriggered is shared by all triggers, so in a level only the first touch wakes a
        // boss.
        if (!bossTriggered) {
            if (this.touches(player)) {
                bossTriggered = true;
                GameCanvas.bossLevel = true;
                GameCanvas.cameraFollow = false;
                boss.active = true;
            }
        } else if (!stageCleared && !boss.active) {
            stageCleared = true;
            GameCanvas.levelEnding = true;
            hasCheckpoint = false;
            checkpointIndex = -1;
        }
    }
}
