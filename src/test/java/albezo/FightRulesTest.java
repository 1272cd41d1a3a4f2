/*
 * Tests round-end rules by calling BattleScreen.update directly, once every 70 ms. Each test sets
 * fighter fields, damage and Config values to reach its case. fight() brings a free-mode fight
 * through the intro (phase 1) until both fighters can act. tick caps a test's steps, and
 * untilRoundEnds steps while phase 3 lasts and the hero cannot act.
 */
package albezo;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules of a fight. BattleScreen.update reaches a licence check while both fighters can act, so the rounds
 * are driven up to that point and the fighters are set as the fight would leave them.
 */
@RunWith(Emulator.class)
public class FightRulesTest {
    private BattleScreen scene;
    private FightCanvas hero;
    private FightCanvas ally;
    private int ticks;

    /** A free mode fight, tutorial done, through the round intro */
    private void fight() throws Exception {
        Play.menu();
        // Marked done before the select opens; in FreeModeTest, without it, the move tutorial
        // comes first.
        Play.canvas.scene.tutorialDone = true;
        Play.openSelect(0);
        Play.pick(0);
        Play.pick(1);
        Play.confirm(0);
        scene = (BattleScreen) Play.canvas.scene;
        hero = Play.canvas.gameScreen.game.hero;
        ally = Play.canvas.gameScreen.game.ally;
        assertEquals("fighters drop in for the round intro", 1, Config.phase);
        while (Config.phase == 1) {
            tick();
        }
        assertTrue(hero.fighting && ally.fighting);
    }

    private void tick() throws Exception {
        // The counter spans the whole test, so a round that never ends fails on the 300th step
        // instead of hanging.
        assertTrue("the round went on too long", ++ticks < 300);
        // The pause gives time-based frames room to advance between updates.
        Thread.sleep(70);
        scene.update();
    }

    private void untilRoundEnds() throws Exception {
        while (Config.phase == 3 && !hero.fighting) {
            tick();
        }
    }

    @Test
    public void timeOverStopsBothAndTheRoundGoesByHealth() throws Exception {
        fight();
        // A zero time limit stops the round on the next step; the ally, 100 down, is then behind
        // on health.
        Config.timeLimit = 0;
        ally.damage(100);
        tick();
        assertFalse(hero.fighting || ally.fighting);
        assertEquals(3, Config.phase);
        tick();
        assertEquals(1, hero.wins);
        assertEquals(0, ally.wins);
        assertEquals("XX32", ally.name());
        assertEquals(4, GameScreen.startAnim.kind);
    }

    @Test
    public void aKnockedOutFighterInItsFinishingPoseGivesTheOtherTheRound() throws Exception {
        fight();
        hero.damage(FightCanvas.maxPower);
        hero.finishRound();
        assertFalse("the left fighter's own finishing pose", FightCanvas.actionFlags[hero.kind][hero.currentFrame[0]][hero.currentFrame[1]]);
        tick();
        assertEquals(3, Config.phase);
        tick();
        assertEquals(1, ally.wins);
        assertEquals(5, GameScreen.startAnim.kind);
        untilRoundEnds();
        assertEquals("next round", 1, Config.phase);
        assertEquals(1, Config.level);
        assertEquals(FightCanvas.maxPower, hero.health);
    }

    @Test
    public void aKnockedBackFighterComesDownRowByRow() throws Exception {
        fight();
        hero.fighting = false;
        // rightState is private, so it is set by reflection to 3 while the hero is held out of the
        // fight.
        Play.set(scene, "rightState", new Integer(3));
        tick();
        assertEquals(Play.canvas.gameScreen.game.row1, ally.distance);
    }

    @Test
    public void twoRoundWinsEndTheStoryFightWithTheWinnersDialogue() throws Exception {
        fight();
        // State 0 with phase 2 and one hero win sets up the story fight, which a second win ends.
        scene.setState(0);
        Config.phase = 2;
        hero.wins = 1;
        ally.damage(FightCanvas.maxPower);
        tick();
        untilRoundEnds();
        assertFalse(scene.stage.running);
        assertEquals(hero.kind, scene.stage.branch);
        assertEquals(0, Config.phase);
        assertEquals(0, hero.wins);
    }

    @Test
    public void twoRoundWinsEndTheFreeFightInTheMenu() throws Exception {
        fight();
        ally.wins = 1;
        hero.damage(FightCanvas.maxPower);
        tick();
        untilRoundEnds();
        // screenId 0 is the main menu; the fight's map scene is released on the way.
        assertEquals(0, Play.get(GameCanvas.class, "screenId"));
        assertNull(Play.canvas.gameScreen.game);
    }

    @Test
    public void inPracticeARoundEndsOnTheGroundWithFullPowerAndNoIntro() throws Exception {
        // Practice mode (menu entry 2) with characters 2 and 3.
        Play.fight(2, 2, 3);
        scene = (BattleScreen) Play.canvas.scene;
        MapScene game = Play.canvas.gameScreen.game;
        hero = game.hero;
        ally = game.ally;
        ally.damage(100);
        // The hero is moved off its line and the ally is hurt, to check that practice puts both
        // back without an intro.
        hero.offsetX = 30;
        Config.phase = 3;
        tick();
        untilRoundEnds();
        assertTrue(hero.fighting && ally.fighting);
        assertEquals(game.topLine, hero.offsetX);
        assertEquals(game.groundY, ally.distance);
        assertEquals(FightCanvas.maxPower, ally.health);
        assertEquals(0, Config.level);
        assertEquals(3, Config.phase);
    }

    @Test
    public void theHerosMovesPlayTheCodesTheComputersTableNames() throws Exception {
        // Each move call is checked by the code name the fighter reports right after it.
        fight();
        hero.block(false);
        assertEquals("double tap forward", "XX17", hero.name());
        hero.block(true);
        assertEquals("double tap back", "XX21", hero.name());
        hero.attackJab();
        assertEquals("XX11", hero.name());
        hero.kick();
        assertEquals("XX05", hero.name());
        hero.dash();
        assertEquals("grab", "XX12", hero.name());
    }
}
