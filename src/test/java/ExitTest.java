/*
 * Checks the exit question from the main menu. UP from the first entry wraps to exit; DOWN then
 * FIRE answers no and returns to the menu. FIRE on the default answer reaches the exit state,
 * unloads image 5, and waits up to 5 s for MicroEmulator's current MIDlet to change.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 6: the exit question; no returns to the menu, yes unloads and ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitQuestionNoReturnsYesEndsTheMidlet() throws Exception {
        Phone.startToMenu(false);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.EXIT_QUESTION);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.MENU);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.EXIT_QUESTION);
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.EXIT);
        assertNull("the font is unloaded", Phone.get("images.5"));
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet, 5000);
    }
}
