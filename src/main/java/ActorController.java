import javax.microedition.lcdui.Graphics;

public class ActorController
{
    public static final int
            DEFAULT_HEIGHT = 19,
            DEFAULT_WIDTH = 10;
    public static final int
            SHORT_TIMER = 100,
            LONG_TIMER = 120;
    public static final int
            HEIGHT_SCALE = 208,
            WIDTH_SCALE = 224;
    public static final int
            FACING_LEFT = 0,
            FACING_RIGHT = 1;
    public static final int
            ACTOR_FLAG_A = 128,
            ACTOR_FLAG_B = 128;
    public static final int
            STATE_MOVE = 129,
            STATE_JUMP = 130,
            STATE_CLIMB = 131,
            STATE_FALL = 132,
            STATE_LAND = 133,
            STATE_ATTACK = 134,
            STATE_HURT = 135,
            STATE_DIE = 136,
            STATE_SPAWN = 137,
            STATE_STUN = 138,
            STATE_VANISH = 139;
    public static final int FLAG_ACTOR = 128;
    public static final int
            ACTION_ALT = 129,
            ACTION_ALT_2 = 130;

	public static final int[] FRAME_MAP =
	{
		STATE_SPAWN, STATE_VANISH, STATE_DIE,
		STATE_DIE, STATE_DIE, STATE_VANISH, STATE_DIE,
		STATE_DIE, STATE_DIE, STATE_SPAWN, STATE_DIE, STATE_VANISH
	};

	public static final String[] ACTOR_NAMES =
	{
		"ActorMummy", "ActorGhost", "ActorSpider", "ActorFireMonster",
		"ActorCroc", "ActorBat", "ActorSkeleton", "ActorStoneMonster",
		"ActorScientist", "ActorDroid", "ActorRobot", "ActorSculla"
	};

	public static final int[] FRAME_FLAGS =
	{
		FLAG_ACTOR, ACTION_ALT, FLAG_ACTOR, FLAG_ACTOR, FLAG_ACTOR, ACTION_ALT,
		FLAG_ACTOR, FLAG_ACTOR, FLAG_ACTOR, FLAG_ACTOR, FLAG_ACTOR, ACTION_ALT
	};

    public static final int[][] ACTOR_TABLE =
    {
        {-1, 0, -1, 0, 6, 0, 2}, {-1, 0, -1, 0, 1, 6, 2}, {0, 0, 0, 0, 1, 0, 2},
        {6, 0, -1, 6, 6, 6, 2}, {6, 0, -1, 6, 6, 6, 2}, {-1, 0, -1, 0, 6, 6, 2},
        {6, 0, -1, 6, 6, 6, 2}, {6, 0, -1, 6, 6, 6, 2}, {6, 0, -1, 6, 6, 6, 2},
        {-1, 0, -1, 0, 6, 6, 2}, {10, 0, -1, 10, 10, 6, 2}, {-1, 0, -1, 0, 4, 6, 2}
    };

    public static final int[] ACTOR_IDS =
	{
		11, 10, 16, 9,
		7, 6, 15, 17,
		13, 8, 12, 14
	};

