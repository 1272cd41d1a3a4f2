/*
 * Runs one fighting scene frame by frame: update() turns both fighters to face each other, then
 * steps a phase machine held in Config.phase through loading, a drop-in intro, combat and a result
 * screen, and finally applies screen shake and each fighter's own update. In combat the hero
 * follows key input, while the ally draws moves from weighted range tables. Attack frames are
 * tested for contact, effects spawned by placeItems are moved and hit-tested by updateItems and
 * checkHit, and handleTrigger and handleRange drive grabs and throws frame by frame. These methods
 * share hurt, reaction, caught, knockback-stage and score fields that are written in one frame and
 * read in later ones, and damage from the per-frame scores is applied only at the end of the
 * combat case. endRound clears that state and moves to the next round or screen, while
 * checkStageEnd, nextStage and advanceStage walk a listed sequence of moves whenever
 * Config.lastAction is not -1.
 */
package albezo;

import albezo.data.Record;

/**
 * Several fields used below are not declared here and so come from the supertypes: startTime,
 * endTime, delay, counter, the hurt, caught and attacking flags, heroCanAct, tutorialDone, stage
 * and sprite.
 */
public final class BattleScreen extends Config implements Scene {

    /**
     * When true, the landing stage (state 4) also steps the fighter 10 sideways. Frame 8 of the
     * XX12 throw clears it so the thrown fighter drops straight down. One flag serves both
     * fighters' landing code, and either landing sets it back to true.
     */
    private boolean leftIdle = true;
    /**
     * Knockback stage of the hero. 0 is none, 1 and 2 are advanced by checkHit, 3 and 4 are
     * stepped by update, and 5 is a long throw that update turns into stage 3. Stage 4 lands the
     * fighter and returns to 0.
     */
    private int leftState;
    /**
     * Same stage numbering, applied to the ally, the computer-driven fighter.
     */
    private int rightState;
    /**
     * Captured once at the top of update, so every timing test in one frame compares against the
     * same instant.
     */
    private long currentTime;
    /**
     * Damage the hero deals in the current combat frame. It is zeroed each frame, raised by
     * contact hits and grabs, then applied to the ally at the end of phase 2; rightScore does the
     * same for the ally.
     */
    private int leftScore = 0;
    private int rightScore = 0;
    /**
     * Absolute horizontal gap between the fighters, recomputed in phase 2 only while the hero is
     * fighting.
     */
    private int distance;
    /**
     * The stance last chosen with a stance key. It is reapplied while the hero is blocked, so a
     * block does not lose the stance.
     */
    private int lastStance;
    /**
     * The range-table record used for the ally's current decision. Its weight arrays are changed
     * in place, and the field is cleared after every AI pass.
     */
    private Record currentEntry;
    /**
     * Label drawn from currentEntry's weights; it is compared with move codes to choose the ally's
     * action.
     */
    private String pickedCode;
    // Keeps the current facing while a throw is in progress
    private boolean skipFlag = false;
    // Reaction codes: 0-2 hurt level, 3 knocked flying, 4 hit by a blast
    private int leftReaction;
    /**
     * Uses the same codes for the ally. Codes below 3 go to chooseAttack, 3 starts flying, and 4
     * triggers nothing in update.
     */
    private int rightReaction;

    @Override
	public final void reset() {
		super.reset();
        currentEntry = null;
        pickedCode = null;
        leftIdle = true;
        skipFlag = false;
        lastStance = 0;
        currentTime = 0;
        leftState = 0;
        rightState = 0;
    }

    /**
     * Gives a fighter a combo of 5 when the current listed move is one of six codes. The first
     * branch reads basicMoves and runs only before the advanced list is unlocked. The second reads
     * advancedMoves while tutorialDone is false. The third, for XX22, fills the ally's combo and
     * makes it spin, but only once the ally's action has ended. Config.count indexes the array
     * being read, so it must be a valid index of it.
     */
    private void checkStageEnd() {
        if (!Config.advancedTutorial && (Config.basicMoves[Config.count].equals("XX01")
                || Config.basicMoves[Config.count].equals("XX02")
                || Config.basicMoves[Config.count].equals("XX04")
                || Config.basicMoves[Config.count].equals("XX07")
                || Config.basicMoves[Config.count].equals("XX09")
                || Config.basicMoves[Config.count].equals("XX15"))) {
            sprite.game.hero.combo = 5;
        } else if (!tutorialDone && (Config.advancedMoves[Config.count].equals("XX01")
                || Config.advancedMoves[Config.count].equals("XX02")
                || Config.advancedMoves[Config.count].equals("XX04")
                || Config.advancedMoves[Config.count].equals("XX07")
                || Config.advancedMoves[Config.count].equals("XX09")
                || Config.advancedMoves[Config.count].equals("XX15"))) {
            sprite.game.hero.combo = 5;
        } else if (!tutorialDone && Config.advancedMoves[Config.count].equals("XX22")
                && sprite.game.ally.isActiveAtEnd()) {
            sprite.game.ally.combo = 5;
            sprite.game.ally.spin();
        }
    }

    /**
     * Performs no drawing of its own; it reapplies checkStageEnd each frame, which keeps the combo
     * topped up while a listed move is pending.
     */
    public final void draw() {
        checkStageEnd();
    }

