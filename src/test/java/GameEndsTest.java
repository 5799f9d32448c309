/*
 * Plays whole games through the Phone helpers to check how they end: a loss at level 20, a won
 * campaign, a Quick game, the Tutorial, and the in-game menu. Each test starts the game and
 * registers its own player, and the class stops the game once at the end. The tests reuse the
 * PlayerTest and GameTest steps, so the fleet always goes to GameTest.FLEET and shots go through
 * the same key and touch routes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/** The other ends of a game: a loss, the campaign's end, Quick game, Tutorial and the in-game menu. */
public class GameEndsTest {

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    /** A player with every level unlocked (the About code), on the list of a theme's levels. */
    static void toAllLevels() throws Exception {
        // Ends with theme 0's level list open, so the next Phone.choose picks a level by its
        // index.
        Phone.startToMainMenu();
        PlayerTest.register("2");
        PlayerTest.backToMainMenu();
        PlayerTest.typeAboutCode();
        PlayerTest.toPlayMenu();
        PlayerTest.openLevels(0);
    }

    @Test
    public void losingLevel20ToTheOpponentEndsInALossAndBackAtTheLevels() throws Exception {
        toAllLevels();
        // The tally of past games says where this player's ships lie; the top tier aims there.
        int[][] tally = (int[][]) Phone.get("GameModel", "tallyGrid");
        // Puts 50 in every cell of the fleet the test will place. FLEET ships lie horizontal, so
        // each ship covers columns FLEET[i][0] to FLEET[i][0] + length - 1 on row FLEET[i][1].
        for (int i = 0; i < GameTest.FLEET.length; i++) {
            for (int k = 0; k < GameTest.LENGTHS[i]; k++) {
                tally[GameTest.FLEET[i][0] + k][GameTest.FLEET[i][1]] = 50;
            }
        }
        // Index 19 is level 20, which the next assert shows as difficulty 19.
        Phone.choose(19);
        GameTest.startLevel();
        assertEquals(19, Phone.get(Phone.model(), "difficulty"));
        GameTest.placeFleetByKeys();
        GameTest.assertFleetPlaced();
        // The player only misses; the opponent sinks the fleet.
        short[][] grid = GameTest.grid("opponentPiece");
        int cell = 0;
        while (GameTest.state() != 19 && GameTest.state() != 20) {
            // Only cells holding 0 or 2 are chosen, so every player shot misses. A cell just shot
            // no longer holds either value, so the scan moves past it.
            while (grid[cell / 10][cell % 10] != 0 && grid[cell / 10][cell % 10] != 2) {
                cell++;
            }
            GameTest.shootByKeys(cell / 10, cell % 10);
        }
        Object player = GameTest.board("playerPiece");
        assertTrue(((Boolean) Phone.call(player, "allShipsSunk")).booleanValue());
        assertEquals(0, ((Integer) Phone.call(player, "intactCells")).intValue());
        assertEquals(Boolean.TRUE, Phone.get(Phone.model(), "lost"));
        // State 19 shows the opponent's fleet until a key.
        if (GameTest.state() == 19) {
            Phone.press(Phone.FIRE);
        }
        GameTest.finish();
        Phone.waitFor(6, 127);
        // A loss leaves the unlocked levels at 20.
        assertEquals(20, PlayerTest.unlockedLevels());
    }

    @Test
    public void winningLevel20EndsTheCampaign() throws Exception {
        toAllLevels();
        Phone.choose(19);
        GameTest.startLevel();
        GameTest.placeFleetByKeys();
        GameTest.sinkAll(false);
        GameTest.finish();
        Phone.waitFor(6, 129);
        // Winning the last level leads to this end screen instead of a next level.
        assertEquals("Congratulations!", Phone.menuHeader());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(6, 20);
    }

    @Test
    public void quickGameEndsInTheMainMenuAndAddsToTheTally() throws Exception {
        Phone.startToMainMenu();
        PlayerTest.register("2");
        Phone.choose(1);
        Phone.waitFor(7, 81);
        GameTest.waitState(6);
        GameTest.placeFleetByKeys();
        GameTest.assertFleetPlaced();
        GameTest.sinkAll(true);
        GameTest.finish();
        Phone.waitFor(6, 20);
        int[][] tally = (int[][]) Phone.get("GameModel", "tallyGrid");
        // After one game, the first FLEET cell has a tally of 1, while 9, 9, which no FLEET ship
        // covers, stays 0.
        assertEquals(1, tally[GameTest.FLEET[0][0]][GameTest.FLEET[0][1]]);
        assertEquals(0, tally[9][9]);
    }

    @Test
    public void tutorialStepsThroughItsTextsAndEnds() throws Exception {
        Phone.startToMainMenu();
        PlayerTest.register("2");
        Phone.choose(2);
        Phone.waitFor(7, 81);
        GameTest.waitState(26);
        // Each FIRE moves the tutorial on by one state, from 26 to 30, and the fifth FIRE ends it.
        for (int step = 27; step <= 30; step++) {
            Phone.press(Phone.FIRE);
            GameTest.waitState(step);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(6, 21);
    }

    @Test
    public void inGameMenuContinuesRestartsTogglesSoundAndLeaves() throws Exception {
        Phone.startToMainMenu();
        GameTest.toLevels(0);
        GameTest.startLevel();
        Phone.press(Phone.FIRE);
        GameTest.waitState(2);
        // Moves the ship from column 5 to 6. Continue keeps that move and Restart undoes it.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(7, 82);
        assertArrayEquals(new String[] {"Continue", "Restart", "Sound off", "Main menu"}, Phone.menuTexts());
        Phone.choose(0);
        Phone.waitFor(7, 81);
        assertEquals(2, GameTest.state());
        assertEquals(6, GameTest.shipCol());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(7, 82);
        Phone.choose(1);
        Phone.waitFor(7, 81);
        // Restarted: the intro again, where the menu key does not open the menu.
        GameTest.waitState(6);
        Phone.press(Phone.LEFT_SOFT);
        // The action is still 81, so the menu key did not open the menu.
        assertEquals(81, Phone.action());
        Phone.press(Phone.FIRE);
        GameTest.waitState(2);
        assertEquals(5, GameTest.shipCol());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(7, 82);
        Phone.choose(2);
        // Choosing row 2 toggles the sound, and that row's text turns to Sound on.
        Phone.waitForRow(2, "Sound on");
        Phone.choose(3);
        Phone.waitFor(6, 20);
    }
}
