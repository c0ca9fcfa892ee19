import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas {

    public static final int SPLASH_FRAMES = 70;
    public static final int SCROLL_STEP = 4;

    public static GameScreen instance;
    public int frameCounter;

    public boolean firstLaunch;
    public boolean visible;

    public boolean ready = false;

    public static int LEVEL_DATA_SIZE = 5877;
    public static byte[] levelData;

    public static int score;
    public static int lives;
    public static int bonus;

    public static boolean resumeFlag = false;

    public boolean darkMode;
    public boolean statusDirty = false;

    public MenuScreen menu;
    public OilrigLevel level;

    public static boolean gameComplete;
    public static boolean busy;
    public static boolean painting;

    //--- Screen States ---
    public static final int STATE_EXIT = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_TITLE = 1;
    public static final int STATE_GAME = 2;
    public static final int STATE_LOADING = 3;
    public static final int STATE_SPLASH = 4;

    public int state;
    public int previousState;
    public static int frameDelay;
    public boolean assetsLoaded;
    public static boolean inMenu;
    public boolean splashesDone;

    // --- Diverse Splashes ---
    public SpriteFrames studioLogo;
    public SpriteFrames partnerLogoTop;
    public SpriteFrames partnerLogoBottom;

    public static final int MAX_PARTICLES = 8;
    public SpriteFrames diamondSprite;
    public boolean[] particleActive;
    public int[] particleX;
    public int[] particleY;
    public int[] particleVX;
    public int[] particleVY;
    public int[] particleFrame;

    public int scrollTop;
    public int scrollBottom;
    public int splashIndex;
    public String statusText;

    // --- Highscores / Settings ---
    public static int highscoreCount;
    public static final String HIGHSCORE_PREFIX = "high";
    public static final int[] DEFAULT_SCORES =
        { 10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000 };
    public static final String[] DEFAULT_NAMES = {
        "ORBITA",  "MARTIN", "LUKAS", "SEBASTIAN", "NOVA",
        "HUGO",    "MILO",   "HUGOLINE", "AFSKYLIA", "MUMMY" };
    public String[] highNames = null;
    public int[] highScores = null;
    public static int highRank;
    public final String[] SOUND_SETTING_KEYS = { "vibra", "sound" };
    public final int[] DEFAULT_SETTINGS = { 1, 1 };
    public int[] settings = { 0, 0 };
    public static boolean vibraEnabled = true;
    public static boolean soundEnabled = true;

    public boolean initialize() {
        menu = new MenuScreen();
        level = new OilrigLevel();
        menu.loadLabels();
        instance = this;
        previousState = -1;
        
        if (HugoBDF3.getMidiPlayer().initAudio()) {
            // nextState is set before LOADING, so the splash follows once the assets are in.
            nextState = STATE_SPLASH;

            statusText = LanguageTable.get("LoadingString");
            setState(STATE_LOADING);
            repaint();

            // Assets load synchronously on this thread. ready is set last, so key events are
            // ignored until loading is done.
            resetAssets();
            loadAssets();

            inMenu = false;
            painting = false;
            busy = false;
            frameDelay = 45;
            ready = true;

            return true;
        } 
        else {
            // If audio cannot start, nothing else is set up and the caller goes straight to
            // shutdown.
            return false;
        }
    }

    public void shutdown() {
        // Block painting and wait for a running paint to finish
        busy = true;

        // paint sets painting for its whole run and skips drawing while busy is set. Setting busy
        // first and then spinning means no paint is running, or will start drawing, while the
        // objects are released.
        while (painting) {
           // Nothing here
        } 

        levelData = null;
        highNames = null;
        highScores = null;

        menu = null;
        level = null;

        SpriteLoader.unloadAll();
    }

    public void runLoop() {
        while (true) {
            // Hiding the screen during play opens the pause menu once. visible then stays false
            // until the screen is shown again, and repaints are skipped meanwhile.
            if (!isShown() && visible && state == STATE_GAME) {
                setPaused(true);
                visible = false;
            }
            else if (isShown() && !visible) {
                visible = true;
            }

            // Input and state are updated only after the previous paint has finished.
            while (painting) {
                // Nothing here
            }

            HugoBDF3.updateKeys();
            HugoBDF3.getMidiPlayer().stopCurrent();

            // A false result ends the loop and stops the music. The thread then goes on to
            // shutdown.
            if (updateState()) {
                if (visible) {
                    repaint();
                }
                else { 
                    // With no repaint requested, painting is cleared here so the spin wait at the
                    // top of the next pass cannot block while the screen is hidden.
                    painting = false;
                }

                if (frameDelay != 0) {
                    try {
                        Thread.sleep(frameDelay);
                    }
                    catch (Exception e) {
                        // Nothing here
                    }
                }
            }
            else {
                HugoBDF3.getMidiPlayer().stopMidi();
                return;
            }
        }
    }

    public boolean setState(int newState) {
        // State 0 is refused and returns false. Setting the current state again does nothing but
        // still returns true.
        if (newState != 0) {
            if (newState != state) {
                SpriteLoader.progress = 0;

                // Entering LOADING does not exit the current state, so its resources stay alive
                // behind the loading screen.
                if (newState != STATE_LOADING) {
                    exitState();    
                }
                else {
                    statusDirty = true;
                }

                // Coming back from LOADING to the state it interrupted skips enterState, so the
                // game resumes instead of restarting.
                if (state == STATE_LOADING && previousState == newState) {
                    darkMode = resumeFlag;
                    previousState = state;
                    state = newState;
                }
                else {
                    previousState = state;
                    state = newState;
                    enterState();
                }
            }

            return true;
        }
        else {
            return false;
        }
    }

    private boolean updateState() {
        int result = 0;

        // --- State Update Action Part ---
        switch (state) {
            // Idle time
            case STATE_IDLE:
                return true;

            // Play states
            case STATE_TITLE:
                level.update(false);
                result = menu.updateFrame(true);
                break;
            case STATE_GAME:
                if (inMenu) {
                    result = menu.updateFrame(true);
                    level.update(false);
                }
                else {
                    menu.updateFrame(false);
                    result = level.update(true);
                }
                break;

            // Load / Menu state
            case STATE_LOADING:
                if (assetsLoaded) {
                    // Once assets are in, the loop moves on to nextState. A nextState of LOADING
                    // ends the loop.
                    if (nextState != STATE_LOADING) {
                        setState(nextState);
                        break;
                    }
                        
                    return false;
                }
                break;

            // Intro state
            case STATE_SPLASH:
                // frameCounter is advanced in drawSplash, so the 70-frame hold counts painted
                // frames, not update ticks.
                if (frameCounter < SPLASH_FRAMES) {
                    if (scrollBottom < HugoBDF3.screenHeight) {
                        // Opening phase: the band's lower edge moves down by SCROLL_STEP and is
                        // clamped to the screen height.
                        scrollBottom += SCROLL_STEP;

                        if (scrollBottom > HugoBDF3.screenHeight) {
                            scrollBottom = HugoBDF3.screenHeight;
                        }
                    }
                }
                else if (scrollTop < HugoBDF3.screenHeight) {
                    // Closing phase: the upper edge follows. When it reaches the bottom, the band
                    // resets and the next splash starts. After two splashes the sequence ends.
                    scrollTop += SCROLL_STEP;

                    if (scrollTop >= HugoBDF3.screenHeight) {
                        scrollTop = 0;
                        scrollBottom = 0;

                        splashIndex++;
                        if (splashIndex == 2) { splashesDone = true; }

                        frameCounter = 0;
                    }
                    else if (splashIndex == 0) {
                        // While the first splash is closing, at most one particle is started per
                        // tick, in the first free slot. When all MAX_PARTICLES slots are busy,
                        // none is added.
                        int spawn = 1;

                        for (int i = 0; i < particleActive.length; i++) {
                            if (!particleActive[i]) {
                                spawn--;

                                particleActive[i] = true;
                                // Particle positions and velocities are 8.8 fixed point. A random
                                // 0..255 times the width gives 0..255/256 of the screen in pixels.
                                // For example, 128 * 176 = 22528, which is pixel 88.
                                particleX[i] = (HugoBDF3.random.nextInt() & 0xFF) * HugoBDF3.screenWidth;
                                // The animation frame starts from the random position, so
                                // particles do not flap in step.
                                particleFrame[i] = particleX[i];
                                particleY[i] = -diamondSprite.height << 8;
                                // VX is 256..2303, about 1 to 9 pixels per tick. Particles on the
                                // right half (screenWidth << 7 is half the width in 8.8) are
                                // turned to move left.
                                particleVX[i] = (HugoBDF3.random.nextInt() & 0x7FF) + 256;
                                // Particles are launched upward at up to about 4 pixels per tick.
                                particleVY[i] = -(HugoBDF3.random.nextInt() & 0x3FF);

                                if (particleX[i] > HugoBDF3.screenWidth << 7) {
                                    particleVX[i] = -particleVX[i];
                                }

                                if (spawn <= 0) {
                                    break;
                                }
                            }
                        }
                    }
                }

                // Advance all active particles: apply air resistance,
                // gravity, horizontal bounds bounce, a floor at the
                // closing scrollTop edge, and off screen removal.
                for (int j = 0; j < particleActive.length; j++) {
                    if (particleActive[j]) {
                        particleFrame[j]++;

                        // Drag multiplies by 254/256, about 0.992, each tick on both axes.
                        particleVX[j] = particleVX[j] * 254 >> 8;
                        particleVY[j] = particleVY[j] * 254 >> 8;

                        // Gravity adds half a pixel per tick to the vertical speed each tick.
                        particleVY[j] += 128;

                        particleX[j] += particleVX[j];
                        particleY[j] += particleVY[j];

                        if (particleX[j] < 0) {
                            particleX[j] = 0;
                            particleVX[j] = -particleVX[j];
                        }
                        else if (particleX[j] >> 8 >= HugoBDF3.screenWidth - diamondSprite.width) {
                            particleX[j] = HugoBDF3.screenWidth - diamondSprite.width << 8;
                            particleVX[j] = -particleVX[j];
                        }

                        // The floor exists only while the splash is closing: particles land on the
                        // top edge of the band as it moves down, and each bounce keeps 240/256
                        // (about 94%) of the vertical speed.
                        if (scrollTop < HugoBDF3.screenHeight && frameCounter > SPLASH_FRAMES) {
                            if ((particleY[j] >> 8) + diamondSprite.height > scrollTop) {
                                particleY[j] = scrollTop - diamondSprite.height << 8;
                                particleVY[j] = -(particleVY[j] * 240 >> 8);
                            }
                        }

                        if (particleY[j] >> 8 > HugoBDF3.screenHeight) {
                            particleActive[j] = false;
                        }
                    }
                }

                // busy is set before the splash sprites and arrays are dropped, so paint cannot
                // touch them. Section 0, which held them, is then unloaded.
                if (splashesDone) {
                    busy = true;

                    while (painting) {
                        // Nothing here
                    }

                    studioLogo = null;
                    partnerLogoTop = null;
                    partnerLogoBottom = null;
                    diamondSprite = null;
                    particleX = null;
                    particleY = null;
                    particleVX = null;
                    particleVY = null;
                    particleFrame = null;
                    particleActive = null;
                    SpriteLoader.unloadSection(0);
                    setState(STATE_TITLE);
                }
        }

        // --- State Update Transition Part ---
        if (result == STATE_EXIT) {
            exitState();
            return false;
        }

        if (result != 0) {
            setState(result);
        }

        return true;
    }

    private void enterState() {
        busy = true;

        while (painting) {
            // Nothing here
        } 

        switch (state) {
            case STATE_TITLE:
                menu.onEnter();

                level.startGame(true);

                if (firstLaunch) {
                    menu.changeState(MenuScreen.STATE_MAIN);
                    IntroDialog.loadAndLayout();
                    DialogSound.titleMusicPending = true;
                    IntroDialog.show(0, LanguageTable.get("HugoSaysWelcome"), 2, 20, 3, 40);
                    firstLaunch = false;
                }
                else {
                    // lives below zero marks a finished game. The game-over dialog is skipped when
                    // the game was completed, because the completion branch below handles that
                    // case.
                    if (lives < 0) {
                        lives = 0;

                        if (!gameComplete) {
                            HugoBDF3.getMidiPlayer().playMidi(false, MidiPlayer.TRACK_GAME_OVER);

                            if (isNewHighscore()) {
                                menu.changeState(MenuScreen.STATE_NAME_ENTRY);
                                IntroDialog.show(0, LanguageTable.get("HugoSaysGameOverNewHighscore"), 0, 0, 0, 20);
                            }
                            else {
                                menu.changeState(MenuScreen.STATE_MAIN);
                                IntroDialog.show(0, LanguageTable.get("HugoSaysGameOver"), 0, 0, 0, 20);
                            }
                        }
                    }
                    else {
                        menu.changeState(MenuScreen.STATE_MAIN);
                    }

                    if (gameComplete) {
                        HugoBDF3.getMidiPlayer().playMidi(false, MidiPlayer.TRACK_TITLE);
                        gameComplete = false;

                        if (isNewHighscore()) {
                            menu.changeState(MenuScreen.STATE_NAME_ENTRY);
                        }
                        else {
                            menu.changeState(MenuScreen.STATE_MAIN);
                        }

                        IntroDialog.show(0, LanguageTable.get("HugoSaysGameComplete"), 0, 0, 0, 20);
                    }
                }
                break;
            case STATE_GAME:
                HugoBDF3.getMidiPlayer().stopMidi();

                menu.onEnter();

                // Every entry into play starts a fresh game with 3 lives.
                score = 0;
                lives = 3;
                bonus = 0;

                level.startGame(false);
                break;
        }

        busy = false;
    }

    private void exitState() {
        busy = true;

        while (painting) {
            // Nothing here
        } 

        switch (state) {
            case STATE_TITLE:
                level.release();
                break;
            case STATE_GAME:
                level.release();
                break;
        }

        busy = false;
    }

    public int getState() {
        return state;
    }

    public int nextState;

    public void paint(Graphics g) {
        painting = true;

        if (!busy) {
            switch (state) {
                case STATE_TITLE:
                    level.paint(g);
                    menu.paint(g);
                    break;
                case STATE_GAME:
                    level.paint(g);
                    menu.paint(g);
                    break;
                case STATE_LOADING:
                    drawLoading(g);
                    break;
                case STATE_SPLASH:
                    drawSplash(g);
                    break;
                default:
                    break;
            }
        }

        painting = false;
    }

    public synchronized void keyReleased(int keyCode) {
        if (ready) {
            if (containsKey(keyCode, HugoBDF3.LEFT_KEY_CODES)) {
                HugoBDF3.keyDown[HugoBDF3.KEY_INDEX_LEFT] = false;
            }
            if (containsKey(keyCode, HugoBDF3.RIGHT_KEY_CODES)) {
                HugoBDF3.keyDown[HugoBDF3.KEY_INDEX_RIGHT] = false;
            }
            if (containsKey(keyCode, HugoBDF3.UP_KEY_CODES)) {
                HugoBDF3.keyDown[HugoBDF3.KEY_INDEX_UP] = false;
            }
            if (containsKey(keyCode, HugoBDF3.DOWN_KEY_CODES)) {
                HugoBDF3.keyDown[HugoBDF3.KEY_INDEX_DOWN] = false;
            }
            if (containsKey(keyCode, HugoBDF3.FIRE_KEY_CODES)) {
                HugoBDF3.keyDown[HugoBDF3.KEY_INDEX_FIRE] = false;
            }
            if (containsKey(keyCode, HugoBDF3.SOFT_LEFT_KEY_CODES)) {
                HugoBDF3.keyDown[HugoBDF3.KEY_INDEX_SOFT_LEFT] = false;
            }
            if (containsKey(keyCode, HugoBDF3.SOFT_RIGHT_KEY_CODES)) {
                HugoBDF3.keyDown[HugoBDF3.KEY_INDEX_SOFT_RIGHT] = false;
            }
        }
    }

    public synchronized void keyPressed(int keyCode) {
        HugoBDF3.idleTicks++;

        if (ready) {
            if (containsKey(keyCode, HugoBDF3.LEFT_KEY_CODES)) {
                HugoBDF3.keyDown[HugoBDF3.KEY_INDEX_LEFT] = true;
                HugoBDF3.keyPressedFlags[HugoBDF3.KEY_INDEX_LEFT] = true;
                HugoBDF3.recordKey(HugoBDF3.KEY_INDEX_LEFT);
            }
            if (containsKey(keyCode, HugoBDF3.RIGHT_KEY_CODES)) {
                HugoBDF3.keyDown[HugoBDF3.KEY_INDEX_RIGHT] = true;
                HugoBDF3.keyPressedFlags[HugoBDF3.KEY_INDEX_RIGHT] = true;
                HugoBDF3.recordKey(HugoBDF3.KEY_INDEX_RIGHT);
            }
            if (containsKey(keyCode, HugoBDF3.UP_KEY_CODES)) {
                HugoBDF3.keyDown[HugoBDF3.KEY_INDEX_UP] = true;
                HugoBDF3.keyPressedFlags[HugoBDF3.KEY_INDEX_UP] = true;
                HugoBDF3.recordKey(HugoBDF3.KEY_INDEX_UP);
            }
            if (containsKey(keyCode, HugoBDF3.DOWN_KEY_CODES)) {
                HugoBDF3.keyDown[HugoBDF3.KEY_INDEX_DOWN] = true;
                HugoBDF3.keyPressedFlags[HugoBDF3.KEY_INDEX_DOWN] = true;
                HugoBDF3.recordKey(HugoBDF3.KEY_INDEX_DOWN);
            }
            if (containsKey(keyCode, HugoBDF3.FIRE_KEY_CODES)) {
                HugoBDF3.keyDown[HugoBDF3.KEY_INDEX_FIRE] = true;
                HugoBDF3.keyPressedFlags[HugoBDF3.KEY_INDEX_FIRE] = true;
                HugoBDF3.recordKey(HugoBDF3.KEY_INDEX_FIRE);
            }
            if (containsKey(keyCode, HugoBDF3.SOFT_LEFT_KEY_CODES)) {
                HugoBDF3.keyDown[HugoBDF3.KEY_INDEX_SOFT_LEFT] = true;
                HugoBDF3.keyPressedFlags[HugoBDF3.KEY_INDEX_SOFT_LEFT] = true;
                HugoBDF3.recordKey(HugoBDF3.KEY_INDEX_SOFT_LEFT);
            }
            if (containsKey(keyCode, HugoBDF3.SOFT_RIGHT_KEY_CODES)) {
                HugoBDF3.keyDown[HugoBDF3.KEY_INDEX_SOFT_RIGHT] = true;
                HugoBDF3.keyPressedFlags[HugoBDF3.KEY_INDEX_SOFT_RIGHT] = true;
                HugoBDF3.recordKey(HugoBDF3.KEY_INDEX_SOFT_RIGHT);
            }
        }
    }

    private boolean containsKey(int keyCode, int[] keyArray) {
        for (int i = 0; i < keyArray.length; i++) {
            if (keyArray[i] == keyCode) {
                return true;
            }
        }

        return false;
    }

    public static void setFrameDelay(int value) {
        frameDelay = value;
    }

    public static boolean isPainting() {
        return painting;
    }

    // --- Assets Layer ---

    public void resetAssets() {
        assetsLoaded = false;
        SpriteLoader.initCache();
    }

    public void loadAssets() {
        initRecords();

        SpriteLoader.loadedSections = 0;
        // loadCount scales the loading bar in drawLoading, and loadedSections counts up from 0 as
        // sections finish.
        SpriteLoader.loadCount = 2;
        levelData = new byte[LEVEL_DATA_SIZE];
        SpriteLoader.readResource("LevelDataOilrig.cin", levelData);

        SpriteLoader.loadSection(2);
        SpriteLoader.loadSection(4);
        SpriteLoader.loadSection(1);
        SpriteLoader.loadSection(8);
        SpriteLoader.loadSection(13);
        SpriteLoader.loadSection(14);

        particleX = new int[MAX_PARTICLES];
        particleY = new int[MAX_PARTICLES];
        particleVX = new int[MAX_PARTICLES];
        particleVY = new int[MAX_PARTICLES];
        particleFrame = new int[MAX_PARTICLES];
        particleActive = new boolean[MAX_PARTICLES];

        SpriteLoader.loadSection(0);

        studioLogo = SpriteLoader.getSprite("splashKiloo.kspr");
        partnerLogoTop = SpriteLoader.getSprite("splashITE1.kspr");
        partnerLogoBottom = SpriteLoader.getSprite("splashITE2.kspr");
        diamondSprite = SpriteLoader.getSprite("PowerUpBlackDiamond.kspr");
        frameCounter = 0;

        assetsLoaded = true;
    }

    private void drawLoading(Graphics g) {
        int topY = (HugoBDF3.screenHeight >> 1) - 20;

        // The status text is drawn only on the first paint after entering LOADING. Later paints
        // redraw just the bar.
        if (statusDirty) {
            Font font = HugoBDF3.getFont(0);
            g.setFont(font);

            int tX = HugoBDF3.screenWidth - font.stringWidth(statusText) >> 1;

            if (!darkMode) {
                g.setColor(0x000000);
            }
            else {
                g.setColor(0xFFFFFF);
            }

            g.drawString(statusText, tX, topY, Graphics.TOP | Graphics.LEFT);
            statusDirty = false;
        }

        int sectionSize = 0;
        int width = 0;

        // Width per loaded section in 8.8 fixed point (70 pixels in total)
        if (SpriteLoader.loadCount > 0) {
            // 17920 is 70 pixels in 8.8. With loadCount 2, each section is worth 8960, which is 35
            // pixels.
            sectionSize = 17920 / SpriteLoader.loadCount;
        }

        if (SpriteLoader.loadedSections > 0 && SpriteLoader.loadedSections <= SpriteLoader.loadCount) {
            // Finished sections count in full, and the current one counts by progress/256. For
            // example, loadedSections 2 with progress 128 gives 35 + 17 = 52 pixels.
            width = sectionSize * (SpriteLoader.loadedSections - 1) >> 8;
            width += sectionSize * SpriteLoader.progress >> 16;
        }
        else if (SpriteLoader.loadedSections > SpriteLoader.loadCount) {
            width = 70;
        }

        if (!darkMode) {
            g.setColor(0xE0E0E0);
        }
        else {
            g.setColor(0x202020);
        }

        g.fillRect(HugoBDF3.screenWidth - 76 >> 1, topY + 19, 76, 13);

        if (!darkMode) {
            g.setColor(0x404040);
        }
        else {
            g.setColor(0xC0C0C0);
        }

        g.drawRect(HugoBDF3.screenWidth - 74 >> 1, topY + 20, 73, 10);

        if (!darkMode) {
            g.setColor(0x3030A0);
        }
        else {
            g.setColor(0x87542C);
        }

        g.fillRect(HugoBDF3.screenWidth - 70 >> 1, topY + 22, width, 7);
    }

    private void drawSplash(Graphics g) {
        frameCounter++;

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, HugoBDF3.screenWidth, HugoBDF3.screenHeight);

        if ((frameCounter < SPLASH_FRAMES || splashIndex < 2) && studioLogo != null && partnerLogoTop != null && partnerLogoBottom != null) {
            // Logos are drawn only inside the band between scrollTop and scrollBottom. The band
            // opens downward and then closes from the top.
            g.setClip(0, scrollTop, HugoBDF3.screenWidth, scrollBottom - scrollTop);

            if (splashIndex == 0) {
                int x1 = HugoBDF3.screenWidth - partnerLogoTop.width >> 1;
                int x2 = HugoBDF3.screenWidth - partnerLogoBottom.width >> 1;
                int y = HugoBDF3.screenHeight - (partnerLogoTop.height + partnerLogoBottom.height) >> 1;

                partnerLogoTop.setPosition(x1, y);
                partnerLogoTop.paint(g);

                partnerLogoBottom.setPosition(x2, y + partnerLogoTop.height);
                partnerLogoBottom.paint(g);
            } 
            else {
                int x = HugoBDF3.screenWidth - studioLogo.width >> 1;
                int y = HugoBDF3.screenHeight - studioLogo.height >> 1;

                studioLogo.setPosition(x, y);
                studioLogo.paint(g);
            }

            // Restore the full clip and blank the areas outside the
            // scroll bounds with the background color.
            g.setClip(0, 0, HugoBDF3.screenWidth, HugoBDF3.screenHeight);

            // Both fills reuse the white set at the top of this method.
            g.fillRect(0, 0, HugoBDF3.screenWidth, scrollTop);
            g.fillRect(0, scrollBottom, HugoBDF3.screenWidth, HugoBDF3.screenHeight - scrollBottom);

            for (int i = 0; i < particleActive.length; i++) {
                if (particleActive[i]) {
                    // Each animation frame is shown for two ticks.
                    diamondSprite.setFrame((particleFrame[i] >> 1) % diamondSprite.frameCount);
                    diamondSprite.setPosition(particleX[i] >> 8, particleY[i] >> 8);
                    diamondSprite.paint(g);
                }
            }
        }
    }

    // --- High Scores / Settings ---

    public static void setPaused(boolean paused) {
        if (instance != null) {
            if (paused) {
                // Pausing sets inMenu, but unpausing does not clear it here. It only closes the
                // menu and flags a resume.
                inMenu = paused;

                instance.menu.changeState(MenuScreen.STATE_PAUSE);
                HugoBDF3.clearKeyHistory();
            }
            else {
                if (inMenu) {
                    instance.menu.changeState(MenuScreen.STATE_NONE);
                    instance.menu.resumeRequested = true;
                }
            }
        }
    }

    private void initRecords() {
        // When the store cannot be loaded, defaults are written and saved first, so the read below
        // always finds every key.
        if (!VariableStore.load()) {
            writeDefaultRecords();
            VariableStore.save();
        }

        readRecords();
    }

    private void writeDefaultRecords() {
        for (int i = 0; i < highscoreCount; i++) {
            VariableStore.putString(HIGHSCORE_PREFIX + i, DEFAULT_NAMES[i]);
            // Names are stored as "high" plus the index and scores as "highi" plus the index. For
            // example, slot 3 uses "high3" and "highi3".
            VariableStore.putInt(HIGHSCORE_PREFIX + "i" + i, DEFAULT_SCORES[i]);
        }

        for (int i = 0; i < SOUND_SETTING_KEYS.length; i++) {
            VariableStore.putInt(SOUND_SETTING_KEYS[i], DEFAULT_SETTINGS[i]);
        }
    }

    private void readRecords() {
        for (int i = 0; i < highscoreCount; i++) {
            highNames[i] = VariableStore.getString(HIGHSCORE_PREFIX + i);
            highScores[i] = VariableStore.getInt(HIGHSCORE_PREFIX + "i" + i);
        }

        for (int i = 0; i < SOUND_SETTING_KEYS.length; i++) {
            settings[i] =VariableStore.getInt(SOUND_SETTING_KEYS[i]);
        }

        // Any nonzero stored value enables the setting.
        if (settings[0] == 0) {
            vibraEnabled = false;
        }
        else {
            vibraEnabled = true;
        }

        if (settings[1] == 0) {
            soundEnabled = false;
        }
        else {
            soundEnabled = true;
        }
    }

    public void saveRecords() {
        for (int i = 0; i < highscoreCount; i++) {
            VariableStore.putString(HIGHSCORE_PREFIX + i, highNames[i]);
            VariableStore.putInt(HIGHSCORE_PREFIX + "i" + i, highScores[i]);
        }

        if (vibraEnabled) {
            settings[0] = 1;
        }
        else {
            settings[0] = 0;
        }

        if (soundEnabled) {
            settings[1] = 1; 
        }
        else {
            settings[1] = 0;
        }

        for (int i = 0; i < SOUND_SETTING_KEYS.length; i++) {
            VariableStore.putInt(SOUND_SETTING_KEYS[i], settings[i]);
        }

        VariableStore.save();
    }

    private boolean isNewHighscore() {
        for (int i = 0; i < highscoreCount; i++) {   
            // The player qualifies on beating any stored score, even the lowest.
            if (score > highScores[i]) {
                return true;
            }
        }

        return false;
    }

    public int findHighscoreRank() {
        // The list is kept in descending order. The rank is 1-based, with 0 meaning not placed,
        // and is also kept in highRank.
        for (int i = 0; i < highScores.length; i++) {
            if (score > highScores[i]) {
                highRank = i + 1;
                return highRank;
            }
        }

        return 0;
    }

    public static boolean addHighscore(String name) {
        int rank = instance.findHighscoreRank();

        if (rank > 0) {
            rank--;

            // Entries from the rank down move one slot lower and the last entry is dropped. For
            // rank 3, slots 2..8 move to 3..9 and the new score goes into slot 2.
            for (int i = instance.highScores.length - 2; i >= rank; i--) {
                instance.highScores[i + 1] = instance.highScores[i];
                instance.highNames[i + 1] = instance.highNames[i];
            }

            instance.highScores[rank] = score;
            instance.highNames[rank] = name;

            // The table and settings are saved at once on every insertion.
            instance.saveRecords();

            return true;
        }

        return false;
    }

    // --- Class Initialization ---

    public GameScreen() {
        // false keeps keyPressed and keyReleased events coming, and all input arrives through
        // them.
        super(false);

        setFullScreenMode(true);
        
        firstLaunch = true;
        ready = false;

        state = STATE_IDLE;
        visible = true;
        score = 0;
        lives = 0;
        gameComplete = false;
        // The table size comes from DEFAULT_SCORES. DEFAULT_NAMES must have at least as many
        // entries for writeDefaultRecords.
        highscoreCount = DEFAULT_SCORES.length;
        highNames = new String[highscoreCount];
        highScores = new int[highscoreCount];
    }
}
