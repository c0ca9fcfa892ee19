/*
 * Drives one actor on the level: the player (action 1) or an enemy (an action with bit 7 set,
 * whose low seven bits index the per-actor tables). It covers sprite loading, movement each frame,
 * collision boxes and drawing. Positions are fixed point with 8 fractional bits, so pos >> 8 is a
 * pixel. update and draw do nothing until loadSprites has set loaded. Each update saves prevPos,
 * runs key handling, walking or flying, applies gravity through alignToTile and applyGravity, then
 * tests enemies against the other actor. draw picks a frame from mode and timer, and most mode
 * changes go through setMode, which resets timer.
 */
import javax.microedition.lcdui.Graphics;

public class ActorController
{
    /**
     * Pixel size of the collision box; these match the starting values of actorHeight and
     * actorWidth.
     */
    public static final int
            DEFAULT_HEIGHT = 19,
            DEFAULT_WIDTH = 10;
    /**
     * Start values for countdown: a stunned actor stays so for SHORT_TIMER updates and a kicked
     * one for LONG_TIMER.
     */
    public static final int
            SHORT_TIMER = 100,
            LONG_TIMER = 120;
    /**
     * Scale factors out of 256 that shrink the walk sprite into the collision box: 208/256 for
     * height, 224/256 for width.
     */
    public static final int
            HEIGHT_SCALE = 208,
            WIDTH_SCALE = 224;
    public static final int
            FACING_NONE = 0,
            FACING_LEFT = 1;
    public static final int
            ACTOR_FLAG_A = 128,
            ACTOR_FLAG_B = 128;
    /**
     * Enemy action codes: bit 7 marks an enemy and the low bits (1 to 11) index ACTOR_NAMES,
     * ACTOR_BEHAVIORS, ACTOR_TABLE and ACTOR_IDS.
     */
    public static final int
            ACTOR_GHOST = 129,
            ACTOR_SPIDER = 130,
            ACTOR_FIRE_MONSTER = 131,
            ACTOR_CROC = 132,
            ACTOR_BAT = 133,
            ACTOR_SKELETON = 134,
            ACTOR_STONE_MONSTER = 135,
            ACTOR_SCIENTIST = 136,
            ACTOR_DROID = 137,
            ACTOR_ROBOT = 138,
            ACTOR_SCULLA = 139;
    /**
     * BEHAVIOR_WALK runs updateEnemy and BEHAVIOR_FLY runs updateRandomWalk; update chooses by the
     * behavior field.
     */
    public static final int BEHAVIOR_WALK = 128;
    public static final int
            BEHAVIOR_FLY = 129,
            ACTION_ALT_2 = 130;

	/**
	 * setAction maps any action with bit 7 set through this table by its low seven bits. For
	 * example 128 gives OILRIG_ACTORS[0] = ACTOR_DROID (137), index 9.
	 */
	public static final int[] OILRIG_ACTORS =
	{
		ACTOR_DROID, ACTOR_SCULLA, ACTOR_SCIENTIST,
		ACTOR_SCIENTIST, ACTOR_SCIENTIST, ACTOR_SCULLA, ACTOR_SCIENTIST,
		ACTOR_SCIENTIST, ACTOR_SCIENTIST, ACTOR_DROID, ACTOR_SCIENTIST, ACTOR_SCULLA
	};

	/**
	 * Prefixes for sprite file names; loadActorSprites appends "Blue", "Move", "Red" or "Spawn"
	 * plus ".kspr".
	 */
	public static final String[] ACTOR_NAMES =
	{
		"ActorMummy", "ActorGhost", "ActorSpider", "ActorFireMonster",
		"ActorCroc", "ActorBat", "ActorSkeleton", "ActorStoneMonster",
		"ActorScientist", "ActorDroid", "ActorRobot", "ActorSculla"
	};

	public static final int[] ACTOR_BEHAVIORS =
	{
		BEHAVIOR_WALK, BEHAVIOR_FLY, BEHAVIOR_WALK, BEHAVIOR_WALK, BEHAVIOR_WALK, BEHAVIOR_FLY,
		BEHAVIOR_WALK, BEHAVIOR_WALK, BEHAVIOR_WALK, BEHAVIOR_WALK, BEHAVIOR_WALK, BEHAVIOR_FLY
	};

    /**
     * Per-actor animation data, read by the code as follows. [0] is the count of climb-up frames;
     * -1 means chooseDirection never sends the actor onto a ladder. [1] and [2] are the first
     * climb-down frame and its count; a [2] of -1 reuses the climb-up frames in reverse. [3] and
     * [4] are the first walk frame and its count. [6] is the speed.
     */
    public static final int[][] ACTOR_TABLE =
    {
        {-1, 0, -1, 0, 6, 0, 2}, {-1, 0, -1, 0, 1, 6, 2}, {0, 0, 0, 0, 1, 0, 2},
        {6, 0, -1, 6, 6, 6, 2}, {6, 0, -1, 6, 6, 6, 2}, {-1, 0, -1, 0, 6, 6, 2},
        {6, 0, -1, 6, 6, 6, 2}, {6, 0, -1, 6, 6, 6, 2}, {6, 0, -1, 6, 6, 6, 2},
        {-1, 0, -1, 0, 6, 6, 2}, {10, 0, -1, 10, 10, 6, 2}, {-1, 0, -1, 0, 4, 6, 2}
    };

    /**
     * Sprite loader section holding each actor's sprites, indexed like ACTOR_NAMES; canCollect,
     * collect and loadActorSprites check or load it.
     */
    public static final int[] ACTOR_IDS =
	{
		SpriteLoader.SECTION_ACTOR_MUMMY, SpriteLoader.SECTION_ACTOR_GHOST, SpriteLoader.SECTION_ACTOR_SPIDER, SpriteLoader.SECTION_ACTOR_FIRE_MONSTER,
		SpriteLoader.SECTION_ACTOR_CROC, SpriteLoader.SECTION_ACTOR_BAT, SpriteLoader.SECTION_ACTOR_SKELETON, SpriteLoader.SECTION_ACTOR_STONE_MONSTER,
		SpriteLoader.SECTION_ACTOR_SCIENTIST, SpriteLoader.SECTION_ACTOR_DROID, SpriteLoader.SECTION_ACTOR_ROBOT, SpriteLoader.SECTION_ACTOR_SCULLA
	};

    /**
     * Each mode is its own bit, but mode holds one value at a time and setMode compares it whole.
     */
    public static final int
            MODE_WALK_LEFT = 1,
            MODE_WALK_RIGHT = 2,
            MODE_CLIMB_UP = 4,
            MODE_CLIMB_DOWN = 8,
            MODE_WHIP = 16,
            MODE_STUNNED = 32,
            MODE_KICKED = 64,
            FLAG_BIT7 = 128,
            MODE_LAND = 256,
            MODE_FALL = 512,
            MODE_DEAD = 1024,
            MODE_SPAWN = 2048,
            MODE_SPAWN_WAIT = 4096,
            MODE_IDLE = 32768;
    public static final int PHASE_NONE = 0;
    public static final int PHASE_FIRST = 1;
    public static final int PHASE_SECOND = 2;
    public static final int PHASE_THIRD = 3;
    public static final int PHASE_FOURTH = 4;

