/*
 * Models one collectible item whose coordinates are 24.8 fixed point. create places a resting item
 * at a pixel position, and launch flings one upward at a random speed into the flying state. Each
 * flying update applies gravity and drag, lets the level clamp the item against platforms, bounces
 * it, and retires it when its timer runs out. Any active, landed item that overlaps the actor is
 * reported through level.onPickup. The sprite is looked up in the SpriteLoader cache by
 * spriteIndex, so its section must be loaded before the item is created.
 */
import javax.microedition.lcdui.Graphics;

public class PowerUp {
    /**
     * Multipliers out of 256, applied as (v * k) >> 8. FRICTION keeps 0.875 of a velocity on
     * contact, DRAG about 0.97 each flying tick, and BOUNCE 0.8125 with the sign reversed.
     * UNIT_SCALE is 256, one pixel in 24.8.
     */
    public static final int FRICTION = 0xE0;
    public static final int DRAG = 0xF8;
    public static final int BOUNCE = 0xD0;
    public static final int UNIT_SCALE = 0x100;

    public static final int POWER_UP_BLACK_DIAMOND = 0;
    public static final int POWER_UP_BOOTS = 1;
    public static final int POWER_UP_CLOCK = 2;
    public static final int POWER_UP_COIN_GOLD = 3;
    public static final int POWER_UP_COIN_SILVER = 4;
    public static final int POWER_UP_DIAMOND = 5;
    public static final int POWER_UP_LIFE = 6;
    public static final int POWER_UP_MONEY_BAG = 7;
    public static final int POWER_UP_POTION = 8;
    public static final int POWER_UP_WHIP = 9;

    public static final String[] POWER_UP_SPRITE_NAMES = {
        "PowerUpBlackDiamond.kspr",
        "PowerUpBoots.kspr",
        "PowerUpClock.kspr",
        "PowerUpCoinGold.kspr",
        "PowerUpCoinSilver.kspr",
        "PowerUpDiamond.kspr",
        "PowerUpLife.kspr",
        "PowerUpMoneyBag.kspr",
        "PowerUpPotion.kspr",
        "PowerUpWhip.kspr"
    };

    /**
     * Inactive items are neither updated nor drawn. Static items draw frame 0, animated and flying
     * items cycle frames, and only flying items move and expire.
     */
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_STATIC = 1;
    public static final int STATE_ANIMATED = 2;
    public static final int STATE_FLYING = 3;

    /**
     * Velocity is in 1/256 pixel per update, and screenPosition is a pixel scratch value for
     * render.
     */
    public int[] position = new int[2];
    public int[] proposedPosition = new int[2];
    public int[] previousPosition = new int[2];
    public int[] velocity = new int[2];
    public int[] screenPosition = new int[2];
    public boolean landed;
    public int timer;
    public int state;
    public int kind;
    public SpriteFrames sprite = null;
    public int[] spriteOffset = new int[2];
    public int spriteIndex;
    public int animationShift = 1;
    public int animationTick;

    public PowerUp() {
    }

    public void release() {
        clearSprite();
    }

    // Positions are stored as 24.8 fixed point.
    public void setPosition(int x, int y) {
        // For example, x = 10 becomes 2560.
        position[0] = x << 8;
        position[1] = y << 8;
    }

    public void setVelocity(int x, int y) {
        velocity[0] = x;
        velocity[1] = y;
    }

    public void loadSprite() {
        if (spriteIndex < POWER_UP_SPRITE_NAMES.length) {
            sprite = SpriteLoader.getSprite(POWER_UP_SPRITE_NAMES[spriteIndex]);
        }
        if (sprite != null) {
            // Anchors at the bottom centre, so a 16x12 sprite gets offset (8, 12) and position
            // marks the middle of its bottom edge.
            spriteOffset[0] = sprite.width >> 1;
            spriteOffset[1] = sprite.height;
        }
        animationTick = 0;
    }

    public void clearSprite() {
        sprite = null;
    }

