/*
 * Starts its own fresh game and reaches the first checkpoint the way PlayTest does, then records
 * the player's x. It quits through the pause menu to the main menu and presses FIRE on Continue.
 * Objectives, score and x must then match what they were at the checkpoint.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** A checkpoint is saved when the player quits to the menu, and Continue resumes from it. */
public class SaveTest {
    @Test
    public void continueResumesFromTheCheckpointAfterQuittingToTheMenu() throws Exception {
        GameHarness h = GameHarness.start();
        h.toMainMenu();
        h.newGame();
        Object trigger = h.actor(12, 14);
        int[] p = h.position(trigger), c = h.config(trigger);
        h.teleport((p[0] >> 8) + c[7] / 2, (p[1] >> 8) + c[8] / 2);
        h.until(6, 10);
        h.until(3, 10);
        int x = h.position(h.player())[0];

        h.press(GameHarness.LSK);
        h.until(9, 2);
        // Row 5 of the pause menu leads to screen 19, and LSK there leads to the main menu, screen
        // 12.
        h.menu(5);
        h.press(GameHarness.FIRE);
        h.until(19, 2);
        h.press(GameHarness.LSK);
        h.until(12, 5);
        assertEquals("Continue offered", 0, h.get("GameWorld", "menuCursor"));

        h.press(GameHarness.FIRE);
        h.until(3, 30);
        assertEquals(1, h.get("GameWorld", "objectivesDone"));
        assertEquals(50, h.get("GameWorld", "score"));
        assertEquals("back at the checkpoint", x, h.position(h.player())[0]);
    }
}