    /**
     * One full sine period in 128 steps with amplitude 255. Index i gives sin(i * 2pi / 128) *
     * 255, so index 32 is 255 and index 64 is 0; index + 32 gives the cosine.
     */
    public static final int[] SINE_TABLE =
    {
        0, 12, 25, 37, 49, 62, 74, 86, 97, 109, 120,
        131, 142, 152, 162, 171, 181, 189, 197, 205,
        212, 219, 225, 231, 236, 241, 244, 248, 251,
        253, 254, 255, 255, 255, 254, 253, 251, 248,
        244, 241, 236, 231, 225, 219, 212, 205, 197,
        189, 181, 171, 162, 152, 142, 131, 120, 109,
        97, 86, 74, 62, 49, 37, 25, 12, 0, -12, -25,
        -37, -49, -62, -74, -86, -97, -109, -120, -131,
        -142, -152, -162, -171, -181, -189, -197, -205,
        -212, -219, -225, -231, -236, -241, -244, -248,
        -251, -253, -254, -255, -255, -255, -254, -253,
        -251, -248, -244, -241, -236, -231, -225, -219,
        -212, -205, -197, -189, -181, -171, -162, -152,
        -142, -131, -120, -109, -97, -86, -74, -62, -49,
        -37, -25, -12
    };
    /**
     * action is 1 for the player or an enemy code; dropsLeft starts at 4 in create.
     */
    public int action, behavior, dropsLeft;
    public boolean active;
    /**
     * climbing is set while on a ladder; jumping is set while vertical velocity is nonzero, until
     * a landing; atEdge is worked out in updateEnemy.
     */
    public boolean climbing = false, wasClimbing, atEdge, jumping = false;
    public boolean moving = false;
    /**
     * aiDir and facing share one code: 1 left, 2 right, 3 up, 4 down, 0 none. speed is whole
     * pixels, shifted left by 8 before use. angle indexes SINE_TABLE for flying actors.
     */
    public int aiDir, facing, speed = 3, angle;
    public boolean reversing;
    /**
     * For flying actors, targetPos is the centre of the circle they orbit; setPosition and
     * resetState set it to pos.
     */
    public int[] targetPos = new int[2];
    public int[] spawnPos = new int[2];
    /**
     * pos from the start of this update; applyGravity needs it to spot a change of row and to
     * clamp to platforms.
     */
    public int[] prevPos = new int[2];
    public int[] pos = new int[2];
    public int[] screenPos = new int[2];
    /**
     * Tile column and row of pos, refreshed by level.toTileCoords; findLadders and the floor tests
     * read it.
     */
    public int[] tilePos = new int[2];
    public int timer;
    /**
     * Per-update change of pos, in 1/256 pixel; gravity adds 0x80 (half a pixel) to velocity[1]
     * each update.
     */
    public int[] velocity = new int[2];
    /**
     * Friction out of 256 applied to velocity[0] when a stunned or kicked actor lands: 232/256 is
     * about 0.91 per landing.
     */
    public int damping = 232;
    public boolean whipUsed, whipped, enraged;
    /**
     * Updates left in the stunned or kicked state; setMode loads it and update counts it down.
     */
    public int countdown;
    public boolean canClimbUp = false, canClimbDown = false;
    /**
     * ladderUpX and ladderDownX are whole-pixel x positions of the nearest ladder, compared with
     * pos[0] >> 8.
     */
    public int ladderUpX, ladderDownX, actorHeight = 19;
    public int actorWidth = 10, mode;
    public boolean loaded;
    public SpriteFrames walkSprite, climbSprite, redSprite, blueSprite;
    public SpriteFrames deadSprite, fallSprite, landSprite;
    public SpriteFrames whipSprite, pwhipSprite, whiplashSprite, spawnSprite;
    /**
     * Draw anchors for each sprite: [0] is half its width and [1] its height, so the sprite is
     * centred on pos with its bottom at pos[1]. whiplashOffset is the one exception, using half
     * the height.
     */
    public int[] walkOffset = new int[2];
    public int[] climbOffset = new int[2];
    public int[] redOffset = new int[2];
    public int[] blueOffset = new int[2];
    public int[] deadOffset = new int[2];
    public int[] fallOffset = new int[2];
    public int[] landOffset = new int[2];
    public int[] whipOffset = new int[2];
    public int[] pwhipOffset = new int[2];
    public int[] whiplashOffset = new int[2];
    public int[] spawnOffset = new int[2];

	/**
	 * Drops every sprite reference and clears loaded, so update and draw do nothing until
	 * loadSprites runs again.
	 */
	public void unloadSprites()
	{
		loaded = false;
		walkSprite = null;
		climbSprite = null;
		redSprite = null;
		blueSprite = null;
		deadSprite = null;
		fallSprite = null;
		landSprite = null;
		whipSprite = null;
		pwhipSprite = null;
		whiplashSprite = null;
		spawnSprite = null;
	}

	/**
	 * Remaps first, then tests bit 7 again on the remapped code. Since every OILRIG_ACTORS entry
	 * has bit 7 set, any enemy code ends up configured. Example: 129 becomes OILRIG_ACTORS[1] =
	 * ACTOR_SCULLA (139), so it flies at speed 2.
	 */
	public void setAction(int action)
	{
		if((action & 0x80) == 128)
			action = OILRIG_ACTORS[action & 0x7f];

		this.action = action;

		if((action & 0x80) == 128)
		{
			aiDir = 0;
			setBehavior(ACTOR_BEHAVIORS[action & 0x7f]);
			speed = ACTOR_TABLE[action & 0x7f][6];
			angle = 0;
		}
	}

	public void setBehavior(int behavior)
	{
		this.behavior = behavior;
	}

	/**
	 * Takes fixed-point coordinates as given; also sets targetPos, so a flying actor orbits its
	 * new spot.
	 */
	public void setPosition(int[] src)
	{
		pos[0] = src[0];
		pos[1] = src[1];
		targetPos[0] = src[0];
		targetPos[1] = src[1];
	}

	public void setPosition(int x, int y)
	{
		pos[0] = x;
		pos[1] = y;
		targetPos[0] = x;
		targetPos[1] = y;
	}

	/**
	 * Takes whole pixels and stores them shifted into fixed point. The spawn x picks the facing: x
	 * = 115 or more faces left (1), lower faces right (2).
	 */
	public void spawnAt(int x, int y)
	{
		pos[0] = x << 8;
		pos[1] = y << 8;
		spawnPos[0] = pos[0];
		spawnPos[1] = pos[1];
		targetPos[0] = pos[0];
		targetPos[1] = pos[1];

		if(x > 114)
			facing = 1;
		else
			facing = 2;
	}

	public void setVelocityX(int vx)
	{
		velocity[0] = vx;
	}

	/**
	 * Returns the actor to its spawn point as active and idle. mode is set directly, not through
	 * setMode, so this also leaves MODE_DEAD, which setMode never leaves.
	 */
	public void resetState()
	{
		pos[0] = spawnPos[0];
		pos[1] = spawnPos[1];
		targetPos[0] = pos[0];
		targetPos[1] = pos[1];
		climbing = false;
		wasClimbing = false;
		atEdge = false;
		active = true;
		mode = MODE_IDLE;
		facing = 0;
		aiDir = 0;
		enraged = false;
		angle = 0;
	}

    /**
     * Returns the live array, not a copy; callers read pos through it and changes show at once.
     */
    public int[] getPosition()
	{
        return pos;
    }