    /**
     * Called after the last entry of a move list. The first call, on the basic list, unlocks the
     * advanced list; the next marks the sequence done. Each change is copied to GameStateStore and
     * saved at once. The round intro then restarts (phase 1), Config.state is restored from
     * lastAction, move-list mode ends with lastAction -1, and count rewinds to 0.
     */
    private void advanceStage() {
        if (Config.advancedTutorial) {
			tutorialDone = true;
			GameStateStore.tutorialDone = tutorialDone;
            GameStateStore.save();
        } else {
            Config.advancedTutorial = true;
            GameStateStore.advancedTutorial = true;
            GameStateStore.save();
        }

        // Order matters: state must read lastAction before lastAction is overwritten with -1.
        Config.phase = 1;
        Config.state = Config.lastAction;
        Config.lastAction = -1;
        Config.count = 0;

        // Blocks the calling thread, which is the one running update, for one second. An interrupt
        // only prints the trace and continues.
        try {
            java.lang.Thread.sleep(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Steps to the next listed move and re-runs the combo check for it. Callers first compare
     * count with length - 1, so count stays inside the array.
     */
    private void nextStage() {
        Config.count++;
        checkStageEnd();
    }

    /**
     * One frame of the scene. The facing pass runs in every phase but 0, then the phase switch,
     * then screen shake. Each fighter's own update runs last unless the post-knockout pause is
     * active.
     */
    public final void update() {
        currentTime = FightCanvas.now();

		FightCanvas hero = sprite.game.hero;
		FightCanvas ally = sprite.game.ally;

        // Turn both fighters towards each other
        facing:
        if (Config.phase != 0) {
            // While a grab holds the opponent (skipFlag), facing is frozen. The flag drops as soon
            // as neither fighter is in the block-only pose, and turning resumes in that same
            // frame.
            if (skipFlag && !hero.isBlockOnly() && !ally.isBlockOnly()) {
				this.skipFlag = false;
            } else if (this.skipFlag) {
                break facing;
            }

            // The fighter with the larger offsetX gets side 2 and the other side 3. A fighter only
            // turns in one of the listed poses (action ended, heavy, guarded, fallen, airborne,
            // flying), so an attack in progress keeps its direction. Equal offsets take the else
            // branch: hero side 3, ally side 2.
            if (hero.offsetX > ally.offsetX) {
                if (hero.isActiveAtEnd()
                        || hero.isHeavy()
                        || hero.isGuarded()
                        || hero.isFallPose()
                        || hero.isAirborne()
                        || hero.isFlying()) {
                    hero.side = 2;
                }
                if (ally.isActiveAtEnd()
                        || ally.isHeavy()
                        || ally.isGuarded()
                        || ally.isFallPose()
                        || ally.isAirborne()
                        || ally.isFlying()) {
                    ally.side = 3;
                }
            } else {
                if (hero.isActiveAtEnd()
                        || hero.isHeavy()
                        || hero.isGuarded()
                        || hero.isFallPose()
                        || hero.isAirborne()
                        || hero.isFlying()) {
                    hero.side = 3;
                }
                if (ally.isActiveAtEnd()
                        || ally.isHeavy()
                        || ally.isGuarded()
                        || ally.isFallPose()
                        || ally.isAirborne()
                        || ally.isFlying()) {
                    ally.side = 2;
                }
            }

            // A fighter found in the fall pose is put into dodge on every frame it is seen there.
            if (hero.isFallPose()) {
                hero.dodge();
            }
            if (ally.isFallPose()) {
                ally.dodge();
            }
        }

        // Phase moves 1 to 2 when the intro animation ends, 2 to 3 when both fighters stop and
        // settle, and from 3 through endRound to 1 or 0. advanceStage also sets 1.
        switch (Config.phase) {
            case 0:
                // Loading screen: build the stage, then wait for a key press
                if (this.stage.step == -1) {
					GameScreen sprite = this.sprite;
					MapScene map = sprite.game;

                    System.gc();
					sprite.uiImage = null;
                    sprite.iconLeft = null;
                    sprite.iconRight = null;
					GameScreen.startAnim = null;
					map.hero = null;
					map.ally = null;
                    System.gc();
                    GameCanvas.screenState = 3;
					this.sprite.game.setupLayout(0);
					this.sprite.setProgress(30);
					this.stage.update();
                    GameCanvas.screenState = 1;
                }
                // Holding key mask 512 or 262144 advances the message box, and the stage is
                // updated only when advance() reports that it moved on.
                if (GameCanvas.isHeld(512) || GameCanvas.isHeld(262144)) {
                    if (this.stage.messageBox.advance()) {
						this.stage.update();
                    }
                }
                break;

            case 1:
                // Round intro: fighters drop in, then the intro animation plays
                hero.clearKeys();
                ally.clearKeys();

                // A startTime of 0 marks the first intro frame. Both fighters start at height 0,
                // placed topLine in from opposite edges of the 176-wide range; topLine 40 gives 40
                // and 136.
                if (startTime == 0L) {
                    startTime = currentTime;
                    hero.distance = 0;
                    ally.distance = 0;
                    hero.offsetX = this.sprite.game.topLine;
                    ally.offsetX = 176 - this.sprite.game.topLine;
                } else {
                    // The drop runs in 60 ms ticks of 30 units and snaps to groundY on the tick
                    // that would overshoot. With groundY 100 the height goes 0, 30, 60, 90; then
                    // 90 + 30 > 100 snaps both to 100. The next tick finds height equal to groundY
                    // and falls through to the intro-animation branch. The ally's height moves in
                    // lockstep and is never tested on its own.
                    if (currentTime - startTime > 60L) {
						this.startTime = currentTime;
						if (hero.distance != this.sprite.game.groundY
								&& hero.distance + 30 > this.sprite.game.groundY) {
                            hero.distance = this.sprite.game.groundY;
                            ally.distance = this.sprite.game.groundY;
                            // Arrived at ready position
                            if (hero.isActiveAtEnd()) {
                                hero.clearKeys();
                            }
                            if (ally.isActiveAtEnd()) {
                                ally.clearKeys();
                            }
                        } else if (hero.distance < this.sprite.game.groundY) {
                            // leftFlash stays on while the hero's height is under 110 and turns
                            // off once it reaches 110.
                            if (hero.distance < 110) {
                                Config.leftFlash = true;
                            } else {
                                Config.leftFlash = false;
                            }
                            hero.distance += 30;
                            ally.distance += 30;
                            // A sprite locked on frame 1 is rewound to frame 0 on each tick, which
                            // holds the falling pose during the drop.
                            if (hero.currentSprite().frame == 1) {
                                if (hero.currentSprite().locked) {
                                    hero.currentSprite().setFrame(0);
                                }
                            }
                            if (ally.currentSprite().frame == 1) {
                                if (ally.currentSprite().locked) {
                                    ally.currentSprite().setFrame(0);
                                }
                            }
                        } else {
                            // Both at ready position — play the round intro animation
                            if (hero.isActiveAtEnd()) {
                                hero.clearKeys();
                            }
                            if (ally.isActiveAtEnd()) {
                                ally.clearKeys();
                            }
                            // The intro animation starts once, with animation 0, 1 or 2 taken from
                            // Config.level. Any other level leaves the animation it already had.
                            if (!GameScreen.startAnim.active) {
                                GameScreen.startAnim.active = true;
                                switch (Config.level) {
                                    case 0:
                                        GameScreen.startAnim.setAnim(0);
                                        break;
                                    case 1:
                                        GameScreen.startAnim.setAnim(1);
                                        break;
                                    case 2:
                                        GameScreen.startAnim.setAnim(2);
                                        break;
                                }
                            } else if (GameScreen.startAnim.frame == GameScreen.startAnim.lastIndex() - 1
                                    && GameScreen.startAnim.locked) {
                                switch (GameScreen.startAnim.kind) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        hero.clearKeys();
                                        ally.clearKeys();
                                        hero.fighting = true;
                                        ally.fighting = true;
                                        Config.phase = 2;
                                        startTime = 0L;
                                        GameScreen.startAnim.active = false;
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                GameScreen.startAnim.update();
                            }
                        }
                    }
                }
                break;

            case 2:
                // Active combat
                if (hero.health != 0 && ally.health != 0 && Config.timeLimit != 0 || !hero.fighting) {
                    if (hero.fighting) {
                        int speedA = hero.offsetX;
                        int speedB = ally.offsetX;
                        this.distance = Math.abs(speedA - speedB);

                        // Keep the fighters from overlapping
                        if (!hero.isPlaying() && !ally.isPlaying() && this.distance < 15 && hero.overlaps(ally)) {
                            int minSpeed = Math.min(speedA, speedB);
                            if (minSpeed < 88) {
                                if (speedA > speedB) {
                                    hero.moveBy(15 - this.distance, 0);
                                } else {
                                    ally.moveBy(15 - this.distance, 0);
                                }
                            } else {
                                if (speedA > speedB) {
                                    ally.moveBy(this.distance - 15, 0);
                                } else {
                                    hero.moveBy(this.distance - 15, 0);
                                }
                            }
                        }

                        // Round timer, counted down once per second
                        if (this.startTime != 0L) {
                            if (currentTime - this.startTime >= 1000L) {
                                Config.timeLimit--;
                                if (Config.timeLimit <= 0 && Config.state == 2) {
                                    Config.timeLimit = 60;
                                }
                                this.startTime = currentTime;
                            }
                        } else {
                            this.startTime = currentTime;
                        }
                    }
                } else if (Config.state != 2) {
                    hero.fighting = false;
                    ally.fighting = false;
                    if (Config.timeLimit != 0) {
                        this.endTime = currentTime;
                        if (!Config.leftFlash && !Config.rightFlash) {
                            Config.leftFlash = true;
                        }
                    }
                } else {
                    ally.health = FightCanvas.maxPower;
                }

                // Combat ends only when both fighters have stopped, neither is hurt, and their
                // poses have settled: one finished and the other heavy, or both heavy. Phase 3
                // then starts with both timers and leftFlash cleared.
                if (!hero.fighting
                        && !ally.fighting
                        && !leftHurt
                        && !rightHurt
                        && ((hero.isFinishPose() && ally.isHeavy())
                                || (ally.isFinishPose() && hero.isHeavy())
                                || (ally.isHeavy() && hero.isHeavy()))) {
                    Config.phase = 3;
                    this.startTime = 0L;
                    this.endTime = 0L;
                    Config.leftFlash = false;
                    break;
                }

                // Camera offset for the XX14 move
                if (this.delay <= 0) {
                    if (hero.name().equals("XX14")
                                    && !hero.currentSprite().locked
                                    && hero.currentSprite().frame == 1
                            || ally.name().equals("XX14")
                                    && !ally.currentSprite().locked
                                    && ally.currentSprite().frame == 1) {
                        if (this.sprite.game.scrollY == 0) {
                            this.sprite.game.scrollY = -15;
                            hero.cameraY = 15;
                            ally.cameraY = 15;
                        }
                    }
                    if (hero.name().equals("XX14")
                            && !hero.currentSprite().locked
                            && hero.currentSprite().frame == 4) {
                        this.sprite.game.scrollY = 0;
                        hero.cameraY = 0;
                        ally.cameraY = 0;
                    } else if (ally.name().equals("XX14")
                            && !ally.currentSprite().locked
                            && ally.currentSprite().frame == 4) {
                        this.sprite.game.scrollY = 0;
                        hero.cameraY = 0;
                        ally.cameraY = 0;
                    } else if (this.sprite.game.scrollY != 0
                            && !hero.isBlocked()
                            && !ally.isBlocked()) {
                        this.sprite.game.scrollY = 0;
                        hero.cameraY = 0;
                        ally.cameraY = 0;
                    }
                }

                // A lastAction other than -1 runs move-list mode. Releasing key mask 1 ends the
                // list at once. Releasing 2 ends the round and skips to the next entry. Otherwise,
                // performing the listed move advances the list once its action ends, or at once
                // for XX22. The last entry (count equal to length - 1) goes to advanceStage
                // instead of nextStage.
                if (Config.lastAction != -1) {
                    checkStageEnd();

                    if (!GameCanvas.isReleased(1)) {
						if (GameCanvas.isReleased(2)) {
							endRound(hero, ally);
                            if (Config.count != (Config.advancedTutorial ? Config.advancedMoves.length : Config.basicMoves.length) - 1) {
                                nextStage();
                            } else {
                                advanceStage();
                            }
                        } else if (hero.name().equals(Config.advancedTutorial ? Config.advancedMoves[Config.count] : Config.basicMoves[Config.count])
                                && (hero.isActiveAtEnd() || hero.name().equals("XX22"))) {
                            if (Config.count != (Config.advancedTutorial ? Config.advancedMoves.length : Config.basicMoves.length) - 1) {
                                nextStage();
                            } else {
								endRound(hero, ally);
                                advanceStage();
                            }
                        }
                    } else {
						endRound(hero, ally);
                        advanceStage();
                    }
                }

                // For 2000 ms after a knockout the rest of the combat case is skipped, so no
                // movement, input or hit checks run; the fighters' own updates are held back at
                // the end of update as well.
                if (this.endTime > 0L && currentTime - this.endTime < 2000L) {
                    break;
                }

                // Scores count per frame only: zeroed here, raised by the hit checks below, and
                // applied as damage at the end of this case.
                leftScore = 0;
                rightScore = 0;

                // A hurt hero first drops spent effects and is dragged along if the ally is in
                // XX05. It then reacts: codes 0 to 2 go to chooseAttack when they differ from its
                // current stance, and code 3 starts flying unless it already flies.
                if (this.leftHurt) {
                    if (hero.effects.size() > 0) {
                        clearItems(hero);
                    }
                    adjustPosition(hero);
                    if (this.leftReaction != hero.getStance() && this.leftReaction < 3) {
                        hero.chooseAttack(this.leftReaction);
                    } else if (this.leftReaction == 3 && !hero.isFlying()) {
                        hero.fly();
                    } else if (this.leftReaction == 4 && !hero.isHitPose()) {
                    }
                } else if (leftState == 5) {
					leftState = 3;
                    if (hero.offsetX < 15) {
                        hero.offsetX = 15;
                    }
                    if (hero.offsetX > 161) {
                        hero.offsetX = 161;
                    }
                    hero.moveBy(hero.side == 2 ? 40 : -40, this.sprite.game.row3 - hero.distance);
                } else if (leftState == 3) {
					leftState++;
                    if (hero.offsetX < 15) {
                        hero.offsetX = 15;
                    }
                    if (hero.offsetX > 161) {
                        hero.offsetX = 161;
                    }
                    hero.moveBy(hero.side == 2 ? 10 : -10, this.sprite.game.row1 - hero.distance);
                } else if (leftState == 4) {
					if (this.leftIdle) {
                        hero.moveBy(hero.side == 2 ? 10 : -10, this.sprite.game.groundY - hero.distance);
                    } else {
                        hero.moveBy(0, this.sprite.game.groundY - hero.distance);
                    }
                    hero.land();
					leftState = 0;
					this.leftIdle = true;
                } else if (hero.isAirborne() && !hero.isActiveAtEnd()) {
                    hero.moveBy(hero.side == 2 ? 8 : -8, 0);
                    Config.leftSlow = false;
                    Config.leftFlash = false;
                } else {
                    // When an action ends, the flags clear and the height snaps to ground. A hero
                    // no longer fighting then either finishes the round at zero health, losing its
                    // effects and target, or goes back to idle keys.
                    if (hero.isActiveAtEnd()) {
                        Config.leftSlow = false;
                        Config.leftFlash = false;
                        hero.distance = this.sprite.game.groundY;
                    }
                    if (!hero.fighting) {
                        if (hero.isIdleAtEnd() || hero.isActiveAtEnd()) {
                            if (hero.health == 0) {
                                hero.finishRound();
                                clearItems(hero);
                                hero.target = null;
                            } else {
                                hero.clearKeys();
                            }
                        }
                    } else if (hero.isActiveAtEnd()) {
                        hero.clearKeys();
                    }
                }

                // The ally branch mirrors the hero's using rightHurt, rightReaction and
                // rightState. It still reads and resets the single leftIdle flag for its landing
                // step.
                if (this.rightHurt) {
                    if (ally.effects.size() > 0) {
                        clearItems(ally);
                    }
                    adjustPosition(ally);
                    if (this.rightReaction != ally.getStance() && this.rightReaction < 3) {
                        ally.chooseAttack(this.rightReaction);
                    } else if (this.rightReaction == 3 && !ally.isFlying()) {
                        ally.fly();
                    } else if (this.rightReaction == 4 && !ally.isHitPose()) {
                    }
                } else if (rightState == 5) {
					rightState = 3;
                    if (ally.offsetX < 15) {
                        ally.offsetX = 15;
                    }
                    if (ally.offsetX > 161) {
                        ally.offsetX = 161;
                    }
                    ally.moveBy(ally.side == 2 ? 40 : -40, this.sprite.game.row3 - ally.distance);
                } else if (rightState == 3) {
                    if (ally.offsetX < 15) {
                        ally.offsetX = 15;
                    }
                    if (ally.offsetX > 161) {
                        ally.offsetX = 161;
                    }
					rightState++;
                    ally.moveBy(ally.side == 2 ? 10 : -10, this.sprite.game.row1 - ally.distance);
                } else if (rightState == 4) {
                    if (this.leftIdle) {
                        ally.moveBy(ally.side == 2 ? 10 : -10, this.sprite.game.groundY - ally.distance);
                    } else {
                        ally.moveBy(0, this.sprite.game.groundY - ally.distance);
                    }
                    ally.land();
					rightState = 0;
					this.leftIdle = true;
                } else if (ally.isAirborne() && !ally.isActiveAtEnd()) {
                    Config.rightSlow = false;
                    Config.rightFlash = false;
                    ally.moveBy(ally.side == 2 ? 8 : -8, 0);
                } else {
                    if (ally.isActiveAtEnd()) {
                        Config.rightSlow = false;
                        Config.rightFlash = false;
                        ally.distance = this.sprite.game.groundY;
                    }
                    if (!ally.fighting) {
                        if (ally.isIdleAtEnd() || ally.isActiveAtEnd()) {
                            if (ally.health == 0) {
                                ally.finishRound();
                                clearItems(ally);
                                ally.target = null;
                            } else {
                                ally.clearKeys();
                            }
                        }
                    } else if (ally.isActiveAtEnd()) {
                        ally.clearKeys();
                    }
                }

                // When both are hurt at once, each reaction decays one step per frame: 1 becomes
                // 0, and 0 clears the hurt flag. Codes 2 and above stay until something else
                // changes them.
                if (this.leftHurt && this.rightHurt) {
                    if (this.leftReaction == 1) {
						this.leftReaction = 0;
                    } else if (this.leftReaction == 0) {
						this.leftHurt = false;
                    }
                    if (this.rightReaction == 1) {
						this.rightReaction = 0;
                    } else if (this.rightReaction == 0) {
						this.rightHurt = false;
                    }
                }

                // Input and AI run only while both fighters are fighting.
                if (hero.fighting && ally.fighting) {
                    // Player input for the hero
                    if (canAct(hero) || hero.isBlocked() || hero.isCrouched()) {
                        // heroCanAct takes the exact canAct result even when entry came from
                        // blocking or crouching. Each command below tests it, and most clear it,
                        // so normally one command runs per frame in this priority. Walks and dodge
                        // leave it set, so a later command can follow in the same frame.
                        this.heroCanAct = canAct(hero);

                        // A fighter that can act is returned to idle keys when keyDown is set
                        // while it is guarded or fallen, or when its action has ended. This also
                        // drops rightCaught.
                        if (this.heroCanAct
                                && ((GameCanvas.keyDown
                                                && (hero.isGuarded() || hero.isFallPose()))
                                        || hero.isActiveAtEnd())) {
                            hero.clearKeys();
                            this.rightCaught = false;
                        }

                        // Stance selection; a blocked fighter keeps its last stance
                        if (this.heroCanAct) {
                            if (GameCanvas.isHeld(32) || GameCanvas.wasJustPressed(32)) {
                                this.lastStance = 0;
                                hero.setStance(0);
                                this.heroCanAct = false;
                            } else if (GameCanvas.isHeld(128) || GameCanvas.wasJustPressed(128)) {
                                this.lastStance = 1;
                                hero.setStance(1);
                                this.heroCanAct = false;
                            } else if (GameCanvas.isHeld(64) || GameCanvas.wasJustPressed(16384)) {
                                this.lastStance = 2;
                                hero.setStance(2);
                                this.heroCanAct = false;
                            }
                        } else if (hero.isBlocked()) {
                            hero.setStance(this.lastStance);
                        }

                        // Masks 65536 or 256 call walk(true), and 131072 or 1024 call walk(false).
                        // While the ally plays an action, these are allowed only when the hero's
                        // side is 2 or 3 respectively.
                        if (this.heroCanAct
                                && ((GameCanvas.isHeld(65536)
                                                || GameCanvas.wasJustPressed(65536)
                                                || GameCanvas.isHeld(256)
                                                || GameCanvas.wasJustPressed(256))
                                        && (!ally.isPlaying() || hero.side == 2))) {
                            hero.walk(true);
                        }

                        if (this.heroCanAct
                                && ((GameCanvas.isHeld(131072)
                                                || GameCanvas.wasJustPressed(131072)
                                                || GameCanvas.isHeld(1024)
                                                || GameCanvas.wasJustPressed(1024))
                                        && (!ally.isPlaying() || hero.side == 3))) {
                            hero.walk(false);
                        }

                        // Double tap of a direction
                        if (this.heroCanAct
                                && ((GameCanvas.keyHistory[0] & 256) != 0
                                        && (GameCanvas.keyHistory[1] & 256) != 0
                                || (GameCanvas.keyHistory[0] & 1024) != 0
                                        && (GameCanvas.keyHistory[1] & 1024) != 0
                                || (GameCanvas.keyHistory[0] & 65536) != 0
                                        && (GameCanvas.keyHistory[1] & 65536) != 0
                                || (GameCanvas.keyHistory[0] & 131072) != 0
                                        && (GameCanvas.keyHistory[1] & 131072) != 0)) {
                            if ((GameCanvas.keyHistory[0] & 256) == 0
                                    && (GameCanvas.keyHistory[0] & 65536) == 0) {
                                hero.block(false);
                                GameCanvas.clearKeyBuffer();
                            } else {
                                hero.block(true);
                                GameCanvas.clearKeyBuffer();
                            }
                            this.heroCanAct = false;
                        } else if (hero.currentFrame == hero.standB
                                || hero.currentFrame == hero.crouchA) {
                            hero.block(true);
                            this.heroCanAct = false;
                        } else if (hero.currentFrame == hero.crouchB || hero.currentFrame == hero.standA) {
                            hero.block(false);
                            this.heroCanAct = false;
                        }

                        // Mask 512: a fresh press kicks, a release away from the ally jabs, and
                        // holding it while overlapping a standing ally dashes.
                        if (this.heroCanAct && GameCanvas.wasJustPressed(512)) {
                            hero.kick();
                            this.heroCanAct = false;
                        }

                        if (this.heroCanAct
                                && GameCanvas.isReleased(512)
                                && !hero.overlaps(ally)) {
                            hero.attackJab();
                            this.heroCanAct = false;
                        }

                        if (this.heroCanAct
                                && GameCanvas.isHeld(512)
                                && hero.overlaps(ally)
                                && !ally.isFallPose()) {
                            hero.dash();
                            this.heroCanAct = false;
                        }

                        if (this.heroCanAct && GameCanvas.isReleased(2048)) {
                            hero.heal();
                            this.heroCanAct = false;
                        }

                        if (this.heroCanAct && GameCanvas.isReleased(16)) {
                            hero.special();
                            this.heroCanAct = false;
                        }

                        if (this.heroCanAct
                                && (GameCanvas.isReleased(8192)
                                        || GameCanvas.wasJustPressed(8192))) {
                            hero.guard();
                            this.heroCanAct = false;
                        }

                        // Dodge needs a direction with side 3 (256 or 65536) or with side 2 (1024
                        // or 131072), while the ally plays an action or still has an effect able
                        // to hit.
                        if (this.heroCanAct
                                && ((GameCanvas.wasJustPressed(256)
                                                || GameCanvas.isHeld(256)
                                                || GameCanvas.isHeld(65536)
                                                || GameCanvas.wasJustPressed(65536))
                                                && hero.side == 3
                                        || (GameCanvas.wasJustPressed(1024)
                                                || GameCanvas.isHeld(1024)
                                                || GameCanvas.isHeld(131072)
                                                || GameCanvas.wasJustPressed(131072))
                                                && hero.side == 2)
                                && (ally.isPlaying() || hasActiveEffect(ally))) {
                            hero.dodge();
                        }

                        // Mask 4: a release spins and a fresh press uppercuts; the release is
                        // tested first.
                        if (this.heroCanAct && GameCanvas.isReleased(4)) {
                            hero.spin();
                            this.heroCanAct = false;
                        }

                        if (this.heroCanAct && GameCanvas.wasJustPressed(4)) {
                            hero.uppercut();
                            this.heroCanAct = false;
                        }
                    }

                    if (ally.isFallPose() && !hero.isPlaying()) {
                        hasActiveEffect(hero);
                    }

                    // Computer-controlled opponent
                    if ((this.canAct(ally) && !ally.isFallPose()
                                    || ally.isFallPose() && !hero.isPlaying() && !hasActiveEffect(hero)
                                    || ally.isCrouched())
                            && Config.state != 2) {
                        // A new decision is drawn only once the ally's action has ended idle.
                        // Otherwise the continuous moves named by its current move (XX14 stance,
                        // walks, blocks, dodge) are reissued.
                        if (ally.isIdleAtEnd()) {
                            // Pick a move from the weighted table matching the current distance
                            int distApart = Math.abs(hero.offsetX - ally.offsetX);

                            this.currentEntry = null;
                            // Uses the first areas record whose name matches the hero's current
                            // move and whose range holds the gap, with minorId inclusive and
                            // majorId exclusive. For example, minorId 20 and majorId 40 cover gaps
                            // 20 to 39.
                            for (int rangeIdx = 0; rangeIdx < FightCanvas.areas.length; rangeIdx++) {
                                if (FightCanvas.areas[rangeIdx].name.equals(hero.name())
                                        && distApart < FightCanvas.areas[rangeIdx].majorId
                                        && distApart >= FightCanvas.areas[rangeIdx].minorId) {
                                    this.currentEntry = FightCanvas.areas[rangeIdx];
                                    break;
                                }
                            }
                            // Near either edge (x at most 35 or at least 141) and overlapping a
                            // standing hero, the ally dashes whatever the table says. With no
                            // matching record it goes idle.
                            if ((ally.offsetX - 15 <= 20 || ally.offsetX + 15 >= 156)
                                    && ally.overlaps(hero) && !hero.isFallPose()) {
                                ally.dash();
                            } else if (this.currentEntry == null) {
                                ally.clearKeys();
                            } else {
                                // Refill the weights once they are used up
                                if (this.currentEntry.flags == 0) {
									this.currentEntry.level = 0;
									while (this.currentEntry.level < this.currentEntry.indexes.length) {
										this.currentEntry.values[this.currentEntry.level] = this.currentEntry.indexes[this.currentEntry.level];
										this.currentEntry.level++;
                                    }
									this.currentEntry.flags = this.currentEntry.count;
                                }
								// Draws without replacement. The roll is 1..flags, and weights are
								// subtracted in order until the roll reaches 0 or below on a
								// non-zero weight; that label is picked, and both its weight and
								// the total drop by 1. With values {2,0,3}, flags 5 and roll 4:
								// 4-2=2, 2-0=2, 2-3=-1 picks index 2, leaving {2,0,2} and flags 4.
								this.currentEntry.level = 1 + Math.abs(Record.random.nextInt()) % this.currentEntry.flags;

                                this.pickedCode = null;
                                for (int accountIdx = 0; accountIdx < this.currentEntry.values.length; accountIdx++) {
									this.currentEntry.level -= this.currentEntry.values[accountIdx];
									if (this.currentEntry.level <= 0 && this.currentEntry.values[accountIdx] != 0) {
										this.currentEntry.values[accountIdx]--;
										this.currentEntry.flags--;
										this.pickedCode = this.currentEntry.labels[accountIdx];
                                        break;
                                    }
                                }

								// Moves that need combo fall back to idle when the combo is short:
								// XX01 needs at least 3, XX02 at least 2, XX04 exactly 5, XX07
								// more than 1. XX12 dashes only if its box reaches a standing
								// hero. Unknown labels go idle.
								if (this.pickedCode.equals("XX01")) {
                                    if (ally.combo >= 3) {
                                        ally.uppercut();
                                    } else {
                                        ally.clearKeys();
                                    }
                                } else if (this.pickedCode.equals("XX02")) {
                                    if (ally.combo >= 2) {
                                        ally.heal();
                                    } else {
                                        ally.clearKeys();
                                    }
                                } else if (this.pickedCode.equals("XX04")) {
                                    if (ally.combo == 5) {
                                        ally.special();
                                    } else {
                                        ally.clearKeys();
                                    }
                                } else if (this.pickedCode.equals("XX05")) {
                                    ally.kick();
                                } else if (this.pickedCode.equals("XX07")) {
                                    if (ally.combo > 1) {
                                        ally.spin();
                                    } else {
                                        ally.clearKeys();
                                    }
                                } else if (this.pickedCode.equals("XX10")) {
                                    ally.clearKeys();
                                } else if (this.pickedCode.equals("XX11")) {
                                    ally.attackJab();
                                } else if (this.pickedCode.equals("XX12")) {
                                    if (ally.hitsFrame(this.pickedCode, hero)
                                            && !hero.isFallPose()) {
                                        ally.dash();
                                    } else {
                                        ally.clearKeys();
                                    }
                                } else if (this.pickedCode.equals("XX13")) {
                                    ally.guard();
                                } else if (this.pickedCode.equals("XX14")) {
                                    // XX16 walks with side == 2 and XX27 with the opposite; XX17
                                    // and XX21 pair up the same way for block.
                                    ally.setStance(2);
                                } else if (this.pickedCode.equals("XX16")) {
                                    ally.walk(ally.side == 2);
                                } else if (this.pickedCode.equals("XX17")) {
                                    ally.block(ally.side == 2);
                                } else if (this.pickedCode.equals("XX21")) {
                                    ally.block(ally.side != 2);
                                } else if (this.pickedCode.equals("XX22")) {
                                    ally.dodge();
                                } else if (this.pickedCode.equals("XX26")) {
                                    ally.clearKeys();
                                } else if (this.pickedCode.equals("XX27")) {
                                    ally.walk(ally.side != 2);
                                } else {
                                    ally.clearKeys();
                                }
                            }

                        } else if (ally.name().equals("XX14")) {
                            ally.setStance(2);
                        } else if (ally.name().equals("XX16")) {
                            ally.walk(ally.side == 2);
                        } else if (ally.name().equals("XX17")) {
                            ally.block(ally.side == 2);
                        } else if (ally.name().equals("XX21")) {
                            ally.block(ally.side != 2);
                        } else if (ally.name().equals("XX22")) {
                            ally.dodge();
                        } else if (ally.name().equals("XX26")) {
                            ally.clearKeys();
                        } else if (ally.name().equals("XX27")) {
                            ally.walk(ally.side != 2);
                        }
                        // Clearing currentEntry after every AI pass keeps one decision's record
                        // out of the next.
                        this.currentEntry = null;
                    }
                }

                // Records whether each fighter is playing an action this frame; the blocks below
                // spawn effects and test contact only for those that are.
                this.leftAttacking = hero.isPlaying();
                this.rightAttacking = ally.isPlaying();

                if (this.leftAttacking) {
                    // getFrameIndex gives the active frames of the move as [first, last]. Effects
                    // are placed first, and contact is tested only inside that range and while the
                    // ally is in no knockback stage.
                    int[] rangeA = FightCanvas.getFrameIndex(hero.kind, hero.name());
                    placeItems(hero, rangeA);
                    if (rangeA != null && rangeA.length > 1
                            && hero.currentSprite().frame <= rangeA[1]
                            && hero.currentSprite().frame >= rangeA[0]
                            && this.rightState == 0) {
                        // XX12 starts only on its first, unlocked frame, and only if the box
                        // reaches a standing ally; a miss clears the ally's hurt and stage. Later
                        // XX12 frames go straight to handleTrigger.
                        if (hero.name().equals("XX12") && hero.currentSprite().frame == rangeA[0] && !hero.currentSprite().locked) {
                            if (hero.hitsFrameWith(ally) && !ally.isFallPose()) {
                                handleTrigger(hero);
                            } else {
                                hero.clearKeys();
                                this.rightHurt = false;
                                this.rightState = 0;
                            }
                        } else if (hero.name().equals("XX12")) {
                            handleTrigger(hero);
                        } else if (hero.currentSprite().boxCount() > 1
                                && hero.hitsFrameWith(ally)
                                && !ally.isFallPose()) {
                            if (hero.name().equals("XX05")) {
                                this.rightCaught = true;
                                this.leftScore += 3;
                            } else {
                                this.leftScore += 5;
                            }
                            this.rightHurt = true;
                            this.rightReaction = 1;
                            if (hero.name().equals("XX13") || hero.name().equals("XX11")) {
                                switch (hero.side) {
                                    case 2:
                                        hero.moveBy(10, 0);
                                        ally.moveBy(-10, 0);
                                        break;
                                    case 3:
                                        hero.moveBy(-10, 0);
                                        ally.moveBy(10, 0);
                                        break;
                                }
                            }
                        } else if (this.rightCaught && this.rightHurt) {
                            if (this.rightReaction != 2) {
                                this.rightReaction = 0;
                            }
                        } else {
                            this.rightHurt = false;
                        }
                    } else if (this.rightState > 0
                            || rangeA == null
                            || rangeA.length < 1
                            || hero.currentSprite().frame > rangeA[1]
                            || hero.currentSprite().frame < rangeA[0]) {
                        this.rightCaught = false;
                        this.rightHurt = false;
                    }
                    // handleRange runs whether or not contact happened, so throws and the XX02
                    // launch still fire on their own frames.
                    handleRange(hero, rangeA);
                } else {
					this.rightHurt = false;
					this.rightCaught = false;
                }

                // The ally's attack block mirrors the hero's with the roles swapped, writing
                // leftHurt, leftCaught and rightScore.
                if (this.rightAttacking) {
                    int[] rangeB = FightCanvas.getFrameIndex(ally.kind, ally.name());
                    placeItems(ally, rangeB);
                    if (rangeB != null && rangeB.length > 1
                            && ally.currentSprite().frame <= rangeB[1]
                            && ally.currentSprite().frame >= rangeB[0]
                            && this.leftState == 0) {
                        if (ally.name().equals("XX12") && ally.currentSprite().frame == rangeB[0] && !ally.currentSprite().locked) {
                            if (ally.hitsFrameWith(hero) && !hero.isFallPose()) {
                                handleTrigger(ally);
                            } else {
                                ally.clearKeys();
                                this.leftHurt = false;
                                this.leftState = 0;
                            }
                        } else if (ally.name().equals("XX12")) {
                            handleTrigger(ally);
                        } else if (ally.currentSprite().boxCount() > 1
                                && ally.hitsFrameWith(hero)
                                && !hero.isFallPose()) {
                            if (ally.name().equals("XX05")) {
                                this.leftCaught = true;
                                this.rightScore += 3;
                            } else {
                                this.rightScore += 5;
                            }
                            this.leftHurt = true;
                            this.leftReaction = 1;
                            if (ally.name().equals("XX13") || ally.name().equals("XX11")) {
                                switch (ally.side) {
                                    case 2:
                                        ally.moveBy(10, 0);
                                        hero.moveBy(-10, 0);
                                        break;
                                    case 3:
                                        ally.moveBy(-10, 0);
                                        hero.moveBy(10, 0);
                                        break;
                                }
                            }
                        } else if (this.leftCaught && this.leftHurt) {
                            if (this.leftReaction != 2) {
                                this.leftReaction = 0;
                            }
                        } else {
                            this.leftHurt = false;
                        }
                    } else if (this.leftState > 0
                            || rangeB == null
                            || rangeB.length < 1
                            || ally.currentSprite().frame > rangeB[1]
                            || ally.currentSprite().frame < rangeB[0]) {
                        this.leftCaught = false;
                        this.leftHurt = false;
                    }
                    handleRange(ally, rangeB);
                } else {
					this.leftHurt = false;
					this.leftCaught = false;
                }

                // Effects move and hit-test after the contact checks, so flags set in checkHit can
                // override this frame's contact result.
                updateItems(hero, ally);

                // Both fighters hit each other at the same time
                if (this.leftHurt && this.rightHurt) {
                    // Two XX12 grabs cancel: both are grounded with reaction 1 and pushed 2 apart.
                    // If only one fighter grabs, the other's hit and score are dropped, so the
                    // grab wins. Two moves from the XX05/XX11/XX13 set clash like two grabs. Other
                    // pairs keep both hits.
                    if (hero.name().equals("XX12") && ally.name().equals("XX12")) {
                        hero.distance = this.sprite.game.groundY;
                        ally.distance = this.sprite.game.groundY;
						this.rightReaction = 1;
						this.leftReaction = 1;
						this.skipFlag = false;
                        hero.moveBy(hero.side == 2 ? 2 : -2, 0);
                        ally.moveBy(ally.side == 2 ? 2 : -2, 0);
						this.rightCaught = false;
						this.leftCaught = false;
                    } else if (hero.name().equals("XX12")) {
						this.leftHurt = false;
						this.leftReaction = 0;
						this.leftState = 0;
						this.rightScore = 0;
                        hero.distance = this.sprite.game.groundY;
						this.leftCaught = false;
                    } else if (ally.name().equals("XX12")) {
						this.rightHurt = false;
						this.rightReaction = 0;
						this.rightState = 0;
						this.leftScore = 0;
                        ally.distance = this.sprite.game.groundY;
						this.rightCaught = false;
                    } else if ((ally.name().equals("XX05")
                                    || ally.name().equals("XX11")
                                    || ally.name().equals("XX13"))
                            && (hero.name().equals("XX05")
                                    || hero.name().equals("XX11")
                                    || hero.name().equals("XX13")))
					{
                        hero.distance = this.sprite.game.groundY;
                        ally.distance = this.sprite.game.groundY;
						this.rightReaction = 1;
						this.leftReaction = 1;
						this.rightCaught = false;
						this.leftCaught = false;
						this.skipFlag = false;
                        hero.moveBy(hero.side == 2 ? 2 : -2, 0);
                        ally.moveBy(ally.side == 2 ? 2 : -2, 0);
                    }
                }
                // Damage is applied only after all hit logic, so the cancellations above also
                // remove this frame's damage.
                ally.damage(this.leftScore);
                hero.damage(this.rightScore);
                break;

            case 3:
                // Round over: decide the result once, then wait for the result animation
                if (this.startTime == 0L) {
                    hero.fighting = false;
                    ally.fighting = false;
                    if (Config.timeLimit == 0) {
                        if (hero.health > ally.health) {
                            hero.stand();
                            hero.wins++;
                            ally.finishRound();
							GameScreen.startAnim.setAnim(4);
                        } else if (hero.health == ally.health) {
                            hero.finishRound();
                            ally.finishRound();
							GameScreen.startAnim.setAnim(5);
                        } else {
                            ally.stand();
                            ally.wins++;
                            hero.finishRound();
							GameScreen.startAnim.setAnim(5);
                        }
                    } else {
                        if (hero.health == 0) {
                            ally.stand();
                            ally.wins++;
							GameScreen.startAnim.setAnim(5);
                        } else {
                            hero.stand();
                            hero.wins++;
							GameScreen.startAnim.setAnim(4);
                        }
                    }
					GameScreen.startAnim.active = true;
					this.startTime = currentTime;
                } else {
                    // After the animation locks on its second-to-last frame, the round ends only
                    // once a fighter finishes its spin pose or both are in the finish pose. Until
                    // then the animation steps every 60 ms.
                    if (GameScreen.startAnim.frame == GameScreen.startAnim.lastIndex() - 1
                            && GameScreen.startAnim.locked) {
                        if (hero.isSpinPose() && hero.isActiveAtEnd()) {
                            GameScreen.startAnim.active = false;
							endRound(hero, ally);
                        } else if (ally.isSpinPose() && ally.isActiveAtEnd()) {
                            GameScreen.startAnim.active = false;
							endRound(hero, ally);
                        } else if (hero.isFinishPose()
                                && ally.isFinishPose()) {
                            GameScreen.startAnim.active = false;
							endRound(hero, ally);
                        }
                    } else {
                        if (currentTime - this.startTime > 60L) {
							this.startTime = currentTime;
							GameScreen.startAnim.update();
                        }
                    }
                }

                // Effects still move in phase 3, but updateItems skips checkHit there.
                updateItems(hero, ally);
                break;
        }

        // Screen shake
        if (this.delay > 0) {
			MapScene map = this.sprite.game;
            switch (this.counter) {
                case 0:
                    map.scrollY += this.delay % 2 == 0 ? -Config.speed : Config.speed;
                    break;
                case 1:
                    map.scrollX += this.delay % 2 == 0 ? -Config.speed : Config.speed;
                    break;
            }
            this.delay--;
        }

        // During the 2000 ms knockout pause the fighters' own updates are held, which freezes them
        // in place.
        if (hero != null && (this.endTime <= 0L || currentTime - this.endTime >= 2000L)) {
            hero.update();
        }

        if (ally != null && (this.endTime <= 0L || currentTime - this.endTime >= 2000L)) {
            ally.update();
        }
    }

    // endRound — reset the combat state and move on to the next round
    private void endRound(FightCanvas fighter1, FightCanvas fighter2) {
        // Both fighters are reset, all hit, caught, reaction and stage flags are cleared, and the
        // clock returns to 60 before the state decides what comes next.
        fighter1.reset();
        fighter2.reset();
        GameScreen.startAnim.setAnim(0);
        heroCanAct = true;
		MapScene map = this.sprite.game;

		leftAttacking = false;
		rightAttacking = false;
		leftHurt = false;
		rightHurt = false;
		rightCaught = false;
		leftCaught = false;
		leftReaction = 0;
        rightReaction = 0;
		leftState = 0;
		rightState = 0;
		leftIdle = true;
		skipFlag = false;
		startTime = 0L;
		Config.timeLimit = 60;

        // In Config.state 2 only the map resets; level, wins and phase stay unchanged, so the
        // round repeats.
        if (Config.state == 2) {
            map.reset();
            return;
        }
		// Otherwise the level advances, actors are placed, the intro restarts, and the thread
		// sleeps for a second.
		Config.level++;
		map.placeActors();
		Config.phase = 1;
        try {
            java.lang.Thread.sleep(1000);
        } catch (Exception e) {
        }

        // A fighter has won two rounds
        if (fighter1.wins == 2 || fighter2.wins == 2) {
            // In state 0 the winner's kind becomes the stage's branch, the stage stops, and the
            // scene returns to loading (phase 0). Other states leave for screen 0 and release the
            // sprite. Both paths clear wins and level.
            if (Config.state == 0) {
				this.stage.running = false;
				if (fighter1.wins == 2) {
					this.stage.branch = fighter1.kind;
                } else {
					this.stage.branch = fighter2.kind;
                }
                fighter1.wins = 0;
                fighter2.wins = 0;
				Config.level = 0;
				Config.phase = 0;
                return;
            }
            fighter1.wins = 0;
            fighter2.wins = 0;
			Config.level = 0;
            GameCanvas.setScreen(0);
			sprite.release();
        }
    }

    // True when the fighter can take a new command
    private boolean canAct(FightCanvas fighter1) {
        // verifyKey1 returning true blocks every command. Outside heavy, guarded and the four fall
        // and jab frames, a fighter must have finished its action; in those poses it may act
        // mid-animation. Finally its own hurt flag must be clear: leftHurt for the hero, rightHurt
        // for the ally.
        if (FightCanvas.verifyKey1()) {
            return false;
        }
        if ((!fighter1.isHeavy())
                && (!fighter1.isGuarded())
                && (fighter1.currentFrame != fighter1.fallA)
                && (fighter1.currentFrame != fighter1.fallB)
                && (fighter1.currentFrame != fighter1.jabA)
                && (fighter1.currentFrame != fighter1.jabB)) {
            if (!fighter1.isActiveAtEnd()) {
                return false;
            }
        }
		if (fighter1 == sprite.game.hero ? !leftHurt : !rightHurt) {
            return true;
        }
		return false;
    }

    // Places an effect in front of the fighter, depending on its direction
    private static void positionItem(FightCanvas fighter, Part part1, Part part2) {
        // When flipped, x is box 1's left edge plus offsetX minus half the item width; otherwise
        // it is the box's right edge plus half the width. y is the box's vertical middle plus the
        // fighter's height. With a box at 10 and 20 wide, fighter x 50 and item width 8: flipped
        // gives 56, otherwise 84.
        if (part1.flip) {
            part1.setPosition(
                    fighter.currentSprite().frameOffsetX(1)
                            + fighter.offsetX
                            - part1.width() / 2,
                    fighter.currentSprite().frameOffsetY(1)
                            + fighter.currentSprite().frameHeight(1) / 2
                            + fighter.distance);
        } else {
            int offsetX1 = fighter.currentSprite().frameOffsetX(1);
            int width1 = fighter.currentSprite().frameWidth(1);
            int offsetY1 = fighter.currentSprite().frameOffsetY(1);
            int height1 = fighter.currentSprite().frameHeight(1);

            part1.setPosition(
                    fighter.currentSprite().frameOffsetX(1)
                            + fighter.currentSprite().frameWidth(1)
                            + fighter.offsetX
                            + part1.width()/2,
                    fighter.currentSprite().frameOffsetY(1)
                            + fighter.currentSprite().frameHeight(1)/2
                            + fighter.distance);
        }
    }

    // Spawns and moves the effects of the fighter's current move
    private void placeItems(FightCanvas fighter1, int[] range) {
        Part item = null;
        // verifyKey0 returning true skips spawning. Kinds 0 and 1 spawn on range[0] and kinds 2
        // and 3 on range[1], always needing a non-null range and an unlocked sprite.
        if (FightCanvas.verifyKey0()) {
            return;
        }
        switch (fighter1.kind) {
            case 0:
                if (range != null
                        && !fighter1.currentSprite().locked
                        && ((fighter1.name().equals("XX01")
                                        || fighter1.name().equals("XX07")
                                        || fighter1.name().equals("XX02")
                                        || fighter1.name().equals("XX04"))
                                && fighter1.currentSprite().frame == range[0])) {
                    // Kind 0 XX04 reuses the charge effect it made on frame 0 (kind 0, owned by
                    // this fighter) rather than creating a second one, and leaves its animation as
                    // it is.
                    if (fighter1.name().equals("XX04")) {
                        for (int i = 0; i < fighter1.effects.size(); i++) {
                            if (((Part) fighter1.effects.elementAt(i)).kind == 0
                                    && ((Part) fighter1.effects.elementAt(i)).owner == fighter1) {
                                item = (Part) fighter1.effects.elementAt(i);
                                break;
                            }
                        }
                    }
                    if (item == null) {
                        item = fighter1.createEffect();
                    }
                    item.flip = fighter1.side == 2;
                    // step is the per-frame horizontal speed that updateItems applies, negated
                    // when flip is set.
                    item.step = 15;
                    if (fighter1.name().equals("XX01") && !item.flip) {
                        item.setAnim(1);
                    } else if (fighter1.name().equals("XX01") && item.flip) {
                        item.setAnim(6);
                    }
                    if (fighter1.name().equals("XX02") && !item.flip) {
                        item.setAnim(3);
                    } else if (fighter1.name().equals("XX02") && item.flip) {
                        item.setAnim(8);
                    } else if (fighter1.name().equals("XX07") && !item.flip) {
                        item.setAnim(2);
                    } else if (fighter1.name().equals("XX07") && item.flip) {
                        item.setAnim(7);
                    } else if (fighter1.name().equals("XX04")) {
                    }
                    positionItem(fighter1, item, null);
                } else if (!fighter1.currentSprite().locked
                        && fighter1.name().equals("XX04")
                        && fighter1.currentSprite().frame == 0) {
                    item = fighter1.createEffect();
                    item.setAnim(0);
                    item.setPosition(
                            fighter1.offsetX,
                            fighter1.getBottom()
                                    - item.height() / 2
                                    - 10);
                }
                return;
            case 1:
                if (range != null
                        && !fighter1.currentSprite().locked
                        && (fighter1.name().equals("XX01")
                                        || fighter1.name().equals("XX02")
                                        || fighter1.name().equals("XX04")
                                        || fighter1.name().equals("XX07"))) {
                    if (!fighter1.name().equals("XX04")
                            && fighter1.currentSprite().frame == range[0]) {
                        item = fighter1.createEffect();
                        item.flip = fighter1.side == 2;
                        // XX01 is the one kind 1 effect whose step is not set here.
                        if (!fighter1.name().equals("XX01")) {
                            item.step = 15;
                        }
                        if (fighter1.name().equals("XX01") && !item.flip) {
                            item.setAnim(4);
                        } else if (fighter1.name().equals("XX01") && item.flip) {
                            item.setAnim(5);
                        }
                        if (fighter1.name().equals("XX02") && !item.flip) {
                            item.setAnim(0);
                        } else if (fighter1.name().equals("XX02") && item.flip) {
                            item.setAnim(1);
                        } else if (fighter1.name().equals("XX07")) {
                            item.setAnim(7);
                        }
                        positionItem(fighter1, item, null);
                        if (fighter1.name().equals("XX02")) {
                            // Kind 1 XX02 stores the fighter's height at launch in yOff.
                            item.yOff = fighter1.distance;
                        }
                    } else if (fighter1.name().equals("XX04")) {
                        // Keeps the first existing effect of kind 3 or 2. The loop resets item to
                        // null after each non-match, so item ends null only when none exists; a
                        // new one is then made with animation 2 or 3 by facing.
                        for (int i = 0; i < fighter1.effects.size(); i++) {
                            item = (Part) fighter1.effects.elementAt(i);
                            if (item.kind == 3) {
                                break;
                            }
                            if (item.kind == 2) {
                                break;
                            }
                            item = null;
                        }
                        if (item == null) {
                            item = fighter1.createEffect();
                            item.flip = fighter1.side == 2;
                            item.setAnim(item.flip ? 2 : 3);
                        }
                        // The charge effect follows the fighter. Frame 2 centres it, and frames 3
                        // to 6 shift it 2 per frame past 2 toward the facing; frame 5 flipped
                        // gives offsetX - 6. Frame 7 places it 10 out and launches it with step
                        // 15.
                        if (fighter1.currentSprite().frame == 2) {
                            item.setPosition(
                                    fighter1.offsetX,
                                    fighter1.currentSprite().frameOffsetY(0)
                                            + fighter1.currentSprite().frameHeight(0) / 2 + fighter1.distance);
                        } else if (fighter1.currentSprite().frame < 7
                                && fighter1.currentSprite().frame > 2) {
                            item.setPosition(
                                    fighter1.offsetX
                                            + (item.flip
                                                    ? -2 * (fighter1.currentSprite().frame - 2)
                                                    : 2 * (fighter1.currentSprite().frame - 2)),
                                    fighter1.currentSprite().frameOffsetY(0)
                                            + fighter1.currentSprite().frameHeight(0) / 2 + fighter1.distance);
                        } else if (fighter1.currentSprite().frame == 7) {
                            item.setPosition(
                                    fighter1.offsetX
                                            + (item.flip
                                                    ? -2 * (fighter1.currentSprite().frame - 2)
                                                    : 2 * (fighter1.currentSprite().frame - 2)),
                                    fighter1.currentSprite().frameOffsetY(0)
                                            + fighter1.currentSprite().frameHeight(0) / 2 + fighter1.distance);
                            item.step = 15;
                        }
                    }
                }
                return;
            case 2:
                if (range != null
                        && !fighter1.currentSprite().locked
                        && (fighter1.name().equals("XX01")
                                        || fighter1.name().equals("XX02")
                                        || fighter1.name().equals("XX04")
                                        || fighter1.name().equals("XX07"))
                        && fighter1.currentSprite().frame == range[1])
                {
                    item = fighter1.createEffect();
                    item.flip = fighter1.side == 2;
                    item.step = 15;
                    if (fighter1.name().equals("XX01") && !item.flip) {
                        item.setAnim(0);
                    } else if (fighter1.name().equals("XX01") && item.flip) {
                        item.setAnim(1);
                    } else if (fighter1.name().equals("XX07") && !item.flip) {
                        item.setAnim(2);
                    } else if (fighter1.name().equals("XX07") && item.flip) {
                        item.setAnim(3);
                    } else if (fighter1.name().equals("XX02")) {
                        item.setAnim(4);
                    } else if (fighter1.name().equals("XX04")) {
                        item.setAnim(5);
                    }
                    // Kind 2 XX01 is centred on box 1 rather than placed beside it by
                    // positionItem.
                    if (fighter1.name().equals("XX01")) {
                        item.setPosition(
                                fighter1.currentSprite().frameOffsetX(1)
                                        + fighter1.offsetX
                                        + fighter1.currentSprite().frameWidth(1) / 2,
                                fighter1.currentSprite().frameOffsetY(1)
                                        + fighter1.currentSprite().frameHeight(1) / 2
                                        + fighter1.distance);
                    } else {
                        positionItem(fighter1, item, null);
                    }
                }
				break;
            case 3:
                if (range != null
                        && !fighter1.currentSprite().locked
                        && (fighter1.name().equals("XX01")
                                        || fighter1.name().equals("XX04")
                                        || fighter1.name().equals("XX07"))
                        && fighter1.currentSprite().frame == range[1])
                {
                    item = fighter1.createEffect();
                    item.flip = fighter1.side == 2;
                    if (!fighter1.name().equals("XX01")) {
                        item.step = 15;
                    }
                    if (fighter1.name().equals("XX01") && !item.flip) {
                        item.setAnim(0);
                    } else if (fighter1.name().equals("XX01") && item.flip) {
                        item.setAnim(1);
                    } else if (fighter1.name().equals("XX07") && !item.flip) {
                        item.setAnim(2);
                    } else if (fighter1.name().equals("XX07") && item.flip) {
                        item.setAnim(3);
                    } else if (fighter1.name().equals("XX04")) {
                        item.setAnim(4);
                    }
                    positionItem(fighter1, item, null);
                }
				break;
        }
    }

    // Effect kinds that shake the screen and light the hit flags
    private static boolean matchesType(FightCanvas fighter1, Part part1) {
        // Fighter kind 1 matches four effect kinds and the others one each; an unknown fighter
        // kind matches none.
        switch (fighter1.kind) {
            case 0:
                if (part1.kind == 0) {
                    return true;
                }
				return false;
            case 1:
                if (part1.kind == 2
                        || part1.kind == 3
                        || part1.kind == 4
                        || part1.kind == 5) {
                    return true;
                }
				return false;
            case 2:
                if (part1.kind == 5) {
                    return true;
                }
				return false;
            case 3:
                if (part1.kind == 4) {
                    return true;
                }
				return false;
            default:
                return false;
        }
    }

    // Effect kinds that give the reaction code 4
    private static boolean matchesOtherType(FightCanvas fighter1, Part part1) {
        // Kind 2 leaves the switch through break and reaches the final false, the same outcome as
        // the other cases.
        switch (fighter1.kind) {
            case 0:
                if (part1.kind == 1
                        || part1.kind == 6
                        || part1.kind == 3
                        || part1.kind == 8) {
                    return true;
                }
				return false;
            case 1:
                if (part1.kind == 0
                        || part1.kind == 1
                        || part1.kind == 4
                        || part1.kind == 5) {
                    return true;
                }
				return false;
            case 2:
                if (part1.kind == 0
                        || part1.kind == 1
                        || part1.kind == 4) {
                    return true;
                }
                break;
            case 3:
                if (part1.kind == 0 || part1.kind == 1 || part1.kind == 4) {
                    return true;
                }
				return false;
            default:
                return false;
        }

        return false;
    }

    // Hit handling of one effect against the opponent: knockback stages, damage and reactions
	private void checkHit(FightCanvas fighter1, Part part1) {
		// state is the opponent's knockback stage (rightState when fighter1 is the hero). Stages 1
		// and 2 advance on any call regardless of hasHit, so any live effect of the same fighter
		// carries a knockback forward one stage per check.
		FightCanvas fighter2 = sprite.game.getOther(fighter1);
		int state = (fighter1 == sprite.game.hero) ? rightState : leftState;

        // Stage 1 to 2: the opponent is hurt with reaction 4 for blast kinds or 0 otherwise. The
        // effect slows to step 3 for kinds 0 and 2, and for kind 1 except effects 4 to 7. The
        // opponent moves 10 in the effect's travel direction and is set to height row3.
        if (state == 1) {
            if (fighter1 == sprite.game.hero) {
				rightHurt = true;
                rightReaction = matchesOtherType(fighter1, part1) ? 4 : 0;
				rightState = 2;
            } else {
				leftHurt = true;
                leftReaction = matchesOtherType(fighter1, part1) ? 4 : 0;
				leftState = 2;
            }
            switch (fighter1.kind) {
                case 0:
                case 2:
                    part1.step = 3;
                    break;
                case 1:
                    if (part1.kind != 4
                            && part1.kind != 5
                            && part1.kind != 6
                            && part1.kind != 7) {
                        part1.step = 3;
                    }
                    break;
            }
            fighter2.moveBy(
                    part1.flip ? -10 : 10,
                    this.sprite.game.row3 - fighter2.distance);
            return;
        }
        // Stage 2 to 3: the reaction is 4 or 2, with an optional timer via startTimer. The effect
        // switches to the owner's slot animation and stops, and the opponent moves 20 along the
        // travel direction to row2. update carries stages 3 and 4 from here.
        if (state == 2) {
            if (fighter1 == sprite.game.hero) {
				rightHurt = true;
                rightReaction = matchesOtherType(fighter1, part1) ? 4 : 2;
				rightState = 3;
            } else {
				leftHurt = true;
                leftReaction = matchesOtherType(fighter1, part1) ? 4 : 2;
				leftState = 3;
            }
            if (matchesType(fighter1, part1)) {
                startTimer(0, 6, 10);
            }
            part1.setAnim(slotOf(part1.owner));
            part1.step = 0;
            fighter2.moveBy(
                    part1.flip ? -20 : 20,
                    this.sprite.game.row2 - fighter2.distance);
            return;
        }
        // hasHit limits the first contact to once per effect. Kind 0 ignores effect kinds 4, 5 and
        // 9 and any stopped effect; kinds 1 to 3 each ignore one kind. The hit counts only while
        // the opponent is in no stage.
        if (!part1.hasHit) {
            boolean foundHit;
            switch (fighter1.kind) {
                case 0:
                    foundHit = part1.kind != 4
                            && part1.kind != 5
                            && part1.kind != 9
                            && part1.step > 0
                            && FightCanvas.hitsAttack(part1, fighter2);
                    break;
                case 1:
                    foundHit = part1.kind != 8 && FightCanvas.hitsAttack(part1, fighter2);
                    break;
                case 2:
                    foundHit = part1.kind != 6 && FightCanvas.hitsAttack(part1, fighter2);
                    break;
                case 3:
                    foundHit = part1.kind != 5 && FightCanvas.hitsAttack(part1, fighter2);
                    break;
                default:
                    foundHit = false;
                    break;
            }
            if (foundHit && state == 0) {
                part1.hasHit = true;
                // A fallen opponent takes reduced damage: 5, 15 or 5 by group, where a standing
                // one takes 15, 50 or 15. A fallen opponent hit by a kind outside these groups
                // deactivates the effect. Either way, the effect stops and switches to the slot
                // animation.
                if (fighter2.isFallPose()) {
                    if ((fighter1.kind == 0
                                    && (part1.kind == 1 || part1.kind == 6))
                            || (fighter1.kind == 1
                                    && (part1.kind == 4 || part1.kind == 5))
                            || (fighter1.kind == 2
                                    && (part1.kind == 0 || part1.kind == 1))
                            || (fighter1.kind == 3
                                    && (part1.kind == 0 || part1.kind == 1)))
                    {
                        fighter2.damage(5);
                    } else if ((fighter1.kind == 0
                                    && part1.kind == 0)
                            || (fighter1.kind == 1
                                    && (part1.kind == 2 || part1.kind == 3
                                            || part1.kind == 6
                                            || part1.kind == 7))
                            || (fighter1.kind == 2
                                    && part1.kind == 5)
                            || (fighter1.kind == 3
                                    && part1.kind == 4))
                    {
                        fighter2.damage(15);
                    } else if ((fighter1.kind == 0
                                    && (part1.kind == 3 || part1.kind == 8))
                            || (fighter1.kind == 1
                                    && (part1.kind == 0 || part1.kind == 1))
                            || (fighter1.kind == 2
                                    && (part1.kind == 4 || part1.kind == 7)))
                    {
                        fighter2.damage(5);
                    } else {
                        part1.active = false;
                    }
                    part1.step = 0;
                    part1.setAnim(slotOf(part1.owner));
                } else {
                    // A standing opponent also takes 15 from a fourth group; the effect keeps
                    // moving here and may go on to start a knockback.
                    if ((fighter1.kind == 0
                                    && (part1.kind == 1 || part1.kind == 6))
                            || (fighter1.kind == 1
                                    && (part1.kind == 4 || part1.kind == 5))
                            || (fighter1.kind == 2
                                    && (part1.kind == 0 || part1.kind == 1))
                            || (fighter1.kind == 3
                                    && (part1.kind == 0 || part1.kind == 1)))
                    {
                        fighter2.damage(15);
                    } else if ((fighter1.kind == 0
                                    && part1.kind == 0)
                            || (fighter1.kind == 1
                                    && (part1.kind == 2 || part1.kind == 3
                                            || part1.kind == 6
                                            || part1.kind == 7))
                            || (fighter1.kind == 2
                                    && part1.kind == 5)
                            || (fighter1.kind == 3
                                    && part1.kind == 4))
                    {
                        fighter2.damage(50);
                    } else if ((fighter1.kind == 0
                                    && (part1.kind == 3 || part1.kind == 8))
                            || (fighter1.kind == 1
                                    && (part1.kind == 0 || part1.kind == 1))
                            || (fighter1.kind == 2
                                    && (part1.kind == 4 || part1.kind == 7)))
                    {
                        fighter2.damage(15);
                    } else if ((fighter1.kind == 0
                                    && (part1.kind == 2 || part1.kind == 7))
                            || (fighter1.kind == 1
                                    && part1.kind == 9)
                            || (fighter1.kind == 2
                                    && (part1.kind == 2 || part1.kind == 3))
                            || (fighter1.kind == 3
                                    && (part1.kind == 2 || part1.kind == 3)))
                    {
                        fighter2.damage(15);
                    }
                }
                // A standing opponent is marked hurt with reaction 1; a fallen one is not.
                if (!fighter2.isFallPose()) {
                    if (fighter1 == sprite.game.hero) {
						rightHurt = true;
                        rightReaction = 1;
                    } else {
						leftHurt = true;
                        leftReaction = 1;
                    }
                }

                // Whether this effect knocks the opponent back
                boolean knocksBack;
                switch (fighter1.kind) {
                    case 0:
                        knocksBack = part1.kind == 0
                                || part1.kind == 1
                                || part1.kind == 6
                                || part1.kind == 3
                                || part1.kind == 8;
                        break;
                    case 1:
                        knocksBack = part1.kind >= 0 && part1.kind <= 7;
                        break;
                    case 2:
                        knocksBack = part1.kind != 2 && part1.kind != 3 && part1.kind != 6;
                        break;
                    case 3:
                        knocksBack = part1.kind != 5 && part1.kind != 2 && part1.kind != 3;
                        break;
                    default:
                        knocksBack = false;
                        break;
                }
                // A knockback hit lights slow and flash for matchesType kinds and slows the effect
                // to step 1, with the same kind 1 exceptions as stage 1. It lifts the opponent to
                // row1, 10 along the travel direction, and sets the stage to 1.
                if (knocksBack) {
                    if (matchesType(fighter1, part1)) {
                        if (fighter1 == sprite.game.hero) {
                            Config.rightSlow = true;
                            Config.rightFlash = true;
                        } else {
                            Config.leftSlow = true;
                            Config.leftFlash = true;
                        }
                    }
                    switch (fighter1.kind) {
                        case 0:
                        case 2:
                            part1.step = 1;
                            break;
                        case 1:
                            if (part1.kind != 4
                                    && part1.kind != 5
                                    && part1.kind != 6
                                    && part1.kind != 7) {
                                part1.step = 1;
                            }
                            break;
                    }
                    fighter2.moveBy(
                            part1.flip ? -10 : 10,
                            this.sprite.game.row1 - fighter2.distance);
                    if (fighter1 == sprite.game.hero) {
						rightState = 1;
                    } else {
						leftState = 1;
                    }
                    return;
                }
                // Non-knockback hits by anything other than the slot kind set the slow flag. Kind
                // 3 effects switch to the slot animation to finish; others deactivate at once. A
                // slot-kind effect is left to end through its animation.
                if (part1.kind != slotOf(part1.owner)) {
                    if (fighter1 == sprite.game.hero) {
						Config.rightSlow = true;
                    } else {
						Config.leftSlow = true;
                    }
                    if (fighter1.kind == 3) {
                        part1.setAnim(slotOf(part1.owner));
                        return;
                    }
                    part1.active = false;
                }
                return;
            }
        }

        // Kind 1 effects 4 to 7 and kind 3 effects 0 and 1 end when their animation locks on its
        // second-to-last frame. This check is reached on every call that does not score a first
        // hit.
        if (((fighter1.kind == 1)
                        && (part1.kind == 4
                                || part1.kind == 7
                                || part1.kind == 5
                                || part1.kind == 6))
                || ((fighter1.kind == 3)
                        && (part1.kind == 0 || part1.kind == 1)))
        {
            if ((part1.frame == part1.lastIndex() - 1)
                    && (part1.locked))
            {
                part1.active = false;
            }
        }
    }

    // Removes spent effects of the fighter
    private static void clearItems(FightCanvas fighter1) {
        // Each removeElement is followed by i-- so the index revisits the element that slid into
        // place. Kind 0 drops stopped effects except 4, 5 and 9; kind 1 drops stopped effects
        // except 8; kind 3 drops kinds 0 and 1 whatever their step; kind 2 removes nothing.
        Part part1 = null;
        switch (fighter1.kind) {
            case 0:
                for (int i = 0; i < fighter1.effects.size(); i++) {
                    part1 = (Part) fighter1.effects.elementAt(i);
                    if ((part1.kind != 4
                                    && part1.kind != 5
                                    && part1.kind != 9)
                            && part1.step == 0) {
                        fighter1.effects.removeElement(part1);
                        i--;
                    }
                }
                break;
            case 1:
                for (int i = 0; i < fighter1.effects.size(); i++) {
                    part1 = (Part) fighter1.effects.elementAt(i);
                    if (part1.kind != 8 && part1.step == 0) {
                        fighter1.effects.removeElement(part1);
                        i--;
                    }
                }
                break;
            case 3:
                for (int i = 0; i < fighter1.effects.size(); i++) {
                    part1 = (Part) fighter1.effects.elementAt(i);
                    if (part1.kind == 0 || part1.kind == 1) {
                        fighter1.effects.removeElement(part1);
                        i--;
                    }
                }
                break;
        }
    }

    // Moves, removes and hit-tests the effects of both fighters
    private void updateItems(FightCanvas fighter1, FightCanvas fighter2) {
        // An effect lying fully left of 0 or right of 176, or inactive, is removed. Survivors move
        // step per frame, toward smaller x when flipped. Slot-kind effects deactivate on their
        // locked second-to-last frame and are removed on the following frame. The hero's effects
        // run first, so their flags are set before the ally's.
        Part part1 = null;
        for (int i = 0; i < fighter1.effects.size(); i++) {
            part1 = (Part) fighter1.effects.elementAt(i);
            if (part1.right() < 0 || part1.left() > 176 || !part1.active) {
                fighter1.effects.removeElement(part1);
                i--;
                continue;
            }
            part1.moveBy(
                    part1.flip ? -part1.step : part1.step,
                    0);
            if (part1.kind == slotOf(fighter1)) {
                if ((part1.frame == part1.lastIndex() - 1)
                        && (part1.locked))
                {
                    part1.active = false;
                }
            }
            if (Config.phase != 3) {
				checkHit(fighter1, part1);
            }
        }
        for (int i = 0; i < fighter2.effects.size(); i++) {
            part1 = (Part) fighter2.effects.elementAt(i);
            if (part1.right() < 0 || part1.left() > 176 || !part1.active) {
                fighter2.effects.removeElement(part1);
                i--;
                continue;
            }
            part1.moveBy(
                    part1.flip ? -part1.step : part1.step,
                    0);
            if (part1.kind == slotOf(fighter2)) {
                if ((part1.frame == part1.lastIndex() - 1) && (part1.locked)) {
                    part1.active = false;
                }
            }
            if (Config.phase != 3) {
				checkHit(fighter2, part1);
            }
        }
    }

    // Effect kind that ends once its animation has finished
    private static int slotOf(FightCanvas fighter1) {
        // Maps each fighter kind to one effect kind: 4, 6, 6 and 5, with -1 for any other kind.
        switch (fighter1.kind) {
            case 0:
                return 4;
            case 1:
                return 6;
            case 2:
                return 6;
            case 3:
                return 5;
            default:
                return -1;
        }
    }

    // Frame-by-frame handling of the XX12 grab and throw
    private void handleTrigger(FightCanvas fighter1) {
        // A grab whose first, unlocked frame finds the opponent fallen, or finds it neither
        // reached nor block-only, jumps to the sprite's second-to-last frame. This ends the grab
        // early.
        if (!fighter1.currentSprite().locked
                && fighter1.currentSprite().frame == 0
                && (sprite.game.getOther(fighter1).isFallPose()
                        ||
                        (!fighter1.hitsFrameWith(
                                        sprite.game.getOther(fighter1))
                                && !sprite.game.getOther(fighter1).isBlockOnly())))
        {
            fighter1.currentSprite().setFrame(fighter1.currentSprite().lastIndex() - 1);
            return;
        }

        if (!fighter1.currentSprite().locked) {
            // A successful first frame marks the opponent caught and adds 20 to this frame's
            // score.
            if (fighter1.currentSprite().frame == 0
                    && (fighter1.hitsFrameWith(
                                    sprite.game.getOther(fighter1))
                            || sprite.game.getOther(fighter1).isBlockOnly()))
            {
                if (fighter1 == sprite.game.hero) {
					rightCaught = true;
                    this.leftScore += 20;
                } else {
					leftCaught = true;
                    this.rightScore += 20;
                }
            }

            // Kind 2 holds the opponent hurt with reaction 1 until the range end. At the range end
            // it throws it 40 (negative for side 2) to row2 with stage 3.
            if (fighter1.kind == 2) {
                if (fighter1.currentSprite().frame < FightCanvas.getFrameIndex(fighter1.kind, "XX12")[1]) {
                    if (fighter1 == sprite.game.hero) {
						rightHurt = true;
                        rightReaction = 1;
                    } else {
						leftHurt = true;
                        leftReaction = 1;
                    }
                    return;
                }
                if (fighter1.currentSprite().frame == FightCanvas.getFrameIndex(fighter1.kind, "XX12")[1]) {
                    if (fighter1 == sprite.game.hero) {
                        rightReaction = 2;
						rightHurt = true;
						rightState = 3;
                    } else {
                        leftReaction = 2;
						leftHurt = true;
						leftState = 3;
                    }
                    sprite.game.getOther(fighter1).moveBy(
                            fighter1.side == 2 ? -40 : 40, this.sprite.game.row2 - sprite.game.getOther(fighter1).distance);
                }
            } else if (fighter1.kind == 3) {
                // Kind 3 runs a frame table. Frame 0 pulls the opponent 10 beyond box 0's edge on
                // the facing side and raises it 50 for a kind 2 opponent, otherwise 20. The listed
                // frames set reaction 0 or 1. Frame 11 throws 80 to row2 with stage 5, which
                // update turns into the long knockback.
                switch (fighter1.currentSprite().frame) {
                    case 0:
                        if (fighter1 == sprite.game.hero) {
                            rightHurt = true;
                            rightReaction = 0;
                        } else {
                            leftHurt = true;
                            leftReaction = 0;
                        }
                        sprite.game.getOther(fighter1).moveBy(
                                        fighter1.side == 2
                                                ? fighter1.currentSprite().frameOffsetX(0)
                                                        + fighter1.offsetX
                                                        - sprite.game.getOther(fighter1).offsetX
                                                        - 10
                                                : fighter1.currentSprite().frameOffsetX(0)
                                                        + fighter1.offsetX
                                                        + fighter1.currentSprite().frameWidth(0)
                                                        - sprite.game.getOther(fighter1).offsetX
                                                        + 10,
                                        sprite.game.getOther(fighter1).kind == 2 ? -50 : -20);
                        break;
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                    case 9:
                    case 10:
                        if (fighter1 == sprite.game.hero) {
                            rightHurt = true;
                            rightReaction = 0;
                        } else {
                            leftHurt = true;
                            leftReaction = 0;
                        }
                        break;
                    case 2:
                    case 3:
                    case 7:
                    case 8:
                        if (fighter1 == sprite.game.hero) {
                            rightHurt = true;
                            rightReaction = 1;
                        } else {
                            leftHurt = true;
                            leftReaction = 1;
                        }
                        break;
                    case 11:
                        if (fighter1 == sprite.game.hero) {
                            rightReaction = 2;
							rightHurt = true;
							rightState = 5;
                        } else {
                            leftReaction = 2;
							leftHurt = true;
							leftState = 5;
                        }
                        sprite.game.getOther(fighter1)
                                .moveBy(
                                        fighter1.side == 2 ? -80 : 80,
                                        this.sprite.game.row2 - sprite.game.getOther(fighter1).distance);
						break;
				}
            } else {
                // For other kinds, frames 0 and 4 hold the opponent in front, facing the fighter,
                // locked at row1 with reaction 2, and freeze facing through skipFlag. Frames 1, 3,
                // 5 and 7 release the lock. Frames 2 and 6 swing it behind with the fighter's own
                // side. Frame 8 throws it.
                switch (fighter1.currentSprite().frame) {
                    case 0:
                    case 4:
						skipFlag = true;
                        if (fighter1 == sprite.game.hero) {
							rightHurt = true;
                            rightReaction = 2;
                        } else {
							leftHurt = true;
                            leftReaction = 2;
                        }
                        // Hold the opponent in front of the fighter
                        sprite.game.getOther(fighter1).side = fighter1.side == 2 ? 3 : 2;
                        sprite.game.getOther(fighter1).locked = true;
                        // The held x is box 1's edge on the facing side, offset by half the
                        // opponent's width, so the opponent stands just outside the grabbing box.
                        sprite.game.getOther(fighter1).offsetX = fighter1.currentSprite().frameOffsetX(1)
                                        + fighter1.offsetX
                                        + (fighter1.side == 2
                                                ? -sprite.game.getOther(fighter1).currentSprite().width()/2
                                                : sprite.game.getOther(fighter1).currentSprite().width() / 2 + fighter1.currentSprite().frameWidth(1));
                        sprite.game.getOther(fighter1).distance = this.sprite.game.row1;
                        break;
                    case 1:
                    case 3:
                    case 5:
                    case 7:
                        if (fighter1 == sprite.game.hero) {
                            rightHurt = true;
                            rightReaction = 0;
                        } else {
                            leftHurt = true;
                            leftReaction = 0;
                        }
                        sprite.game.getOther(fighter1).locked = false;
                        break;
                    case 2:
                    case 6:
                        if (fighter1 == sprite.game.hero) {
                            rightHurt = true;
                            rightReaction = 2;
                        } else {
                            leftHurt = true;
                            leftReaction = 2;
                        }
                        sprite.game.getOther(fighter1).locked = true;
                        sprite.game.getOther(fighter1).side = fighter1.side == 2 ? 2 : 3;
                        sprite.game.getOther(fighter1).offsetX = fighter1.currentSprite().frameOffsetX(1)
                                        + fighter1.offsetX
                                        + (fighter1.side == 2
                                                ? sprite.game.getOther(fighter1).currentSprite().width() / 2 + fighter1.currentSprite().frameWidth(1)
                                                : -sprite.game.getOther(fighter1).currentSprite().width()/2);
                        sprite.game.getOther(fighter1).distance = this.sprite.game.row1;
                        break;
                    case 8:
                        // Throw the opponent away
                        if (fighter1 == sprite.game.hero) {
                            rightHurt = true;
                            rightReaction = 2;
							rightState = 3;
                        } else {
                            leftHurt = true;
                            leftReaction = 2;
							leftState = 3;
                        }
                        sprite.game.getOther(fighter1).locked = true;
                        sprite.game.getOther(fighter1).side = fighter1.side == 2 ? 3 : 2;
                        sprite.game.getOther(fighter1).currentSprite().active = true;
                        sprite.game.getOther(fighter1).offsetX = fighter1.currentSprite().frameOffsetX(1)
                                        + fighter1.offsetX
                                        + (fighter1.side == 2
                                                ? -sprite.game.getOther(fighter1).currentSprite().width() / 2
                                                : sprite.game.getOther(fighter1).currentSprite().width() / 2 + fighter1.currentSprite().frameWidth(1));
                        sprite.game.getOther(fighter1)
                                .moveBy(
                                        fighter1.side == 2 ? -60 : 60,
                                        this.sprite.game.row3 - sprite.game.getOther(fighter1).distance);
						// Clearing leftIdle makes the landing drop straight down, and clearing
						// skipFlag lets facing resume.
						leftIdle = false;
						skipFlag = false;
						break;
                }
            }
        } else {
            // While the grab sprite is locked, the opponent stays caught and hurt, which covers
            // the frames where no table step runs.
            if (fighter1 == sprite.game.hero) {
				rightCaught = true;
				rightHurt = true;
            } else {
				leftCaught = true;
				leftHurt = true;
            }
        }
    }

    // Moves the opponent along with the fighter while the opponent performs XX05
    private void adjustPosition(FightCanvas fighter1) {
        // The hurt fighter moves 1 (positive for side 2), and the opponent in XX05 moves by the
        // amount moveBy returns in the same direction, so the gap holds. Kind 3 applies this only
        // on frames 2 to 15, and kind 2 not at all.
        switch (sprite.game.getOther(fighter1).kind) {
            case 0:
                if (sprite.game.getOther(fighter1).name().equals("XX05")) {
                    switch (fighter1.side) {
                        case 2:
                            sprite.game.getOther(fighter1).moveBy(fighter1.moveBy(1, 0), 0);
                            break;
                        case 3:
                            sprite.game.getOther(fighter1).moveBy(-fighter1.moveBy(-1, 0), 0);
                            break;
                    }
                }
                return;
            case 1:
                if (sprite.game.getOther(fighter1).name().equals("XX05")) {
                    switch (fighter1.side) {
                        case 2:
                            sprite.game.getOther(fighter1).moveBy(fighter1.moveBy(1, 0), 0);
                            break;
                        case 3:
                            sprite.game.getOther(fighter1).moveBy(-fighter1.moveBy(-1, 0), 0);
                            break;
                    }
                }
                return;
            case 3:
                if (sprite.game.getOther(fighter1).name().equals("XX05")
                        && sprite.game.getOther(fighter1).currentSprite().frame >= 2
                        && sprite.game.getOther(fighter1).currentSprite().frame <= 15)
				{
                    switch (fighter1.side) {
                        case 2:
                            sprite.game.getOther(fighter1).moveBy(fighter1.moveBy(1, 0), 0);
                            break;
                        case 3:
                            sprite.game.getOther(fighter1).moveBy(-fighter1.moveBy(-1, 0), 0);
                            break;
                    }
                }
                return;
        }
    }

    // Knockback and hit flags for the XX02 and XX05 moves
    private void handleRange(FightCanvas fighter1, int[] range) {
		FightCanvas fighter2 = this.sprite.game.getOther(fighter1);
        boolean isHero = fighter1 == sprite.game.hero;
        switch (fighter1.kind) {
            case 3:
                // Kind 3 XX02 in range: a hurt opponent in stage 0 gets reaction 4 and stage 5,
                // and is moved 60 and set to height row2. Once its stage is running, the hurt flag
                // is cleared instead. rightHurt is tested before leftHurt whichever fighter is
                // attacking.
                if ((range != null
                        && fighter1.name().equals("XX02")
                        && fighter1.currentSprite().frame >= range[0]
                        && fighter1.currentSprite().frame <= range[1])) {
                    if (!fighter1.currentSprite().locked) {
                        if (this.rightHurt && (this.rightState == 0)) {
							rightReaction = 4;
							rightState = 5;
                            Config.rightSlow = true;
                            fighter2.moveBy(
                                    fighter2.side == 2 ? 60 : -60,
                                    this.sprite.game.row2 - fighter2.distance);
                        } else if (this.leftHurt && (this.leftState == 0)) {
                            leftReaction = 4;
							leftState = 5;
                            Config.leftSlow = true;
                            fighter2.moveBy(
                                    fighter2.side == 2 ? 60 : -60,
                                    this.sprite.game.row2 - fighter2.distance);
                        } else if (this.rightHurt && (this.rightState > 0)) {
							this.rightHurt = false;
                        } else if (this.leftHurt && (this.leftState > 0)) {
							this.leftHurt = false;
                        }
                    }
                }
                break;
        }
        switch (fighter1.kind) {
            case 0:
            case 1:
            case 2:
            case 3:
                // XX05 for kinds 0 to 3: on range[0] the caught side slows; frames range[0]+2
                // through range[1]-1 clear both slow flags; on range[1] the caught opponent is
                // thrown 40 to row2 with stage 3.
                if (range != null
                        && fighter1.name().equals("XX05")
                        && (fighter1.currentSprite().frame
                                == range[0])
                        && (!fighter1.currentSprite().locked))
                {
                    if (this.rightCaught && this.rightHurt) {
                        Config.rightSlow = true;
                    } else if (this.leftCaught && this.leftHurt) {
                        Config.leftSlow = true;
                    }
                } else if (range != null
                        && fighter1.name().equals("XX05")
                        && (fighter1.currentSprite().frame
                                        >= range[0] + 2)
                        && (fighter1.currentSprite().frame
                                < range[1])
                        && (!fighter1.currentSprite().locked))
                {
                    Config.rightSlow = false;
                    Config.leftSlow = false;
                } else if (range != null
                        && fighter1.name().equals("XX05")
                        && (fighter1.currentSprite().frame
                                == range[1])
                        && (!fighter1.currentSprite().locked))
                {
                    if (this.rightCaught && this.rightHurt) {
                        rightReaction = 2;
						rightHurt = true;
						rightState = 3;
                        fighter2.moveBy(
                                fighter2.side == 2 ? 40 : -40,
                                this.sprite.game.row2 - fighter2.distance);
                    } else if (this.leftCaught && this.leftHurt) {
                        leftReaction = 2;
						leftHurt = true;
						leftState = 3;
                        fighter2.moveBy(
                                fighter2.side == 2 ? 40 : -40,
                                this.sprite.game.row2 - fighter2.distance);
                    }
                    // Opponent near the screen edge: the fighter steps forward
					if (fighter2.offsetX - 15 <= 20 || fighter2.offsetX + 15 >= 156) {
                        if (isHero && rightHurt || !isHero && leftHurt) {
                            fighter1.moveBy(
                                    fighter1.side == 2 ? 20 : -20,
                                    0);
                        }
                    }
                }
				break;
        }
    }

    // True if one of the fighter's effects can still hit
    private static boolean hasActiveEffect(FightCanvas fighter1) {
        // Returns true on the first effect that counts for the fighter's kind. Kind 0 counts a
        // moving effect other than 4, 5 or 9; kind 1 anything but 8 or a stopped 2 or 3; kind 2
        // anything but 6; kind 3 anything but 5. An empty list gives false.
        Part part1 = null;
        for (int i = 0; i < fighter1.effects.size(); i++) {
            part1 = (Part) fighter1.effects.elementAt(i);
            if (part1.kind != 4
                    && part1.kind != 5
                    && part1.kind != 9
                    && part1.step > 0
                    && fighter1.kind == 0) {
                return true;
            }
            if (part1.kind != 8
                    && !((part1.kind == 2 || part1.kind == 3) && part1.step == 0)
                    && fighter1.kind == 1) {
                return true;
            }
            if (part1.kind != 6 && fighter1.kind == 2) {
                return true;
            }
            if (part1.kind != 5 && fighter1.kind == 3) {
                return true;
            }
        }
		return false;
    }

}
