/*
 * Drives the single-player campaign through the headless phone in Phone. The MIDlet starts once
 * for the class, and every test is returned to the main menu through setState. Each test then
 * seeds progress and the per-level bestScores and bestTimes by reflection, presses keys, and waits
 * for the state byte and fields to reach their values. All tests share one running game, so each
 * sets every field it relies on instead of counting on test order.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 7, 8, 9, 13 and 14: the campaign, level select, the results and the records. */
public class CampaignTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMenu(false);
    }

    @Before
    public void toMenu() {
        // Only calls setState when the state is not already MENU, so a test that ends on results
        // or the ending still hands the next one the menu.
        Phone.toMenu();
    }

    /**
     * FIRE on the main menu's first entry opens the single-player screen, and FIRE on its first
     * entry opens the campaign; level select is its second entry, reached with DOWN.
     */
    static void openCampaign() {
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.SINGLE);
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.CAMPAIGN);
    }

    @Test
    public void newCampaignTellsTheStoryLoadsLevelOneThenBriefsAndPlays() {
        Phone.set("progress", 0);
        Phone.set("bestScores.0", -1);
        openCampaign();
        Phone.expect("menuIndex", 0);
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.STORY);
        // The story list holds one more entry than there are pages. With 5 entries, pages is 4:
        // the loop's three presses move menuIndex to 3, and the press after it leaves the story.
        int pages = ((Object[]) Phone.get("Texts:encodedMenuEntries.10")).length - 1;
        for (int page = 1; page < pages; page++) {
            Phone.press(Phone.FIRE);
            Phone.expect("menuIndex", page);
        }
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.LOADING);
        Phone.waitState(Phone.BRIEFING);
        assertEquals(0, Phone.num("levelIndex"));
        assertEquals("the map of w1.bin", 26, Phone.num("world.width"));
        assertEquals("the stages of me1.bin", 3, ((Object[]) Phone.get("world.stageObjects")).length);
        assertNotNull("the hero's sprite", Phone.get("images.17"));
        assertNotNull("the soldiers' sprite", Phone.get("images.18"));
        assertEquals("the intro runs behind the briefing", 0, Phone.num("world.stage"));
        Phone.playFromBriefing();
        assertEquals(1, Phone.num("world.stage"));
        Phone.quitToMenu();
    }

    @Test
    public void levelWonShowsResultsKeepsTheBestsAndLoadsTheNextLevel() {
        Phone.set("bestScores.0", -1);
        Phone.set("bestTimes.0", 999);
        Phone.playLevel(0, 0);
        Phone.winLevel();
        // Winning level 0 leaves progress at 0, so progress holds the index of the last level won;
        // with progress 3, continue loads level 4.
        Phone.expect("progress", 0);
        assertTrue(Phone.num("bestScores.0") >= 0);
        assertEquals(Phone.num("elapsedTime"), Phone.num("bestTimes.0"));
        assertTrue(Phone.num("elapsedTime") > 0 && Phone.num("elapsedTime") < 120);
        // playLevel set pendingLevel to 0, so FIRE on the results loads level index 1.
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.LOADING);
        assertEquals(1, Phone.num("levelIndex"));
        Phone.playFromBriefing();
        Phone.quitToMenu();
    }

    @Test
    public void continueStartsTheLevelAfterTheLastOneWon() {
        Phone.set("progress", 3);
        Phone.set("bestScores.0", 60);
        openCampaign();
        Phone.expect("menuIndex", 1);
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.LOADING);
        assertEquals(4, Phone.num("levelIndex"));
        Phone.playFromBriefing();
        Phone.quitToMenu();
    }

    @Test
    public void levelSelectLocksLevelsNotWonAndReplaysAWonOne() {
        Phone.set("bestScores.0", -1);
        Phone.set("bestScores.2", 100);
        Phone.set("bestTimes.2", 999);
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.SINGLE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.LEVEL_SELECT);
        Phone.press(Phone.FIRE);
        Phone.assertState(Phone.LEVEL_SELECT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.LOADING);
        assertEquals(2, Phone.num("levelIndex"));
        // A replay from level select leaves pendingLevel at -1, and that is why FIRE on its
        // results returns to the menu below.
        assertEquals(-1, Phone.num("pendingLevel"));
        Phone.playFromBriefing();
        Phone.winLevel();
        assertEquals("a better accuracy stays", 100, Phone.num("bestScores.2"));
        assertEquals("a faster time replaces the best", Phone.num("elapsedTime"), Phone.num("bestTimes.2"));
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.MENU);
    }

    @Test
    public void eighthLevelWonShowsTheEndingThenTheMenu() {
        Phone.playLevel(7, 7);
        Phone.winLevel();
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.ENDING);
        int pages = ((Object[]) Phone.get("Texts:encodedMenuEntries.17")).length - 1;
        for (int page = 1; page <= pages; page++)
            Phone.press(Phone.FIRE);
        Phone.waitState(Phone.MENU);
        assertEquals(7, Phone.num("progress"));
        // With progress 7, the continue entry sets level index 8, which is past the last level,
        // and the ending is shown again.
        openCampaign();
        Phone.expect("menuIndex", 1);
        Phone.press(Phone.FIRE);
        Phone.waitState(Phone.ENDING);
        assertEquals("continue after the last level shows the ending again", 8, Phone.num("levelIndex"));
    }

    @Test
    public void recordsKeepMusicProgressAndBestsAndAreReadBackAtTheNextStart() throws Exception {
        Phone.set("musicOn.0", true);
        Phone.set("progress", 5);
        Phone.set("bestScores.4", 87);
        Phone.set("bestTimes.4", 42);
        Phone.set("previousState", 1);
        Phone.go(0);
        Phone.waitState(Phone.MENU);

        RecordStore records = RecordStore.openRecordStore("NormandiaDa", false);
        // There are 22 records. Record 1 holds music and record 6 progress, each as decimal text.
        // The eight best scores sit in 7 to 14 and the eight best times in 15 to 22, so level 4
        // uses records 11 and 19.
        assertEquals(22, records.getNumRecords());
        assertEquals("1", new String(records.getRecord(1)));
        assertEquals("5", new String(records.getRecord(6)));
        assertEquals("87", new String(records.getRecord(7 + 4)));
        assertEquals("42", new String(records.getRecord(15 + 4)));
        records.closeRecordStore();

        // Clearing musicOn and progress first means the values checked after initGame can only
        // come from the store.
        Phone.set("musicOn", null);
        Phone.set("progress", 0);
        Phone.call(null, "initGame");
        assertEquals(1, Phone.num("musicOn.0"));
        assertEquals(5, Phone.num("progress"));
        assertEquals(87, Phone.num("bestScores.4"));
        assertEquals(42, Phone.num("bestTimes.4"));
    }
}