	/**
	 * Writes pos moved 20 pixels (0x1400 in fixed point) in the facing direction, with y growing
	 * downward; facing 0 leaves pos as it is.
	 */
	public void getFacingPosition(int[] out)
	{
		copyPosition(out);

		switch(facing)
		{
		case 1:
			out[0] -= 0x1400;
			break;

		case 2:
			out[0] += 0x1400;
			break;

		case 3:
			out[1] -= 0x1400;
			break;

		case 4:
			out[1] += 0x1400;
			break;
		}
	}

	/**
	 * Writes nothing unless out has exactly two elements.
	 */
	public void copyPosition(int[] out)
	{
		if(out.length == 2)
		{
			out[0] = pos[0];
			out[1] = pos[1];
		}
	}

	public int getMode()
	{
		return mode;
	}

	public int getTimer()
	{
		return timer;
	}

	/**
	 * Fills bounds with the box centre in pixels and size with half extents. While the player's
	 * whip runs (timer above 5), the box becomes half the whip or power-whip width and is moved
	 * sideways by facing, so it covers the lash rather than the body. Other cases use
	 * getBoundsBase.
	 */
	public void setBounds(int[] bounds, int[] size)
	{
		if((action & 0x80) == 128)
			getBoundsBase(bounds, size);
		else
		if(mode == MODE_WHIP && timer > 5)
		{
			if(!OilrigLevel.powerWhipActive)
				size[0] = whipSprite.width >> 1;
			else
				size[0] = pwhipSprite.width >> 1;

			size[1] = actorHeight >> 1;
			bounds[1] = (pos[1] >> 8) - size[1];

			if(facing == FACING_LEFT)
				bounds[0] = (pos[0] >> 8) + walkOffset[0] - size[0];
			else
				bounds[0] = (pos[0] >> 8) - walkOffset[0] + size[0];
		} else
			getBoundsBase(bounds, size);
	}

	/**
	 * pos sits at the feet, so the centre y is foot y minus half the height. Example: pos[1] = 100
	 * << 8 and actorHeight 19 gives size[1] = 9 and bounds[1] = 91.
	 */
	public void getBoundsBase(int[] bounds, int[] size)
	{
		size[0] = actorWidth >> 1;
		size[1] = actorHeight >> 1;
		bounds[0] = pos[0] >> 8;
		bounds[1] = (pos[1] >> 8) - size[1];
	}

	/**
	 * Enemies load only when their sprite section is already in memory; the player always loads.
	 */
	public boolean loadSprites()
	{
		if((action & 0x80) == 128)
			return loadActorSprites(action & 0x7f);

		if(action == 1)
		{
			loadHugoSprites();
			return true;
		}

		return false;
	}

	/**
	 * True only for an enemy whose index is in range and whose sprite section is not loaded yet.
	 */
	public boolean canCollect()
	{
		int id;

		if((action & 0x80) == 128)
		{
			if((id = action & 0x7f) < ACTOR_IDS.length && !SpriteLoader.isSectionLoaded(ACTOR_IDS[id]))
				return true;
		}

		return false;
	}

	/**
	 * Asks SpriteLoader for the enemy's section and returns true only if it is loaded afterwards;
	 * returns false if it was already loaded.
	 */
	public boolean collect()
	{
		int id;

		if((action & 0x80) == 128)
		{
			if((id = action & 0x7f) < ACTOR_IDS.length && !SpriteLoader.isSectionLoaded(ACTOR_IDS[id]))
			{
				SpriteLoader.loadSection(ACTOR_IDS[id]);

				if(SpriteLoader.isSectionLoaded(ACTOR_IDS[id]))
					return true;
			}
		}

		return false;
	}

	public int getActorId()
	{
		if((action & 0x80) == 128)
			return ACTOR_IDS[action & 0x7f];
		else
			return -1;
	}