    public void launch(int[] pos) {
        position[0] = pos[0];
        position[1] = pos[1];
        // The mask keeps the random value non-negative, so x speed is -512..511 (up to 2 pixels
        // per tick) and y speed is -768..-1279, always upward. pos is already fixed point and is
        // copied unshifted.
        velocity[0] = (HugoBDF3.random.nextInt() & 0x3FF) - 0x200;
        velocity[1] = -((HugoBDF3.random.nextInt() & 0x1FF) + 0x300);
        state = STATE_FLYING;
        timer = 256;
        landed = false;
    }

    public void update(OilrigLevel level, ActorController actor) {
        int i;
        if (state != STATE_INACTIVE) {
            if (state == STATE_FLYING) {
                velocity[1] += 128;
                velocity[0] = (velocity[0] * DRAG) >> 8;
                velocity[1] = (velocity[1] * DRAG) >> 8;
                // previousPosition gives the level the start of the move, and proposedPosition
                // keeps the unclamped result so a correction can be detected below.
                previousPosition[0] = position[0];
                previousPosition[1] = position[1];
                position[0] += velocity[0];
                position[1] += velocity[1];
                proposedPosition[0] = position[0];
                proposedPosition[1] = position[1];
                level.clampToPlatform(position, previousPosition, sprite.height, sprite.width);
                // A changed position means the level pushed the power-up back: slow down and bounce.
                if (proposedPosition[0] != position[0] || proposedPosition[1] != position[1]) {
                    velocity[0] = (velocity[0] * FRICTION) >> 8;
                    velocity[1] = (velocity[1] * FRICTION) >> 8;
                }
                if (proposedPosition[0] != position[0]) {
                    velocity[0] = -((velocity[0] * BOUNCE) >> 8);
                }
                // Example: a hit at vy 1000 becomes 875 after friction and -710 after bounce, so
                // the item keeps bouncing; once a rebound falls under 512 it is zeroed.
                if (proposedPosition[1] != position[1]) {
                    landed = true;
                    velocity[1] = -((velocity[1] * BOUNCE) >> 8);
                    if (Math.abs(velocity[1]) < 0x200) {
                        velocity[1] = 0;
                    }
                }
                // Starting from 256, the timer goes negative on the 257th flying update, whether
                // or not the item has landed.
                timer--;
                if (timer < 0) {
                    state = STATE_INACTIVE;
                }
            }
            // This runs in every active state: x speeds under 96 (0.375 pixel) are zeroed.
            if (Math.abs(velocity[0]) < 0x60) {
                velocity[0] = 0;
            }
            if (actor != null && sprite != null && landed) {
                int[] actorPos = actor.getPosition();
                // Distances are compared in whole pixels: with a 16x12 sprite the actor must be
                // under 8 pixels away horizontally and under 6 vertically.
                i = Math.abs((actorPos[0] >> 8) - (position[0] >> 8));
                int j = Math.abs((actorPos[1] >> 8) - (position[1] >> 8));
                if (i < (sprite.width >> 1) && j < (sprite.height >> 1)) {
                    level.onPickup(this);
                }
            }
        }
    }

    public void render(Graphics g, OilrigLevel level) {
        if (sprite == null || state == STATE_INACTIVE) {
            return;
        }
        // Blink shortly before a flying power-up expires.
        if (state == STATE_FLYING && timer < 32 && (timer & 4) == 4) {
            return;
        }
        screenPosition[0] = (position[0] >> 8) - level.cameraPixel[0];
        screenPosition[1] = (position[1] >> 8) - level.cameraPixel[1];
        int frame = 0;
        if (state == STATE_ANIMATED || state == STATE_FLYING) {
            // With animationShift 1 and 4 frames, ticks 0..7 give frames 0,0,1,1,2,2,3,3.
            // Blinked-out renders return earlier and don't advance the tick.
            frame = (animationTick++ >> animationShift) % sprite.frameCount;
        }
        sprite.setFrame(frame);
        sprite.paintAt(g, screenPosition, spriteOffset, false);
    }

    public static PowerUp create(int spriteIndex, int state, int kind, int posX, int posY) {
        PowerUp entity = new PowerUp();
        if (entity != null) {
            entity.spriteIndex = spriteIndex;
            entity.state = state;
            entity.kind = kind;
            // Placed items start out landed, so they can be picked up at once. posX and posY are
            // in pixels.
            entity.landed = true;
            entity.setPosition(posX, posY);
            entity.loadSprite();
        }
        return entity;
    }
}
