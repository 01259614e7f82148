import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest {
    @Test
    public void startsToMainMenu() throws Exception {
        GameHarness h = GameHarness.start();
        h.toMainMenu();
        assertEquals(12, h.screen());
    }
}
