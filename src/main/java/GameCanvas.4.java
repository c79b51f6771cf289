import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements GameListener, Runnable {

	private static SpriteSheet textRenderer;

	public static SpriteSheet[] sprites;

	private static Graphics graphics;

	public static int gameState;

	public static int animTick;

	private static boolean paused;

	public static boolean dirty;

	public static int cameraX;

	public static int cameraY;

	public static int animTick2;

	public static int animFrame;

	public static int frameStep;

	public static int minCameraY;

	private static int keyMask = 1;

	public static int lastLevel = 2;

	public static int keyUp = 4;

	public static Actor currentTarget;

	public static Actor lastTarget;

	private static int languageIndex = 0;

	public static long startMs = 0L;

	public static long elapsedMs = 0L;

	private static boolean inGameMenu;

	private static int selectedIndex = 0;

	private static int gameStartMark = 0;

	static int[] frameTable = { 0, 0, 0, 1, 1, 1, 1, 1, 1 };

	public static int levelIndex;

	public static boolean paused2;

	public static int[][] hitBoxes;

	public static int cursorPos;

	public static int[] stats;

	public static boolean loaded;

	public static long timerStart;

	public static long lastTime;

	public static int currentLevel;

	public static int cursor;

	public static int scoreBonus;

	public static int hudY;

	public static boolean langSelected;

	public static int pendingScore;

	public static int pendingY;

	public static Actor cursor2;

	static int stepCounter;

	private static boolean fullRedraw;

	private static int lastColStart;

	private static int lastRowStart;

	private static int lastColEnd;

	private static int lastRowEnd;

	public static Actor player;

	public static Actor boss;

	public static Actor[] actors;

	public static int actorCount;

	public static Actor[] extraActors;

	public static int levelSteps;

	private static Actor[] extraObjects;

	private static int extraCount;

	private static int mapCols;

	private static int mapRows;

	private static boolean pendingUpdates;

	static byte[] saveData;

	private static void updateStatsPage() {
		drawBackdrop(0);
		textRenderer.setFont(1);
		textRenderer.drawString(graphics, getString(languageIndex, 5), 120, 80, 17);
		textRenderer.setFont(0);
		textRenderer.drawString(graphics, getString(languageIndex, 47 + selectedIndex), 120, 110, 3);

		if (isLastTouchAt(65, 90, 15, 40)) {
			System.out.println("left arrow pressed");
			sprites[49].drawFrame(graphics, 7, 0, 80, 110, 0, 0, 0);
		} else {
			sprites[49].drawFrame(graphics, 3, animTick % 2, 80, 110, 0, 0, 0);
		}
		if (isLastTouchAt(160, 90, 15, 40)) {
			System.out.println("right arrow pressed");
			sprites[49].drawFrame(graphics, 8, 0, 160, 110, 0, 0, 0);
		} else {
			sprites[49].drawFrame(graphics, 4, animTick % 2, 160, 110, 0, 0, 0);
		}

		for (int i = 0; i < 7; i++) {
			// Each of the 3 groups stores 7 shorts (14 bytes) from offset 46. Shift binds looser
			// than +, so the index is (cursor+i)*2. For example, group 1 and entry 2 give 46+14+4
			// = 64.
			textRenderer.drawString(graphics, (new StringBuffer()).append(getMenuString(2, 0)).append(" ").append(cursor + i + 1).toString(), 30, 140 + i * 18, 20);
			textRenderer.drawString(graphics, (new StringBuffer()).append("").append(readShort(saveData, 46 + selectedIndex * 14 + (cursor + i << 1))).toString(), 210, 140 + i * 18, 24);
		}

		int j = 0;
		// The total always sums all 7 entries of the group, whatever the scroll position.
		for (int k = 0; k < 7; k++) {
			j += readShort(saveData, 46 + selectedIndex * 14 + (k << 1));
		}

		textRenderer.drawString(graphics, getString(languageIndex, 24), 30, 284, 20);
		textRenderer.drawString(graphics, (new StringBuffer()).append("").append(j).toString(), 210, 284, 24);
		drawTextPanels(getString(languageIndex, 17), "");
		if (isPressed(8256) || isTouchedAt(150, 90, 40, 40)) {
			System.out.println("right arrow pressed222222");
			// This cycles through groups 0, 1, 2. Stepping left from 0 wraps to 2.
			selectedIndex = ++selectedIndex % 3;
		} else if (isPressed(4112) || isTouchedAt(55, 90, 40, 40)) {
			System.out.println("left arrow pressed222222");
			if (--selectedIndex < 0) {
				selectedIndex = 2;
				return;
			}
		} else if (isPressed(131072)) {
			changeScreen(2);
			return;
		}
	}

	/**
	 * This is an insertion sort by y for painter's order. An actor equal in y goes before the
	 * existing ones. extraActors must have room for levelSteps + 1 entries.
	 */
	private static void addSortedByY(Actor actor) {
		int i;
		for (i = 0; i < levelSteps; i++) {
			if (extraActors[i].y >= actor.y) {
				break;
			}
		}

		// Shift the entries at and after the insertion point up by one slot, starting from the end
		// so none are overwritten.
		for (int j = levelSteps; j > i; j--) {
			extraActors[j] = extraActors[j - 1];
		}

		extraActors[i] = actor;
		levelSteps++;
	}

	private static void updateGame() {
		// The division truncates toward zero, so this also fires while up to 999 ms remain.
		if (!paused && loaded && (lastTime - System.currentTimeMillis()) / 1000L <= 0L) {
			changeScreen(12);
		}
		if (isPressed(2048)) {
			Actor.debug = !Actor.debug;
		}
		// While a script is active it runs instead of all actor updates.
		if (hasActiveScript()) {
			runScripts();
		} else {
			player.update();
			if (player.grabbed != null) {
				player.grabbed.update();
			}
			if (player.linked != null) {
				player.linked.update();
			}
			if (frameTable[levelIndex] == 5) {
				for (int i = 0; i < cursorPos; i++) {
					int[] rect;
					if (Actor.intersects(rect = hitBoxes[i], player.bounds)) {
						// Column 4 is a latch that is set while the player is inside the box. It
						// makes the enter and leave actions run once per visit, not once per
						// frame.
						if (hitBoxes[i][4] != 0) {
							continue;
						}
						hitBoxes[i][4] = 1;
						for (int j = 0; j < actorCount; j++) {
							if (actors[j] != null && (actors[j].flags & 0x100) == 0 && (actors[j].type == 17 && actors[j].state == 28 || actors[j].type == 9 && actors[j].state == 39 || actors[j].type == 4 && (actors[j].state == 47 || actors[j].state == 49)) && Actor.intersects(rect, actors[j].bounds) && (actors[j].flags & 0x10) == 0) {
								actors[j].flags |= 0x10;
							}
						}
					} else if (hitBoxes[i][4] != 0) {
						hitBoxes[i][4] = 0;
						for (int k = 0; k < actorCount; k++) {
							if (actors[k] != null && (actors[k].flags & 0x100) == 0 && actors[k].type != 22 && Actor.intersects(rect, actors[k].bounds) && (actors[k].flags & 0x10) != 0) {
								actors[k].flags &= ~0x10;
								if (actors[k].grabbed != null) {
									// Leaving the box also releases whatever the actor held and
									// clears the held actor's 0x100 flag.
									actors[k].grabbed.flags &= ~0x100;
									actors[k].grabbed = null;
								}
							}
						}

					}
				}

			}
			for (int l = 0; l < actorCount; l++) {
				// An actor flagged 0x10 is updated even on layer 2 or above, or when 0x20 is set.
				if (actors[l] != null && (actors[l].flags & 0x100) == 0 && (actors[l].layer < 2 && (actors[l].flags & 0x20) == 0 || (actors[l].flags & 0x10) != 0)) {
					actors[l].update();
					// The slot is checked again because update() may have cleared it.
					if (actors[l] != null && actors[l].grabbed != null) {
						actors[l].grabbed.update();
					}
					if (actors[l] != null && actors[l].linked != null) {
						actors[l].linked.update();
					}
				}
			}

		}
		if (pendingUpdates) {
			// Drain every queued script within this frame.
			while (hasActiveScript()) {
				runScripts();
			}
			pendingUpdates = false;
		}
		drawWorld();
		if (isPressed(262144) || isTouchedAt(0, 280, 40, 40)) {
			cursor = 0;
			gameStartMark = 0;
			changeScreen(14);
		}
		updateCamera(keyMask);
	}

	private static void drawWorld() {
		int i = cameraX;
		int j = cameraY;
		int k = i;
		// Integer division rounds toward zero, so a negative camera Y is shifted one tile first to
		// get floor division. For example, -5/20 gives 0, but (-5-20)/20 gives row -1, the row
		// actually in view.
		if (j < 0) {
			j -= 20;
		}
		// The world view is 240 by 282 pixels in 20-pixel tiles. For example, cameraX 45 covers
		// columns 2 to (45+239)/20 = 14.
		int l = i / 20;
		int i1 = l;
		int j1 = (i + 240 - 1) / 20;
		int k1 = j1;
		int l1 = j / 20;
		int i2 = (j + 282 - 1) / 20;
		// Undo the shift so the pixel Y used for the buffer offsets below is the real camera Y.
		if (j < 0) {
			j += 20;
		}
		if (l < 0) {
			l = 0;
			i1 = 0;
		} else if (l > mapCols - 1) {
			l = mapCols - 1;
		}
		// Only levels whose frameTable entry is 3 may keep a negative start row; all others clamp
		// it to 0.
		if (l1 < 0 && frameTable[levelIndex] != 3) {
			l1 = 0;
		} else if (l1 > mapRows - 1) {
			l1 = mapRows - 1;
		}
		// Only the tile columns and rows that scrolled into view are redrawn,
		// unless the new view does not overlap the previous one.
		if (!fullRedraw) {
			if (l != lastColStart || j1 != lastColEnd) {
				if (j1 < lastColStart || l > lastColEnd) {
					fullRedraw = true;
				} else if (l < lastColStart) {
					i1 = lastColStart;
					drawTileRange(l, l1, lastColStart - 1, i2);
				} else if (j1 > lastColEnd) {
					// Same as the left case, but for new columns on the right.
					k1 = lastColEnd;
					drawTileRange(lastColEnd + 1, l1, j1, i2);
				}
			}
			if (!fullRedraw && (l1 != lastRowStart || i2 != lastRowEnd)) {
				if (i2 < lastRowStart || l1 > lastRowEnd) {
					fullRedraw = true;
				} else if (l1 < lastRowStart) {
					drawTileRange(i1, l1, k1, lastRowStart - 1);
				} else if (i2 > lastRowEnd) {
					drawTileRange(i1, lastRowEnd + 1, k1, i2);
				}
			}
		}
		if (fullRedraw) {
			fullRedraw = false;
			drawTileRange(l, l1, j1, i2);
		}
		// Remember this view so the next frame can redraw only what changed.
		lastColStart = l;
		lastRowStart = l1;
		lastColEnd = j1;
		lastRowEnd = i2;
		// The tile buffer is a ring 260 wide and 320 tall. The view is copied in up to four pieces
		// where it wraps past either edge. For example, cameraX 100 gives source x 100 to 259 at
		// screen x 0, then source 0 to 79 at screen x 160.
		int j2 = j;
		int k2 = k;
		// This keeps the buffer row non-negative. Java's % keeps the sign of the dividend, so -5
		// becomes 315.
		if (j2 < 0) {
			j2 = j2 % 320 + 320;
		}
		int l2 = k2 % 260;
		int i3 = j2 % 320;
		int j3 = (k2 + 240) % 260;
		int k3 = (j2 + 282) % 320;
		if (j3 > l2) {
			if (k3 > i3) {
				drawSprite(l2, i3, 240, 282, 0, 38);
			} else {
				drawSprite(l2, i3, 240, 282 - k3, 0, 38);
				drawSprite(l2, 0, 240, k3, 0, 320 - k3);
			}
		} else if (k3 > i3) {
			drawSprite(l2, i3, 240 - j3, 282, 0, 38);
			drawSprite(0, i3, j3, 282, 240 - j3, 38);
		} else {
			drawSprite(l2, i3, 240 - j3, 282 - k3, 0, 38);
			drawSprite(l2, 0, 240 - j3, k3, 0, 320 - k3);
			drawSprite(0, i3, j3, 282 - k3, 240 - j3, 38);
			drawSprite(0, 0, j3, k3, 240 - j3, 320 - k3);
		}
		// Actors are clipped to the play area below the 38-pixel top strip.
		setClipRect(0, 38, 240, 282);
		// levelSteps is reused here as the length of this frame's draw list, which is rebuilt from
		// empty every frame.
		levelSteps = 0;
		for (int l3 = 0; l3 < actorCount; l3++) {
			if (actors[l3] == null) {
				continue;
			}
			Actor actor;
			// An actor that is off screen and neither flagged 0x10 nor 0x100 gives up the focus if
			// it holds it.
			if (!(actor = actors[l3]).isVisible() && (actor.flags & 0x10) == 0 && (actor.flags & 0x100) == 0) {
				if (actor == Actor.focused) {
					Actor.focused.release();
					Actor.focused = null;
					Actor.focusTimer = 0;
					Actor.focusCount = 0;
				}
			} else if (actor.type != 22 && actor.type != 2 && (!hasActiveScript() || actor.type != 12)) {
				addSortedByY(actor);
			}
		}

		if (hasActiveScript()) {
			for (int i4 = 0; i4 < extraCount; i4++) {
				Actor actor1;
				if (extraObjects[i4] == null || !(actor1 = extraObjects[i4]).isVisible() || (actor1.flags & 0x80) != 0) {
					continue;
				}

				addSortedByY(actor1);
			}

		}
		if ((player.flags & 0x80) == 0) {
			addSortedByY(player);
		}
		for (int j4 = 0; j4 < levelSteps; j4++) {
			Actor actor2;
			(actor2 = extraActors[j4]).draw();
			if (actor2.linked != null && actor2.linked.isVisible() && (actor2.linked.flags & 0x80) == 0) {
				actor2.linked.draw();
			}
			Actor actor3 = actor2;
			if (actor2.type == 21 && actor3.state != 14 && actor3.state != 0 && !hasActiveScript() && gameState == 8) {
				sprites[15].drawModule(graphics, 76, 121, 301, 0, 0, 0);
				if (actor3.health < 90) {
					graphics.setColor(animTick % 2 == 0 ? 0xff0000 : 0xffffff);
					// Full bar width is 157 pixels at health 900, so health 450 gives 78 pixels.
					// Below 90 the bar flashes red and white, below 450 it is yellow, and
					// otherwise it is green.
					graphics.fillRect(44, 298, actor3.health * 157 / 900, 4);
				} else if (actor3.health < 450) {
					graphics.setColor(0xffff00);
					graphics.fillRect(44, 298, actor3.health * 157 / 900, 4);
				} else {
					graphics.setColor(65280);
					graphics.fillRect(44, 298, actor3.health * 157 / 900, 4);
				}
			}
			if (actor3.type == 16) {
				if ((actor3.variant == 0 && actor3.state != 17 || actor3.variant == 1 && actor3.state != 27) && !hasActiveScript()) {
					sprites[15].drawModule(graphics, 76, 121, 301, 0, 0, 0);
					if (actor3.health < 90) {
						graphics.setColor(animTick % 2 == 0 ? 0xff0000 : 0xffffff);
						graphics.fillRect(44, 298, actor3.health * 157 / 900, 4);
					} else if (actor3.health < 450) {
						graphics.setColor(0xffff00);
						graphics.fillRect(44, 298, actor3.health * 157 / 900, 4);
					} else {
						graphics.setColor(65280);
						graphics.fillRect(44, 298, actor3.health * 157 / 900, 4);
					}
					sprites[15].drawModule(graphics, 49, 292, 292, 0, 0, 0);
				}
				if (actor3.variant == 0 && actor3.state == 19) {
					int k4;
					// The bar sits centred between this actor and the player. gauge 40 fills all
					// 100 pixels.
					int l4 = (k4 = (actor3.posX + player.posX) / 2 - cameraX) - 50;
					int i5 = actor3.posY - 80 - cameraY + 38;
					int k5 = Actor.gauge * 100 / 40;
					graphics.setColor(0xffffff);
					graphics.drawRect(l4, i5, 102, 5);
					// The bar fills from the left edge when the player is to the right of this
					// actor, and from the right edge otherwise.
					if (player.posX > actor3.posX) {
						graphics.setColor(0xff0000);
						graphics.fillRect(l4 + 1, i5 + 1, k5, 4);
					} else {
						graphics.setColor(0xff0000);
						graphics.fillRect(l4 + 100 - k5 + 1, i5 + 1, k5, 4);
					}
				}
			} else if (actor3.type == 0 && (actor3.state == 137 || actor3.state == 156 && actor3.grabbed != null)) {
				int[] ai;
				int boxX = (ai = actor3.bounds)[0];
				int i5 = ai[1];
				graphics.setColor(0xffffff);
				if (actor3.state == 156) {
					graphics.drawRect(boxX - cameraX, (i5 - cameraY) + 12, 42, 5);
					graphics.setColor(0xff0000);
					graphics.fillRect((boxX - cameraX) + 1, (i5 - cameraY) + 12 + 1, Actor.gauge * 40 / 40, 4);
				} else {
					graphics.drawRect(boxX - cameraX, i5 - cameraY - 20, 42, 5);
					graphics.setColor(0xff0000);
					graphics.fillRect((boxX - cameraX) + 1, (i5 - cameraY) - 20 + 1, Actor.gauge * 40 / 40, 4);
				}
			} else if (actor3.type == 4 && actor3.state == 24) {
				graphics.setColor(8355711);
				graphics.fillRect(80, 80, 80, 4);
				graphics.setColor(0xffffff);
				graphics.drawRect(79, 79, 81, 5);
				graphics.setColor(55296);
				// progressMax must be nonzero, or this division throws.
				graphics.fillRect(80, 80, actor3.progress * 80 / actor3.progressMax, 4);
				actor3.sheet.drawModule(graphics, 0, 80, 60, 0, 0, 0);
			} else if (actor3.type == 4 && actor3.state == 40) {
				int[] ai1;
				int i4 = (ai1 = actor3.bounds)[0];
				int j5 = ai1[1];
				graphics.setColor(0xffffff);
				graphics.drawRect(i4 - cameraX, (j5 - cameraY) + 15, 42, 5);
				graphics.setColor(0xff0000);
				graphics.fillRect((i4 - cameraX) + 1, (j5 - cameraY) + 15 + 1, Actor.gauge * 40 / 40, 4);
			} else if (actor3.type == 9 && actor3.barMode == 1 && actor3.state != 28 && actor3.state != 25 && actor3.state != 0) {
				int[] ai2 = actor3.bounds;
				int l5 = ai2[1];
				graphics.setColor(0xffffff);
				graphics.drawRect(actor3.posX - 20 - cameraX, (l5 - cameraY) - 10 + 38, 41, 5);
				Graphics graphics2;
				int barColor;
				// The bar is green above half of this level's maximum health. At or below half it
				// flashes.
				if (actor3.health > Actor.enemyMaxHealth[currentLevel] >> 1) {
					graphics2 = graphics;
					barColor = 65280;
					graphics2.setColor(barColor);
				} else {
					graphics2 = graphics;
					barColor = animTick % 2 == 0 ? 0xff0000 : 0xffffff;
					graphics2.setColor(barColor);
				}
				graphics.fillRect((actor3.posX - 20 - cameraX) + 1, ((l5 - cameraY) - 10 + 38) + 1, actor3.health * 40 / Actor.enemyMaxHealth[currentLevel], 4);
			} else if (actor3.type == 19 && actor3.barMode == 1) {
				int[] ai3;
				int k4 = (ai3 = actor3.bounds)[0];
				int i6 = ai3[1];
				graphics.setColor(0xffffff);
				graphics.drawRect(k4 - cameraX, (i6 - cameraY) - 10 + 38, 41, 5);
				Graphics graphics3;
				int l3;
				if (actor3.health > Actor.guardMaxHealth[currentLevel] >> 1) {
					graphics3 = graphics;
					l3 = 65280;
					graphics3.setColor(l3);
				} else {
					graphics3 = graphics;
					l3 = animTick % 2 == 0 ? 0xff0000 : 0xffffff;
					graphics3.setColor(l3);
				}
				graphics.fillRect((k4 - cameraX) + 1, ((i6 - cameraY) - 10 + 38) + 1, actor3.health * 40 / Actor.guardMaxHealth[currentLevel], 4);
			} else if (actor3.type == 17 && actor3.state == 1 && actor3.progress > 0) {
				graphics.setColor(8355711);
				graphics.fillRect(80, 100, 80, 4);
				graphics.setColor(0xffffff);
				graphics.drawRect(79, 99, 81, 5);
				graphics.setColor(55296);
				// progress 60 fills the full 80 pixels.
				graphics.fillRect(80, 100, actor3.progress * 80 / 60, 4);
				sprites[15].drawModule(graphics, 22, 80, 100, 0, 0, 0);
			}
		}

		if (!hasActiveScript()) {
			drawInterface();
		}
		if (scoreBonus != hudY) {
			int diff;
			// hudY moves toward scoreBonus by at most 35 per frame and snaps once it is within 35.
			// For example, going from 0 to 100 takes the steps 35, 70, 100.
			if ((diff = scoreBonus - hudY) > -35 && diff < 35) {
				hudY = scoreBonus;
			} else {
				hudY += diff <= 0 ? -35 : 35;
			}
		}
		// Lift the play-area clip so the interface can draw over the whole screen.
		graphics.setClip(0, 0, 240, 320);
		if (hudY > 0) {
			graphics.setColor(0);
			if (hudY <= 38) {
				langSelected = true;
			}
		}
		if (hasActiveScript()) {
			inGameMenu = true;
			System.out.println("ingame menu if............................");
			drawInterface();
			drawTextPanels(getString(languageIndex, 19), "");
			if (gameState != 21) {
				if (isLastTouchAt(0, 294, 42, 26)) {
					sprites[49].drawModule(graphics, 47, 21, 307, 0, 0, 0);
				} else {
					System.out.println("ingame menu else");
					sprites[49].drawModule(graphics, 46, 21, 307, 0, 0, 0);
				}
			}
			System.out.println("text_menu_skip ");
		}
	}

	public static void incrementCounter(int idx) {
		// No bounds check is done, so an index outside stats throws.
		stats[idx]++;
	}

	private static void resetCounters() {
		// Only the first 5 counters are cleared.
		for (int i = 0; i < 5; i++) {
			stats[i] = 0;
		}

	}
}