	/**
	 * Fails without touching anything if section id is not loaded. The collision box comes from
	 * the walk sprite. Example: a 32 by 32 walk sprite gives actorWidth 32 * 224 >> 8 = 28 and
	 * actorHeight 32 * 208 >> 8 = 26.
	 */
	public boolean loadActorSprites(int id)
	{
		if(id < ACTOR_IDS.length && SpriteLoader.isSectionLoaded(ACTOR_IDS[id]))
		{
			blueSprite = SpriteLoader.getSprite(ACTOR_NAMES[id] + "Blue.kspr");
			blueOffset[0] = blueSprite.width >> 1;
			blueOffset[1] = blueSprite.height;
			walkSprite = SpriteLoader.getSprite(ACTOR_NAMES[id] + "Move.kspr");
			walkOffset[0] = walkSprite.width >> 1;
			walkOffset[1] = walkSprite.height;
			redSprite = SpriteLoader.getSprite(ACTOR_NAMES[id] + "Red.kspr");
			redOffset[0] = redSprite.width >> 1;
			redOffset[1] = redSprite.height;
			spawnSprite = SpriteLoader.getSprite(ACTOR_NAMES[id] + "Spawn.kspr");
			spawnOffset[0] = spawnSprite.width >> 1;
			spawnOffset[1] = spawnSprite.height;
			actorWidth = walkSprite.width * WIDTH_SCALE >> 8;
			actorHeight = walkSprite.height * HEIGHT_SCALE >> 8;
			loaded = true;
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Fetches each player sprite by fixed name and works out its anchor; actorWidth and
	 * actorHeight keep their defaults of 10 and 19.
	 */
	public void loadHugoSprites()
	{
		walkSprite = SpriteLoader.getSprite("HugoWalk.kspr");
		walkOffset[0] = walkSprite.width >> 1;
		walkOffset[1] = walkSprite.height;
		climbSprite = SpriteLoader.getSprite("HugoClimb.kspr");
		climbOffset[0] = climbSprite.width >> 1;
		climbOffset[1] = climbSprite.height;
		deadSprite = SpriteLoader.getSprite("HugoDead.kspr");
		deadOffset[0] = deadSprite.width >> 1;
		deadOffset[1] = deadSprite.height;
		fallSprite = SpriteLoader.getSprite("HugoFall.kspr");
		fallOffset[0] = fallSprite.width >> 1;
		fallOffset[1] = fallSprite.height;
		landSprite = SpriteLoader.getSprite("HugoLand.kspr");
		landOffset[0] = landSprite.width >> 1;
		landOffset[1] = landSprite.height;
		whipSprite = SpriteLoader.getSprite("HugoWhip.kspr");
		whipOffset[0] = whipSprite.width >> 1;
		whipOffset[1] = whipSprite.height;
		pwhipSprite = SpriteLoader.getSprite("HugoPWhip.kspr");
		pwhipOffset[0] = pwhipSprite.width >> 1;
		pwhipOffset[1] = pwhipSprite.height;
		whiplashSprite = SpriteLoader.getSprite("HugoWhiplash.kspr");
		whiplashOffset[0] = whiplashSprite.width >> 1;
		whiplashOffset[1] = whiplashSprite.height >> 1;
		loaded = true;
	}

	/**
	 * Looks for 'H' ladder tiles at the actor's tile and the one to its left (up), and in the row
	 * below (down). The ladder x is what tileToPixel gives for the column right of the 'H' found.
	 * Reads tilePos, so toTileCoords must run first. Returns true if either direction is open.
	 */
	private boolean findLadders(OilrigLevel level)
	{
		canClimbUp = false;
		char tile = level.tileAt(tilePos[0], tilePos[1]);
		char tileLeft = level.tileAt(tilePos[0] - 1, tilePos[1]);

		if(tile == 'H')
		{
			ladderUpX = level.tileToPixel(tilePos[0] + 1);
			canClimbUp = true;
		} else
		if(tileLeft == 'H')
		{
			ladderUpX = level.tileToPixel(tilePos[0]);
			canClimbUp = true;
		}

		canClimbDown = false;
		char tileBelow = level.tileAt(tilePos[0], tilePos[1] + 1);
		char tileBelowLeft = level.tileAt(tilePos[0] - 1, tilePos[1] + 1);

		if(tileBelow == 'H')
		{
			ladderDownX = level.tileToPixel(tilePos[0] + 1);
			canClimbDown = true;
		} else
		if(tileBelowLeft == 'H')
		{
			ladderDownX = level.tileToPixel(tilePos[0]);
			canClimbDown = true;
		}

		return canClimbDown || canClimbUp;
	}

	/**
	 * Runs after pos has moved. If the actor crossed into another row and findLadderY reports a
	 * surface it was at or above last update, it is put on that surface. Otherwise, while moving
	 * vertically, level.clampToPlatform may stop it. A landing clears vertical speed and turns a
	 * fall into MODE_LAND. Any speed left means falling. Stunned and kicked modes are never
	 * replaced here.
	 */
	private boolean applyGravity(OilrigLevel level)
	{
		boolean landed = false;

		if(level.rowOf(prevPos) != level.rowOf(pos))
		{
			int ladderY = level.findLadderY(pos[0], prevPos[1]);

			if(ladderY != -1)
			{
				ladderY <<= 8;

				if(prevPos[1] <= ladderY)
				{
					if(jumping)
					{
						if(mode != MODE_STUNNED && mode != MODE_KICKED)
							setMode(MODE_LAND);
						jumping = false;
					}
					velocity[1] = 0;
					pos[1] = ladderY;
					landed = true;
				}
			}
		}

		if(velocity[1] != 0 && level.clampToPlatform(pos, prevPos, actorHeight, actorWidth))
		{
			if(jumping)
			{
				if(mode != MODE_STUNNED && mode != MODE_KICKED)
					setMode(MODE_LAND);
				jumping = false;
			}
			velocity[1] = 0;
			landed = true;
		}

		if(Math.abs(velocity[1]) > 0)
		{
			jumping = true;
			if(mode != MODE_STUNNED && mode != MODE_KICKED)
				setMode(MODE_FALL);
		}

		return landed;
	}

	/**
	 * While climbing, keeps the actor moving in its facing direction (3 up, 4 down) and takes it
	 * off the ladder onto a '=' platform tile it reaches. Going up, only the player (action 1) is
	 * placed on the platform, once the platform y is at or below its feet.
	 */
	private void snapToLadder(OilrigLevel level)
	{
		int tileY;
		char tile;

		if(facing == 3)
		{
			level.toTileCoords(pos, tilePos);
			tile = level.tileAt(tilePos[0], tilePos[1]);
			startVerticalMove(-(speed << 8));

			if(tile == '=')
			{
				tileY = level.tileToPixel(tilePos[0], tilePos[1]);

				if(action == 1 && tileY >= pos[1] >> 8)
				{
					pos[1] = tileY << 8;
					prevPos[1] = pos[1];
					climbing = false;
					velocity[1] = 0;
				}
			}
		}

		if(facing == 4)
		{
			level.toTileCoords(pos, tilePos);
			tileY = level.tileToPixel(tilePos[0], tilePos[1] + 1);
			startVerticalMove(speed << 8);

			// Going down, the platform one row below counts once its y has moved above the feet;
			// the actor is put on it.
			if(level.tileAt(tilePos[0], tilePos[1] + 1) == '=' && tileY << 8 < pos[1])
			{
				pos[1] = tileY << 8;
				prevPos[1] = pos[1];
				climbing = false;
				velocity[1] = 0;
			}
		}
	}

	/**
	 * Checks the tile one column ahead and one row down; a ladder 'H' or platform '=' there counts
	 * as floor.
	 */
	private boolean hasFloorAhead(OilrigLevel level, boolean left)
	{
		char tile;
		if(left)
			tile = level.tileAt(tilePos[0] - 1, tilePos[1] + 1);
		else
			tile = level.tileAt(tilePos[0] + 1, tilePos[1] + 1);

		if(tile != 'H' && tile != '=')
			return false;
		else
			return true;
	}

	/**
	 * True if any of the four tiles beside the actor, in its row or the row below, is a '='
	 * platform.
	 */
	private boolean hasFloorBeside(OilrigLevel level)
	{
		char below1 = level.tileAt(tilePos[0] - 1, tilePos[1] + 1);
		char below2 = level.tileAt(tilePos[0] + 1, tilePos[1] + 1);
		char same1 = level.tileAt(tilePos[0] - 1, tilePos[1]);
		char same2 = level.tileAt(tilePos[0] + 1, tilePos[1]);

		if(below1 != '=' && below2 != '=' && same1 != '=' && same2 != '=')
			return false;
		else
			return true;
	}

	/**
	 * Sets aiDir. With a target, dx and dy are the pixel offsets to it; without one they are small
	 * random values. Next to a ladder (and not jumping, climbing or at an edge), a climbing actor
	 * heads up or down toward the target if hasFloorBeside, and otherwise keeps its old aiDir. In
	 * the other cases the second test allows, it heads toward dx (dx of 0 counts as right),
	 * turning round when hasFloorAhead finds no floor.
	 */
	private void chooseDirection(OilrigLevel level, ActorController other)
	{
		int sameRow = 0;
		int dx;
		int dy;

		if(other != null)
		{
			int otherPos[] = other.getPosition();
			// Subtraction runs before the shift, so this is the pixel difference.
			dx = otherPos[0] - pos[0] >> 8;
			dy = otherPos[1] - pos[1] >> 8;

			if(level.rowOf(otherPos) == level.rowOf(pos))
				sameRow = 1;
		} else
		{
			dx = HugoBDF3.random.nextInt() % 3 - 1;
			dy = HugoBDF3.random.nextInt() % 3 - 1;
		}

		if(!jumping && !climbing && findLadders(level) && !atEdge && ACTOR_TABLE[action & 0x7f][0] != -1)
		{
			if(canClimbUp && dy < 0)
			{
				if(hasFloorBeside(level))
					aiDir = 3;
				return;
			}

			if(canClimbDown && dy > 0)
			{
				if(hasFloorBeside(level))
					aiDir = 4;
				return;
			}
		} else
		if(jumping || ACTOR_TABLE[action & 0x7f][0] == -1 || sameRow != 0 || !climbing && (aiDir != 1 || aiDir != 2))
		{
			if(dx < 0)
			{
				if(hasFloorAhead(level, true))
					aiDir = 1;
				else
					aiDir = 2;
			} else
			if(hasFloorAhead(level, false))
				aiDir = 2;
			else
				aiDir = 1;
		}
	}

	/**
	 * Fills one pair of arrays from other and the other pair from this, tests them with
	 * level.overlaps, and on overlap hands both actors to level.onCollide.
	 */
	private boolean handleCollision(OilrigLevel level, ActorController other)
	{
		int[] bounds = {0, 0};
		int[] size = {0, 0};
		int[] otherBounds = {0, 0};
		int[] otherSize = {0, 0};

		if(other != null)
		{
			other.setBounds(bounds, size);
			setBounds(otherBounds, otherSize);

			if(level.overlaps(bounds, size, otherBounds, otherSize))
			{
				level.onCollide(this, other);
				return true;
			}
		}

		return false;
	}

	/**
	 * Each frame's entry point. It copies pos into prevPos before any movement, because
	 * applyGravity and the fly logic compare against it. whipped is cleared every frame. Enemies
	 * move only while active and always test collision afterwards.
	 */
	public void update(OilrigLevel level, ActorController other)
	{
		if(!loaded)
			return;

		whipped = false;
		prevPos[0] = pos[0];
		prevPos[1] = pos[1];

		if(action == 1)
			updateHugo(level);
		else
		if((action & 0x80) == 128 && active)
		{
			// Knocked-back motion: gravity and velocity, friction on landing, and x speed below 64
			// (a quarter pixel) set to 0. When countdown runs out, kicked turns to enraged and
			// stunned, and stunned returns to idle with aiDir 0 so a new direction is chosen.
			// Example: LONG_TIMER 120 gives 121 kicked updates, then 101 stunned ones.
			if(mode == MODE_STUNNED || mode == MODE_KICKED)
			{
				timer++;
				velocity[1] += 0x80;
				pos[0] += velocity[0];
				pos[1] += velocity[1];

				if(applyGravity(level))
				{
					velocity[0] = velocity[0] * damping >> 8;
					if(Math.abs(velocity[0]) < 64)
						velocity[0] = 0;
				}
				countdown--;

				if(countdown < 0)
				{
					if(mode == MODE_KICKED)
					{
						enraged = true;
						setMode(MODE_STUNNED);
					} else
					{
						aiDir = 0;
						setMode(MODE_IDLE);
					}
				}
			} else
			if(mode == MODE_SPAWN)
			{
				timer++;
				if(timer >> 1 >= spawnSprite.frameCount)
					setMode(MODE_IDLE);
			} else
			{
				switch(behavior)
				{
				case BEHAVIOR_WALK:
						updateEnemy(level, other);
						break;

				case BEHAVIOR_FLY:
					updateRandomWalk(level, other);
					break;
				}
			}

			handleCollision(level, other);
		}
	}

	/**
	 * Player logic, which runs only while level.fireHeld is set. MODE_LAND counts timer until
	 * landSprite.frameCount, then goes idle. MODE_DEAD counts too, but setMode never leaves DEAD.
	 * Direction keys act only while fire is not held down. A horizontal key pressed on a ladder,
	 * with no vertical key, goes through snapToLadder.
	 */
	private void updateHugo(OilrigLevel level)
	{
		if(level.fireHeld)
		{
			if(mode == MODE_LAND || mode == MODE_DEAD)
			{
				timer++;

				if(timer == landSprite.frameCount)
					setMode(MODE_IDLE);
			} else
			{
				moving = false;

				if(!HugoBDF3.isKeyDown(HugoBDF3.KEY_INDEX_FIRE))
				{
					if(HugoBDF3.isKeyDown(HugoBDF3.KEY_INDEX_RIGHT))
						if(!climbing)
						{
							startHorizontalMove(speed << 8);
							facing = 2;
						} else
						if(!HugoBDF3.isKeyDown(HugoBDF3.KEY_INDEX_UP) && !HugoBDF3.isKeyDown(HugoBDF3.KEY_INDEX_DOWN))
							snapToLadder(level);

					if(HugoBDF3.isKeyDown(HugoBDF3.KEY_INDEX_LEFT))
						if(!climbing)
						{
							startHorizontalMove(-(speed << 8));
							facing = 1;
						} else
						if(!HugoBDF3.isKeyDown(HugoBDF3.KEY_INDEX_UP) && !HugoBDF3.isKeyDown(HugoBDF3.KEY_INDEX_DOWN))
							snapToLadder(level);

					// No ladder moves while falling. On a ladder, climbing starts only when x
					// equals the ladder x exactly. Off it, the player first walks toward the
					// ladder x and is snapped on once (|dx| >> 1) <= speed. With speed 3 that is a
					// gap of up to 7 pixels.
					if(mode != MODE_FALL)
					{
						if(HugoBDF3.isKeyDown(HugoBDF3.KEY_INDEX_UP))
							if(climbing)
							{
								if(pos[0] >> 8 == ladderUpX)
								{
									startVerticalMove(-(speed << 8));
									facing = 3;
									climbing = true;
								}
							} else
							if(canClimbUp)
							{
								if(pos[0] < ladderUpX << 8)
									startHorizontalMove(speed << 8);
								else
								if(pos[0] > ladderUpX << 8)
									startHorizontalMove(-(speed << 8));

								if((Math.abs((pos[0] >> 8) - ladderUpX) >> 1) <= speed)
								{
									facing = 3;
									climbing = true;
									pos[0] = ladderUpX << 8;
									ladderDownX = ladderUpX;
								}
							}

						if(HugoBDF3.isKeyDown(HugoBDF3.KEY_INDEX_DOWN))
							if(climbing)
							{
								if(pos[0] >> 8 == ladderDownX)
								{
									startVerticalMove(speed << 8);
									facing = 4;
									climbing = true;
								}
							} else
							if(canClimbDown)
							{
								if(pos[0] < ladderDownX << 8)
									startHorizontalMove(speed << 8);
								else
								if(pos[0] > ladderDownX << 8)
									startHorizontalMove(-(speed << 8));

								if((Math.abs((pos[0] >> 8) - ladderDownX) >> 1) <= speed)
								{
									facing = 4;
									climbing = true;
									pos[0] = ladderDownX << 8;
								}
							}
					}
				}

				if(!climbing && mode != MODE_FALL && HugoBDF3.isKeyPressed(HugoBDF3.KEY_INDEX_FIRE))
					setMode(MODE_WHIP);

				// Nothing moved this update: the whip animation runs to whipSprite.frameCount and
				// ends in idle, and any other mode turns idle (setMode keeps climb modes while on
				// a ladder).
				if(!moving)
					if(mode == MODE_WHIP)
					{
						timer++;

						if(timer == whipSprite.frameCount)
							setMode(MODE_IDLE);
					} else
					{
						setMode(MODE_IDLE);
					}
			}

			// alignToTile refreshes tilePos, which findLadders reads, so they must run in this
			// order.
			alignToTile(level);
			findLadders(level);
		}
	}

	/**
	 * Ends a climb when the ladder runs out. Going up, there must be an 'H' in the column to the
	 * left. Going down, an actor past its row's y with no ladder below-left is put on that row's
	 * y. Off a ladder, gravity adds half a pixel per update to velocity[1] and applyGravity checks
	 * the landing. tilePos is refreshed last for the callers.
	 */
	private void alignToTile(OilrigLevel level)
	{
		int tileY;
		char aboveLeft;
		char left;

		if(climbing)
		{
			level.toTileCoords(pos, tilePos);

			if(facing == 3)
			{
				if(level.tileAt(tilePos[0] - 1, tilePos[1]) != 'H')
				{
					prevPos[1] = pos[1];
					climbing = false;
					velocity[1] = 0;
				}
			} else
			if(facing == 4)
			{
				aboveLeft = level.tileAt(tilePos[0] - 1, tilePos[1] + 1);
				left = level.tileAt(tilePos[0] - 1, tilePos[1]);
				tileY = level.tileToPixel(tilePos[0], tilePos[1]);

				if(aboveLeft == 'H' || tileY << 8 >= pos[1])
				{
					if(left != 'H' && tileY << 8 > pos[1])
					{
						climbing = false;
						velocity[1] = 0;
					}
				} else
				{
					pos[1] = tileY << 8;
					climbing = false;
					velocity[1] = 0;
				}
			}
		}

		if(!climbing)
		{
			velocity[1] += 0x80;
			pos[1] += velocity[1];
			applyGravity(level);
		}

		level.toTileCoords(pos, tilePos);
	}

	/**
	 * Ground enemy step. atEdge comes from the ladder flags left by the last update, before
	 * findLadders refreshes them, and is true when a ladder was near while not climbing. A new
	 * direction is chosen when there is none, while in the air, near a ladder with a target, or
	 * when the floor ahead ends. The aiDir code then moves the actor the same way the player's
	 * keys would.
	 */
	private void updateEnemy(OilrigLevel level, ActorController other)
	{
		if(!canClimbUp && !canClimbDown || climbing)
			atEdge = false;
		else
			atEdge = true;

		level.toTileCoords(pos, tilePos);
		boolean adjacent = findLadders(level);

		if(aiDir == 0 || jumping)
			chooseDirection(level, other);

		if(adjacent && (!atEdge || wasClimbing) && other != null)
			chooseDirection(level, other);
		else
		if(aiDir == 1 && !hasFloorAhead(level, true))
			chooseDirection(level, other);
		else
		if(aiDir == 2 && !hasFloorAhead(level, false))
			chooseDirection(level, other);

		wasClimbing = climbing;

		if(aiDir == 2)
			if(!climbing)
			{
				startHorizontalMove(speed << 8);
				facing = 2;
			} else
			{
				snapToLadder(level);
			}

		if(aiDir == 1)
			if(!climbing)
			{
				startHorizontalMove(-(speed << 8));
				facing = 1;
			} else
			{
				snapToLadder(level);
			}

		if(aiDir == 3)
			if(climbing)
			{
				if(pos[0] >> 8 == ladderUpX)
				{
					startVerticalMove(-(speed << 8));
					facing = 3;
					climbing = true;
				}
			} else
			if(canClimbUp)
			{
				if(pos[0] < ladderUpX << 8)
					startHorizontalMove(speed << 8);
				else
				if(pos[0] > ladderUpX << 8)
					startHorizontalMove(-(speed << 8));

				if((Math.abs((pos[0] >> 8) - ladderUpX) >> 1) <= speed)
				{
					facing = 3;
					climbing = true;
					pos[0] = ladderUpX << 8;
					ladderDownX = ladderUpX;
				}
			}

		if(aiDir == 4)
			if(climbing)
			{
				if(pos[0] >> 8 == ladderDownX)
				{
					startVerticalMove(speed << 8);
					facing = 4;
					climbing = true;
				}
			} else
			if(canClimbDown)
			{
				if(pos[0] < ladderDownX << 8)
					startHorizontalMove(speed << 8);
				else
				if(pos[0] > ladderDownX << 8)
					startHorizontalMove(-(speed << 8));

				// Here the distance is not halved, so the snap onto a ladder going down needs |dx|
				// <= speed pixels, unlike the climb up above.
				if(Math.abs((pos[0] >> 8) - ladderDownX) <= speed)
				{
					facing = 4;
					climbing = true;
					pos[0] = ladderDownX << 8;
				}
			}

		if(!moving)
			setMode(MODE_IDLE);

		alignToTile(level);
	}

	/**
	 * Flying step. The actor orbits targetPos at a radius of 15 pixels (30 * 255 >> 1 = 3825,
	 * close to 3840). roll 0..255 decides whether it turns (above 32) and whether it chases other
	 * (above 128); enraged forces both.
	 */
	private void updateRandomWalk(OilrigLevel level, ActorController other)
	{
		int bounds[] = {
			0, 0
		};
		int size[] = {
			0, 0
		};
		int roll = HugoBDF3.random.nextInt() & 0xff;
		boolean fast = false;

		if(roll > 32 || enraged)
			fast = true;

		int dx, dy;

		if((roll > 128 || enraged) && other != null)
		{
			dx = other.getPosition()[0] - pos[0];
			dy = other.getPosition()[1] - pos[1];
		} else
		{
			dx = HugoBDF3.random.nextInt();
			dy = HugoBDF3.random.nextInt();
		}

		// From idle, the centre is placed 15 pixels away along one axis, chosen by bit 7 of roll.
		// The start angle puts the orbit point on the current position. Example: going up, the
		// centre is pos[1] - 3840 and angle 0 adds 3825, about the start.
		if(mode == MODE_IDLE)
		{
			if((roll & 0x80) == 128)
			{
				targetPos[0] = pos[0];

				if(dy < 0)
				{
					targetPos[1] = pos[1] - 3840;
					angle = 0;
				} else
				{
					targetPos[1] = pos[1] + 3840;
					angle = 64;
				}
			} else
			{
				targetPos[1] = pos[1];

				if(dx < 0)
				{
					targetPos[0] = pos[0] - 3840;
					angle = 32;
				} else
				{
					targetPos[0] = pos[0] + 3840;
					angle = 96;
				}
			}
		} else
		if(fast && (angle & 0x1f) == 0)
		{
			switch((angle & 0x7f) >> 5)
			{
			case 0:
				if(dy > 0)
				{
					targetPos[0] = pos[0];
					targetPos[1] = pos[1] + 3840;
					angle = 64;

					if(reversing)
						reversing = false;
					else
						reversing = true;
				}
				break;

			case 1:
				if(dx > 0)
				{
					targetPos[0] = pos[0] + 3840;
					targetPos[1] = pos[1];
					angle = 96;

					if(reversing)
						reversing = false;
					else
						reversing = true;
				}
				break;

			case 2:
				if(dy < 0)
				{
					targetPos[0] = pos[0];
					targetPos[1] = pos[1] - 3840;
					angle = 0;

					if(reversing)
						reversing = false;
					else
						reversing = true;
				}
				break;

			case 3:
				if(dx < 0)
				{
					targetPos[0] = pos[0] - 3840;
					targetPos[1] = pos[1];
					angle = 32;

					if(reversing)
						reversing = false;
					else
						reversing = true;
				}
				break;
			}

			if(!reversing)
				angle++;
			else
				angle--;
		}

		prevPos[0] = pos[0];
		prevPos[1] = pos[1];
		// x uses sine and y uses cosine (index + 32). Masking with 0x7f keeps the index in 0..127
		// even once angle goes negative while reversing.
		pos[0] = (30 * SINE_TABLE[angle & 0x7f] >> 1) + targetPos[0];
		pos[1] = (30 * SINE_TABLE[angle + 32 & 0x7f] >> 1) + targetPos[1];
		setBounds(bounds, size);
		level.resolveCollision(bounds, size, pos, targetPos);

		// Mode and aiDir follow the horizontal pixel motion; no pixel change keeps the previous
		// values.
		if(prevPos[0] >> 8 < pos[0] >> 8)
		{
			aiDir = 2;
			setMode(MODE_WALK_RIGHT);
		} else
		if(prevPos[0] >> 8 > pos[0] >> 8)
		{
			aiDir = 1;
			setMode(MODE_WALK_LEFT);
		}

		if(!reversing)
			angle++;
		else
			angle--;

		timer++;
	}

	/**
	 * Takes fixed-point speed and halves it. Enraged enemies, and the player while
	 * OilrigLevel.bootsActive, get a quarter more. Example: speed 3 gives 768 >> 1 = 384, boosted
	 * to 480 (1.875 pixels per update).
	 */
	private void startHorizontalMove(int speed)
	{
		int spd = speed >> 1;
		if(enraged || OilrigLevel.bootsActive && action == 1)
			spd += spd >> 2;
		pos[0] += spd;
		velocity[0] = spd;
		timer++;
		moving = true;

		if(spd > 0)
			setMode(MODE_WALK_RIGHT);
		else
			setMode(MODE_WALK_LEFT);
	}

	/**
	 * Like startHorizontalMove but vertical. Climbing down counts timer backward, so the climb
	 * frames play in reverse.
	 */
	private void startVerticalMove(int speed)
	{
		int spd = speed >> 1;
		if(enraged || OilrigLevel.bootsActive && action == 1)
			spd += spd >> 2;
		pos[1] += spd;
		velocity[1] = spd;
		moving = true;

		if(spd > 0)
		{
			timer--;
			setMode(MODE_CLIMB_DOWN);
		} else
		{
			timer++;
			setMode(MODE_CLIMB_UP);
		}
	}

	/**
	 * Ignored when mode is unchanged or the actor is dead, so MODE_DEAD is left only by
	 * resetState. Walking is refused while jumping, so a fall pose is kept in the air.
	 */
	public void setMode(int mode)
	{
		int cur = this.mode;
		if(cur != mode && cur != MODE_DEAD)
			switch(mode)
			{
			case MODE_WALK_LEFT:
				if(!jumping)
				{
					timer = 0;
					this.mode = mode;
				}
				break;

			case MODE_WALK_RIGHT:
				if(!jumping)
				{
					timer = 0;
					this.mode = mode;
				}
				break;

			case MODE_CLIMB_UP:
				timer = 0;
				this.mode = mode;
				break;

			case MODE_CLIMB_DOWN:
				timer = 0;
				this.mode = mode;
				break;

			// Even while jumping, the fall-through below sets the whip mode, leaves the ladder and
			// loads countdown; only whipUsed and the timer reset need solid ground.
			case MODE_WHIP:
				if(!jumping)
				{
					whipUsed = false;
					this.mode = mode;
					timer = 0;
				}
				// falls through into the MODE_STUNNED handling

			case MODE_STUNNED:
				climbing = false;
				wasClimbing = false;
				this.mode = mode;
				countdown = SHORT_TIMER;
				break;

			case MODE_KICKED:
				climbing = false;
				wasClimbing = false;
				this.mode = mode;
				countdown = LONG_TIMER;
				timer = 0;
				break;

			default:
				break;

			case MODE_LAND:
				timer = 0;
				this.mode = mode;
				break;

			case MODE_FALL:
				timer = 0;
				this.mode = mode;
				break;

			case MODE_DEAD:
				timer = 0;
				climbing = false;
				wasClimbing = false;
				this.mode = mode;
				break;

			// Spawning is allowed only for an inactive actor and makes it active; MODE_SPAWN_WAIT
			// also needs an inactive actor but leaves it inactive.
			case MODE_SPAWN:
				if(!active)
				{
					active = true;
					this.mode = mode;
					timer = 0;
				}
				break;

			case MODE_SPAWN_WAIT:
				if(!active)
				{
					aiDir = 0;
					this.mode = mode;
					timer = 0;
				}
				break;

			// Kept out while climbing, so an actor standing still on a ladder keeps its climb
			// mode.
			case MODE_IDLE:
				if(!climbing)
					this.mode = mode;
				break;
			}
	}

	/**
	 * Skips drawing while GameScreen.busy or before sprites load; inactive enemies are not drawn.
	 */
	public void draw(Graphics graphics, OilrigLevel level)
	{
		if(!GameScreen.busy && loaded)
			if(action == 1)
				drawHugo(graphics, level);
			else
			if(active)
				drawEnemy(graphics, level);
	}

	/**
	 * Screen position is the pixel position minus the camera. Walk and climb frames advance every
	 * second timer tick; the other animations advance every tick. The last argument to paintAt
	 * follows facing left (1).
	 */
	private void drawHugo(Graphics graphics, OilrigLevel level)
	{
		screenPos[0] = (pos[0] >> 8) - level.cameraPixel[0];
		screenPos[1] = (pos[1] >> 8) - level.cameraPixel[1];

		switch(mode)
		{
		case MODE_WALK_LEFT:
			walkSprite.setFrame(SpriteFrames.absModulo(timer >> 1, walkSprite.frameCount));
			walkSprite.paintAt(graphics, screenPos, walkOffset, true);
			break;

		case MODE_WALK_RIGHT:
			walkSprite.setFrame(SpriteFrames.absModulo(timer >> 1, walkSprite.frameCount));
			walkSprite.paintAt(graphics, screenPos, walkOffset, false);
			break;

		case MODE_CLIMB_UP:
			climbSprite.setFrame(SpriteFrames.absModulo(timer >> 1, climbSprite.frameCount));
			climbSprite.paintAt(graphics, screenPos, climbOffset, true);
			break;

		case MODE_CLIMB_DOWN:
			climbSprite.setFrame(SpriteFrames.absModulo(timer >> 1, climbSprite.frameCount));
			climbSprite.paintAt(graphics, screenPos, climbOffset, true);
			break;

		// Both whip sprites are anchored with walkOffset, keeping the body where the walk sprite
		// puts it.
		case MODE_WHIP:
			if(!OilrigLevel.powerWhipActive)
			{
				whipSprite.setFrame(SpriteFrames.absModulo(timer, whipSprite.frameCount));

				if(facing == 1)
					whipSprite.paintAt(graphics, screenPos, walkOffset, true);
				else
					whipSprite.paintAt(graphics, screenPos, walkOffset, false);
			} else
			{
				pwhipSprite.setFrame(SpriteFrames.absModulo(timer, pwhipSprite.frameCount));

				if(facing == 1)
					pwhipSprite.paintAt(graphics, screenPos, walkOffset, true);
				else
					pwhipSprite.paintAt(graphics, screenPos, walkOffset, false);
			}
			break;

		case MODE_LAND:
			landSprite.setFrame(SpriteFrames.absModulo(timer, landSprite.frameCount));

			if(facing == 1)
				landSprite.paintAt(graphics, screenPos, landOffset, true);
			else
				landSprite.paintAt(graphics, screenPos, landOffset, false);
			break;

		case MODE_FALL:
			fallSprite.setFrame(SpriteFrames.absModulo(timer, fallSprite.frameCount));

			if(facing == 1)
				fallSprite.paintAt(graphics, screenPos, fallOffset, true);
			else
				fallSprite.paintAt(graphics, screenPos, fallOffset, false);
			break;

		case MODE_DEAD:
			deadSprite.setFrame(SpriteFrames.absModulo(timer, deadSprite.frameCount));
			deadSprite.paintAt(graphics, screenPos, deadOffset, false);
			break;

		// Player modes without a sprite (stunned, kicked, spawning) show a red box the size of the
		// collision box, with its bottom at the feet.
		default:
			graphics.setColor(0xff0000);
			graphics.fillRect(
				(pos[0] >> 8) - (actorWidth >> 1) - level.cameraPixel[0],
				(pos[1] >> 8) - actorHeight - level.cameraPixel[1],
				actorWidth,
				actorHeight
			);
			break;

		case MODE_IDLE:
			walkSprite.setFrame(0);

			if(facing == 1)
				walkSprite.paintAt(graphics, screenPos, walkOffset, true);
			else
				walkSprite.paintAt(graphics, screenPos, walkOffset, false);
			break;
		}
	}

	/**
	 * Picks frames from ACTOR_TABLE for this actor. Enraged enemies use the red sprite set, and
	 * knocked-back ones use the blue set.
	 */
	private void drawEnemy(Graphics graphics, OilrigLevel level)
	{
		screenPos[0] = (pos[0] >> 8) - level.cameraPixel[0];
		screenPos[1] = (pos[1] >> 8) - level.cameraPixel[1];
		int id = action & 0x7f;

		switch(mode)
		{
		case MODE_WALK_LEFT:
			if(!enraged)
			{
				walkSprite.setFrame(ACTOR_TABLE[id][3] + SpriteFrames.absModulo(timer >> 1, ACTOR_TABLE[id][4]));
				walkSprite.paintAt(graphics, screenPos, walkOffset, true);
			} else
			{
				redSprite.setFrame(ACTOR_TABLE[id][3] + SpriteFrames.absModulo(timer >> 1, ACTOR_TABLE[id][4]));
				redSprite.paintAt(graphics, screenPos, redOffset, true);
			}
			break;

		case MODE_WALK_RIGHT:
			if(!enraged)
			{
				walkSprite.setFrame(ACTOR_TABLE[id][3] + SpriteFrames.absModulo(timer >> 1, ACTOR_TABLE[id][4]));
				walkSprite.paintAt(graphics, screenPos, walkOffset, false);
			} else
			{
				redSprite.setFrame(ACTOR_TABLE[id][3] + SpriteFrames.absModulo(timer >> 1, ACTOR_TABLE[id][4]));
				redSprite.paintAt(graphics, screenPos, redOffset, false);
			}
			break;

		case MODE_CLIMB_UP:
			if(!enraged)
			{
				walkSprite.setFrame(SpriteFrames.absModulo(timer >> 1, ACTOR_TABLE[id][0]));
				walkSprite.paintAt(graphics, screenPos, walkOffset, true);
			} else
			{
				redSprite.setFrame(SpriteFrames.absModulo(timer >> 1, ACTOR_TABLE[id][0]));
				redSprite.paintAt(graphics, screenPos, redOffset, true);
			}
			break;

		case MODE_CLIMB_DOWN:
			// A climb-down count of -1 plays the climb-up frames backward by negating the frame
			// counter.
			if(ACTOR_TABLE[id][2] == -1)
			{
				if(!enraged)
				{
					walkSprite.setFrame(SpriteFrames.absModulo(-(timer >> 1), ACTOR_TABLE[id][0]));
					walkSprite.paintAt(graphics, screenPos, walkOffset, true);
				} else
				{
					redSprite.setFrame(SpriteFrames.absModulo(-(timer >> 1), ACTOR_TABLE[id][0]));
					redSprite.paintAt(graphics, screenPos, redOffset, true);
				}
			} else
			if(!enraged)
			{
				walkSprite.setFrame(ACTOR_TABLE[id][1] + SpriteFrames.absModulo(-(timer >> 1), ACTOR_TABLE[id][2]));
				walkSprite.paintAt(graphics, screenPos, walkOffset, true);
			} else
			{
				redSprite.setFrame(ACTOR_TABLE[id][1] + SpriteFrames.absModulo(-(timer >> 1), ACTOR_TABLE[id][2]));
				redSprite.paintAt(graphics, screenPos, redOffset, true);
			}
			break;

		default:
			break;

		// In the last 32 updates of the countdown, the actor switches between its standing frame
		// and the last blue frame every 4 updates (bit 2 of countdown). Example: 31 through 28
		// show the standing frame and 27 through 24 show blue.
		case MODE_STUNNED:
			if(countdown < 32 && (countdown & 4) == 4)
				if(!enraged)
				{
					walkSprite.setFrame(ACTOR_TABLE[id][3] + SpriteFrames.absModulo(0, ACTOR_TABLE[id][4]));

					if(facing == 1)
						walkSprite.paintAt(graphics, screenPos, walkOffset, true);
					else
						walkSprite.paintAt(graphics, screenPos, walkOffset, false);
				} else
				{
					redSprite.setFrame(ACTOR_TABLE[id][3] + SpriteFrames.absModulo(0, ACTOR_TABLE[id][4]));

					if(facing == 1)
						redSprite.paintAt(graphics, screenPos, redOffset, true);
					else
						redSprite.paintAt(graphics, screenPos, redOffset, false);
				}
			else
			{
				blueSprite.setFrame(blueSprite.frameCount - 1);

				if(facing == 1)
					blueSprite.paintAt(graphics, screenPos, walkOffset, true);
				else
					blueSprite.paintAt(graphics, screenPos, walkOffset, false);
			}
			break;

		case MODE_KICKED:
			// Cycles all blue frames but the last, which stays for the stunned pose.
			blueSprite.setFrame(Math.abs((timer >> 1) % (blueSprite.frameCount - 1)));

			if(facing == 1)
				blueSprite.paintAt(graphics, screenPos, blueOffset, true);
			else
				blueSprite.paintAt(graphics, screenPos, blueOffset, false);
			break;

		case MODE_LAND:
		case MODE_FALL:
		case MODE_IDLE:
			if(!enraged)
			{
				walkSprite.setFrame(ACTOR_TABLE[id][3] + SpriteFrames.absModulo(0, ACTOR_TABLE[id][4]));

				if(facing == 1)
					walkSprite.paintAt(graphics, screenPos, walkOffset, true);
				else
					walkSprite.paintAt(graphics, screenPos, walkOffset, false);
			} else
			{
				redSprite.setFrame(ACTOR_TABLE[id][3] + SpriteFrames.absModulo(0, ACTOR_TABLE[id][4]));

				if(facing == 1)
					redSprite.paintAt(graphics, screenPos, redOffset, true);
				else
					redSprite.paintAt(graphics, screenPos, redOffset,false);
			}
			break;

		case MODE_SPAWN:
			spawnSprite.setFrame(SpriteFrames.absModulo(timer >> 1, spawnSprite.frameCount));
			spawnSprite.paintAt(graphics, screenPos, spawnOffset, false);
			break;
		}
	}

	/**
	 * Builds an active enemy or player from an action code and a spawn point in whole pixels, with
	 * dropsLeft set to 4; call loadSprites before it can update or draw.
	 */
	public static ActorController create(int actionId, int x, int y)
	{
		ActorController actor;
		if((actor = new ActorController()) != null)
		{
			actor.setAction(actionId);
			actor.spawnAt(x, y);
			actor.active = true;
			actor.dropsLeft = 4;
		}
		return actor;
	}

	public ActorController()
	{
		mode = MODE_IDLE;
	}

}