    public static final int
            FLAG_BIT0 = 1,
            FLAG_BIT1 = 2,
            FLAG_BIT2 = 4,
            FLAG_BIT3 = 8,
            FLAG_BIT4 = 16,
            FLAG_BIT5 = 32,
            FLAG_BIT6 = 64,
            FLAG_BIT7 = 128,
            FLAG_BIT8 = 256,
            FLAG_BIT9 = 512,
            FLAG_BIT10 = 1024,
            FLAG_BIT11 = 2048,
            FLAG_BIT12 = 4096,
            FLAG_BIT15 = 32768;
    public static final int PHASE_NONE = 0;
    public static final int PHASE_FIRST = 1;
    public static final int PHASE_SECOND = 2;
    public static final int PHASE_THIRD = 3;
    public static final int PHASE_FOURTH = 4;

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
    public int action, behavior, layer;
    public boolean active;
    public boolean climbing = false, wasClimbing, atEdge, jumping = false;
    public boolean moving = false;
    public int aiDir, facing, speed = 3, angle;
    public boolean reversing;
    public int[] targetPos = new int[2];
    public int[] spawnPos = new int[2];
    public int[] prevPos = new int[2];
    public int[] pos = new int[2];
    public int[] screenPos = new int[2];
    public int[] tilePos = new int[2];
    public int timer;
    public int[] velocity = new int[2];
    public int damping = 232;
    public boolean pendingTurn, landed, enraged;
    public int countdown;
    public boolean canWhipLeft = false, canWhipRight = false;
    public int leftTileX, rightTileX, actorHeight = 19;
    public int actorWidth = 10, mode;
    public boolean loaded;
    public SpriteFrames walkSprite, climbSprite, redSprite, blueSprite;
    public SpriteFrames deadSprite, fallSprite, landSprite;
    public SpriteFrames whipSprite, pwhipSprite, whiplashSprite, spawnSprite;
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

	public void setAction(int action)
	{
		if((action & 0x80) == 128)
			action = FRAME_MAP[action & 0x7f];

		this.action = action;

		if((action & 0x80) == 128)
		{
			aiDir = 0;
			setBehavior(FRAME_FLAGS[action & 0x7f]);
			speed = ACTOR_TABLE[action & 0x7f][6];
			angle = 0;
		}
	}

