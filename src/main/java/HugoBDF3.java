/*
 * Runs a MIDlet that builds the game screen, MIDI player and random source once, then hands the
 * game loop to its own thread and destroys itself when that loop ends. The shared static state is
 * mostly key input: raw flags are folded into held and previous-held arrays by updateKeys, which
 * the query methods then read. A ring of recent key indices supports matching fixed key sequences.
 * It also maps small font indices to device fonts.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class HugoBDF3 extends MIDlet implements Runnable {

    // --- Application Quit and Initialization ---
    public static HugoBDF3 instance;
    public Thread gameThread;
    public GameScreen gameScreen;
    public MidiPlayer midiPlayer;

    public static int screenWidth = 176; 
    public static int screenHeight = 220;

    public static int viewWidth = 176;
    public static int viewHeight = 204;
    public static int hudHeight = 18;

    public static int frameCount = 0;

    //--- Player Commands / Keys ---
    public static final int BUFFER_LIMIT = 128;
    /**
     * Masking with 7 wraps positions into 0..7, matching the 8 entries of keyHistory.
     */
    public static final int KEY_HISTORY_MASK = 7;

    public static final int KEY_INDEX_LEFT = 0;
    public static final int KEY_INDEX_RIGHT = 1;
    public static final int KEY_INDEX_UP = 2;
    public static final int KEY_INDEX_DOWN = 3;
    public static final int KEY_INDEX_FIRE = 4;
    public static final int KEY_INDEX_SOFT_LEFT = 5;
    public static final int KEY_INDEX_SOFT_RIGHT = 6;

    public static int idleTicks = 0;

    public static int[] LEFT_KEY_CODES = { Canvas.KEY_NUM4, -3 };
    public static int[] RIGHT_KEY_CODES = { Canvas.KEY_NUM6, -4 };
    public static int[] UP_KEY_CODES = { Canvas.KEY_NUM2, -1 };
    public static int[] DOWN_KEY_CODES = { Canvas.KEY_NUM8, -2 };
    public static int[] FIRE_KEY_CODES = { Canvas.KEY_NUM5, -5 };
    public static int[] SOFT_LEFT_KEY_CODES = { -6 };
    public static int[] SOFT_RIGHT_KEY_CODES = { -7 };

    /**
     * keyDown and keyPressedFlags are the raw inputs read by updateKeys; keyHeld and keyHeldPrev
     * hold the current and previous update's results.
     */
    public static boolean[] keyPressedFlags = new boolean[7];
    public static boolean[] keyHeld = new boolean[7];
    public static boolean[] keyDown = new boolean[7];
    public static boolean[] keyHeldPrev = new boolean[7];

    public static final int PHASE_LOADING = 0;
    public static final int PHASE_PLAYING = 1;
    public static final int PHASE_PAUSED = 2;
    public static final int PHASE_MENU = 3;
    public static final int PHASE_DONE = 4;

    public static int keyHistoryIndex = 0;
    public static byte[] keyHistory = new byte[8];

    public static Random random;

    // --- MIDlet Lifecycle ---

    public void startApp() throws MIDletStateChangeException {
        // The instance check makes later startApp calls, such as after a pause, leave the existing
        // screen and thread untouched.
        if (instance == null) {
            instance = this;

            gameScreen = new GameScreen();
            midiPlayer = new MidiPlayer();
            random = new Random();

            for (int i = 0; i < keyDown.length; i++) {
                keyDown[i] = false;
                keyHeldPrev[i] = false;
                keyPressedFlags[i] = false;
                keyHeld[i] = false;
            }

            // The game loop runs on this thread so startApp can return to the platform.
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        gameThread = null;
        gameScreen = null;
        midiPlayer = null;

        System.gc();
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }

    // --- Main Loop ---

    public void run() {
        // If startApp has not built the screen, the loop is skipped and the MIDlet is destroyed at
        // once.
        if (gameScreen != null) {
            Display.getDisplay(this).setCurrent(gameScreen);
            LanguageTable.load();

            // runLoop runs only when initialize succeeds, but shutdown is called either way.
            if (gameScreen.initialize()) {
                gameScreen.runLoop();
            }

            gameScreen.shutdown();
        }

        // Once the loop returns, the MIDlet ends itself.
        try {
            destroyApp(true);
        } catch (MIDletStateChangeException e) {}
    }

    public static void tick() {
        frameCount++;
        instance.gameScreen.repaint();
    }

    public static GameScreen getCanvas() {
        return instance.gameScreen;
    }

    public static MidiPlayer getMidiPlayer() {
        return instance.midiPlayer;
    }

    // --- Key Setup and Processing ---

    public static void updateKeys() {
        for (int i = 0; i < keyDown.length; i++) {
            // The previous state is saved before recomputing so isKeyPressed can detect the
            // up-to-down change.
            keyHeldPrev[i] = keyHeld[i];
        }

        boolean keyPressed = false;

        for (int i = 0; i < keyDown.length; i++) {
            if (keyDown[i] || keyPressedFlags[i]) {
                keyHeld[i] = true;
                keyPressed = true;
            } 
            else {
                keyHeld[i] = false;
            }

            // Clearing the flag means a press seen between updates counts as held for exactly one
            // update, even if the key is already released.
            keyPressedFlags[i] = false;
        }

        // idleTicks counts consecutive updates with no key held and restarts at zero on any input.
        if (keyPressed) {
            idleTicks = 0;
        }
        else {
            idleTicks++;
        }
    }

    public static boolean isKeyDown(int keyIndex) {
        if (keyIndex < keyHeld.length) {
            return keyHeld[keyIndex];
        }
        else {
            return false;
        }
    }

    public static boolean isKeyPressed(int keyIndex) {
        // True only on the first update a key is held; indices of 7 or more give false.
        if (keyIndex < keyHeld.length
                && keyHeld[keyIndex] && !keyHeldPrev[keyIndex]) {
            return true;
        }
        else {
            return false;
        }
    }

    public static void recordKey(int keyIndex) {
        // With the index at 7, the key is stored at slot 7 and the index wraps to 0, so the 8
        // newest keys are kept.
        keyHistory[keyHistoryIndex++] = (byte) keyIndex;
        keyHistoryIndex &= KEY_HISTORY_MASK;
    }

    public static boolean matchesKeyHistory(byte[] sequence) {
        // The start is the oldest of the last sequence.length entries: with index 2 and a 4-byte
        // sequence, (2 - 4) & 7 is 6, so slots 6, 7, 0, 1 are compared.
        int start = keyHistoryIndex - sequence.length & KEY_HISTORY_MASK;

        if (sequence != null) {
            for (int i = 0; i < sequence.length; i++) {
                if (sequence[i] != keyHistory[start++]) {
                    return false;
                }

                start &= KEY_HISTORY_MASK;
            }

            return true;
        }
        else {
            return false;
        }
    }

    public static void clearKeyHistory() {
        for (int i = 0; i < keyHistory.length; i++) {
            // Filling with -1 keeps stale slots from matching any key index from 0 to 6.
            keyHistory[i] = -1;
        }
    }

    // --- Font Configuration ---

    public static Font getFont(int index) {
        // Indices 0 to 3 give small and medium system fonts in plain or bold, 4 gives a small bold
        // proportional font, and any other index gives null.
        switch (index) {
            case 0:
                return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            case 1:
                return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            case 2:
                return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            case 3:
                return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            case 4:
                return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
            default:
                return null;
        }
    }
}
