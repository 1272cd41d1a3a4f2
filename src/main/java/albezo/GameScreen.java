/*
 * Draws and drives the fight screen, including its scripted cutscenes, a tutorial hint overlay, a
 * status bar and a pause menu with a help page. When Config.phase is 0, paint draws the
 * BattleScene held in the shared Config, either through its own paint or as a cutscene frame
 * picked by chapter, branch and step; otherwise it renders the MapScene built by load. load
 * creates the MapScene and, unless Config.state is 0, calls loadResources, which builds both
 * fighters from the static leftCharId and rightCharId and loads the images. release drops all of
 * this and restores the default character ids, and handleKey moves through the pause menu and help
 * pages.
 */
package albezo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Scene {
	public MapScene game;

	public Image uiImage;
	public Image iconLeft;
	public Image iconRight;

	/**
	 * Pixel widths of the glyphs for digits 0 to 9 in uiImage, indexed by digit; drawDigit uses
	 * them as clip widths and the timer uses them to place the units digit.
	 */
	private static int[] digitWidths = { 6, 4, 6, 6, 6, 6, 6, 6, 6, 6 };

	/**
	 * Static, so it outlives a single GameScreen; loadResources creates it inactive and release
	 * sets it back to null.
	 */
	public static Part startAnim;
	/**
	 * Character ids read by loadResources to pick each fighter and its icon; release restores them
	 * to 1 and 0.
	 */
	public static int leftCharId = 1;
	public static int rightCharId = 0;

	private GameCanvas canvas;

	/**
	 * The shared Config taken from the canvas at construction; paint reads its stage and release
	 * calls its reset.
	 */
	Config state;

	/**
	 * Pause menu labels, indexed by menuIndex; handleKey maps index 0 to resume, 1 to help, and 2
	 * and 3 to leaving the screen.
	 */
	private String[] menuItems = { "继续", "帮助", "退出", "回主选单" };

	/**
	 * Highlighted pause menu item, kept in 0..3 by wrap-around in handleKey.
	 */
	private int menuIndex;
	/**
	 * 0 shows the pause menu list and 1 shows the help page; handleKey sets it to 1 from menu item
	 * 1 and back to 0 on key 2.
	 */
	private int menuMode;

	/**
	 * Scratch fields written during paint: the hint text last drawn and the timer digit being
	 * drawn.
	 */
	private String stepText;
	private int digitValue;

	public GameScreen(GameCanvas canvas) {
		this.canvas = canvas;
		state = canvas.scene;
	}

	/**
	 * Draws one frame from three layers: the battle or cutscene frame when phase is 0, otherwise
	 * the map scene with the tutorial hint, status bar and start animation, and finally the pause
	 * overlay, which is drawn over either of the first two.
	 */
	protected final void paint(Graphics g) {
		// When this check returns true, nothing is drawn for this frame, not even the pause
		// overlay.
		if (FightCanvas.verifyKey1()) {
			return;
		}
		if (Config.phase == 0) {
			g.setFont(Scene.font);

			BattleScene stage = state.stage;
			// self, stage2 through stage8 are all aliases of the same BattleScene object.
			BattleScene self = stage;
			if (stage.running) {
				self.paint(g);
			} else {
				BattleScene self2 = self;
				// Cutscene frames are defined only for chapters 0, 1 and 4; any other chapter, or
				// a step with no case, leaves the frame undrawn.
				switch (BattleScene.chapter) {
					case 0:
						// Each chapter has one special branch (0, 2 or 3 here) with only steps 0
						// and 1; every other branch value uses the longer step list.
						if (self2.branch != 0) {
							BattleScene stage2 = self2;
							switch (self2.step) {
								case 0:
									MapScene.clearScreen(g);
									stage2.tickTimeA();
									g.setColor(0x000000);
									// Blanks everything from the ground line down to the bottom of
									// the 220-pixel-high area, so the message box is drawn on
									// black.
									g.fillRect(0, stage2.world.game.groundY, 176, 220 - stage2.world.game.groundY);
									g.setColor(0xFFFFFF);
									stage2.messageBox.draw(g, 10, 1);
									break;
								case 1:
									MapScene.clearScreen(g);
									stage2.tickTimeB();
									stage2.shakeA();
									g.setColor(0x000000);
									g.fillRect(0, stage2.world.game.groundY, 176, 220 - stage2.world.game.groundY);
									g.setColor(0xFFFFFF);
									stage2.messageBox.draw(g, 10, 1);
									break;
								case 2:
									MapScene.clearScreen(g);
									stage2.tickTimeA();
									stage2.shakeB();
									g.setColor(0x000000);
									g.fillRect(0, stage2.world.game.groundY, 176, 220 - stage2.world.game.groundY);
									g.setColor(0xFFFFFF);
									stage2.messageBox.draw(g, 10, 1);
									break;
								case 3:
									MapScene.clearScreen(g);
									stage2.tickTimeB();
									stage2.shakeA();
									g.setColor(0x000000);
									g.fillRect(0, stage2.world.game.groundY, 176, 220 - stage2.world.game.groundY);

									g.setColor(0xFFFFFF);
									stage2.messageBox.draw(g, 10, 1);
									break;
								// Steps 4 and 5 black out the whole 176 by 220 area instead of
								// clearing the scene, so only the message box shows.
								case 4:
									g.setColor(0x000000);
									g.fillRect(0, 0, 176, 220);
									g.setColor(0xFFFFFF);
									stage2.messageBox.draw(g, 10, 1);
									break;
								case 5:
									g.setColor(0x000000);
									g.fillRect(0, 0, 176, 220);
									g.setColor(0xFFFFFF);
									stage2.messageBox.draw(g, 10, 1);
									break;
								default:
									break;
							}
						} else {
							BattleScene stage3 = self2;
							switch (self2.step) {
								case 0:
									MapScene.clearScreen(g);
									stage3.tickTimeA();
									g.setColor(0x000000);
									g.fillRect(0, stage3.world.game.groundY, 176, 220 - stage3.world.game.groundY);
									g.setColor(0xFFFFFF);
									stage3.messageBox.draw(g, 10, 1);
									break;
								case 1:
									MapScene.clearScreen(g);
									stage3.tickTimeB();
									stage3.shakeA();
									g.setColor(0x000000);
									g.fillRect(0, stage3.world.game.groundY, 176, 220 - stage3.world.game.groundY);
									g.setColor(0xFFFFFF);
									stage3.messageBox.draw(g, 10, 1);
									break;
								default:
									break;
							}
						}
						break;
					case 1:
						// Same frame pattern as chapter 0, but here branch 2 selects the two-step
						// script.
						if (self2.branch != 2) {
							BattleScene stage4 = self2;
							switch (self2.step) {
								case 0:
									MapScene.clearScreen(g);
									stage4.tickTimeB();
									g.setColor(0x000000);
									g.fillRect(0, stage4.world.game.groundY, 176, 220 - stage4.world.game.groundY);
									g.setColor(0xFFFFFF);
									stage4.messageBox.draw(g, 10, 1);
									break;
								case 1:
									MapScene.clearScreen(g);
									stage4.shakeB();
									g.setColor(0x000000);
									g.fillRect(0, stage4.world.game.groundY, 176, 220 - stage4.world.game.groundY);
									g.setColor(0xFFFFFF);
									stage4.messageBox.draw(g, 10, 1);
									break;
								case 2:
									MapScene.clearScreen(g);
									stage4.tickTimeB();
									g.setColor(0x000000);
									g.fillRect(0, stage4.world.game.groundY, 176, 220 - stage4.world.game.groundY);
									g.setColor(0xFFFFFF);
									stage4.messageBox.draw(g, 10, 1);
									break;
								case 3:
									MapScene.clearScreen(g);
									stage4.tickTimeB();
									g.setColor(0x000000);
									g.fillRect(0, stage4.world.game.groundY, 176, 220 - stage4.world.game.groundY);
									g.setColor(0xFFFFFF);
									stage4.messageBox.draw(g, 10, 1);
									break;
								case 4:
									MapScene.clearScreen(g);
									// Steps 4 and 5 also draw over the area above the ground line.
									GameCanvas.drawBlinkBar(g, 0, 0, 176, stage4.world.game.groundY);
									stage4.tickTimeB();
									g.setColor(0x000000);
									g.fillRect(0, stage4.world.game.groundY, 176, 220 - stage4.world.game.groundY);
									g.setColor(0xFFFFFF);
									stage4.messageBox.draw(g, 10, 1);
									break;
								case 5:
									MapScene.clearScreen(g);
									GameCanvas.drawBlinkBar(g, 0, 0, 176, stage4.world.game.groundY);
									stage4.tickTimeB();
									g.setColor(0x000000);
									g.fillRect(0, stage4.world.game.groundY, 176, 220 - stage4.world.game.groundY);
									g.setColor(0xFFFFFF);
									stage4.messageBox.draw(g, 10, 1);
									// Called on each frame painted while step 5 is showing, not
									// only once.
									stage4.config.startTimer(0, 4, 5);
									break;
								case 6:
									g.setColor(0x000000);
									g.fillRect(0, 0, 176, 220);
									stage4.shakeB();
									g.setColor(0xFFFFFF);
									stage4.messageBox.draw(g, 10, 1);
									break;
								case 7:
									MapScene.clearScreen(g);
									stage4.tickTimeA();
									g.setColor(0x000000);
									g.fillRect(0, stage4.world.game.groundY, 176, 220 - stage4.world.game.groundY);
									g.setColor(0xFFFFFF);
									stage4.messageBox.draw(g, 10, 1);
									break;
								default:
									break;
							}
						} else {
							BattleScene stage5 = self2;
							switch (self2.step) {
								case 0:
									MapScene.clearScreen(g);
									stage5.tickTimeA();
									g.setColor(0x000000);
									g.fillRect(0, stage5.world.game.groundY, 176, 220 - stage5.world.game.groundY);
									g.setColor(0xFFFFFF);
									stage5.messageBox.draw(g, 10, 1);
									break;
								case 1:
									MapScene.clearScreen(g);
									stage5.tickTimeB();
									stage5.shakeA();
									g.setColor(0x000000);
									g.fillRect(0, stage5.world.game.groundY, 176, 220 - stage5.world.game.groundY);
									g.setColor(0xFFFFFF);
									stage5.messageBox.draw(g, 10, 1);
									break;
								default:
									break;
							}
						}
						break;
					case 4:
						// Branch 3 selects the two-step script for chapter 4; step 6 clears only
						// above the ground, while steps 4, 5 and 7 black out the full screen.
						if (self2.branch != 3) {
							BattleScene stage6 = self2;
							switch (self2.step) {
								case 0:
									MapScene.clearScreen(g);
									stage6.tickTimeB();
									g.setColor(0x000000);
									g.fillRect(0, stage6.world.game.groundY, 176, 220 - stage6.world.game.groundY);
									g.setColor(0xFFFFFF);
									stage6.messageBox.draw(g, 10, 1);
									break;
								case 1:
									MapScene.clearScreen(g);
									stage6.tickTimeA();
									stage6.shakeB();
									g.setColor(0x000000);
									g.fillRect(0, stage6.world.game.groundY, 176, 220 - stage6.world.game.groundY);
									g.setColor(0xFFFFFF);
									stage6.messageBox.draw(g, 10, 1);
									break;
								case 2:
									MapScene.clearScreen(g);
									stage6.shakeA();
									stage6.tickTimeB();
									g.setColor(0x000000);
									g.fillRect(0, stage6.world.game.groundY, 176, 220 - stage6.world.game.groundY);

									g.setColor(0xFFFFFF);
									stage6.messageBox.draw(g, 10, 1);
									break;
								case 3:
									MapScene.clearScreen(g);
									stage6.tickTimeB();
									g.setColor(0x000000);
									g.fillRect(0, stage6.world.game.groundY, 176, 220 - stage6.world.game.groundY);
									g.setColor(0xFFFFFF);
									stage6.messageBox.draw(g, 10, 1);
									break;
								case 4:
									g.setColor(0x000000);
									g.fillRect(0, 0, 176, 220);
									g.setColor(0xFFFFFF);
									stage6.messageBox.draw(g, 10, 1);
									break;
								case 5:
									g.setColor(0x000000);
									g.fillRect(0, 0, 176, 220);
									g.setColor(0xFFFFFF);
									stage6.messageBox.draw(g, 10, 1);
									break;
								case 6:
									MapScene.clearScreen(g);
									stage6.tickTimeA();

									g.setColor(0x000000);
									g.fillRect(0, stage6.world.game.groundY, 176,
											220 - stage6.world.game.groundY);
									g.setColor(0xFFFFFF);
									stage6.messageBox.draw(g, 10, 1);
									break;
								case 7:
									g.setColor(0x000000);
									g.fillRect(0, 0, 176, 220);
									g.setColor(0xFFFFFF);
									stage6.messageBox.draw(g, 10, 1);
									break;
								default:
									break;
							}
						} else {
							BattleScene stage8 = self2;
							switch (self2.step) {
								case 0:
									MapScene.clearScreen(g);
									stage8.tickTimeA();
									g.setColor(0x000000);
									g.fillRect(0, stage8.world.game.groundY, 176, 220 - stage8.world.game.groundY);
									g.setColor(0xFFFFFF);
									stage8.messageBox.draw(g, 10, 1);
									break;
								case 1:
									MapScene.clearScreen(g);
									stage8.tickTimeB();
									stage8.shakeA();
									g.setColor(0x000000);
									g.fillRect(0, stage8.world.game.groundY, 176, 220 - stage8.world.game.groundY);
									g.setColor(0xFFFFFF);
									stage8.messageBox.draw(g, 10, 1);
									break;
								default:
									break;
							}
						}
						break;
					default:
						break;
				}
			}
		} else {
			// Past phase 0, game must already exist, so load has to run before the first paint of
			// this phase.
			game.render(g);
			// A lastAction other than -1 shows the tutorial overlay; Config.count indexes
			// whichever hint array the advanced flag selects.
			if (Config.lastAction != -1) {
				g.setFont(Scene.font);
				stepText = (Config.advancedTutorial) ? Config.advancedHints[Config.count] : Config.basicHints[Config.count];

				g.setColor(0xFFFFFF);
				// Anchor 20 is TOP|LEFT, so subtracting the string width from 176 and halving it
				// centres the hint horizontally.
				g.drawString(stepText, (176 - Scene.font.stringWidth(stepText)) / 2, game.ceilingY + 22, 20);

				String skipLabel = "跳过";
				g.drawString(skipLabel, 0, game.floorY - Scene.lineHeight, 20);

				String nextLabel = "下一步";
				g.drawString(nextLabel, 176 - Scene.font.stringWidth(nextLabel), game.floorY - Scene.lineHeight, 20);
			}

			// 状态栏：头像、计时、血条、道具、能量槽
			if (uiImage != null) {
				// Reached only after loadResources has set uiImage, which also guarantees that
				// hero and ally exist; when Config.state is 0 the whole status bar is skipped.
				g.drawImage(iconLeft, 1, 1, 20);
				g.drawImage(iconRight, 176 - iconRight.getWidth() - 1, 1, 20);


				int leftWidth = 0;
				int rightX = 0;
				g.setColor(0xFA8611);
				// Outline of the left health bar; its inner area starts at x 30.
				g.drawRect(29, 2, 45, 7);

				int x;
				// The timer is drawn only below 100, as two digits, so 5 shows as 0 followed by 5.
				if (Config.timeLimit < 100) {
					x = 81;
					digitValue = Config.timeLimit / 10;
					drawDigit(g, digitValue, 81, 1);
					digitValue = Config.timeLimit % 10;
					if (digitValue == 1) {
						x += 4;
					}
					// The units digit sits after the tens digit by its own width plus 1. For 47 it
					// is drawn at 81+1+6 = 88; for 31, x becomes 85 and it is drawn at 85+1+4 =
					// 90.
					drawDigit(g, digitValue, x + 1 + digitWidths[digitValue], 1);
				}

				int segment = 0;
				g.setColor(0xFA8611);
				g.drawRect(101, 2, 45, 7);
				g.setColor(89, 8, 116);


				// Bar width is health divided by 7 with integer division, so health 140 gives 20
				// pixels growing rightward from x 30.
				leftWidth = game.hero.health / 7;
				g.fillRect(30, 3, leftWidth, 5);

				// The right bar is anchored so its right edge stays at 102 + maxPower/7. For
				// example, if maxPower/7 were 40 and ally health 140, rightX = 102+40-20 = 122,
				// and the bar spans 122 to 142.
				rightX = 102 + (FightCanvas.maxPower / 7 - (game.ally.health / 7));
				g.fillRect(rightX, 3, game.ally.health / 7, 5);

				// Three stacked fills, each thinner and brighter, give the bars a shaded look over
				// rows 3 to 7.
				g.setColor(139, 13, 181);
				g.fillRect(30, 4, game.hero.health / 7, 4);
				g.fillRect(rightX, 4, game.ally.health / 7, 4);

				g.setColor(231, 158, 255);
				g.fillRect(30, 5, game.hero.health / 7, 2);
				g.fillRect(rightX, 5, game.ally.health / 7, 2);

				g.setColor(188, 0, 84);
				// Adds a band from the end of the health bar out to rage/7; if rage/7 is below
				// health/7 the width is negative and MIDP fillRect draws nothing.
				if (game.hero.rage > 0) {
					g.fillRect(30 + leftWidth, 3, (game.hero.rage / 7) - (game.hero.health / 7), 7);
				}
				if (game.ally.rage > 0) {
					// Mirror of the left band: it starts at the rage edge measured from the right
					// anchor and ends where the ally health bar begins.
					g.fillRect(102 + FightCanvas.maxPower / 7 - game.ally.rage / 7, 3, (game.ally.rage / 7) - (game.ally.health / 7), 7);
				}

				int win = 0;
				// One 14 by 14 win icon per win, 16 pixels apart from x 30; uiImage is shifted by
				// 64 so that column 64 of the strip lands at x, and the clip is reset after each
				// draw.
				for (win = 0; win < game.hero.wins; win++) {
					x = 30 + (win << 4);
					g.setClip(x, 10, 14, 14);
					g.drawImage(uiImage, -64 + x, 10, 20);
					g.setClip(0, 0, 176, 220);
				}

				rightX = 116;
				for (win = 0; win < game.ally.wins; win++) {
					// Ally win icons go right to left: win 0 at 132, win 1 at 116, win 2 at 100.
					x = ((1 - win) << 4) + rightX;
					g.setClip(x, 10, 14, 14);
					g.drawImage(uiImage, -64 + x, 10, 20);
					g.setClip(0, 0, 176, 220);
				}

				g.setColor(0xFFFFFF);
				g.drawRect(2, 211, 41, 8);

				segment = 0;
				// Each combo point fills an 8-pixel cell from x 3, going from darkest to lightest
				// blue; only 5 colours exist, so a sixth cell would reuse the last colour set.
				for (segment = 0; segment < game.hero.combo; segment++) {
					switch (segment) {
						case 0:
							g.setColor(7, 53, 139);
							break;
						case 1:
							g.setColor(9, 71, 186);
							break;
						case 2:
							g.setColor(11, 96, 253);
							break;
						case 3:
							g.setColor(92, 149, 255);
							break;
						case 4:
							g.setColor(158, 192, 255);
							break;
					}
					g.fillRect(3 + (segment << 3), 212, 8, 7);
				}

				// Pink band from combo*comboScale up to comboDecay, so it shows only while
				// comboDecay is above that product.
				if (game.hero.comboDecay > 0) {
					g.setColor(255, 191, 220);
					g.fillRect(3 + (game.hero.combo * FightCanvas.comboScale), 212,
						game.hero.comboDecay - (game.hero.combo
							* FightCanvas.comboScale), 7);
				}

				// When the combo is full and flip is set, the five cells are drawn again in red
				// shades on top of the blue ones.
				if (game.hero.combo == 5
					&& game.hero.flip) {
					for (segment = 0; segment < game.hero.combo; segment = segment + 1) {
						switch (segment) {
							case 0:
								g.setColor(188, 0, 84);
								break;
							case 1:
								g.setColor(247, 6, 114);
								break;
							case 2:
								g.setColor(252, 42, 136);
								break;
							case 3:
								g.setColor(255, 107, 173);
								break;
							case 4:
								g.setColor(255, 191, 220);
								break;
						}
						g.fillRect(3 + (segment << 3), 212, 8, 7);
					}
				}

				g.setColor(0xFFFFFF);
				g.drawRect(132, 211, 41, 8);

				// Ally cells fill from the right edge leftward; the colour depends on
				// combo-segment-1. With combo 3, segment 0 gets case 2 at x 165, and segment 2
				// gets the lightest case 0 at x 149.
				for (segment = 0; segment < game.ally.combo; segment++) {
					switch (game.ally.combo - segment - 1) {
						case 0:
							g.setColor(158, 192, 255);
							break;
						case 1:
							g.setColor(92, 149, 255);
							break;
						case 2:
							g.setColor(11, 96, 253);
							break;
						case 3:
							g.setColor(9, 71, 186);
							break;
						case 4:
							g.setColor(7, 53, 139);
							break;
					}
					g.fillRect(133 + ((5 - segment - 1) << 3), 212, 8, 7);
				}

				if (game.ally.comboDecay > 0) {
					g.setColor(255, 191, 220);
					// Right-anchored mirror of the hero band: it runs from
					// 133+5*comboScale-comboDecay to 133+(5-combo)*comboScale.
					g.fillRect(133 + (5 * FightCanvas.comboScale) - game.ally.comboDecay, 212,
						game.ally.comboDecay - (game.ally.combo * FightCanvas.comboScale), 7);
				}

				if ((game.ally.combo == 5) && (game.ally.flip)) {
					for (segment = 0; segment < game.ally.combo; segment++) {
						switch (game.ally.combo - segment - 1) {
							case 0:
								g.setColor(255, 191, 220);
								break;
							case 1:
								g.setColor(255, 107, 173);
								break;
							case 2:
								g.setColor(252, 42, 136);
								break;
							case 3:
								g.setColor(247, 6, 114);
								break;
							case 4:
								g.setColor(188, 0, 84);
								break;
						}
						g.fillRect(133 + ((game.ally.combo - 1 - segment) << 3), 212, 8, 7);
					}
				}
			}

			// startAnim is static and only created by loadResources, so this line expects that to
			// have run.
			if (startAnim.active) {
				startAnim.draw(g, startAnim.x, startAnim.y);
			}
		}

		// 暂停菜单
		if (Config.paused) {
			// menuMode 0 draws a three-layer framed box and the item list; menuMode 1 replaces the
			// whole screen with the help page.
			g.setFont(Scene.font);
			switch (menuMode) {
				case 0:
					int cy = 0;
					int menuItemCount = 0;
					g.setColor(6710886);
					g.fillRect(41, 48, 94, 124);
					g.setColor(3355443);
					g.fillRect(42, 49, 93, 123);
					g.setColor(16477187);
					g.fillRect(43, 50, 90, 120);

					// Anchor 17 is TOP|HCENTER, so items are centred on x 88, one lineHeight
					// apart, starting lineHeight-4 below the box top.
					cy = 50 + (Scene.lineHeight - 4);

					g.setColor(14540253);
					for (menuItemCount = 0; menuItemCount < menuItems.length; menuItemCount++) {
						g.drawString(menuItems[menuItemCount], 88, cy + (menuItemCount * Scene.lineHeight), 17);
					}

					// All items are drawn in one colour first, then the selected one is drawn
					// again over itself in the highlight colour.
					g.setColor(12648982);
					g.drawString(menuItems[menuIndex], 88, cy + (menuIndex * Scene.lineHeight), 17);
					break;
				case 1:
					g.setColor(0);
					g.fillRect(0, 0, 176, 220);
					MenuScreen.drawHelp(g);
					break;
			}
		}
	}

	/**
	 * Draws digit d by clipping to its width at x and shifting uiImage left by that digit's
	 * hard-coded offset in the strip; d must be 0..9 or the digitWidths lookup throws. The clip's
	 * y is fixed at 1, and it is reset to the full 176 by 220 area afterwards.
	 */
	private void drawDigit(Graphics g, int d, int x, int y) {
		g.setClip(x, 1, digitWidths[d], 8);
		switch (d) {
			case 0:
				g.drawImage(uiImage, x, 1, 20);
				break;
			case 1:
				g.drawImage(uiImage, -6 + x, 1, 20);
				break;
			case 2:
				g.drawImage(uiImage, -10 + x, 1, 20);
				break;
			case 3:
				g.drawImage(uiImage, -16 + x, 1, 20);
				break;
			case 4:
				g.drawImage(uiImage, -22 + x, 1, 20);
				break;
			case 5:
				g.drawImage(uiImage, -29 + x, 1, 20);
				break;
			case 6:
				g.drawImage(uiImage, -36 + x, 1, 20);
				break;
			case 7:
				g.drawImage(uiImage, -43 + x, 1, 20);
				break;
			case 8:
				g.drawImage(uiImage, -50 + x, 1, 20);
				break;
			case 9:
				g.drawImage(uiImage, -57 + x, 1, 20);
				break;
		}
		g.setClip(0, 0, 176, 220);
	}

	/**
	 * Maps character ids 0 to 3 to their icon images; any other id gives null.
	 */
	private static Image loadIcon(int charId) {
		switch (charId) {
			case 0:
				return ImageLoader.loadIcon("/wukong_icon.png");
			case 1:
				return ImageLoader.loadIcon("/wufan_icon.png");
			case 2:
				return ImageLoader.loadIcon("/frisa_icon.png");
			case 3:
				return ImageLoader.loadIcon("/gero_icon.png");
			default:
				return null;
		}
	}

	/**
	 * Drops the fighters, the map scene, the images and the start animation, restores the default
	 * character ids and resets the shared Config. game must be non-null here because its fighters
	 * are cleared first.
	 */
	protected final void release() {
		System.gc();
		game.hero = null;
		game.ally = null;
		game = null;
		uiImage = null;
		iconLeft = null;
		iconRight = null;
		startAnim = null;
		leftCharId = 1;
		rightCharId = 0;
		state.reset();
		System.gc();
	}

	/**
	 * Clears pause, sets the frame delay and builds a new MapScene. When Config.state is 0, the
	 * layout and fighters are not loaded, and paint then skips the status bar because uiImage
	 * stays null.
	 */
	protected final void load() {
		Config.paused = false;
		System.gc();
		try {
			GameCanvas.frameDelay = 30;
			game = new MapScene();
			// loadResources reports progress through this back reference.
			game.screen = this;
			if (Config.state != 0) {
				game.setupLayout(0);
				setProgress(30);
			}
			if (Config.state != 0) {
				loadResources();
			}
			System.gc();
			setProgress(100);
			// Pauses 100 ms after reporting 100. Any exception is only printed, which leaves the
			// final progress call unreached.
			Thread.sleep(100L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the shared fight data once, builds both fighters and then the images. Progress runs 60
	 * and 90 through setProgress, then 91 to 100 through the canvas. game must already exist, so
	 * this runs only after load has created it.
	 */
	public final void loadResources() {
		System.gc();
		// actionNames being null is the sign that FightCanvas.loadData has not run yet.
		if (FightCanvas.actionNames == null) {
			FightCanvas.loadData();
		}
		game.hero = game.createFighter(leftCharId);
		// Fighters get side values 3 and 2, and horizontal offsets mirrored about the 176-pixel
		// width.
		game.hero.side = 3;
		game.hero.offsetX = game.topLine;
		game.hero.reset();
		game.screen.setProgress(60);
		game.ally = game.createFighter(rightCharId);
		game.ally.side = 2;
		game.ally.offsetX = 176 - game.topLine;
		game.ally.reset();
		game.screen.setProgress(90);
		// A state of 2 resets the scene; other states place the actors instead.
		if (Config.state == 2) {
			game.reset();
		} else {
			game.placeActors();
		}
		System.gc();
		uiImage = ImageLoader.loadIcon("/bui.png");
		canvas.setLoadProgress(91);

		iconLeft = loadIcon(leftCharId);
		iconRight = loadIcon(rightCharId);

		canvas.setLoadProgress(92);
		startAnim = new Part("/start.tes", "/start.png");
		canvas.setLoadProgress(93);

		// Starts hidden at 88, 110, the centre of the 176 by 220 area; paint draws it only once
		// something sets active.
		startAnim.active = false;
		startAnim.x = 88;
		startAnim.y = 110;
		canvas.setLoadProgress(100);
	}

	/**
	 * While paused, keys drive either the menu list or help paging, depending on menuMode. While
	 * not paused, only keyMask 1 has any effect, and only when menuMode is 0.
	 */
	protected final void handleKey(int keyMask) {
		if (Config.paused) {
			switch (menuMode) {
				case 0:
					switch (keyMask) {
						// These three key values act on the highlighted item. Items 2 and 3 switch
						// screens first and then call release.
						case 1:
						case 512:
						case 262144:
							switch (menuIndex) {
								case 0:
									Config.paused = false;
									break;
								case 1:
									menuMode = 1;
									break;
								// Item 2 goes to screen 1 when Config.state is non-zero and to
								// screen 0 otherwise, while item 3 always goes to screen 0.
								case 2:
									if (Config.state != 0) {
										GameCanvas.setScreen(1);
									} else {
										GameCanvas.setScreen(0);
									}
									release();
									break;
								case 3:
									GameCanvas.setScreen(0);
									release();
									break;
							}
							break;
						// Key 2 resumes play straight from the menu, whatever item is highlighted.
						case 2:
							Config.paused = false;
							break;
						// Up and down wrap around: moving up from 0 lands on 3, and moving down
						// from 3 lands on 0.
						case 64:
						case 16384:
							if (Config.paused) {
								menuIndex -= 1;
								menuIndex = (menuIndex < 0) ? 3 : menuIndex;
							}
							break;
						case 4096:
						case 32768:
							if (Config.paused) {
								menuIndex += 1;
								menuIndex = (menuIndex > 3) ? 0 : menuIndex;
							}
							break;
					}
					break;
				case 1:
					switch (keyMask) {
						// In help mode, key 2 goes back to the menu list, and the other keys page
						// through help within 0..pageCount-1.
						case 2:
							menuMode = 0;
							break;
						case 256:
						case 65536:
							if (MenuScreen.pageIndex > 0) {
								MenuScreen.pageIndex -= 1;
							}
							break;
						case 1024:
						case 131072:
							if (MenuScreen.pageIndex < MenuScreen.pageCount - 1) {
								MenuScreen.pageIndex += 1;
							}
							break;
					}
					break;
			}
		} else {
			switch (menuMode) {
				case 0:
					switch (keyMask) {
						case 1:
							// Pause opens only past phase 0 and while no tutorial hint is showing,
							// and the menu always opens on the first item.
							if (Config.phase != 0 && Config.lastAction == -1) {
								Config.paused = !Config.paused;
								menuIndex = 0;
							}
							break;
					}
					break;
			}
		}
	}

	/**
	 * Publishes load progress through the static GameCanvas field and asks the canvas to repaint
	 * so the new value is shown.
	 */
	public final void setProgress(int progress) {
		GameCanvas.loadProgress = progress;
		canvas.repaint();
	}
}
