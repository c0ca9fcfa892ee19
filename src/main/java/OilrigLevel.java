/*
 * Runs one level of a platform game on a 36-by-21 tile map. loadLevel decodes a run-length-encoded
 * map through loadLevelData, scans it into packed position tables for lights, spawners, ladders
 * and platforms, and creates the player, enemies and diamonds; unload drops all of it again. Each
 * tick, update drives the actors, enemy spawning, whip kicks, the countdown and the camera spring,
 * then returns the next screen state. paint draws the scene and a score bar from that same state.
 * The geometry helpers and the onPickup and onCollide handlers take actor positions, and update
 * passes the level itself to each actor's update.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OilrigLevel
{
    /**
     * Set by a boots pickup in onPickup and cleared by startGame and resetLevel; while it is set,
     * onCollide does not choose boots as a drop.
     */
    public static boolean bootsActive;
    /**
     * Same life cycle as bootsActive, but for the whip item (sprite index 9); while it is set,
     * onCollide does not drop another one.
     */
    public static boolean powerWhipActive;
    public final int hitboxWidth = 20;
    public final int hitboxHeight = 10;
    public final int bounceHeight = 30;
    public final int jumpHeight = 15;
    public final int maxScore = 1000;
    public final int startLives = 5;
    public final int maxLives = 5;
    public final int spawnDelay = 40;
    public final int spawnChance = 10;
    public final int bonusPoints = 68;
    public final int penaltyPoints = 11;
    public final int shotDelay = 97;
    public final int fallSpeed = 14;
    public final int pauseTicks = 50;
    /**
     * Five decimal digits of the score, rewritten at the end of update and drawn by paint as
     * frames of numbersSprite; a score of 100000 or more shows only its last five digits.
     */
    public final byte[] scoreDigits;
    public final byte[] timeDigits;
    public final byte[] bonusDigits;
    /**
     * Key sequences checked against the key history while the game menu is open; the menu branch
     * of update applies their effects.
     */
    public byte[] cheatLives;
    public byte[] cheatTime;
    public byte[] cheatSkipLevel;
    public byte[] cheatScore;
    /**
     * Set by the skip-level sequence; update acts on it only during a call with fireHeld true, and
     * then reloads with the next level index.
     */
    public boolean restartRequested;
    /**
     * Cleared first thing in unload and set last in loadLevel, so paint draws nothing while a
     * level's arrays and sprites are being replaced.
     */
    public boolean isReady;
    public boolean fireHeld;
    /**
     * True at the start of a played level. While it is set, update skips all actor, spawn and
     * timer work and only moves the camera; it is cleared once isCameraNear reports the camera
     * within half a screen of its target.
     */
    public boolean playerCentered;
    public boolean isDemo;
    /**
     * Ticks left before the demo camera moves on to the next enemy; reset to 100 each time it runs
     * out.
     */
    public int demoTimer;
    public int demoTargetIndex;
    public final int tickInterval = 100;
    public final int aiInterval = 50;
    public static final int MAP_COLUMNS = 36;
    public static final int MAP_ROWS = 21;
    public static final int TILE_WIDTH = 6;
    public static final int TILE_HEIGHT = 6;
    public static final int ROW_PITCH = 30;
    /**
     * Pixel offsets inside a 30-pixel floor where its three map rows begin: row 0 at 0, row 1 at
     * 12 and the platform row 2 at 24. toTileCoords and tileToPixel convert through these offsets.
     */
    public static final int[] BAND_THRESHOLDS = { 0, 12, 24 };
    /**
     * Counts paint calls, including calls that draw nothing; the trapped Kiku blink keys off its
     * low five bits.
     */
    public int frameCounter;
    public int secondTicks;
    public final int animSpeed = 3;
    public int idleCounter;
    /**
     * Counts down once per update. When it drops below zero, idleCounter is zeroed and the timer
     * is reloaded with 10 plus a random 0..63, which gives waits of 10 to 73 ticks.
     */
    public int idleTimer;
    /**
     * Countdown in the two-millisecond units of update's halved clock. It starts at timeLimitMs
     * times 1000 and loses the elapsed units each tick, so a limit of 60 lasts about 120 real
     * seconds.
     */
    public long timeRemainingMs;
    /**
     * Raw value read from map cell 760; loadLevel, resetLevel and the time pickup multiply it by
     * 1000 to refill timeRemainingMs.
     */
    public long timeLimitMs;
    public long lastTickTime;
    /**
     * When set, the next timed update takes the current clock as lastTickTime, so its frameDelta
     * is zero. This keeps a level load, a reset or a time refill from charging the time spent in
     * between.
     */
    public boolean firstFrame;
    public boolean timerRunning;
    public long frameDelta;
    /**
     * Each flag allows one drop of its item per arming, and onCollide clears it when the item
     * drops. loadLevel arms all three, but resetLevel rearms only the whip and boots, so the extra
     * life drops at most once per loaded level.
     */
    public boolean canDropWhip;
    public boolean canDropBoots;
    public boolean canDropLife;
    /**
     * Ticks to wait after the player enters MODE_DEAD before a life is taken; loadLevel and
     * resetLevel set it to 50.
     */
    public int roundTimer;
    public final int maxSpeed = 512;
    public static final int levelCount = 25;
    /**
     * The 21 rows of 36 tiles fill 756 cells; cells 756 to 758 hold the spawnerFrames values and
     * cell 760 the time limit, for 761 in all.
     */
    public static final int tileDataSize = 761;
    public int currentLevel;
    /**
     * Read from the level header as the number of platform runs, it sizes platformPositions and
     * runLengths. loadLevel then reuses it to count distinct run lengths, which is the number of
     * images built into platformImages.
     */
    public int imageCount;
    /**
     * Header value that sizes platformImages; it must be at least the number of distinct platform
     * run lengths on the map.
     */
    public int imageCapacity;
    public int ladderCount;
    public int lightCount;
    public int enemySlots;
    public int diamondCount;
    public int spawnPointCount;
    /**
     * Map cells as chars, 36 per row (see tileChar), followed by the per-level extras in cells 756
     * and up.
     */
    public char[] tileMap;
    public int[] playerStartPos;
    public static final int maxAccel = 512;
    public static final int maxCameraVelocity = 1104;
    public static final int cameraDamping = 32;
    public boolean cameraDirty;
    /**
     * Whole-pixel copy of cameraPos, refreshed at the end of updateCamera.
     */
    public int[] cameraPixel;
    /**
     * Top-left corner of the view in 8.8 fixed point (pixels times 256); targetPos and
     * cameraVelocity use the same scale.
     */
    public int[] cameraPos;
    public int[] targetPos;
    public int[] cameraVelocity;
    /**
     * Packed y<<12 | x of the left end of each platform run, with the index of its image in
     * platformImages stored from bit 24.
     */
    public int[] platformPositions;
    /**
     * Packed y<<12 | x of each ladder top. Bit 24 is set when the next floor's middle row has no
     * 'H' below, and paint then draws ladderHalfSprite.
     */
    public int[] ladderPositions;
    public int[] lightPositions;
    public int[] spawnPoints;
    /**
     * Animation counter for each spawn point; updateSpawnPoints describes its phase encoding.
     */
    public int[] spawnTimers;
    /**
     * Enemy bound to each spawn point while it emerges. A non-null entry keeps that point from
     * being chosen again and keeps the level from counting as cleared.
     */
    public ActorController[] spawnedEnemies;
    public SpriteFrames platformSprite;
    public SpriteFrames ladderSprite;
    public SpriteFrames ladderHalfSprite;
    public SpriteFrames[] lightSprites;
    public SpriteFrames backgroundSprite;
    public SpriteFrames trappedKikuSprite;
    public SpriteFrames freeKikuSprite;
    public SpriteFrames danceKikuSprite;
    public SpriteFrames spawnerBlinkSprite;
    public SpriteFrames spawnerOpenSprite;
    /**
     * One tiled image per distinct platform run length, built in loadLevel and shared by every run
     * of that length.
     */
    public Image[] platformImages;
    public SpriteFrames whiplashSprite;
    public SpriteFrames scoreLivesSprite;
    public SpriteFrames scoreTimeSprite;
    public SpriteFrames powerUpSprite;
    public SpriteFrames numbersSprite;
    public ActorController player;
    public ActorController[] enemies;
    /**
     * Diamonds placed from map letters 'a' to 't'. Letter order is their kind, and
     * activateNextDiamond arms the lowest uncollected kind.
     */
    public PowerUp[] diamonds;
    /**
     * Fixed pool of eight drop slots filled by onCollide; a slot whose state is 0 is free.
     */
    public PowerUp[] pickups;
    /**
     * Kiku's pixel x and platform-top y; paint raises the sprite by its height so its feet sit on
     * that line.
     */
    public int[] kikuPos;
    public int kikuAnimFrame;
    public boolean playerAtKiku;
    /**
     * 0 draws the trapped sprite, 1 the freed animation and 2 the dance; updateKiku advances it
     * and paint picks the sprite from it.
     */
    public int kikuState;
    public boolean levelComplete;
    public boolean whiplashActive;
    public int[] whiplashPos;
    public int whiplashFrame;
    /**
     * Three values copied from map cells 756 to 758; a digit tile '0', '1' or '2' creates an enemy
     * whose type argument is 128 plus the matching value.
     */
    public int[] spawnerFrames;
    
    /**
     * Resets the level index and power flags, sets the drawable area, and loads level 0, or a
     * random level with no player for a demo. In play the area is 15 pixels shorter than the
     * screen, which leaves the strip paint uses for the score bar.
     */
    public void startGame(final boolean isDemo) {
        this.currentLevel = 0;
        OilrigLevel.bootsActive = false;
        OilrigLevel.powerWhipActive = false;
        this.isDemo = isDemo;
        if (isDemo) {
            SpriteFrames.screenWidth = HugoBDF3.screenWidth;
            SpriteFrames.screenHeight = HugoBDF3.screenHeight;
            this.demoTargetIndex = 0;
            this.demoTimer = 100;
            // Math.abs of nextInt modulo 25 gives 0 to 24, so the demo always picks an index below
            // levelCount.
            this.loadLevel(Math.abs(HugoBDF3.random.nextInt() % OilrigLevel.levelCount));
        }
        else {
            SpriteFrames.screenWidth = HugoBDF3.screenWidth;
            SpriteFrames.screenHeight = HugoBDF3.screenHeight - 15;
            this.loadLevel(this.currentLevel);
        }
        GameScreen.resumeFlag = true;
    }
    
    public void release() {
        this.unload();
    }
    
    /**
     * Decodes the level, rebuilds the per-level tables and sprites, then arms the first diamond.
     * It returns false without changing anything when level is not below levelCount, and update
     * treats that as the end of the game. The header counts from loadLevelData size the arrays
     * before the scan recounts lights, enemies, diamonds and spawn points into them, so the map
     * must hold no more of those tiles than the header states.
     */
    private boolean loadLevel(final int level) {
        this.restartRequested = false;
        if (level < OilrigLevel.levelCount) {
            GameScreen.busy = true;
            this.loadLevelData(level);
            GameScreen.busy = true;
            this.secondTicks = 0;
            this.playerAtKiku = false;
            this.levelComplete = false;
            this.kikuAnimFrame = 0;
            this.kikuState = 0;
            this.canDropWhip = true;
            this.canDropBoots = true;
            this.canDropLife = true;
            if (this.isDemo) {
                this.playerCentered = false;
            }
            else {
                this.playerCentered = true;
            }
            this.whiplashActive = false;
            this.roundTimer = 50;
            // Spins until GameScreen.painting is false, so the camera and tables are not reset
            // while a frame is being drawn.
            while (GameScreen.painting) {}
            this.cameraPos[0] = 0;
            this.cameraPos[1] = 0;
            this.cameraPixel[0] = 0;
            this.cameraPixel[1] = 0;
            this.cameraVelocity[0] = 0;
            this.cameraVelocity[1] = 0;
            // After the 756 map cells, the decoded data continues with three enemy type values
            // and, in cell 760, the time limit.
            for (int i = 0; i < 3; ++i) {
                this.spawnerFrames[i] = this.tileMap[756 + i];
            }
            this.timeLimitMs = this.tileMap[760];
            this.timeRemainingMs = this.timeLimitMs * 1000L;
            this.firstFrame = true;
            this.timerRunning = true;
            // Sized from the header counts just decoded. ladderCount and imageCount keep their
            // header values, while the four counters zeroed below are rebuilt by the scan as write
            // indexes.
            this.ladderPositions = new int[this.ladderCount];
            this.platformPositions = new int[this.imageCount];
            this.lightPositions = new int[this.lightCount];
            this.diamonds = new PowerUp[this.diamondCount];
            this.spawnPoints = new int[this.spawnPointCount];
            this.spawnTimers = new int[this.spawnPointCount];
            this.spawnedEnemies = new ActorController[this.spawnPointCount];
            for (int j = 0; j < this.spawnedEnemies.length; ++j) {
                this.spawnedEnemies[j] = null;
            }
            this.enemies = new ActorController[this.enemySlots];
            this.lightCount = 0;
            this.enemySlots = 0;
            this.diamondCount = 0;
            this.spawnPointCount = 0;
            // Positions are packed as (y << 12 | x), with an optional type index from bit 24 up
            for (int k = 0; k < 21; ++k) {
                for (int l = 0; l < 36; ++l) {
                    // Rows 2, 5, ..., 20 are platform rows, handled by the platform pass below;
                    // objects sit on rows 0 and 1 of each floor.
                    if (k % 3 != 2) {
                        final char tileChar = this.tileChar(l, k);
                        if (tileChar == 'A' || tileChar == 'B') {
                            if (tileChar == 'A') {
                                // 'A' gives type 0, drawn at the floor top 2 pixels into its tile;
                                // 'B' gives type 1, 5 pixels higher and 17 pixels in. For example,
                                // 'A' at column 4, row 7 gives y = 2*30 = 60 and x = 26.
                                this.lightPositions[this.lightCount] = ((k / 3 * 30 + 6 - 6 << 12 | l * 6 + 2) | tileChar - 65 << 24);
                            }
                            else {
                                this.lightPositions[this.lightCount] = ((k / 3 * 30 + 6 - 6 - 5 << 12 | l * 6 + 4 + 13) | tileChar - 65 << 24);
                            }
                            ++this.lightCount;
                        }
                        if (tileChar == 'S') {
                            this.spawnPoints[this.spawnPointCount] = (k / 3 * 30 + 6 - 6 << 12 | l * 6);
                            ++this.spawnPointCount;
                        }
                        if (tileChar == '0' || tileChar == '1' || tileChar == '2') {
                            // '0' to '2' become 0 to 2 and select a spawnerFrames value; y comes
                            // from findPlatformY, the first platform at or below the tile.
                            final int enemyType = tileChar - 48;
                            if (this.enemySlots < this.enemies.length) {
                                this.enemies[this.enemySlots] = ActorController.create(128 + this.spawnerFrames[enemyType], l * 6, this.findPlatformY(l, k));
                                ++this.enemySlots;
                            }
                        }
                        // 'a' to 't' become kinds 0 to 19, and the diamond is placed one tile to
                        // the right of its map cell.
                        if (tileChar >= 'a' && tileChar <= 't') {
                            this.diamonds[this.diamondCount] = PowerUp.create(5, 1, tileChar - 'a', (l + 1) * 6, this.findPlatformY(l, k));
                            ++this.diamondCount;
                        }
                        // The demo never creates a player here, so in demo mode the camera follows
                        // enemies instead.
                        if (tileChar == 'P' && !this.isDemo) {
                            this.playerStartPos[0] = l * 6;
                            this.playerStartPos[1] = this.findPlatformY(l, k);
                            this.player = ActorController.create(1, this.playerStartPos[0], this.playerStartPos[1]);
                        }
                        if (tileChar == 'K') {
                            this.kikuPos[0] = l * 6;
                            this.kikuPos[1] = this.findPlatformY(l, k);
                        }
                    }
                }
            }
            this.platformSprite = SpriteLoader.getSprite("OilrigPlatform.kspr");
            this.ladderSprite = SpriteLoader.getSprite("OilrigLadder.kspr");
            this.ladderHalfSprite = SpriteLoader.getSprite("OilrigLadderHalf.kspr");
            this.lightSprites[0] = this.lightSprites[1] = SpriteLoader.getSprite("OilrigLight.kspr");
            this.backgroundSprite = SpriteLoader.getSprite("OilrigBG.kspr");
            this.spawnerBlinkSprite = SpriteLoader.getSprite("OilrigSpawnerBlink.kspr");
            this.spawnerOpenSprite = SpriteLoader.getSprite("OilrigSpawnerOpen.kspr");
            this.trappedKikuSprite = SpriteLoader.getSprite("KikuTrapped.kspr");
            this.freeKikuSprite = SpriteLoader.getSprite("KikuFree.kspr");
            this.danceKikuSprite = SpriteLoader.getSprite("KikuDance.kspr");
            this.whiplashSprite = SpriteLoader.getSprite("HugoWhiplash.kspr");
            this.scoreLivesSprite = SpriteLoader.getSprite("scoreLives.kspr");
            this.scoreTimeSprite = SpriteLoader.getSprite("scoreTime.kspr");
            this.powerUpSprite = SpriteLoader.getSprite("PowerUpBlackDiamond.kspr");
            this.numbersSprite = SpriteLoader.getSprite("numbers.kspr");
            if (this.player != null) {
                this.player.loadSprites();
            }
            for (int i = 0; i < this.enemySlots; ++i) {
                if (this.enemies[i] != null) {
                    this.enemies[i].loadSprites();
                }
            }
            // One pre-rendered image per distinct platform length
            final int[] runLengths = new int[this.imageCount];
            // runLengths[m] is the length drawn by platformImages[m]; both fill in step as
            // imageCount grows from zero.
            this.platformImages = new Image[this.imageCapacity];
            int platformIndex = 0;
            int ladderIndex = 0;
            this.imageCount = 0;
            // Seven floors, each scanned along its platform row floor*3+2, whose top lies at
            // floor*30+24 pixels.
            for (int floor = 0; floor < 7; ++floor) {
                for (int col = 0; col < 36; ++col) {
                    final int row = floor * 3 + 2;
                    final char tile = this.tileChar(col, row);
                    final char next = (col < 35) ? this.tileChar(col + 1, row) : ' ';
                    final char prev = (col > 0) ? this.tileChar(col - 1, row) : ' ';
                    if (tile == 'H') {
                        // The tile two rows down is the middle row of the next floor. A ladder
                        // that continues there is drawn full height; otherwise it is flagged as
                        // half.
                        final char below = this.tileChar(col, floor * 3 + 4);
                        if (below == 'H') {
                            this.ladderPositions[ladderIndex] = (floor * 30 + 24 << 12 | col * 6);
                        }
                        else {
                            this.ladderPositions[ladderIndex] = (floor * 30 + 24 << 12 | col * 6 | 0x1000000);
                        }
                        ++ladderIndex;
                    }
                    // Marks the left end of a run: a platform or ladder tile with a blank before
                    // it and a non-blank after it. A lone tile with blanks on both sides therefore
                    // forms no run.
                    if ((tile == '=' || tile == 'H') && prev == ' ' && next != ' ') {
                        int runLength = 0;
                        for (int c = col; c < 36 && (this.tileChar(c, row) == '=' || this.tileChar(c, row) == 'H'); ++c) {
                            ++runLength;
                        }
                        // A run reuses the image of any earlier run of the same length. For
                        // example, runs of 5, 8 and 5 tiles build two images and store the indexes
                        // 0, 1 and 0.
                        int isNewLength = 1;
                        for (int m = 0; m < this.imageCount; ++m) {
                            if (runLengths[m] == runLength) {
                                isNewLength = 0;
                            }
                        }
                        if (isNewLength != 0) {
                            runLengths[this.imageCount] = runLength;
                            this.platformImages[this.imageCount] = this.platformSprite.createTiledImage(runLength);
                            this.platformPositions[platformIndex++] = (floor * 30 + 24 << 12 | col * 6 | this.imageCount << 24);
                            ++this.imageCount;
                        }
                        else {
                            for (int m = 0; m < this.imageCount; ++m) {
                                if (runLengths[m] == runLength) {
                                    this.platformPositions[platformIndex++] = (floor * 30 + 24 << 12 | col * 6 | m << 24);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            for (int i = 0; i < this.pickups.length; ++i) {
                this.pickups[i] = new PowerUp();
            }
            // Arms the lowest diamond kind as the current target before play starts.
            this.activateNextDiamond();
            if (!this.isDemo) {
                HugoBDF3.getMidiPlayer().playMidi(false, MidiPlayer.TRACK_GET_READY);
            }
            // busy goes false and isReady true only after the tables and sprites are in place.
            GameScreen.busy = false;
            this.isReady = true;
            return true;
        }
        return false;
    }
    
    /**
     * Restarts the current level after a lost life without reloading the map. Enemies and player
     * are reset, drops are cleared, the clock is refilled and the power flags are cleared. Every
     * diamond's state is set back to 1, so collected ones return, and the lowest kind is then
     * armed.
     */
    private void resetLevel() {
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; ++i) {
                this.enemies[i].resetState();
            }
        }
        if (this.pickups != null) {
            for (int j = 0; j < this.pickups.length; ++j) {
                this.pickups[j].state = 0;
            }
        }
        this.roundTimer = 50;
        this.timeRemainingMs = this.timeLimitMs * 1000L;
        this.firstFrame = true;
        this.timerRunning = true;
        OilrigLevel.bootsActive = false;
        OilrigLevel.powerWhipActive = false;
        this.canDropWhip = true;
        this.canDropBoots = true;
        if (this.diamonds != null) {
            for (int k = 0; k < this.diamonds.length; ++k) {
                this.diamonds[k].state = 1;
            }
            this.activateNextDiamond();
        }
        if (this.player != null) {
            HugoBDF3.getMidiPlayer().playMidi(false, MidiPlayer.TRACK_GET_READY);
            this.player.resetState();
        }
    }
    
    /**
     * Tears down the level before the next loadLevel. isReady goes false first so paint returns
     * early. After waiting out any paint in progress, it stops the music and drops the sprites,
     * actors, drops and position tables, with System.gc and a 60 ms sleep both before and after.
     */
    public void unload() {
        this.isReady = false;
        GameScreen.busy = true;
        while (GameScreen.painting) {}
        HugoBDF3.getMidiPlayer().stopMidi();
        System.gc();
        try {
            Thread.sleep(60L);
        }
        catch (Exception e) {}
        this.backgroundSprite = null;
        this.freeKikuSprite = null;
        this.danceKikuSprite = null;
        this.spawnerBlinkSprite = null;
        this.spawnerOpenSprite = null;
        this.trappedKikuSprite = null;
        this.platformSprite = null;
        this.whiplashSprite = null;
        this.scoreTimeSprite = null;
        this.scoreLivesSprite = null;
        this.powerUpSprite = null;
        if (this.diamonds != null) {
            for (int i = 0; i < this.diamonds.length; ++i) {
                if (this.diamonds[i] != null) {
                    this.diamonds[i].release();
                    this.diamonds[i] = null;
                }
            }
        }
        this.diamonds = null;
        // The pickups array itself is kept, with null slots, and loadLevel fills it with fresh
        // PowerUp objects.
        for (int j = 0; j < this.pickups.length; ++j) {
            if (this.pickups[j] != null) {
                this.pickups[j].release();
                this.pickups[j] = null;
            }
        }
        if (this.platformImages != null) {
            for (int k = 0; k < this.platformImages.length; ++k) {
                if (this.platformImages[k] != null) {
                    this.platformImages[k] = null;
                }
            }
        }
        this.platformImages = null;
        if (this.player != null) {
            this.player.unloadSprites();
            this.player = null;
        }
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i] != null) {
                    this.enemies[i].unloadSprites();
                    this.enemies[i] = null;
                }
            }
        }
        this.enemies = null;
        this.spawnTimers = null;
        this.spawnPoints = null;
        this.spawnedEnemies = null;
        this.diamonds = null;
        this.lightPositions = null;
        this.ladderPositions = null;
        this.platformPositions = null;
        System.gc();
        try {
            Thread.sleep(60L);
        }
        catch (Exception e) {}
    }
    
    /**
     * Runs one game tick and returns the next screen state: STATE_TITLE when the game is finished
     * or the last life is gone, otherwise STATE_GAME. fireHeld is stored in the field of the same
     * name and also gates the pause key and the pending restart. The level-end and restart
     * branches return before the camera, the death check and the HUD digits are updated.
     */
    public int update(final boolean fireHeld) {
        this.fireHeld = fireHeld;
        if (fireHeld) {
            if (HugoBDF3.isKeyPressed(HugoBDF3.KEY_INDEX_SOFT_RIGHT)) {
                GameScreen.setPaused(true);
            }
            if (this.restartRequested) {
                this.restartRequested = false;
                this.unload();
                // Indexes from 60 wrap to 0. An index that loadLevel rejects sets gameComplete and
                // returns to the title screen.
                if (++this.currentLevel >= 60) {
                    this.currentLevel = 0;
                }
                if (!this.loadLevel(this.currentLevel)) {
                    GameScreen.gameComplete = true;
                    return GameScreen.STATE_TITLE;
                }
                return GameScreen.STATE_GAME;
            }
        }
        if (!this.playerCentered) {
            if (!this.isDemo && !GameScreen.inMenu) {
                // Once no diamond remains, the level counts as cleared only when no enemy is
                // active, no spawn point holds an enemy and every drop slot is empty. Kiku is then
                // freed and the countdown is stopped, so updateTimer can turn the remaining time
                // into points.
                if (!this.hasDiamondsLeft()) {
                    boolean allCleared = true;
                    for (int i = 0; i < this.enemies.length; ++i) {
                        if (this.enemies[i].active) {
                            allCleared = false;
                        }
                    }
                    for (int i = 0; i < this.spawnedEnemies.length; ++i) {
                        if (this.spawnedEnemies[i] != null) {
                            allCleared = false;
                        }
                    }
                    for (int i = 0; i < this.pickups.length; ++i) {
                        if (this.pickups[i].state != 0) {
                            allCleared = false;
                        }
                    }
                    if (allCleared) {
                        if (!this.playerAtKiku) {
                            this.playerAtKiku = true;
                            this.timerRunning = false;
                            this.kikuState = 1;
                        }
                        // updateKiku raises levelComplete once the dance has played; the next
                        // level then loads, and past the last level the game ends.
                        if (this.levelComplete) {
                            this.unload();
                            if (!this.loadLevel(++this.currentLevel)) {
                                GameScreen.gameComplete = true;
                                return GameScreen.STATE_TITLE;
                            }
                            return GameScreen.STATE_GAME;
                        }
                    }
                }
                // While Kiku is being freed, the player's update is no longer called.
                if (this.playerAtKiku) {
                    this.updateKiku();
                }
                else if (this.player != null) {
                    this.player.update(this, null);
                }
            }
            if (!GameScreen.inMenu) {
                if (this.enemies != null) {
                    for (int i = 0; i < this.enemies.length; ++i) {
                        this.enemies[i].update(this, this.player);
                    }
                }
                if (this.diamonds != null) {
                    for (int i = 0; i < this.diamonds.length; ++i) {
                        this.diamonds[i].update(this, this.player);
                    }
                }
                if (this.pickups != null) {
                    for (int i = 0; i < this.pickups.length; ++i) {
                        if (this.pickups[i] != null) {
                            this.pickups[i].update(this, this.player);
                        }
                    }
                }
                // Kick resolution and spawning run after every actor has updated in this tick.
                this.kickNearestEnemy();
                this.updateSpawnPoints();
                // Halving the clock gives two-millisecond units; frameDelta is the number of these
                // elapsed since the last timed update.
                final long now = System.currentTimeMillis() >> 1;
                if (this.firstFrame) {
                    this.lastTickTime = now;
                    this.firstFrame = false;
                }
                this.frameDelta = now - this.lastTickTime;
                this.lastTickTime = now;
                if (this.timeRemainingMs > 0L && this.timerRunning && !this.isDemo) {
                    this.timeRemainingMs -= this.frameDelta;
                    // When time runs out, every diamond's state is zeroed and every enemy is
                    // enraged, and sound 9 plays. With no diamonds left, the clear check above can
                    // end the level once the enemies are dealt with.
                    if (this.timeRemainingMs <= 0L) {
                        HugoBDF3.getMidiPlayer().playSfx(9);
                        if (this.diamonds != null) {
                            for (int i = 0; i < this.diamonds.length; ++i) {
                                this.diamonds[i].state = 0;
                            }
                        }
                        if (this.enemies != null) {
                            for (int i = 0; i < this.enemies.length; ++i) {
                                this.enemies[i].enraged = true;
                            }
                        }
                        this.timeRemainingMs = 0L;
                    }
                }
            }
            else {
                // In the menu the clock is resynced on each tick, so time spent there is not
                // charged when play resumes.
                this.lastTickTime = System.currentTimeMillis() >> 1;
                this.frameDelta = 0L;
                // Key sequences entered while in the menu act as cheats
                if (HugoBDF3.matchesKeyHistory(this.cheatLives)) {
                    if (GameScreen.lives < 99) {
                        GameScreen.lives++;
                    }
                    HugoBDF3.clearKeyHistory();
                }
                if (HugoBDF3.matchesKeyHistory(this.cheatTime)) {
                    this.timeRemainingMs = 99000L;
                    HugoBDF3.clearKeyHistory();
                }
                if (HugoBDF3.matchesKeyHistory(this.cheatSkipLevel)) {
                    this.restartRequested = true;
                    HugoBDF3.clearKeyHistory();
                    GameScreen.setPaused(false);
                }
                if (HugoBDF3.matchesKeyHistory(this.cheatScore)) {
                    GameScreen.score += 1000;
                    HugoBDF3.clearKeyHistory();
                }
            }
        }
        --this.idleTimer;
        if (this.idleTimer < 0) {
            this.idleCounter = 0;
            this.idleTimer = 10 + (HugoBDF3.random.nextInt() & 0x3F);
        }
        if (!GameScreen.inMenu) {
            this.updateCamera();
            if (this.playerCentered && this.isCameraNear()) {
                this.playerCentered = false;
            }
        }
        // After the player dies, roundTimer counts down 50 more ticks before a life is taken.
        // Dropping below zero lives returns to the title; otherwise resetLevel restarts the level.
        if (!this.isDemo && !GameScreen.inMenu && this.player.getMode() == ActorController.MODE_DEAD) {
            --this.roundTimer;
            if (this.roundTimer < 0) {
                --GameScreen.lives;
                if (GameScreen.lives < 0) {
                    return GameScreen.STATE_TITLE;
                }
                this.resetLevel();
            }
        }
        // Digits for the score bar. For example, score 4321 gives 0, 4, 3, 2, 1; time 37000 gives
        // 3 and 7; bonus 12 gives 1 and 2.
        this.scoreDigits[0] = (byte)(GameScreen.score / 10000 % 10);
        this.scoreDigits[1] = (byte)(GameScreen.score / 1000 % 10);
        this.scoreDigits[2] = (byte)(GameScreen.score / 100 % 10);
        this.scoreDigits[3] = (byte)(GameScreen.score / 10 % 10);
        this.scoreDigits[4] = (byte)(GameScreen.score % 10);
        this.timeDigits[0] = (byte)(this.timeRemainingMs / 10000L % 10L);
        this.timeDigits[1] = (byte)(this.timeRemainingMs / 1000L % 10L);
        this.bonusDigits[0] = (byte)(GameScreen.bonus / 10 % 10);
        this.bonusDigits[1] = (byte)(GameScreen.bonus % 10);
        return GameScreen.STATE_GAME;
    }
    
    /**
     * Draws the scene back to front, shifting positions by the camera's whole-pixel offset, then
     * in play mode draws the score bar below the play area. It returns at once when there is no
     * Graphics or the level is not ready, but frameCounter still advances.
     */
    public void paint(final Graphics graphics) {
        ++this.frameCounter;
        if (graphics == null || !this.isReady) {
            return;
        }
        graphics.setClip(0, 0, SpriteFrames.screenWidth, SpriteFrames.screenHeight);
        final int scrollX = this.cameraPos[0] >> 8;
        final int scrollY = this.cameraPos[1] >> 8;
        // Background tiles wrap by the scroll modulo their size, and two extra rows and columns
        // cover partly visible tiles. In the demo the background does not scroll vertically.
        final int bgOffsetX = scrollX % this.backgroundSprite.width;
        int bgOffsetY;
        if (this.isDemo) {
            bgOffsetY = 0;
        }
        else {
            bgOffsetY = scrollY % this.backgroundSprite.height;
        }
        for (int columns = SpriteFrames.screenWidth / this.backgroundSprite.width + 2, rows = SpriteFrames.screenHeight / this.backgroundSprite.height + 2, i = 0; i < rows; ++i) {
            final int y = i * this.backgroundSprite.height - bgOffsetY;
            for (int j = 0; j < columns; ++j) {
                final int x = j * this.backgroundSprite.width - bgOffsetX;
                this.backgroundSprite.setPosition(x, y);
                this.backgroundSprite.paintIfOnScreen(graphics);
            }
        }
        if (this.lightPositions != null) {
            for (int k = 0; k < this.lightPositions.length; ++k) {
                // Bit 24 of the packed value selects the light sprite; loadLevel puts the same
                // sprite in both entries.
                final int lightType = this.lightPositions[k] >> 24 & 0x1;
                if (this.lightSprites[lightType].frameCount <= 1) {
                    final int x = (this.lightPositions[k] & 0xFFF) - scrollX;
                    final int y = (this.lightPositions[k] >> 12 & 0xFFF) - scrollY;
                    this.lightSprites[lightType].setPosition(x, y);
                    this.lightSprites[lightType].setFrame(0);
                    this.lightSprites[lightType].paintIfOnScreen(graphics);
                }
            }
        }
        if (this.platformPositions != null) {
            for (int l = 0; l < this.platformPositions.length; ++l) {
                final int x = (this.platformPositions[l] & 0xFFF) - scrollX;
                final int y = (this.platformPositions[l] >> 12 & 0xFFF) - scrollY;
                final int imageIndex = this.platformPositions[l] >> 24 & 0xFF;
                if (this.platformImages[imageIndex] != null) {
                    graphics.drawImage(this.platformImages[imageIndex], x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (this.spawnPoints != null) {
            for (int i = 0; i < this.spawnPoints.length; ++i) {
                final int x = (this.spawnPoints[i] & 0xFFF) - scrollX;
                final int y = (this.spawnPoints[i] >> 12 & 0xFFF) - scrollY;
                // Below 256 the spawner blinks, cycling its frames with the timer. From 256 the
                // low byte is the open frame, capped at the last one, so while counting back from
                // 512 the door plays backwards.
                if (this.spawnTimers[i] < 256) {
                    this.spawnerBlinkSprite.setFrame((this.spawnTimers[i] & 0xFF) % this.spawnerBlinkSprite.frameCount);
                    this.spawnerBlinkSprite.setPosition(x, y);
                    this.spawnerBlinkSprite.paintIfOnScreen(graphics);
                }
                else {
                    int frame;
                    if ((frame = (this.spawnTimers[i] & 0xFF)) >= this.spawnerOpenSprite.frameCount) {
                        frame = this.spawnerOpenSprite.frameCount - 1;
                    }
                    this.spawnerOpenSprite.setFrame(frame);
                    this.spawnerOpenSprite.setPosition(x, y);
                    this.spawnerOpenSprite.paintIfOnScreen(graphics);
                }
            }
        }
        if (this.trappedKikuSprite != null && this.freeKikuSprite != null && this.danceKikuSprite != null) {
            final int kikuX = this.kikuPos[0] - scrollX;
            final int kikuY = this.kikuPos[1] - scrollY;
            switch (this.kikuState) {
                case 0: {
                    // Trapped frame 1 shows on counts 29 to 31 of every 32 paint calls, a short
                    // blink.
                    if ((this.frameCounter & 0x1F) > 28) {
                        this.trappedKikuSprite.setFrame(1);
                    }
                    else {
                        this.trappedKikuSprite.setFrame(0);
                    }
                    this.trappedKikuSprite.setPosition(kikuX, kikuY - this.trappedKikuSprite.height);
                    this.trappedKikuSprite.paintIfOnScreen(graphics);
                    break;
                }
                case 1: {
                    this.freeKikuSprite.setFrame((this.kikuAnimFrame >> 1) % this.freeKikuSprite.frameCount);
                    this.freeKikuSprite.setPosition(kikuX, kikuY - this.freeKikuSprite.height);
                    this.freeKikuSprite.paintIfOnScreen(graphics);
                    break;
                }
                case 2: {
                    this.danceKikuSprite.setFrame((this.kikuAnimFrame >> 1) % this.danceKikuSprite.frameCount);
                    this.danceKikuSprite.setPosition(kikuX, kikuY - this.danceKikuSprite.height);
                    this.danceKikuSprite.paintIfOnScreen(graphics);
                    break;
                }
            }
        }
        // Ladders are drawn after platforms and Kiku, so they appear on top of the platform rows
        // they cross.
        if (this.ladderPositions != null) {
            for (int i = 0; i < this.ladderPositions.length; ++i) {
                final int x = (this.ladderPositions[i] & 0xFFF) - scrollX;
                final int y = (this.ladderPositions[i] >> 12 & 0xFFF) - scrollY;
                if ((this.ladderPositions[i] & 0xFF000000) == 0x0) {
                    this.ladderSprite.setPosition(x, y);
                    this.ladderSprite.paintIfOnScreen(graphics);
                }
                else {
                    this.ladderHalfSprite.setPosition(x, y);
                    this.ladderHalfSprite.paintIfOnScreen(graphics);
                }
            }
        }
        if (this.diamonds != null) {
            for (int i = 0; i < this.diamonds.length; ++i) {
                if (this.diamonds[i] != null) {
                    this.diamonds[i].render(graphics, this);
                }
            }
        }
        if (this.pickups != null) {
            for (int i = 0; i < this.pickups.length; ++i) {
                if (this.pickups[i] != null) {
                    this.pickups[i].render(graphics, this);
                }
            }
        }
        if (this.enemies != null) {
            for (int i = 0; i < this.enemies.length; ++i) {
                this.enemies[i].draw(graphics, this);
            }
        }
        if (this.player != null) {
            this.player.draw(graphics, this);
        }
        // The whiplash advances one frame per paint, not per update, and whiplashActive clears
        // after its last frame is painted.
        if (this.whiplashActive) {
            this.whiplashSprite.setPosition(this.whiplashPos[0] - scrollX, this.whiplashPos[1] - scrollY);
            this.whiplashSprite.setFrame(this.whiplashFrame++);
            if (this.whiplashFrame >= this.whiplashSprite.frameCount) {
                this.whiplashActive = false;
            }
            this.whiplashSprite.paintIfOnScreen(graphics);
        }
        if (!this.isDemo) {
            graphics.setFont(HugoBDF3.getFont(4));
            graphics.setClip(0, 0, HugoBDF3.screenWidth, HugoBDF3.screenHeight);
            graphics.setColor(3158064);
            // The bar height is whatever startGame took off the play area, 15 pixels in play.
            // Digits start 4 pixels below its top, the score digits at x 5, 11, 17, 23 and 29, and
            // lives show as one digit capped at 9.
            final int hudHeight = HugoBDF3.screenHeight - SpriteFrames.screenHeight;
            graphics.fillRect(0, HugoBDF3.screenHeight - hudHeight, HugoBDF3.screenWidth, hudHeight);
            this.powerUpSprite.setPosition(97, HugoBDF3.screenHeight - hudHeight + (hudHeight - this.scoreLivesSprite.height >> 1));
            this.powerUpSprite.paint(graphics);
            this.scoreLivesSprite.setPosition(40, HugoBDF3.screenHeight - hudHeight + (hudHeight - this.scoreLivesSprite.height >> 1));
            this.scoreLivesSprite.paint(graphics);
            this.scoreTimeSprite.setPosition(68, HugoBDF3.screenHeight - hudHeight + (hudHeight - this.scoreTimeSprite.height >> 1));
            this.scoreTimeSprite.paint(graphics);
            int digitX = 5;
            final int digitY = HugoBDF3.screenHeight - hudHeight + 4;
            for (int i = 0; i < this.scoreDigits.length; ++i) {
                this.numbersSprite.setPosition(digitX, digitY);
                this.numbersSprite.setFrame(this.scoreDigits[i]);
                this.numbersSprite.paint(graphics);
                digitX += 6;
            }
            this.numbersSprite.setPosition(79, digitY);
            this.numbersSprite.setFrame(this.timeDigits[0]);
            this.numbersSprite.paint(graphics);
            this.numbersSprite.setPosition(85, digitY);
            this.numbersSprite.setFrame(this.timeDigits[1]);
            this.numbersSprite.paint(graphics);
            this.numbersSprite.setPosition(111, digitY);
            this.numbersSprite.setFrame(this.bonusDigits[0]);
            this.numbersSprite.paint(graphics);
            this.numbersSprite.setPosition(117, digitY);
            this.numbersSprite.setFrame(this.bonusDigits[1]);
            this.numbersSprite.paint(graphics);
            this.numbersSprite.setPosition(50, digitY);
            this.numbersSprite.setFrame(Math.min(GameScreen.lives, 9));
            this.numbersSprite.paint(graphics);
        }
    }
    
    /**
     * Moves the camera toward a target with a damped spring. The target is the player's facing
     * point, or Kiku once she is being freed, or in the demo an enemy that changes every 100
     * ticks. The result stays inside the 216 by 210 pixel map and is copied into cameraPixel.
     */
    public void updateCamera() {
        if (this.player != null) {
            if (this.playerAtKiku) {
                this.targetPos[0] = this.kikuPos[0] << 8;
                this.targetPos[1] = this.kikuPos[1] << 8;
            }
            else {
                this.player.getFacingPosition(this.targetPos);
            }
            // Subtracting half the view in 8.8 (width << 7 is width*256/2) turns the point to
            // follow into a top-left camera target.
            this.targetPos[0] -= HugoBDF3.viewWidth << 7;
            this.targetPos[1] -= HugoBDF3.viewHeight << 7;
            this.cameraDirty = true;
        }
        // The demo steps to the next non-null enemy, wrapping to 0, and aims 50 pixels (12800 in
        // 8.8) above it.
        if (this.isDemo) {
            --this.demoTimer;
            if (this.demoTimer < 0) {
                this.demoTimer = 100;
                do {
                    ++this.demoTargetIndex;
                    if (this.demoTargetIndex >= this.enemies.length) {
                        this.demoTargetIndex = 0;
                    }
                } while (this.enemies[this.demoTargetIndex] == null);
            }
            this.enemies[this.demoTargetIndex].copyPosition(this.targetPos);
            this.targetPos[0] -= HugoBDF3.viewWidth << 7;
            this.targetPos[1] -= HugoBDF3.viewHeight << 7;
            this.targetPos[1] -= 12800;
            this.cameraDirty = true;
        }
        if (this.cameraDirty) {
            // Spring the camera towards the target with damping, in 8.8 fixed point
            int dx = (this.targetPos[0] - this.cameraPos[0]) * 32 >> 8;
            int dy = (this.targetPos[1] - this.cameraPos[1]) * 32 >> 8;
            // Acceleration is one eighth of the distance, clamped to 512 (2 pixels). For example,
            // 40 pixels away gives 10240*32>>8 = 1280, which is clamped to 512.
            if (dx < -512) {
                dx = -512;
            }
            if (dx > 512) {
                dx = 512;
            }
            if (dy < -512) {
                dy = -512;
            }
            if (dy > 512) {
                dy = 512;
            }
            this.cameraVelocity[0] += dx;
            this.cameraVelocity[1] += dy;
            // Velocity then loses 96/256 of itself each tick and is capped at 1104 (about 4.3
            // pixels). Starting from rest, the example above gives 512 - 192 = 320.
            this.cameraVelocity[0] -= this.cameraVelocity[0] * 96 >> 8;
            this.cameraVelocity[1] -= this.cameraVelocity[1] * 96 >> 8;
            if (this.cameraVelocity[0] < -1104) {
                this.cameraVelocity[0] = -1104;
            }
            if (this.cameraVelocity[0] > 1104) {
                this.cameraVelocity[0] = 1104;
            }
            if (this.cameraVelocity[1] < -1104) {
                this.cameraVelocity[1] = -1104;
            }
            if (this.cameraVelocity[1] > 1104) {
                this.cameraVelocity[1] = 1104;
            }
            this.cameraPos[0] += this.cameraVelocity[0];
            this.cameraPos[1] += this.cameraVelocity[1];
            if (this.cameraPos[0] < 0) {
                this.cameraPos[0] = 0;
                this.cameraVelocity[0] = 0;
            }
            // 36 tiles of 6 pixels make 216 and 7 floors of 30 make 210. The camera stops one
            // screen short of the far edge and loses its velocity on that axis.
            if (this.cameraPos[0] >> 8 > 216 - SpriteFrames.screenWidth) {
                this.cameraPos[0] = 216 - SpriteFrames.screenWidth << 8;
                this.cameraVelocity[0] = 0;
            }
            if (this.cameraPos[1] < 0) {
                this.cameraPos[1] = 0;
                this.cameraVelocity[1] = 0;
            }
            if (this.cameraPos[1] >> 8 > 210 - SpriteFrames.screenHeight) {
                this.cameraPos[1] = 210 - SpriteFrames.screenHeight << 8;
                this.cameraVelocity[1] = 0;
            }
        }
        this.cameraPixel[0] = this.cameraPos[0] >> 8;
        this.cameraPixel[1] = this.cameraPos[1] >> 8;
    }
    
    /**
     * Resolves at most one whip per tick. Among enemies flagged whipped and not yet kicked, the
     * one nearest the player in x is stunned, or kicked if already stunned, and pushed away from
     * the player at 512 (2 pixels per tick in 8.8). It then starts the whiplash effect on that
     * enemy, sets the player's whipUsed and plays sound 6; enemies 1000 or more pixels away are
     * ignored.
     */
    private void kickNearestEnemy() {
        int nearestDistance = 1000;
        int nearestIndex = -1;
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i].whipped && this.enemies[i].getMode() != ActorController.MODE_KICKED) {
                final int distance = Math.abs(this.player.getPosition()[0] - this.enemies[i].getPosition()[0] >> 8);
                if (distance < nearestDistance) {
                    nearestIndex = i;
                    nearestDistance = distance;
                }
            }
        }
        if (nearestIndex == -1) {
            return;
        }
        if (this.enemies[nearestIndex].getMode() == ActorController.MODE_KICKED) {
            return;
        }
        if (this.enemies[nearestIndex].getMode() == ActorController.MODE_STUNNED) {
            this.enemies[nearestIndex].setMode(ActorController.MODE_KICKED);
        }
        else {
            this.enemies[nearestIndex].setMode(ActorController.MODE_STUNNED);
        }
        // A player to the left of the enemy sends it right with positive velocity; otherwise it
        // goes left.
        if (this.player.getPosition()[0] - this.enemies[nearestIndex].getPosition()[0] < 0) {
            this.enemies[nearestIndex].setVelocityX(512);
        }
        else {
            this.enemies[nearestIndex].setVelocityX(-512);
        }
        this.startWhiplash(this.enemies[nearestIndex].getPosition());
        this.player.whipUsed = true;
        HugoBDF3.getMidiPlayer().playSfx(6);
    }
    
    /**
     * While diamonds remain, binds each inactive enemy that is not already spawning to the free
     * spawn point nearest the player, by squared pixel distance, and places it at that spawner's
     * centre bottom. It then steps every bound spawn point through its blink, open and close
     * phases, switching the enemy to MODE_SPAWN when the door is fully open.
     */
    private void updateSpawnPoints() {
        if (this.enemies != null && this.player != null) {
            for (int i = 0; i < this.enemies.length; ++i) {
                if (!this.enemies[i].active && this.enemies[i].getMode() != ActorController.MODE_SPAWN && this.enemies[i].getMode() != ActorController.MODE_SPAWN_WAIT && this.hasDiamondsLeft() && this.spawnPoints != null) {
                    int nearestSpawner = -1;
                    int nearestDistance = 9999999;
                    int spawnX = 0;
                    int spawnY = 0;
                    for (int j = 0; j < this.spawnPoints.length; ++j) {
                        if (this.spawnedEnemies[j] == null) {
                            final int pointX = this.spawnPoints[j] & 0xFFF;
                            final int pointY = this.spawnPoints[j] >> 12 & 0xFFF;
                            final int dx = (this.player.getPosition()[0] >> 8) - pointX;
                            final int dy = (this.player.getPosition()[1] >> 8) - pointY;
                            final int distance = dx * dx + dy * dy;
                            if (distance < nearestDistance) {
                                nearestSpawner = j;
                                nearestDistance = distance;
                                spawnX = pointX + (this.spawnerBlinkSprite.width >> 1);
                                spawnY = pointY + this.spawnerBlinkSprite.height;
                            }
                        }
                    }
                    if (nearestSpawner != -1) {
                        this.spawnTimers[nearestSpawner] = 0;
                        this.spawnedEnemies[nearestSpawner] = this.enemies[i];
                        this.enemies[i].setMode(ActorController.MODE_SPAWN_WAIT);
                        this.enemies[i].setPosition(spawnX << 8, spawnY << 8);
                    }
                }
            }
        }
        // Spawn timer phases: below 256 blinking, 256..511 opening, from 512 counting back down
        if (this.spawnPoints != null) {
            for (int k = 0; k < this.spawnPoints.length; ++k) {
                if (this.spawnedEnemies[k] != null) {
                    // For example, with 4 blink frames and 5 open frames the timer counts 0 to 24
                    // and jumps to 256, then sets MODE_SPAWN at 261. Once the enemy leaves the
                    // spawn modes it jumps to 516, counts down to 511 and then frees the point.
                    if (this.spawnTimers[k] < 256) {
                        ++this.spawnTimers[k];
                        if (this.spawnTimers[k] >= this.spawnerBlinkSprite.frameCount * 6) {
                            this.spawnTimers[k] = 256;
                        }
                    }
                    else if (this.spawnTimers[k] < 512) {
                        ++this.spawnTimers[k];
                        if ((this.spawnTimers[k] & 0xFF) == this.spawnerOpenSprite.frameCount) {
                            this.spawnedEnemies[k].setMode(ActorController.MODE_SPAWN);
                        }
                        // The open phase can outlast the door animation; it ends only when the
                        // enemy's mode is neither MODE_SPAWN nor MODE_SPAWN_WAIT.
                        if (this.spawnedEnemies[k].getMode() != ActorController.MODE_SPAWN && this.spawnedEnemies[k].getMode() != ActorController.MODE_SPAWN_WAIT) {
                            this.spawnTimers[k] = this.spawnerOpenSprite.frameCount - 1 + 512;
                        }
                    }
                    else {
                        --this.spawnTimers[k];
                        if (this.spawnTimers[k] < 512) {
                            this.spawnTimers[k] = 0;
                            this.spawnedEnemies[k] = null;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Plays the freeing and dance animations, and drains the remaining time into points, only once
     * the camera is within half a screen of Kiku. The freed animation runs two ticks per frame,
     * then the level-complete music starts the dance. The dance plays four times through before
     * levelComplete is set.
     */
    private void updateKiku() {
        if (this.playerAtKiku && this.isCameraNear()) {
            this.updateTimer();
            if (this.kikuState == 1) {
                ++this.kikuAnimFrame;
                if (this.kikuAnimFrame >> 1 >= this.freeKikuSprite.frameCount) {
                    this.kikuState = 2;
                    HugoBDF3.getMidiPlayer().playMidi(false, MidiPlayer.TRACK_LEVEL_COMPLETE);
                    this.kikuAnimFrame = 0;
                }
            }
            else if (this.kikuState == 2) {
                ++this.kikuAnimFrame;
                // With a 3-frame dance, kikuAnimFrame must reach 24: 12 frames shown at 2 ticks
                // each.
                if (this.kikuAnimFrame >> 1 >= this.danceKikuSprite.frameCount << 2) {
                    this.levelComplete = true;
                }
            }
        }
    }
    
    /**
     * Converts the remaining time to score once the clock has stopped: every second call takes
     * 1000 units off and adds 5 points. For example, 12000 left is worth 60 points over 24 calls.
     * A partial last step is set to zero without points.
     */
    private void updateTimer() {
        ++this.secondTicks;
        if (this.secondTicks > 1 && !this.timerRunning && this.timeRemainingMs > 0L) {
            this.secondTicks = 0;
            this.timeRemainingMs -= 1000L;
            if (this.timeRemainingMs >= 0L) {
                GameScreen.score += 5;
            }
            else {
                this.timeRemainingMs = 0L;
            }
        }
    }
    
    /**
     * True while any diamond still has a non-zero state, whether armed or waiting.
     */
    public boolean hasDiamondsLeft() {
        if (this.diamonds != null) {
            for (int i = 0; i < this.diamonds.length; ++i) {
                if (this.diamonds[i] != null && this.diamonds[i].state != 0) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Arms the uncollected diamond with the lowest kind by setting its state to 2, which onPickup
     * scores higher, and returns false when none is left. On equal kinds the lowest array index
     * wins.
     */
    public boolean activateNextDiamond() {
        int lowestKind = 1000;
        int index = -1;
        if (this.diamonds != null) {
            for (int i = 0; i < this.diamonds.length; ++i) {
                if (this.diamonds[i] != null && this.diamonds[i].kind < lowestKind && this.diamonds[i].state != 0) {
                    lowestKind = this.diamonds[i].kind;
                    index = i;
                }
            }
        }
        if (index != -1) {
            this.diamonds[index].state = 2;
            return true;
        }
        return false;
    }
    
    /**
     * Does nothing while an effect is already playing; otherwise it centres the effect on the
     * given 8.8 position, raised by 9 pixels.
     */
    private void startWhiplash(final int[] position) {
        if (this.whiplashActive) {
            return;
        }
        this.whiplashActive = true;
        this.whiplashPos[0] = (position[0] >> 8) - (this.whiplashSprite.width >> 1);
        this.whiplashPos[1] = (position[1] >> 8) - 9 - (this.whiplashSprite.height >> 1);
        this.whiplashFrame = 0;
    }
    
    /**
     * True when target and camera differ by less than half a screen on both axes; update uses it
     * to end playerCentered and updateKiku to start Kiku's animation.
     */
    private boolean isCameraNear() {
        final int dx = Math.abs(this.targetPos[0] - this.cameraPos[0]) >> 8;
        final int dy = Math.abs(this.targetPos[1] - this.cameraPos[1]) >> 8;
        return dx < SpriteFrames.screenWidth >> 1 && dy < SpriteFrames.screenHeight >> 1;
    }
    
    /**
     * Searches down from the platform row of the given row's floor for the first platform or
     * ladder tile in the column, and returns that floor's platform top, or -1 if there is none.
     * For example, row 4 starts at row 5, and a hit there gives 54.
     */
    public int findPlatformY(final int col, final int row) {
        final int column = col;
        for (int i = row - row % 3 + 2; i < 21; i += 3) {
            final char tileChar = this.tileChar(column, i);
            if (tileChar == '=' || tileChar == 'H') {
                return 24 + 30 * (i / 3);
            }
        }
        return -1;
    }
    
    /**
     * Takes an 8.8 position and returns the platform top of the floor containing it when that
     * floor's platform row has '=' or 'H' at the column, else -1. Columns past 35 also return -1.
     */
    public int findLadderY(final int x, final int y) {
        char tile = ' ';
        final int pixelX = x >> 8;
        final int floor = (y >> 8) / 30;
        final int row = floor * 3 + 2;
        final int col = pixelX / 6;
        if (col < 36) {
            tile = this.tileChar(col, row);
        }
        if (tile != '=' && tile != 'H') {
            return -1;
        }
        return floor * 30 + 24;
    }
    
    /**
     * Floor index of an 8.8 position, at 30 pixels per floor.
     */
    public int rowOf(final int[] position) {
        return (position[1] >> 8) / 30;
    }
    
    /**
     * Converts an 8.8 position to a tile column and row and returns the floor. Within a floor the
     * band is 0 up to 12 pixels, 1 up to 24 and 2 beyond; for example, y = 50 pixels gives floor
     * 1, offset 20 and row 4.
     */
    public int toTileCoords(final int[] position, final int[] tileOut) {
        final int floor = position[1] / 30 >> 8;
        final int offset = position[1] - (floor * 30 << 8) >> 8;
        int band = 0;
        if (offset > OilrigLevel.BAND_THRESHOLDS[1]) {
            ++band;
        }
        if (offset > OilrigLevel.BAND_THRESHOLDS[2]) {
            ++band;
        }
        tileOut[0] = (position[0] >> 8) / 6;
        tileOut[1] = floor * 3 + band;
        return floor;
    }
    
    /**
     * Bounds-checked map read: any cell outside 36 by 21 yields char 0.
     */
    public char tileAt(final int col, final int row) {
        if (col < 0 || col >= 36 || row < 0 || row >= 21) {
            return '\0';
        }
        return this.tileChar(col, row);
    }
    
    public int tileToPixel(final int col) {
        return col * 6;
    }
    
    /**
     * Pixel y of a map row: the floor times 30 plus the band offset, so row 5 gives 54.
     */
    public int tileToPixel(final int col, final int row) {
        return row / 3 * ROW_PITCH + BAND_THRESHOLDS[row % 3];
    }
    
    /**
     * Lands a falling body on a platform; position and previousPosition are in 8.8, width and
     * height in pixels. It first keeps the body inside the map, with x at least half a width from
     * either edge and the feet no lower than 210. It then snaps y to the floor's platform top when
     * the feet have passed it and the body was not already below it, returning true only on a
     * snap.
     */
    public boolean clampToPlatform(final int[] position, final int[] previousPosition, final int height, final int width) {
        final int left = (position[0] >> 8) - (width >> 1);
        final int right = left + width;
        final int previousY = previousPosition[1] >> 8;
        // Adding 128 rounds the 8.8 y to the nearest pixel.
        final int feetY = position[1] + 128 >> 8;
        if (left < 0) {
            position[0] = width << 7;
        }
        if (right > TILE_WIDTH * OilrigLevel.MAP_COLUMNS) {
            // 55296 is 216 << 8, so x becomes the right edge less half the width.
            position[0] = 55296 - (width << 7);
        }
        if (feetY > 210) {
            position[1] = 53760;
        }
        final int floor = feetY / 30;
        final int platformY = floor * 30 + 24;
        // Platforms hold only from above, so a body whose previous y was below the top is not
        // caught. For example, feetY 56 with previous y 52 on floor 1 (top 54) snaps to 54, but
        // previous y 55 does not.
        if (previousY > platformY) {
            return false;
        }
        final int row = floor * 3 + 2;
        if (row >= 21) {
            return false;
        }
        for (int firstCol = left / TILE_WIDTH, lastCol = right / TILE_WIDTH, col = firstCol; col <= lastCol && col < OilrigLevel.MAP_COLUMNS; ++col) {
            final char tileChar = this.tileChar(col, row);
            // '=' catches in any covered column, but an 'H' catches only when a '=' follows it in
            // the next column.
            if (tileChar == '=') {
                if (feetY > platformY) {
                    position[1] = platformY << 8;
                    return true;
                }
            }
            else if (tileChar == 'H' && feetY > platformY && col + 1 < OilrigLevel.MAP_COLUMNS && this.tileChar(col + 1, row) == '=') {
                position[1] = platformY << 8;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Box overlap test on centres. The sizes act as half-extents, since the distance on each axis
     * must be below their sum.
     */
    public boolean overlaps(final int[] posA, final int[] sizeA, final int[] posB, final int[] sizeB) {
        final int limitX = sizeA[0] + sizeB[0];
        final int limitY = sizeA[1] + sizeB[1];
        final int dx = Math.abs(posA[0] - posB[0]);
        final int dy = Math.abs(posA[1] - posB[1]);
        return dx < limitX && dy < limitY;
    }
    
    /**
     * Pushes a box, given by centre and half-size in pixels, back inside 0..216 by 0..204, moving
     * both 8.8 arrays by the same whole-pixel amount. It returns 1 when pushed from the left edge,
     * 2 from the right and 0 otherwise; vertical corrections do not affect the result. For
     * example, a left edge at -3 adds 768 to position x.
     */
    public int resolveCollision(final int[] center, final int[] halfSize, final int[] position, final int[] target) {
        final int left = center[0] - halfSize[0];
        final int right = center[0] + halfSize[0];
        final int top = center[1] - halfSize[1];
        final int bottom = center[1] + halfSize[1];
        final int maxX = 216;
        final int maxY = 204;
        if (top <= 0) {
            position[1] -= top << 8;
            target[1] -= top << 8;
        }
        else if (bottom >= maxY) {
            position[1] -= bottom - maxY << 8;
            target[1] -= bottom - maxY << 8;
        }
        if (left <= 0) {
            position[0] -= left << 8;
            // The horizontal target is also cut to a whole pixel, while the vertical one keeps its
            // fraction.
            target[0] = (target[0] >> 8) - left << 8;
            return 1;
        }
        if (right >= maxX) {
            position[0] -= right - maxX << 8;
            target[0] = (target[0] >> 8) - (right - maxX) << 8;
            return 2;
        }
        return 0;
    }
    
    /**
     * Applies a collected item by its spriteIndex: 0 bonus counter, 1 boots, 2 time refill while
     * diamonds remain, 3 and 4 score 30 and 15, 5 diamond, 6 extra life, 7 score 1000, 8 stun
     * every enemy not already kicked, 9 power whip. The item's state always ends at 0, and its
     * sound plays only when no music is running.
     */
    public void onPickup(final PowerUp powerUp) {
        int sound = 1;
        switch (powerUp.spriteIndex) {
            case 0: {
                sound = 2;
                ++GameScreen.bonus;
                break;
            }
            case 1: {
                sound = 4;
                if (this.player != null) {
                    OilrigLevel.bootsActive = true;
                    break;
                }
                break;
            }
            case 2: {
                sound = 4;
                if (this.hasDiamondsLeft()) {
                    this.timeRemainingMs = timeLimitMs * 1000L;
                    this.firstFrame = true;
                    break;
                }
                break;
            }
            case 3: {
                GameScreen.score += 30;
                break;
            }
            case 4: {
                GameScreen.score += 15;
                break;
            }
            case 5: {
                // Taking the armed diamond (state 2) scores 20, any other diamond 10. The state is
                // cleared before activateNextDiamond, so this diamond is not re-armed; when none
                // remain, sound 8 replaces the pickup sound.
                if (powerUp.state == 2) {
                    GameScreen.score += 20;
                    sound = 5;
                }
                else {
                    GameScreen.score += 10;
                }
                powerUp.state = 0;
                if (!this.activateNextDiamond()) {
                    sound = 8;
                    break;
                }
                break;
            }
            case 6: {
                sound = 3;
                ++GameScreen.lives;
                break;
            }
            case 7: {
                sound = 4;
                GameScreen.score += 1000;
                break;
            }
            case 8: {
                sound = 4;
                if (this.enemies != null) {
                    for (int i = 0; i < this.enemies.length; ++i) {
                        if (this.enemies[i].getMode() != ActorController.MODE_KICKED) {
                            this.enemies[i].setMode(ActorController.MODE_STUNNED);
                        }
                    }
                    break;
                }
                break;
            }
            case 9: {
                sound = 4;
                if (this.player != null) {
                    OilrigLevel.powerWhipActive = true;
                    break;
                }
                break;
            }
        }
        if (!HugoBDF3.getMidiPlayer().isPlaying()) {
            HugoBDF3.getMidiPlayer().playSfx(sound);
        }
        powerUp.state = 0;
    }
    
    /**
     * Checks three cases in order. A kicked actor striking anything not in MODE_WHIP is
     * deactivated and drops items. An actor in front of a whip running more than 5 ticks is
     * flagged whipped. Otherwise, an actor that is neither stunned nor kicked kills other.
     */
    public void onCollide(final ActorController actor, final ActorController other) {
        if (actor.getMode() == ActorController.MODE_KICKED && other.getMode() != ActorController.MODE_WHIP) {
            HugoBDF3.getMidiPlayer().playSfx(7);
            actor.active = false;
            if (this.pickups != null) {
                // A dropLimit of 0 or 1 lets one or two items drop; the count is also bounded by
                // actor.dropsLeft and by the free slots.
                final int dropLimit = HugoBDF3.random.nextInt() & 0x1;
                int dropped = 0;
                for (int i = 0; i < this.pickups.length; ++i) {
                    if (actor.dropsLeft > 0 && this.pickups[i] != null && this.pickups[i].state == 0) {
                        this.pickups[i].clearSprite();
                        this.pickups[i].launch(actor.getPosition());
                        if (this.hasDiamondsLeft()) {
                            boolean chosen = false;
                            // Uses bits 4 to 11 of a random value. Above 128, the low six bits
                            // choose a rare item: 1-3 boots, 4-7 time, 8-15 1000 points, 16-19
                            // stun, 20-23 power whip, 24-25 extra life. For example, roll 149
                            // gives 21, a power whip if allowed; boots, whip and life also need
                            // their flags.
                            final int roll = HugoBDF3.random.nextInt() >> 4 & 0xFF;
                            if (roll > 128) {
                                final int kind = roll & 0x3F;
                                if (kind > 0 && kind < 4 && !OilrigLevel.bootsActive && this.canDropBoots) {
                                    chosen = true;
                                    this.canDropBoots = false;
                                    this.pickups[i].spriteIndex = 1;
                                }
                                else if (kind >= 4 && kind < 8) {
                                    chosen = true;
                                    this.pickups[i].spriteIndex = 2;
                                }
                                else if (kind >= 8 && kind < 16) {
                                    chosen = true;
                                    this.pickups[i].spriteIndex = 7;
                                }
                                else if (kind >= 16 && kind < 20) {
                                    chosen = true;
                                    this.pickups[i].spriteIndex = 8;
                                }
                                else if (kind >= 20 && kind < 24 && !OilrigLevel.powerWhipActive && this.canDropWhip) {
                                    chosen = true;
                                    this.canDropWhip = false;
                                    this.pickups[i].spriteIndex = 9;
                                }
                                else if (kind >= 24 && kind < 26 && this.canDropLife) {
                                    chosen = true;
                                    this.canDropLife = false;
                                    this.pickups[i].spriteIndex = 6;
                                }
                            }
                            // Otherwise the low six bits pick 15 points below 32 or 30 points from
                            // 32 up; with no diamonds left, every drop is a bonus item instead.
                            if (!chosen) {
                                if ((roll & 0x3F) < 32) {
                                    this.pickups[i].spriteIndex = 4;
                                }
                                else {
                                    this.pickups[i].spriteIndex = 3;
                                }
                            }
                        }
                        else {
                            this.pickups[i].spriteIndex = 0;
                        }
                        this.pickups[i].loadSprite();
                        ++dropped;
                        --actor.dropsLeft;
                        if (dropped > dropLimit) {
                            return;
                        }
                    }
                }
            }
            return;
        }
        // dx < 0 means actor has the larger x. Once whipUsed is set the flag is not raised, but an
        // actor on the whip's side still returns here without harming other.
        if (other.getMode() == ActorController.MODE_WHIP && other.getTimer() > 5) {
            final int dx = other.getPosition()[0] - actor.getPosition()[0];
            if ((other.facing == 2 && dx < 0) || (other.facing == 1 && dx > 0)) {
                if (!other.whipUsed) {
                    actor.whipped = true;
                }
                return;
            }
        }
        // Stunned or kicked actors do no harm, and an other that is already dead is not killed
        // again.
        if (actor.getMode() != ActorController.MODE_STUNNED && actor.getMode() != ActorController.MODE_KICKED && other.getMode() != ActorController.MODE_DEAD) {
            other.setMode(ActorController.MODE_DEAD);
            HugoBDF3.getMidiPlayer().playSfx(0);
        }
    }
    
    /**
     * (row << 5) + (row << 2) is row*36, so this indexes the row-major 36-column map with no
     * bounds check.
     */
    private char tileChar(final int col, final int row) {
        return this.tileMap[(row << 5) + (row << 2) + col];
    }
    
    /**
     * Expands one level's RLE map from GameScreen.levelData into tileMap and reads seven count
     * bytes after it. The data begins with a little-endian level count, then a table of two-byte
     * little-endian offsets starting at byte 2. For a level not below that count it returns false
     * and leaves tileMap untouched.
     */
    private boolean loadLevelData(final int level) {
        if (level < (short)((GameScreen.levelData[1] << 8) + GameScreen.levelData[0])) {
            final int entry = 1 + level << 1;
            int offset = (GameScreen.levelData[entry + 1] << 8) + (GameScreen.levelData[entry] & 0xFF);
            int count = 0;
            // Run-length encoded map: a byte with the high bit set repeats the next byte (low 7 bits) times
            while (count < 761) {
                final byte value = GameScreen.levelData[offset++];
                // For example, the byte 0x83 followed by a value v writes v three times.
                if ((value & 0x80) == 0x80) {
                    final byte runLength = (byte)(value & 0x7F);
                    final byte runValue = GameScreen.levelData[offset++];
                    for (int i = 0; i < runLength; ++i) {
                        this.tileMap[count++] = (char)runValue;
                    }
                }
                else {
                    this.tileMap[count++] = (char)value;
                }
            }
            // Seven header bytes follow the map in this order, and loadLevel sizes its arrays from
            // them.
            this.imageCount = GameScreen.levelData[offset++];
            this.ladderCount = GameScreen.levelData[offset++];
            this.lightCount = GameScreen.levelData[offset++];
            this.enemySlots = GameScreen.levelData[offset++];
            this.diamondCount = GameScreen.levelData[offset++];
            this.spawnPointCount = GameScreen.levelData[offset++];
            this.imageCapacity = GameScreen.levelData[offset++];
            return true;
        }
        return false;
    }
    
    /**
     * Allocates the buffers kept across levels: the map, camera vectors, HUD digits, the eight
     * pickup slots and the two light sprite slots. Level content stays null until loadLevel fills
     * it.
     */
    public OilrigLevel() {
        this.scoreDigits = new byte[5];
        this.timeDigits = new byte[2];
        this.bonusDigits = new byte[2];
        this.cheatLives = new byte[] { 2, 3, 3, 2, 1 };
        this.cheatTime = new byte[] { 2, 3, 1, 1, 0 };
        this.cheatSkipLevel = new byte[] { 1, 0, 1, 1, 1, 0 };
        this.cheatScore = new byte[] { 1, 0, 1, 0, 3 };
        this.isReady = false;
        this.tileMap = new char[761];
        this.playerStartPos = new int[2];
        this.cameraDirty = true;
        this.cameraPixel = new int[2];
        this.cameraPos = new int[2];
        this.targetPos = new int[2];
        this.cameraVelocity = new int[2];
        this.platformPositions = null;
        this.ladderPositions = null;
        this.lightPositions = null;
        this.spawnPoints = null;
        this.spawnTimers = null;
        this.spawnedEnemies = null;
        this.platformSprite = null;
        this.ladderSprite = null;
        this.ladderHalfSprite = null;
        this.lightSprites = new SpriteFrames[2];
        this.backgroundSprite = null;
        this.trappedKikuSprite = null;
        this.freeKikuSprite = null;
        this.danceKikuSprite = null;
        this.spawnerBlinkSprite = null;
        this.spawnerOpenSprite = null;
        this.platformImages = null;
        this.whiplashSprite = null;
        this.scoreLivesSprite = null;
        this.scoreTimeSprite = null;
        this.powerUpSprite = null;
        this.numbersSprite = null;
        this.player = null;
        this.enemies = null;
        this.diamonds = null;
        this.pickups = new PowerUp[8];
        this.kikuPos = new int[2];
        this.whiplashPos = new int[2];
        this.spawnerFrames = new int[3];
    }
}