	public void setBehavior(int behavior)
	{
		this.behavior = behavior;
	}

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
		mode = FLAG_BIT15;
		facing = 0;
		aiDir = 0;
		enraged = false;
		angle = 0;
	}

    public int[] getPosition()
	{
        return pos;
    }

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

	public void setBounds(int[] bounds, int[] size)
	{
		if((action & 0x80) == 128)
			getBoundsBase(bounds, size);
		else
		if(mode == FLAG_BIT4 && timer > 5)
		{
			if(!OilrigLevel.shieldSpawned)
				size[0] = whipSprite.width >> 1;
			else
				size[0] = pwhipSprite.width >> 1;

			size[1] = actorHeight >> 1;
			bounds[1] = (pos[1] >> 8) - size[1];

			if(facing == FACING_RIGHT)
				bounds[0] = (pos[0] >> 8) + walkOffset[0] - size[0];
			else
				bounds[0] = (pos[0] >> 8) - walkOffset[0] + size[0];
		} else
			getBoundsBase(bounds, size);
	}

	public void getBoundsBase(int[] bounds, int[] size)
	{
		size[0] = actorWidth >> 1;
		size[1] = actorHeight >> 1;
		bounds[0] = pos[0] >> 8;
		bounds[1] = (pos[1] >> 8) - size[1];
	}

	public boolean tryInteract()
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

	private boolean findWhipTargets(OilrigLevel level)
	{
		canWhipLeft = false;
		char tile = level.tileAt(tilePos[0], tilePos[1]);
		char tileLeft = level.tileAt(tilePos[0] - 1, tilePos[1]);

		if(tile == 'H')
		{
			leftTileX = level.tileToPixel(tilePos[0] + 1);
			canWhipLeft = true;
		} else
		if(tileLeft == 'H')
		{
			leftTileX = level.tileToPixel(tilePos[0]);
			canWhipLeft = true;
		}

		canWhipRight = false;
		char tileBelow = level.tileAt(tilePos[0], tilePos[1] + 1);
		char tileBelowLeft = level.tileAt(tilePos[0] - 1, tilePos[1] + 1);

		if(tileBelow == 'H')
		{
			rightTileX = level.tileToPixel(tilePos[0] + 1);
			canWhipRight = true;
		} else
		if(tileBelowLeft == 'H')
		{
			rightTileX = level.tileToPixel(tilePos[0]);
			canWhipRight = true;
		}

		return canWhipRight || canWhipLeft;
	}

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
						if(mode != FLAG_BIT5 && mode != FLAG_BIT6)
							setMode(FLAG_BIT8);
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
				if(mode != FLAG_BIT5 && mode != FLAG_BIT6)
					setMode(FLAG_BIT8);
				jumping = false;
			}
			velocity[1] = 0;
			landed = true;
		}

		if(Math.abs(velocity[1]) > 0)
		{
			jumping = true;
			if(mode != FLAG_BIT5 && mode != FLAG_BIT6)
				setMode(FLAG_BIT9);
		}

		return landed;
	}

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

			if(level.tileAt(tilePos[0], tilePos[1] + 1) == '=' && tileY << 8 < pos[1])
			{
				pos[1] = tileY << 8;
				prevPos[1] = pos[1];
				climbing = false;
				velocity[1] = 0;
			}
		}
	}

	private boolean canReachLadder(OilrigLevel level, boolean left)
	{
		int limit = 32;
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

	private boolean hasLadderNearby(OilrigLevel level)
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

	private void chooseDirection(OilrigLevel level, ActorController other)
	{
		int zeroA = 0;
		int zeroB = 0;
		int sameRow = 0;
		int dx;
		int dy;

		if(other != null)
		{
			int otherPos[] = other.getPosition();
			dx = otherPos[0] - pos[0] >> 8;
			dy = otherPos[1] - pos[1] >> 8;

			if(level.rowOf(otherPos) == level.rowOf(pos))
				sameRow = 1;
		} else
		{
			dx = HugoBDF3.random.nextInt() % 3 - 1;
			dy = HugoBDF3.random.nextInt() % 3 - 1;
		}

		if(!jumping && !climbing && findWhipTargets(level) && !atEdge && ACTOR_TABLE[action & 0x7f][0] != -1)
		{
			if(canWhipLeft && dy < 0)
			{
				if(hasLadderNearby(level))
					aiDir = 3;
				return;
			}

			if(canWhipRight && dy > 0)
			{
				if(hasLadderNearby(level))
					aiDir = 4;
				return;
			}
		} else
		if(jumping || ACTOR_TABLE[action & 0x7f][0] == -1 || sameRow != 0 || !climbing && (aiDir != 1 || aiDir != 2))
		{
			if(dx < 0)
			{
				if(canReachLadder(level, true))
					aiDir = 1;
				else
					aiDir = 2;
			} else
			if(canReachLadder(level, false))
				aiDir = 2;
			else
				aiDir = 1;
		}
	}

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

	public void update(OilrigLevel level, ActorController other)
	{
		if(!loaded)
			return;

		landed = false;
		prevPos[0] = pos[0];
		prevPos[1] = pos[1];

		if(action == 1)
			updateHugo(level);
		else
		if((action & 0x80) == 128 && active)
		{
			if(mode == FLAG_BIT5 || mode == FLAG_BIT6)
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
					if(mode == FLAG_BIT6)
					{
						enraged = true;
						setMode(FLAG_BIT5);
					} else
					{
						aiDir = 0;
						setMode(FLAG_BIT15);
					}
				}
			} else
			if(mode == FLAG_BIT11)
			{
				timer++;
				if(timer >> 1 >= spawnSprite.frameCount)
					setMode(FLAG_BIT15);
			} else
			{
				switch(behavior)
				{
				case FLAG_ACTOR:
						updateEnemy(level, other);
						break;

				case ACTION_ALT:
					updateRandomWalk(level, other);
					break;
				}
			}

			handleCollision(level, other);
		}
	}

	private void updateHugo(OilrigLevel level)
	{
		if(level.fireHeld)
		{
			if(mode == FLAG_BIT8 || mode == FLAG_BIT10)
			{
				timer++;

				if(timer == landSprite.frameCount)
					setMode(FLAG_BIT15);
			} else
			{
				moving = false;

				if(!HugoBDF3.isKeyDown(4))
				{
					if(HugoBDF3.isKeyDown(1))
						if(!climbing)
						{
							startHorizontalMove(speed << 8);
							facing = 2;
						} else
						if(!HugoBDF3.isKeyDown(2) && !HugoBDF3.isKeyDown(3))
							snapToLadder(level);

					if(HugoBDF3.isKeyDown(0))
						if(!climbing)
						{
							startHorizontalMove(-(speed << 8));
							facing = 1;
						} else
						if(!HugoBDF3.isKeyDown(2) && !HugoBDF3.isKeyDown(3))
							snapToLadder(level);

					if(mode != FLAG_BIT9)
					{
						if(HugoBDF3.isKeyDown(2))
							if(climbing)
							{
								if(pos[0] >> 8 == leftTileX)
								{
									startVerticalMove(-(speed << 8));
									facing = 3;
									climbing = true;
								}
							} else
							if(canWhipLeft)
							{
								if(pos[0] < leftTileX << 8)
									startHorizontalMove(speed << 8);
								else
								if(pos[0] > leftTileX << 8)
									startHorizontalMove(-(speed << 8));

								if((Math.abs((pos[0] >> 8) - leftTileX) >> 1) <= speed)
								{
									facing = 3;
									climbing = true;
									pos[0] = leftTileX << 8;
									rightTileX = leftTileX;
								}
							}

						if(HugoBDF3.isKeyDown(3))
							if(climbing)
							{
								if(pos[0] >> 8 == rightTileX)
								{
									startVerticalMove(speed << 8);
									facing = 4;
									climbing = true;
								}
							} else
							if(canWhipRight)
							{
								if(pos[0] < rightTileX << 8)
									startHorizontalMove(speed << 8);
								else
								if(pos[0] > rightTileX << 8)
									startHorizontalMove(-(speed << 8));

								if((Math.abs((pos[0] >> 8) - rightTileX) >> 1) <= speed)
								{
									facing = 4;
									climbing = true;
									pos[0] = rightTileX << 8;
								}
							}
					}
				}

				if(!climbing && mode != FLAG_BIT9 && HugoBDF3.isKeyPressed(4))
					setMode(FLAG_BIT4);

				if(!moving)
					if(mode == FLAG_BIT4)
					{
						timer++;

						if(timer == whipSprite.frameCount)
							setMode(FLAG_BIT15);
					} else
					{
						setMode(FLAG_BIT15);
					}
			}

			alignToTile(level);
			findWhipTargets(level);
		}
	}

	private void alignToTile(OilrigLevel level)
	{
		int lim1;
		int lim2;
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
				lim1 = 32;
				lim2 = 32;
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

	private void updateEnemy(OilrigLevel level, ActorController other)
	{
		if(!canWhipLeft && !canWhipRight || climbing)
			atEdge = false;
		else
			atEdge = true;

		level.toTileCoords(pos, tilePos);
		boolean adjacent = findWhipTargets(level);

		if(aiDir == 0 || jumping)
			chooseDirection(level, other);

		if(adjacent && (!atEdge || wasClimbing) && other != null)
			chooseDirection(level, other);
		else
		if(aiDir == 1 && !canReachLadder(level, true))
			chooseDirection(level, other);
		else
		if(aiDir == FLAG_BIT1 && !canReachLadder(level, false))
			chooseDirection(level, other);

		wasClimbing = climbing;

		if(aiDir == FLAG_BIT1)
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
				if(pos[0] >> 8 == leftTileX)
				{
					startVerticalMove(-(speed << 8));
					facing = 3;
					climbing = true;
				}
			} else
			if(canWhipLeft)
			{
				if(pos[0] < leftTileX << 8)
					startHorizontalMove(speed << 8);
				else
				if(pos[0] > leftTileX << 8)
					startHorizontalMove(-(speed << 8));

				if((Math.abs((pos[0] >> 8) - leftTileX) >> 1) <= speed)
				{
					facing = 3;
					climbing = true;
					pos[0] = leftTileX << 8;
					rightTileX = leftTileX;
				}
			}

		if(aiDir == 4)
			if(climbing)
			{
				if(pos[0] >> 8 == rightTileX)
				{
					startVerticalMove(speed << 8);
					facing = 4;
					climbing = true;
				}
			} else
			if(canWhipRight)
			{
				if(pos[0] < rightTileX << 8)
					startHorizontalMove(speed << 8);
				else
				if(pos[0] > rightTileX << 8)
					startHorizontalMove(-(speed << 8));

				if(Math.abs((pos[0] >> 8) - rightTileX) <= speed)
				{
					facing = 4;
					climbing = true;
					pos[0] = rightTileX << 8;
				}
			}

		if(!moving)
			setMode(FLAG_BIT15);

		alignToTile(level);
	}

	private void updateRandomWalk(OilrigLevel level, ActorController other)
	{
		int zeroA = 0;
		int zeroB = 0;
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

		if(mode == FLAG_BIT15)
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
		pos[0] = (30 * SINE_TABLE[angle & 0x7f] >> 1) + targetPos[0];
		pos[1] = (30 * SINE_TABLE[angle + 32 & 0x7f] >> 1) + targetPos[1];
		setBounds(bounds, size);
		level.resolveCollision(bounds, size, pos, targetPos);

		if(prevPos[0] >> 8 < pos[0] >> 8)
		{
			aiDir = FLAG_BIT1;
			setMode(FLAG_BIT1);
		} else
		if(prevPos[0] >> 8 > pos[0] >> 8)
		{
			aiDir = 1;
			setMode(1);
		}

		if(!reversing)
			angle++;
		else
			angle--;

		timer++;
	}

	private void startHorizontalMove(int speed)
	{
		int spd = speed >> 1;
		if(enraged || OilrigLevel.alarmActive && action == 1)
			spd += spd >> 2;
		pos[0] += spd;
		velocity[0] = spd;
		timer++;
		moving = true;

		if(spd > 0)
			setMode(FLAG_BIT1);
		else
			setMode(1);
	}

	private void startVerticalMove(int speed)
	{
		int spd = speed >> 1;
		if(enraged || OilrigLevel.alarmActive && action == 1)
			spd += spd >> 2;
		pos[1] += spd;
		velocity[1] = spd;
		moving = true;

		if(spd > 0)
		{
			timer--;
			setMode(FLAG_BIT3);
		} else
		{
			timer++;
			setMode(4);
		}
	}

	public void setMode(int mode)
	{
		int cur = this.mode;
		if(cur != mode && cur != FLAG_BIT10)
			switch(mode)
			{
			case FLAG_BIT0:
				if(!jumping)
				{
					timer = 0;
					this.mode = mode;
				}
				break;

			case FLAG_BIT1:
				if(!jumping)
				{
					timer = 0;
					this.mode = mode;
				}
				break;

			case FLAG_BIT2:
				timer = 0;
				this.mode = mode;
				break;

			case FLAG_BIT3:
				timer = 0;
				this.mode = mode;
				break;

			case FLAG_BIT4:
				if(!jumping)
				{
					pendingTurn = false;
					this.mode = mode;
					timer = 0;
				}
				// falls through into the FLAG_BIT5 handling

			case FLAG_BIT5:
				climbing = false;
				wasClimbing = false;
				this.mode = mode;
				countdown = SHORT_TIMER;
				break;

			case FLAG_BIT6:
				climbing = false;
				wasClimbing = false;
				this.mode = mode;
				countdown = LONG_TIMER;
				timer = 0;
				break;

			default:
				break;

			case FLAG_BIT8:
				timer = 0;
				this.mode = mode;
				break;

			case FLAG_BIT9:
				timer = 0;
				this.mode = mode;
				break;

			case FLAG_BIT10:
				timer = 0;
				climbing = false;
				wasClimbing = false;
				this.mode = mode;
				break;

			case FLAG_BIT11:
				if(!active)
				{
					active = true;
					this.mode = mode;
					timer = 0;
				}
				break;

			case FLAG_BIT12:
				if(!active)
				{
					aiDir = 0;
					this.mode = mode;
					timer = 0;
				}
				break;

			case FLAG_BIT15:
				if(!climbing)
					this.mode = mode;
				break;
			}
	}

	public void draw(Graphics graphics, OilrigLevel level)
	{
		if(!GameScreen.busy && loaded)
			if(action == 1)
				drawHugo(graphics, level);
			else
			if(active)
				drawEnemy(graphics, level);
	}

	private void drawHugo(Graphics graphics, OilrigLevel level)
	{
		screenPos[0] = (pos[0] >> 8) - level.cameraTile[0];
		screenPos[1] = (pos[1] >> 8) - level.cameraTile[1];

		switch(mode)
		{
		case 1:
			walkSprite.setFrame(SpriteFrames.absModulo(timer >> 1, walkSprite.frameCount));
			walkSprite.paintAt(graphics, screenPos, walkOffset, true);
			break;

		case 2:
			walkSprite.setFrame(SpriteFrames.absModulo(timer >> 1, walkSprite.frameCount));
			walkSprite.paintAt(graphics, screenPos, walkOffset, false);
			break;

		case 4:
			climbSprite.setFrame(SpriteFrames.absModulo(timer >> 1, climbSprite.frameCount));
			climbSprite.paintAt(graphics, screenPos, climbOffset, true);
			break;

		case 8:
			climbSprite.setFrame(SpriteFrames.absModulo(timer >> 1, climbSprite.frameCount));
			climbSprite.paintAt(graphics, screenPos, climbOffset, true);
			break;

		case 16:
			if(!OilrigLevel.shieldSpawned)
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

		case 256:
			landSprite.setFrame(SpriteFrames.absModulo(timer, landSprite.frameCount));

			if(facing == 1)
				landSprite.paintAt(graphics, screenPos, landOffset, true);
			else
				landSprite.paintAt(graphics, screenPos, landOffset, false);
			break;

		case 512:
			fallSprite.setFrame(SpriteFrames.absModulo(timer, fallSprite.frameCount));

			if(facing == 1)
				fallSprite.paintAt(graphics, screenPos, fallOffset, true);
			else
				fallSprite.paintAt(graphics, screenPos, fallOffset, false);
			break;

		case 1024:
			deadSprite.setFrame(SpriteFrames.absModulo(timer, deadSprite.frameCount));
			deadSprite.paintAt(graphics, screenPos, deadOffset, false);
			break;

		default:
			graphics.setColor(0xff0000);
			graphics.fillRect(
				(pos[0] >> 8) - (actorWidth >> 1) - level.cameraTile[0],
				(pos[1] >> 8) - actorHeight - level.cameraTile[1],
				actorWidth,
				actorHeight
			);
			break;

		case 32768: 
			walkSprite.setFrame(0);

			if(facing == 1)
				walkSprite.paintAt(graphics, screenPos, walkOffset, true);
			else
				walkSprite.paintAt(graphics, screenPos, walkOffset, false);
			break;
		}
	}

	private void drawEnemy(Graphics graphics, OilrigLevel level)
	{
		screenPos[0] = (pos[0] >> 8) - level.cameraTile[0];
		screenPos[1] = (pos[1] >> 8) - level.cameraTile[1];
		int id = action & 0x7f;

		switch(mode)
		{
		case 1:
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

		case 2:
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

		case 4:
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

		case 8:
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

		case 32:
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

		case 64:
			blueSprite.setFrame(Math.abs((timer >> 1) % (blueSprite.frameCount - 1)));

			if(facing == 1)
				blueSprite.paintAt(graphics, screenPos, blueOffset, true);
			else
				blueSprite.paintAt(graphics, screenPos, blueOffset, false);
			break;

		case 256:
		case 512:
		case 32768: 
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

		case 2048: 
			spawnSprite.setFrame(SpriteFrames.absModulo(timer >> 1, spawnSprite.frameCount));
			spawnSprite.paintAt(graphics, screenPos, spawnOffset, false);
			break;
		}
	}

	public static ActorController create(int actionId, int x, int y)
	{
		ActorController actor;
		if((actor = new ActorController()) != null)
		{
			actor.setAction(actionId);
			actor.spawnAt(x, y);
			actor.active = true;
			actor.layer = 4;
		}
		return actor;
	}

	public ActorController()
	{
		mode = FLAG_BIT15;
	}

}
