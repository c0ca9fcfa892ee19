import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuScreen {

	public static final int PAUSE_STATE_OFFSET = 5;

	public static final int HIDDEN_Y = -110;

	public static final int EASE_FACTOR = 64;
	public static final int FADE_STEP = 24;
	public static final int SLIDE_STEP = 40;

	public static final int STATE_NONE = 0;
	public static final int STATE_MAIN = 1;
	public static final int STATE_HIGHSCORE = 2;
	public static final int STATE_INSTRUCTIONS = 3;
	public static final int STATE_OPTIONS = 4;
	public static final int STATE_PAUSE = 5;
	public static final int STATE_NAME_ENTRY = 6;

	public static final int HIGHSCORE_ROW_HEIGHT = HugoBDF3.hudHeight * 2 + 4;

	public static final int LETTER_WIDTH_STEP = 15;
	public static final int LETTER_HEIGHT_STEP = 15;
	public static final int LETTER_COLUMNS = 8;
	public static final int LETTER_ROWS = 4;

	public final int MAX_NAME_LENGTH = 12;

	public int currentState;
	public int slideOffset;
	public boolean panelClosed;

	public boolean startRequested;
	public boolean quitRequested;
	public boolean exitRequested;
	public boolean resumeRequested;

	public int selectedIndex;

	public String playLabel;
	public String highscoreLabel;
	public String instructionsLabel;
	public String optionsLabel;
	public String exitLabel;
	public String soundsOnLabel;
	public String soundsOffLabel;
	public String vibrationOnLabel;
	public String vibrationOffLabel;
	public String backLabel;
	public String continueLabel;
	public String pauseLabel;
	public String instructionsText;
	public String newHighscoreLabel;
	public String deleteLabel;
	public String endLabel;

	public int frameCounter;
	public int fadeLevel;
	public int fadeTarget;
	public boolean fading;

	public int menuY;
	public int targetMenuY;
	public boolean timedOut;

	public int[] savedSelections;

	public int targetState;

	public int clipLeft;
	public int clipRight;
	public int clipTop;
	public int clipBottom;

	public int scrollOffset;
	public boolean canScrollDown;
	public boolean canScrollUp;

	public SpriteFrames logoSprite;
	public String[] instructionLines;
	public int[] instructionLineWidths;
	public int instructionLineCount;
	public SpriteFrames arrowSprite;

	public int[] highlightColors;
	public int colorIndex;

	public int letterColumn;
	public int letterRow;
	public int nameCursor;
	public char[] nameChars = new char[MAX_NAME_LENGTH];
	public StringBuffer nameBuffer = new StringBuffer(MAX_NAME_LENGTH);

	public boolean active;

	public int[][] menuLayout = {
		{0, 0, 0, 1},
		{83, 100, 100, 5},
		{83, 120, 88, 1},
		{83, 120, 88, 1},
		{83, 100, 71, 2},
		{43, 100, 71, 2},
		{45, 140, 120, 2}
	};

	public MenuScreen() {
		savedSelections = new int[7];
		highlightColors = new int[]{0xFFFFFF, 0xEFEFEF, 0xDFDFDF, 0xCFCFCF, 0xDFDFDF, 0xEFEFEF};
		nameBuffer.setLength(MAX_NAME_LENGTH);
	}

	public void onEnter() {
		currentState = STATE_NONE;
		slideOffset = 0;
		startRequested = false;
		quitRequested = false;
		exitRequested = false;
		resumeRequested = false;
		panelClosed = true;
		menuY = HIDDEN_Y;
		targetMenuY = HIDDEN_Y;
		timedOut = false;
		HugoBDF3.idleTicks = 0;

		logoSprite = SpriteLoader.getSprite("logo.kspr");
		arrowSprite = SpriteLoader.getSprite("introArrow.kspr");
	}

	public void onExit() {
	}

	public void loadLabels() {
		playLabel = LanguageTable.get("MenuMainPlay");
		highscoreLabel = LanguageTable.get("MenuMainHighscore");
		instructionsLabel = LanguageTable.get("MenuMainInstructions");
		optionsLabel = LanguageTable.get("MenuMainOptions");
		exitLabel = LanguageTable.get("MenuMainExit");
		soundsOnLabel = LanguageTable.get("MenuOptionsSoundsOn");
		soundsOffLabel = LanguageTable.get("MenuOptionsSoundsOff");
		vibrationOnLabel = LanguageTable.get("MenuOptionsVibrationOn");
		vibrationOffLabel = LanguageTable.get("MenuOptionsVibrationOff");
		backLabel = LanguageTable.get("MenuOptionsBack");
		continueLabel = LanguageTable.get("MenuPauseContinue");
		pauseLabel = LanguageTable.get("MenuPause");
		instructionsText = LanguageTable.get("MenuInstructionsText");
		newHighscoreLabel = LanguageTable.get("MenuNewHighscore");
		deleteLabel = LanguageTable.get("MenuNewHighscoreDel");
		endLabel = LanguageTable.get("MenuNewHighscoreEnd");

		if (instructionsText != null) {
			Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			instructionLineCount = countLines(instructionsText, f, menuLayout[STATE_INSTRUCTIONS][1] - 6);
			instructionLines = new String[instructionLineCount];
			instructionLineWidths = new int[instructionLineCount];
			wrapText(instructionsText, instructionLines, instructionLineWidths, f, menuLayout[STATE_INSTRUCTIONS][1] - 6);
		}

		fadeLevel = 256;
		fadeTarget = 0;
		fading = true;
	}

	public void changeState(int state) {
		if (state != currentState) {
			if (state != STATE_NONE) {
				targetMenuY = 5;
			} else {
				targetMenuY = HIDDEN_Y;
			}

			if (state == STATE_PAUSE) {
				resumeRequested = false;
			}
			if (state == STATE_NAME_ENTRY) {
				targetMenuY = HIDDEN_Y;
				letterRow = 0;
				letterColumn = 0;
				nameCursor = 0;
				for (int i = 0; i < MAX_NAME_LENGTH; i++) {
					nameChars[i] = '.';
					nameBuffer.setCharAt(i, '\u0000'); // fill with null chars
				}
			}
			targetState = state;
		}
	}

	public void updateLayout() {

		// outside the pause menu, hide the menu after 200 idle ticks
		if (currentState != STATE_PAUSE) {
			if (HugoBDF3.idleTicks > 200) {
				timedOut = true;
			} else {
				timedOut = false;
			}
		}

		// if intro being displayed, or too much time has passed since last action
		if (timedOut || IntroDialog.isActive()) {
			slideOffset -= SLIDE_STEP;
			if (slideOffset <= 0) {
				slideOffset = 0;
			}
		} else {
			// if different state is set
			if (currentState != targetState) {
				// slide out before switching
				slideOffset -= SLIDE_STEP;
				if (slideOffset <= 0) {
					savedSelections[currentState] = selectedIndex;
					currentState = targetState;
					scrollOffset = 0;
					if (currentState != STATE_PAUSE) {
						selectedIndex = savedSelections[currentState];
					} else {
						selectedIndex = 0;
					}
				}
			} else if (currentState != STATE_NONE) {
				// slide in
				slideOffset += SLIDE_STEP;
				if (slideOffset >= 256) {
					slideOffset = 256;
				}
			}
		}

		int cx = HugoBDF3.screenWidth >> 1;
		int cy = menuLayout[currentState][0] + (menuLayout[currentState][2] >> 1);

		int halfWidth = menuLayout[currentState][1] >> 1;
		// half height scaled by slide offset
		int halfHeight = (menuLayout[currentState][2] * slideOffset) >> 9;

		clipLeft = cx - halfWidth;
		clipRight = cx + halfWidth;
		clipTop = cy - halfHeight;
		clipBottom = cy + halfHeight;
	}

	public void activateSelection() {
		switch (currentState) {
		case STATE_MAIN:
			switch (selectedIndex) {
			case 0: // Play
				changeState(STATE_NONE);
				startRequested = true;
				break;
			case 1: // Highscore
				changeState(STATE_HIGHSCORE);
				break;
			case 2: // Instructions
				changeState(STATE_INSTRUCTIONS);
				break;
			case 3: // Options
				changeState(STATE_OPTIONS);
				break;
			case 4: // Exit
				changeState(STATE_NONE);
				fading = true;
				fadeTarget = 256;
				quitRequested = true;
				break;
			default:
			}
			break;

		case STATE_OPTIONS:
			switch (selectedIndex) {
			case 0: // Toggle sound
				if (GameScreen.soundEnabled) {
					GameScreen.soundEnabled = false;
					HugoBDF3.getMidiPlayer().stopSound();
					HugoBDF3.getMidiPlayer().releaseSound();
				} else {
					GameScreen.soundEnabled = true;
					HugoBDF3.getMidiPlayer().playSound(3);
				}
				break;
			case 1: // Back
				HugoBDF3.getCanvas().saveRecords();
				changeState(STATE_MAIN);
				break;
			default:
			}
			break;

		case STATE_INSTRUCTIONS:
		case STATE_HIGHSCORE:
			changeState(STATE_MAIN);
			break;

		case STATE_PAUSE:
			switch (selectedIndex) {
			case 0: // Continue
				changeState(STATE_NONE);
				resumeRequested = true;
				break;
			case 1: // Exit
				changeState(STATE_NONE);
				exitRequested = true;
				break;
			default:
			}
			break;
		}
	}

	public int updateFrame(boolean active) {
		// cycle highlight colors
		colorIndex++;
		if (colorIndex >= highlightColors.length) {
			colorIndex = 0;
		}

		this.active = active;

		if (active) {
			frameCounter++;
			// progress menu to its target y
			menuY += (targetMenuY - this.menuY) * EASE_FACTOR >> 8;

			// update menu
			if (targetState != currentState || startRequested || quitRequested || timedOut || IntroDialog.isActive()) {

				if (IntroDialog.isActive() && IntroDialog.isReadyToContinue()) {
					if (HugoBDF3.isKeyDown(HugoBDF3.KEY_INDEX_DOWN)) {
						IntroDialog.scrollDown();
					}
					if (HugoBDF3.isKeyDown(HugoBDF3.KEY_INDEX_UP)) {
						IntroDialog.scrollUp();
					}

					if (HugoBDF3.isKeyPressed(HugoBDF3.KEY_INDEX_SOFT_LEFT)
							|| HugoBDF3.isKeyPressed(HugoBDF3.KEY_INDEX_FIRE)
							|| HugoBDF3.isKeyPressed(HugoBDF3.KEY_INDEX_SOFT_RIGHT))
					{
						if (DialogSound.titleMusicPending) {
							DialogSound.startTitleMusic();
						}
						IntroDialog.reset();
					}
				}
			} else {
				// check for input actions
				if (HugoBDF3.isKeyPressed(HugoBDF3.KEY_INDEX_SOFT_LEFT) || HugoBDF3.isKeyPressed(HugoBDF3.KEY_INDEX_FIRE)) {
					activateSelection();
				}

				if (HugoBDF3.isKeyPressed(HugoBDF3.KEY_INDEX_SOFT_RIGHT)) {
					if (currentState == STATE_MAIN) {
						changeState(STATE_NONE);
						fading = true;
						fadeTarget = 256;
						quitRequested = true;
					} else if (!GameScreen.inMenu) {
						if (currentState == STATE_OPTIONS) {
							HugoBDF3.getCanvas().saveRecords();
						}
						if (currentState != STATE_NAME_ENTRY) {
							changeState(STATE_MAIN);
						}
					} else {
						changeState(STATE_NONE);
						resumeRequested = true;
					}
				}

				if (currentState == STATE_INSTRUCTIONS) {
					int topOffset = menuLayout[STATE_INSTRUCTIONS][2] - 2 * HugoBDF3.hudHeight;
					int maxScroll = instructionLineCount * HugoBDF3.hudHeight - topOffset;
					if (HugoBDF3.isKeyDown(HugoBDF3.KEY_INDEX_DOWN)) {
						scrollOffset += 4;
					}
					if (HugoBDF3.isKeyDown(HugoBDF3.KEY_INDEX_UP)) {
						scrollOffset -= 4;
					}
					if (scrollOffset >= maxScroll) {
						canScrollDown = false;
						scrollOffset = maxScroll;
					} else {
						canScrollDown = true;
					}
					if (scrollOffset <= 0) {
						scrollOffset = 0;
						canScrollUp = false;
					} else {
						canScrollUp = true;
					}
				} else if (currentState == STATE_HIGHSCORE) {
					int topOffset = 55;
					int maxScroll = GameScreen.highscoreCount * HIGHSCORE_ROW_HEIGHT - topOffset;
					if (HugoBDF3.isKeyDown(HugoBDF3.KEY_INDEX_DOWN)) {
						scrollOffset += 4;
					}
					if (HugoBDF3.isKeyDown(HugoBDF3.KEY_INDEX_UP)) {
						scrollOffset -= 4;
					}
					if (scrollOffset <= 0) {
						scrollOffset = 0;
						canScrollUp = false;
					} else {
						canScrollUp = true;
					}
					if (scrollOffset >= maxScroll) {
						scrollOffset = maxScroll;
						canScrollDown = false;
					} else {
						canScrollDown = true;
					}
				} else if (currentState == STATE_NAME_ENTRY) {
					if (HugoBDF3.isKeyPressed(HugoBDF3.KEY_INDEX_DOWN)) {
						if (letterRow == 2 && letterColumn != 0) {
							if (letterColumn < 3 && letterColumn > 0) {
								letterColumn = 1;
							} else if (letterColumn < 6) {
								letterColumn = 2;
							} else {
								letterColumn = 3;
							}
						}
						letterRow++;
						if (letterRow > 3) {
							letterRow = 3;
						}
					}
					if (HugoBDF3.isKeyPressed(HugoBDF3.KEY_INDEX_UP)) {
						if (letterRow == 3) {
							if (letterColumn == 2) {
								letterColumn = 4;
							} else if (letterColumn == 3) {
								letterColumn = 6;
							}
						}
						letterRow--;
						if (letterRow < 0) {
							letterRow = 0;
						}
					}
					if (HugoBDF3.isKeyPressed(HugoBDF3.KEY_INDEX_RIGHT)) {
						letterColumn++;
					}
					if (HugoBDF3.isKeyPressed(HugoBDF3.KEY_INDEX_LEFT)) {
						letterColumn--;
					}
					if (letterColumn <  0) {
						letterColumn = 0;
					}
					if (letterRow != 3) {
						if (letterColumn > 7) {
							letterColumn = 7;
						}
					} else {
						if (letterColumn > 3) {
							letterColumn = 3;
						}
					}
					if (HugoBDF3.isKeyPressed(HugoBDF3.KEY_INDEX_SOFT_RIGHT)) {
						letterRow = 3;
						letterColumn = 3;
					}
					if (HugoBDF3.isKeyPressed(HugoBDF3.KEY_INDEX_FIRE) || HugoBDF3.isKeyPressed(HugoBDF3.KEY_INDEX_SOFT_LEFT)) {
						if (letterColumn == 3 && letterRow == 3) {
							String s = nameBuffer.toString();
							if (nameCursor != 0) {
								s = s.substring(0, nameCursor);
							} else {
								s = " ";
							}
							GameScreen.addHighscore(s);

							changeState(STATE_HIGHSCORE);
						} else if (letterColumn == 2 && letterRow == 3) {
							nameCursor--;
							if (nameCursor < 0) {
								nameCursor = 0;
							}
							nameBuffer.setCharAt(nameCursor, '\u0000');
						} else {
							if (nameCursor >= MAX_NAME_LENGTH) {
								nameCursor = MAX_NAME_LENGTH - 1;
							}
							int ch = 'A' + letterColumn + letterRow * LETTER_COLUMNS;
							nameChars[nameCursor] = (char) ch;
							nameBuffer.setCharAt(nameCursor, (char) ch);
							nameCursor++;
						}
					}
				} else {
					if (HugoBDF3.isKeyPressed(HugoBDF3.KEY_INDEX_DOWN)) {
						selectedIndex++;
						if (selectedIndex >= menuLayout[currentState][3]) {
							selectedIndex = menuLayout[currentState][3] - 1;
						}
					}
					if (HugoBDF3.isKeyPressed(HugoBDF3.KEY_INDEX_UP)) {
						selectedIndex--;
						if (selectedIndex < 0) {
							selectedIndex = 0;
						}
					}
				}
			}

			// once the menu panel has closed
			if (panelClosed) {
				// leave the pause menu when resuming
				if (resumeRequested) {
					GameScreen.inMenu = false;
				}
			}

			if (startRequested && panelClosed) {
				return GameScreen.STATE_GAME;
			}
			if (quitRequested && panelClosed && fadeLevel == 256) {
				return GameScreen.STATE_EXIT;
			}
			if (exitRequested && panelClosed) {
				GameScreen.inMenu = false;
				return GameScreen.STATE_TITLE;
			}
			updateLayout();
			IntroDialog.update();

			if (fading) {
				if (fadeLevel < fadeTarget) {
					fadeLevel += FADE_STEP;
					if (fadeLevel >= fadeTarget) {
						fadeLevel = fadeTarget;
					}
				} else if (fadeLevel > fadeTarget) {
					fadeLevel -= FADE_STEP;
					if (fadeLevel < 0) {
						fadeLevel = 0;
					}
				}
			}
			return HugoBDF3.getCanvas().getState();
		} else {
			updateLayout();
			return 0;
		}
	}

	public void paint(Graphics g) {
		if (g == null) {
			return;
		}
		g.setColor(0xFFFFFF);
		if (slideOffset > 0 && active) {
			int top = clipTop;
			int bottom = clipBottom;
			int left = clipLeft;
			int right = clipRight;

			g.setColor(0x3E5268);
			g.fillRect(left - 1, top - 1, right - left + 2, bottom - top + 2);

			g.setColor(0);
			g.drawRect(left, top, right - left - 1, bottom - top - 1);

			g.setClip(left + 1, top + 1, right - left - 2, bottom - top - 2);
			paintMenuItems(g);
			g.setClip(0, 0, HugoBDF3.screenWidth, HugoBDF3.screenHeight);

			panelClosed = false;
		} else {
			panelClosed = true;
		}
		if (fadeLevel > 0) {
			int fadeHeight = HugoBDF3.screenHeight * fadeLevel >> 8;
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, HugoBDF3.screenWidth, fadeHeight);
		}
		if (logoSprite != null && currentState != STATE_PAUSE && active) {
			logoSprite.setPosition(HugoBDF3.screenWidth - logoSprite.width >> 1, menuY);
			logoSprite.paintIfOnScreen(g);
		}
		IntroDialog.render(g);
	}

	public void paintMenuItems(Graphics g) {
		Font defaultFont = HugoBDF3.getFont(0);
		Font selectedFont = HugoBDF3.getFont(1);

		int spacing = 18;

		switch (currentState) {
		case STATE_MAIN:
			int row = 5;
			drawCenteredText(g, defaultFont, selectedFont, playLabel, row, true, 0);
			row += spacing;
			drawCenteredText(g, defaultFont, selectedFont, highscoreLabel, row, true, 1);
			row += spacing;
			drawCenteredText(g, defaultFont, selectedFont, instructionsLabel, row, true, 2);
			row += spacing;
			drawCenteredText(g, defaultFont, selectedFont, optionsLabel, row, true, 3);
			row += spacing;
			drawCenteredText(g, defaultFont, selectedFont, exitLabel, row, true, 4);
			break;

		case STATE_HIGHSCORE:
			row = 5;
			drawCenteredText(g, defaultFont, selectedFont, highscoreLabel, row, true, 0);
			row += spacing;

			int startY = row;
			int endY = row + menuLayout[currentState][0];
			int clipTop1 = endY - 2;
			if (this.clipTop > clipTop1) {
				clipTop1 = this.clipTop;
			}
			g.setClip(this.clipLeft + 2, clipTop1 + 2, this.clipRight - this.clipLeft - 4, this.clipBottom - clipTop1 - 4);
			g.setFont(defaultFont);

			int rowY = endY - scrollOffset % HIGHSCORE_ROW_HEIGHT;

			int startLine = scrollOffset / HIGHSCORE_ROW_HEIGHT;
			int endLine = startLine + (menuLayout[currentState][2] - startY) / HIGHSCORE_ROW_HEIGHT + 2;
			if (endLine > GameScreen.highscoreCount) {
				endLine = GameScreen.highscoreCount;
			}
			for (int i = startLine; i < endLine; i++) {
				if (HugoBDF3.getCanvas().highNames[i] != null) {
					String score = "" + HugoBDF3.getCanvas().highScores[i];
					int scoreWidth = defaultFont.stringWidth(score);
					g.setColor(0xFFFFFF);
					g.drawString("" + (i + 1) + ". " + HugoBDF3.getCanvas().highNames[i], this.clipLeft + 12, rowY, Graphics.LEFT | Graphics.TOP);
					g.drawString(score, this.clipRight - (scoreWidth + 12), rowY + HugoBDF3.hudHeight, Graphics.LEFT | Graphics.TOP);
				}
				rowY += HIGHSCORE_ROW_HEIGHT;
			}
			g.setClip(0, 0, HugoBDF3.screenWidth, HugoBDF3.screenHeight);

			if (slideOffset == 256) {
				if (arrowSprite != null) {
					int arrowUpX = clipRight - (5 * arrowSprite.width >> 1);
					int arrowUpY = clipBottom - (arrowSprite.height >> 1);
					if (canScrollUp) {
						arrowSprite.setPosition(arrowUpX, arrowUpY - ((frameCounter & 4) >> 2));
						arrowSprite.setFrame(1);
						arrowSprite.paint(g);
					}
					if (canScrollDown) {
						arrowSprite.setPosition(arrowUpX + arrowSprite.width, arrowUpY + ((frameCounter & 4) >> 2));
						arrowSprite.setFrame(0);
						arrowSprite.paint(g);
					}
				}
			}

			g.setClip(this.clipLeft + 1, this.clipTop + 1, this.clipRight - this.clipLeft - 2, this.clipBottom - this.clipTop - 2);
			break;

		case STATE_INSTRUCTIONS:
			row = 5;
			drawCenteredText(g, defaultFont, selectedFont, instructionsLabel, row, true, 0);
			row += spacing;

			startY = row;
			endY = row + menuLayout[currentState][0];
			clipTop1 = endY - 2;
			if (this.clipTop > clipTop1) {
				clipTop1 = this.clipTop;
			}
			g.setClip(this.clipLeft + 2, clipTop1 + 2, this.clipRight - this.clipLeft - 4, this.clipBottom - clipTop1 - 4);
			g.setFont(defaultFont);

			rowY = endY - scrollOffset % HugoBDF3.hudHeight;

			startLine = scrollOffset / HugoBDF3.hudHeight;
			endLine = startLine + (menuLayout[currentState][2] - startY) / HugoBDF3.hudHeight + 2;
			if (endLine > instructionLineCount) {
				endLine = instructionLineCount;
			}
			for (int i = startLine; i < endLine; i++) {
				if (instructionLines[i] != null) {
					g.setColor(0xFFFFFF);
					g.drawString(instructionLines[i], HugoBDF3.screenWidth - instructionLineWidths[i] >> 1, rowY, Graphics.LEFT | Graphics.TOP);
				}
				rowY += HugoBDF3.hudHeight;
			}
			g.setClip(0, 0, HugoBDF3.screenWidth, HugoBDF3.screenHeight);

			if (slideOffset == 256) {
				if (arrowSprite != null) {
					int arrowUpX = clipRight - (5 * arrowSprite.width >> 1);
					int arrowUpY = clipBottom - (arrowSprite.height >> 1);
					if (canScrollUp) {
						arrowSprite.setPosition(arrowUpX, arrowUpY - ((frameCounter & 4) >> 2));
						arrowSprite.setFrame(1);
						arrowSprite.paint(g);
					}
					if (canScrollDown) {
						arrowSprite.setPosition(arrowUpX + arrowSprite.width, arrowUpY + ((frameCounter & 4) >> 2));
						arrowSprite.setFrame(0);
						arrowSprite.paint(g);
					}
				}
			}

			g.setClip(this.clipLeft + 1, this.clipTop + 1, this.clipRight - this.clipLeft - 2, this.clipBottom - this.clipTop - 2);
			break;

		case STATE_OPTIONS:
			row = 5;
			drawCenteredText(g, selectedFont, selectedFont, optionsLabel, row, true, -1);
			row += spacing + 7;

			if (GameScreen.soundEnabled) {
				drawCenteredText(g, defaultFont, selectedFont, soundsOnLabel, row, true, 0);
			} else {
				drawCenteredText(g, defaultFont, selectedFont, soundsOffLabel, row, true, 0);
			}
			row += spacing;
			drawCenteredText(g, defaultFont, selectedFont, backLabel, row, true, 1);
			break;

		case STATE_PAUSE:
			row = 5;
			drawCenteredText(g, selectedFont, selectedFont, pauseLabel, row, true, 0);
			row += spacing + 7;
			drawCenteredText(g, defaultFont, selectedFont, continueLabel, row, true, 0);
			row += spacing;
			drawCenteredText(g, defaultFont, selectedFont, exitLabel, row, true, 1);
			break;

		case STATE_NAME_ENTRY:
			row = 5;
			drawCenteredText(g, selectedFont, selectedFont, newHighscoreLabel, row, true, -1);
			row += spacing + 7;

			char nextLetter = 'A';
			int x = (HugoBDF3.screenWidth - menuLayout[currentState][1] >> 1) + (menuLayout[currentState][1] - 105 - (LETTER_COLUMNS) >> 1);
			int y = menuLayout[currentState][0] + row;

			g.setFont(selectedFont);
			for (int y2 = 0; y2 < LETTER_ROWS; y2++) {
				for (int x2 = 0; x2 < LETTER_COLUMNS; x2++) {
					if (x2 == letterColumn && y2 == letterRow) {
						g.setColor(highlightColors[colorIndex]);
					} else {
						g.setColor(0xCFCFCF);
					}
					g.drawChar(nextLetter, x + x2 * LETTER_WIDTH_STEP, y + y2 * LETTER_HEIGHT_STEP, Graphics.LEFT | Graphics.TOP);
					nextLetter++;
					if (nextLetter > 'Z') {
						break;
					}
				}
			}

			g.setColor(0xFFFFFF);
			if (letterColumn == 2 && letterRow == 3) {
				g.setColor(highlightColors[colorIndex]);
			} else {
				g.setColor(0xCFCFCF);
			}
			g.drawString(deleteLabel, x + 30 + 31, y + 45, Graphics.LEFT | Graphics.TOP);
			if (letterColumn == 3 && letterRow == 3) {
				g.setColor(highlightColors[colorIndex]);
			} else {
				g.setColor(0xCFCFCF);
			}
			g.drawString(endLabel, x + 30 + 61, y + 45, Graphics.LEFT | Graphics.TOP);

			String name = nameBuffer.toString().substring(0, nameCursor);
			String nameTxt = "\"" + name + "\"";
			int nameTxtWidth = selectedFont.stringWidth(nameTxt);
			int nameTxtX = HugoBDF3.screenWidth - nameTxtWidth >> 1;
			g.setFont(selectedFont);
			g.setColor(0xFFFFFF);
			g.drawString(nameTxt, nameTxtX, y + LETTER_HEIGHT_STEP * LETTER_ROWS + 6, Graphics.LEFT | Graphics.TOP);
			break;
		}
	}

	public void drawCenteredText(Graphics g, Font font, Font fontHighlighted, String label, int top, boolean hasMenuOffset, int item) {
		int x = 0;
		int y = top + menuLayout[currentState][0];
		int labelWidth = 0;
		int color = 0xCFCFCF;
		if (selectedIndex == item && font != fontHighlighted) {
			g.setFont(fontHighlighted);
			labelWidth = fontHighlighted.stringWidth(label);
			color = highlightColors[colorIndex];
		} else {
			g.setFont(font);
			labelWidth = font.stringWidth(label);
		}

		x = (HugoBDF3.screenWidth - labelWidth >> 1);

		g.setColor(color);
		g.drawString(label, x, y, Graphics.LEFT | Graphics.TOP);
	}

	public void drawMenuText(Graphics g, Font font, Font fontHighlighted, String label, int x, int y, boolean hasMenuOffset, int row) {
		int col = x + (HugoBDF3.screenWidth - (menuLayout[currentState][1] >> 1) >> 1);
		int row1 = y + menuLayout[currentState][0];
		if (selectedIndex == row) {
			g.setFont(fontHighlighted);
			fontHighlighted.stringWidth(label);
		} else {
			g.setFont(font);
			font.stringWidth(label);
		}

		g.setColor(0xFFFFFF);
		g.drawString(label, col, row1, Graphics.LEFT | Graphics.TOP);
	}

	public static int countLines(String text, Font font, int width) {
		if (text == null || font == null) {
			return 0;
		}
		int lineCount = 0;
		int lineStart = 0;
		int spaceIndex = 0;
		for (int index = 0; index < text.length(); index++) {
			if (text.charAt(index) == '\n') {
				if (index != lineStart && index - 1 != lineStart) {
					lineCount++;
				}
				if (index != text.length() - 1) {
					lineStart = index + 1;
					spaceIndex = index + 1;
				}
			}
			if (text.charAt(index) == ' ' && index != lineStart) {
				if (font.stringWidth(text.substring(lineStart, index)) < width) {
					spaceIndex = index;
				} else {
					if (spaceIndex == lineStart) {
						return 0;
					}
					lineCount++;
					lineStart = spaceIndex;
					lineStart++;
					if (font.stringWidth(text.substring(lineStart, index)) > width) {
						return 0;
					}
					index--;
				}
			}
		}
		if (lineStart != text.length()) {
			if (font.stringWidth(text.substring(lineStart, text.length())) > width) {
				spaceIndex++;
				lineCount++;
			}
			lineCount++;
		}
		return lineCount;
	}

	public static int wrapText(String text, String[] lines, int[] lineWidths, Font font, int width) {
		if (text == null || font == null || lines == null || lineWidths == null) {
			return 0;
		}
		int spaceIndex;
		int lineStart = spaceIndex = 0;
		int lineCount = 0;
		for (int index = 0; index < text.length(); index++) {
			if (text.charAt(index) == '\n') {
				if (index != lineStart && index - 1 != lineStart) {
					lines[lineCount] = text.substring(lineStart, index - 1);
					lineWidths[lineCount] = font.stringWidth(lines[lineCount]);
					lineCount++;
				}
				if (index != text.length() - 1) {
					lineStart = index + 1;
					spaceIndex = index + 1;
				}
			}
			if (text.charAt(index) == ' ' && index != lineStart) {
				if (font.stringWidth(text.substring(lineStart, index)) < width) {
					spaceIndex = index;
				} else {
					if (spaceIndex == lineStart) {
						return 0;
					}
					lines[lineCount] = text.substring(lineStart, spaceIndex);
					lineWidths[lineCount] = font.stringWidth(lines[lineCount]);
					lineCount++;
					lineStart = spaceIndex;
					lineStart++;
					if (font.stringWidth(text.substring(lineStart, index)) > width) {
						return 0;
					}
					index--;
				}
			}
		}
		if (lineStart != text.length()) {
			if (font.stringWidth(text.substring(lineStart, text.length())) > width) {
				lines[lineCount] = text.substring(lineStart, spaceIndex);
				lineWidths[lineCount] = font.stringWidth(lines[lineCount]);
				spaceIndex++;
				lineStart = spaceIndex;
				lineCount++;
			}
			lines[lineCount] = text.substring(lineStart, text.length());
			lineWidths[lineCount] = font.stringWidth(lines[lineCount]);
			lineCount++;
		}
		return lineCount;
	}

}
