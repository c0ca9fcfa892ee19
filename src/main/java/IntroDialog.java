/*
 * Runs an animated character dialog: a figure slides up from below the screen and blinks, a second
 * sprite can slide in and pulse with a sound cue, and word-wrapped, scrollable text appears in a
 * bubble. All state is static and shared. loadAndLayout must run first to load the sprites and
 * compute positions. show starts a dialog, update advances one frame of motion and timers, and
 * render draws that frame. reset starts the slide out, and update clears running and drops the
 * text arrays once the slide reaches zero.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class IntroDialog {
	public static boolean running;
	/**
	 * True while sliding in or shown, false while sliding out; update moves slideOffset toward 48
	 * or toward 0 based on this flag.
	 */
	public static boolean started;
	public static boolean persistent;
	public static boolean hasText;
	public static boolean textDone;
	/**
	 * Frames left before a non-persistent dialog calls reset; it is ignored when persistent.
	 */
	public static int autoCloseTimer;

	public static int blinkTimer;
	/**
	 * The blink sprite is drawn while this is above 0; update sets it to 3, so each blink shows
	 * for three frames.
	 */
	public static int blinkFrames;

	public static int[] hugoTargetPos = new int[] { 0, 0 };
	public static int[] hugoStartPos = new int[] { 0, 0 };
	
	/**
	 * Slide progress from 0 (hidden) to 48 (fully in); it goes 7, 14, ... 42, then clamps to 48,
	 * so sliding in takes seven frames.
	 */
	public static int slideOffset;
	public static int[] hugoPos = new int[] { 0, 0 };

	public static boolean arrowActive;

	public static int reservedCounter;
	public static int arrowTimer;
	public static int arrowPulse;
	public static int arrowRepeats;
	public static int arrowInterval;
	public static int textTimer;

	public static int[] arrowPos = new int[] { 0, 0 };
	/**
	 * Same 0..48 progress for the bank sprite, in steps of 17: 17, 34, 48 going in and 31, 14, 0
	 * going out.
	 */
	public static int arrowSlide;

	public static int[] arrowTarget = new int[] { 0, 0 };
	public static int[] arrowStart = new int[] { 0, 0 };
	public static int[] bubblePos = new int[] { 0, 0 };

	public static final int slideLimit = -10;
	public static final int SLIDE_STEP = 7;
	public static final int ARROW_STEP = 17;
	public static final int BLINK_BASE = 20;

	public static final int TEXT_MARGIN = 10;

	public static final int[] BLINK_OFFSET = new int[] { 26, 45 };

	public static final int TEXT_X = 27;
	public static final int TEXT_Y = 108;
	public static final int TEXT_WIDTH = 60;
	public static final int TEXT_HEIGHT = 75;
	
	/**
	 * Parallel arrays indexed by word: each word's text with its trailing space, x and y within
	 * the text box, and pixel width.
	 */
	public static String[] lines;
	public static int[] lineX;
	public static int[] lineWidths;
	public static int[] lineY;
	public static int lineCount;
	/**
	 * Scroll is 0 or negative and is clamped to -scrollRange..scrollMax; scrollMax is set to 0 by
	 * wrapText.
	 */
	public static int scrollY = 0;
	public static int scrollMax;
	public static int scrollRange;

	public static SpriteFrames hugoSprite = null;
	public static SpriteFrames blinkSprite = null;
	public static SpriteFrames bankSprite = null;
	public static SpriteFrames arrowSprite = null;
	public static SpriteFrames bubbleSprite = null;

	public static void loadAndLayout() {
		hugoSprite = SpriteLoader.getSprite("introHugo.kspr");
		blinkSprite = SpriteLoader.getSprite("introBlink.kspr");
		bankSprite = SpriteLoader.getSprite("introBank.kspr");
		arrowSprite = SpriteLoader.getSprite("introArrow.kspr");
		bubbleSprite = SpriteLoader.getSprite("introBubble.kspr");
		// Positions are computed only when all five sprites loaded; otherwise the old positions
		// and flags stay as they were.
		if (hugoSprite != null && blinkSprite != null && bankSprite != null && arrowSprite != null && bubbleSprite != null) {
			hugoTargetPos[0] = HugoBDF3.screenWidth - hugoSprite.width - TEXT_MARGIN;
			hugoTargetPos[1] = HugoBDF3.screenHeight - hugoSprite.height;
			// The figure starts below the screen and a quarter of its width to the right, so it
			// moves up and to the left as it slides in.
			hugoStartPos[0] = hugoTargetPos[0] + (hugoSprite.width >> 2);
			hugoStartPos[1] = HugoBDF3.screenHeight;
			hugoPos[0] = hugoStartPos[0];
			hugoPos[1] = hugoStartPos[1];
			arrowTarget[0] = hugoTargetPos[0];
			arrowTarget[1] = HugoBDF3.screenHeight - (bankSprite.height - (bankSprite.height >> 2));
			arrowStart[0] = hugoTargetPos[0];
			arrowStart[1] = HugoBDF3.screenHeight;
			bubblePos[0] = TEXT_MARGIN;
			bubblePos[1] = HugoBDF3.screenHeight - bubbleSprite.height - TEXT_MARGIN;
			started = false;
			running = false;
			persistent = false;
			hasText = false;
			blinkFrames = 0;
			autoCloseTimer = -1;
		}
	}

	/**
	 * Raising scrollY moves the text down and brings earlier lines into view; it stops at
	 * scrollMax (0).
	 */
	public static void scrollUp() {
		scrollY += 3;
		if (scrollY > scrollMax) scrollY = scrollMax;
	}
	
	public static void scrollDown() {
		scrollY -= 3;
		if (scrollY < -scrollRange) scrollY = -scrollRange;
	}

	public static boolean isReadyToContinue() {
		if (started && slideOffset == 48) return true;
		else return false;
	}

	public static void show(int timeout, String text, int flashCount, int flashTimer, int flashInterval, int txtDelay) {
		// A call made while a dialog is still running, including while it slides out, is ignored.
		if (!running) {
			if (timeout == 0) {
				persistent = true;
			} else {
				persistent = false;
				autoCloseTimer = timeout;
			}
			running = true;
			started = true;
			slideOffset = 0;
			arrowSlide = 0;
			if (text.length() > 0) {
				hasText = true;
				textTimer = txtDelay;
				wrapText(text);
			} else {
				hasText = false;
			}
			arrowRepeats = flashCount;
			arrowTimer = flashTimer;
			arrowInterval = flashInterval;
			textDone = false;
			// nextInt may be negative, so the remainder ranges from -9 to 9 and the first blink
			// comes after 11 to 29 frames.
			blinkTimer = BLINK_BASE + HugoBDF3.random.nextInt() % 10;
		}
	}

	/**
	 * Only starts the close: update slides the figure out and clears running when slideOffset
	 * reaches 0.
	 */
	public static void reset() {
		started = false;
		arrowActive = false;
		arrowPulse = -1;
		arrowTimer = 0;
		arrowRepeats = 0;
		hasText = false;
		textDone = false;
	}

	public static boolean isActive() {
		return running;
	}

	public static void update() {
		if (running) {
			boolean hugoMoving = false;
			if (started) {
				if (slideOffset != 48) {
					slideOffset += SLIDE_STEP;
					hugoMoving = true;
					if (slideOffset > 48) slideOffset = 48;
				}
			} else {
				if (slideOffset > 0) {
					slideOffset -= SLIDE_STEP;
					hugoMoving = true;
					// At zero the dialog ends and the text arrays are dropped; the next show
					// rebuilds them through wrapText.
					if (slideOffset <= 0) {
						slideOffset = 0;
						running = false;
						if (lines != null) {
							for (int n = 0; n < lines.length; n++) lines[n] = null;
						}
						lines = null;
						lineX = null;
						lineWidths = null;
						lineY = null;
					}
				}
			}
			if (hugoMoving) {
				// Eased interpolation (0..256) between start and target position
				int pct = 256 - (48 - slideOffset) * (48 - slideOffset) / 9;
				// pct is 0 at slideOffset 0, 192 at 24 (24*24/9 = 64) and 256 at 48, so motion is
				// fast at first and slows near the target; >> 8 divides by 256.
				hugoPos[0] = hugoStartPos[0] + ((hugoTargetPos[0] - hugoStartPos[0]) * pct >> 8);
				hugoPos[1] = hugoStartPos[1] + ((hugoTargetPos[1] - hugoStartPos[1]) * pct >> 8);
			}
			boolean arrowMoving = false;
			if (arrowActive) {
				if (arrowSlide != 48) {
					arrowSlide += ARROW_STEP;
					arrowMoving = true;
					if (arrowSlide > 48) arrowSlide = 48;
				}
			} else {
				if (arrowSlide > 0) {
					arrowSlide -= ARROW_STEP;
					arrowMoving = true;
					if (arrowSlide < 0) arrowSlide = 0;
				}
			}
			if (arrowMoving) {
				int pct = 256 - (48 - arrowSlide) * (48 - arrowSlide) / 9;
				arrowPos[0] = arrowStart[0] + ((arrowTarget[0] - arrowStart[0]) * pct >> 8);
				arrowPos[1] = arrowStart[1] + ((arrowTarget[1] - arrowStart[1]) * pct >> 8);
			}
			// When the timer passes below zero, reset runs on each later frame as well, which only
			// keeps started false during the slide out.
			if (!persistent) {
				autoCloseTimer--;
				if (autoCloseTimer < 0) {
					IntroDialog.reset();
				}
			}
			blinkFrames--;
			blinkTimer--;
			if (blinkTimer < 0) {
				blinkFrames = 3;
				blinkTimer = BLINK_BASE + HugoBDF3.random.nextInt() % 10;
			}
			arrowPulse--;
			arrowTimer--;
			// The cue cycle: the first expiry slides the bank sprite in, each later one sets
			// arrowPulse and plays the cue and uses up one repeat, and at zero repeats it slides
			// out. Each step waits arrowInterval frames.
			if (arrowTimer < 0) {
				if (arrowRepeats == 0) {
					arrowActive = false;
				} else {
					if (!arrowActive) {
						arrowActive = true;
						arrowTimer = arrowInterval;
					} else {
						// arrowPulse 2 shows frame 1 of the bank sprite for two rendered frames
						// before it falls back to frame 0.
						arrowPulse = 2;
						DialogSound.playArrowCue();
						arrowTimer = arrowInterval;
						arrowRepeats--;
					}
				}
			}
			if (hasText) {
				textTimer--;
				if (textTimer < 0) {
					// textDone is checked first, so the music starts only when the text first
					// appears and not on every frame after.
					if (!textDone) DialogSound.startTitleMusic();
					textDone = true;
				}
			}
		}
	}

	/**
	 * Draw order: figure, blink overlay, then bubble and text, then the bank sprite on top.
	 */
	public static void render(Graphics g) {
		if (running) {
			hugoSprite.setPosition(hugoPos[0], hugoPos[1]);
			hugoSprite.paint(g);
			if (blinkFrames > 0) {
				blinkSprite.setPosition(hugoPos[0] + BLINK_OFFSET[0], hugoPos[1] + BLINK_OFFSET[1]);
				blinkSprite.paint(g);
			}
			if (hasText && textDone) {
				bubbleSprite.setPosition(bubblePos[0], bubblePos[1]);
				bubbleSprite.paint(g);
				renderText(g);
			}
			if (arrowSlide > 0) {
				bankSprite.setPosition(arrowPos[0], arrowPos[1]);
				if (arrowPulse > 0) {
					bankSprite.setFrame(1);
				} else {
					bankSprite.setFrame(0);
				}
				bankSprite.paint(g);
			}
		}
	}

	private static void renderText(Graphics g) {
		if (g != null) {
			Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			g.setFont(f);
			int offsetY = 0;
			// When all rows fit in TEXT_HEIGHT, the block is centred vertically and scrolling is
			// cancelled. Example: 3 rows of 13 px = 39 gives an offset of (75 - 39) / 2 = 18.
			if (lineCount * f.getHeight() < TEXT_HEIGHT) {
				offsetY = (TEXT_HEIGHT - lineCount * f.getHeight()) >> 1;
				scrollY = 0;
			}
			g.setClip(0, 98, 176, 95);
			for (int n = 0; n < lines.length; n++) {
				int scolLnY = lineY[n] + scrollY;
				g.setColor(0x000000);
				// Rows that scroll above the box fade toward white over TEXT_MARGIN pixels.
				// Example: row at -4 gives i = 6, then 10 - 6 = 4, a grey level of 4 * 255 / 10 =
				// 102.
				if (scolLnY < 0) {
					int i = scolLnY + TEXT_MARGIN;
					if (i <= 0) i = 0;
					i = TEXT_MARGIN - i;
					g.setColor(i * 255 / TEXT_MARGIN, i * 255 / TEXT_MARGIN, i * 255 / TEXT_MARGIN);
				}
				// Rows lower than 65 fade the same way. Example: row at 70 gives i = 5, a grey
				// level of 127; from 75 down they are white.
				if (scolLnY > TEXT_HEIGHT - TEXT_MARGIN) {
					int i = scolLnY - (TEXT_HEIGHT - TEXT_MARGIN);
					if (i <= 0) i = 0;
					if (i > TEXT_MARGIN) i = TEXT_MARGIN;
					g.setColor(i * 255 / TEXT_MARGIN, i * 255 / TEXT_MARGIN, i * 255 / TEXT_MARGIN);
				}
				g.drawString(lines[n], TEXT_X + lineX[n], TEXT_Y + lineY[n] + scrollY + offsetY, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, HugoBDF3.screenWidth, HugoBDF3.screenHeight);
			// Scroll indicators appear only when the text is taller than the box; the lower one
			// hides at the bottom limit and the upper one at scrollMax.
			if (lineCount * f.getHeight() > TEXT_HEIGHT) {
				arrowSprite.setFrame(0);
				arrowSprite.setPosition(TEXT_X + (TEXT_WIDTH - arrowSprite.width) / 2, 192);
				if (scrollY > -scrollRange) arrowSprite.paint(g);
				arrowSprite.setFrame(1);
				arrowSprite.setPosition(TEXT_X + (TEXT_WIDTH - arrowSprite.width) / 2, 101 - arrowSprite.height - 2);
				if (scrollY < scrollMax) arrowSprite.paint(g);
			}
		}
	}

	/**
	 * Splits on spaces only, packs the words into rows up to TEXT_WIDTH, centres each row and sets
	 * the scroll range.
	 */
	private static void wrapText(String txt) {
		lineCount = 0;
		int lines = 0;
		String _txt = txt;
		// One word per space plus one: "a b" has one space and so makes two words, "a " and "b".
		for (int c = 0; c < _txt.length(); c++) {
			if (_txt.charAt(c) == 32) {
				lines++;
			}
		}
		lines++;
		IntroDialog.lines = new String[lines];
		lineX = new int[lines];
		lineWidths = new int[lines];
		lineY = new int[lines];
		int index = 0;
		String buff = "";
		for (int i = 0; i < _txt.length(); i++) {
			buff = new StringBuffer().append(buff).append(_txt.charAt(i)).toString();
			if (_txt.charAt(i) == 32) {
				IntroDialog.lines[index++] = buff;
				buff = "";
			}
		}
		IntroDialog.lines[index] = buff;
		int xPos = 0;
		int yPos = 0;
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		for (int n = 0; n < IntroDialog.lines.length; n++) {
			// A word that would pass the right edge starts a new row at x 0, one font height
			// lower.
			if (xPos + f.stringWidth(IntroDialog.lines[n]) > TEXT_WIDTH) {
				xPos = 0;
				yPos += f.getHeight();
			}
			lineX[n] = xPos;
			lineY[n] = yPos;
			lineWidths[n] = f.stringWidth(IntroDialog.lines[n]);
			xPos += f.stringWidth(IntroDialog.lines[n]);
		}
		int x = 0; 
		int i = 0;
		// Groups runs of words that share a y into a row. The row width includes trailing spaces,
		// each word in the row moves right by half the leftover space, and lineCount counts the
		// rows.
		while (i < IntroDialog.lines.length) {
			int j = i;
			while (lineY[i] == lineY[j]) {
				i++;
				if (i >= IntroDialog.lines.length) {
					break;
				}
			}
			int wd = 0;
			for (x = j; x < i; x++) {
				wd += lineWidths[x];
			}
			for (x = j; x < i; x++) {
				lineX[x] += (TEXT_WIDTH - wd) / 2;
			}
			lineCount++;
		}
		scrollMax = 0;
		// This is negative when the text fits, which renderText handles by centring instead of
		// scrolling.
		scrollRange = (lineCount * f.getHeight()) - TEXT_HEIGHT ;
		scrollY = 0;
	}
}
