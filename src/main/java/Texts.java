// The game's string table: each entry is a byte string that cGame.getText decodes as UTF-8.
// Every text is upper case, in the characters of the bitmap font.

class Texts
{
    // soft-key commands: menu OK, menu BACK, in-game pause
    static final byte[][] encodedShortWords = {
        "OK".getBytes(),
        "BACK".getBytes(),
        "MENU".getBytes()
    };

    /**
     * Nine words, indexed by position. Indices 1 and 3 hold zero-length arrays, so the entries
     * after them keep fixed slots: "QUITTING" stays at 4 and "ADVANCE" at 8. Removing an empty
     * slot would move every later word down by one. New text should stay in plain ASCII:
     * getBytes() with no argument encodes with the platform's default charset, which only matches
     * UTF-8 byte for byte on ASCII text.
     */
    static final byte[][] encodedActionWords = {
        "LOCKED".getBytes(),
        {},
        "LOADING".getBytes(),
        {},
        "QUITTING".getBytes(),
        "NORMANDIA".getBytes(),
        "OF".getBytes(),
        "SEC".getBytes(),
        "ADVANCE".getBytes()
    };

    // one per level, in the order of cGame's LEVEL_ constants
    static final byte[][] encodedNoticeTexts = {
        "CAEN: TAKE THE CITY".getBytes(),
        "SAINT-LO: HOLD ON".getBytes(),
        "ISIGNY: CROSS RIVER".getBytes(),
        "ISOLE: CLEAR WOODS".getBytes(),
        "SAN LO: BREAK OUT".getBytes(),
        "AVRANCHES: PUSH ON".getBytes(),
        "COUTANCES: STAND".getBytes(),
        "BELGIUM: LAST FIGHT".getBytes()
    };

    /**
     * Empty table of length zero, so any index into it, even 0, throws
     * ArrayIndexOutOfBoundsException.
     */
    static final byte[][] encodedDescriptions = {};

    /**
     * Jagged table. The first index picks a screen, and the number in each screen's comment is
     * that index. The second index picks a line within the screen; in most screens index 0 is the
     * title and the lines after it are choices or paragraphs. Rows 8, 12, 13 and 14 are empty, and
     * they hold the numbering so that the end-of-level screen stays at 15, results at 16 and the
     * ending at 17. Inserting or deleting a row shifts every later screen number. In row 4,
     * "BRONZE" and "SILVER" sit at indices 5 and 6, after "MODE" at 4. In row 11, index 3 is
     * zero-length, so "RANK" stays at 4. In row 16 the five rank names follow the four result
     * labels, at indices 4 to 8. A rank counted from zero therefore sits at index 4 plus that
     * rank: rank 2 gives index 6, which is "SERGEANT".
     */
    static final byte[][][] encodedMenuEntries = {
        // 0: sound question
        {
            "ENABLE SOUND?".getBytes(),
            "YES".getBytes(),
            "NO".getBytes()
        },
        // 1: main menu
        {
            "MAIN MENU".getBytes(),
            "PLAY".getBytes(),
            "OPTIONS".getBytes(),
            "INSTRUCTIONS".getBytes(),
            "HELP".getBytes(),
            "EXIT".getBytes()
        },
        // 2: play
        {
            "PLAY".getBytes(),
            "CAMPAIGN".getBytes(),
            "LEVEL SELECT".getBytes()
        },
        // 3: campaign
        {
            "CAMPAIGN".getBytes(),
            "NEW GAME".getBytes(),
            "CONTINUE".getBytes()
        },
        // 4: options; 4 to 6 belong to the mode option
        {
            "OPTIONS".getBytes(),
            "ON".getBytes(),
            "OFF".getBytes(),
            "MUSIC".getBytes(),
            "MODE".getBytes(),
            "BRONZE".getBytes(),
            "SILVER".getBytes(),
            "BACK".getBytes()
        },
        // 5: instructions
        {
            "INSTRUCTIONS".getBytes(),
            "ARROWS OR 2, 4, 6 AND 8 MOVE YOUR SOLDIER. WALLS AND WATER STOP HIM.".getBytes(),
            "FIRE OR 5 SHOOTS. YOUR RIFLE NEVER RUNS OUT OF AMMO.".getBytes(),
            "THE STAR KEY SWITCHES TO THE NEXT WEAPON THAT HAS AMMO. THE BOTTOM BAR SHOWS ITS AMMO.".getBytes(),
            "KILL EVERY ENEMY IN THE AREA. THEN THE NEXT AREA OPENS: WALK ON TO IT.".getBytes(),
            "CLEAR THE LAST AREA TO WIN THE LEVEL. THE LEFT SOFT KEY PAUSES THE GAME.".getBytes()
        },
        // 6: help
        {
            "HELP".getBytes(),
            "TOP LEFT BAR: YOUR HEALTH. TOP RIGHT BAR: THE ENEMY YOU HIT.".getBytes(),
            "FALLEN ENEMIES MAY DROP ITEMS: HEALTH, A SHIELD FOR A WHILE, BETTER ACCURACY OR AMMO.".getBytes(),
            "WATCH THE SKY: OUR PLANES BOMB THE ENEMY LINES.".getBytes(),
            "YOUR RANK GROWS WITH YOUR ACCURACY. FEWER SHOTS, MORE HITS.".getBytes()
        },
        // 7: exit question
        {
            "EXIT GAME?".getBytes(),
            "YES".getBytes(),
            "NO".getBytes()
        },
        {},
        // 9: pause menu, no title
        {
            "CONTINUE".getBytes(),
            "OPTIONS".getBytes(),
            "INSTRUCTIONS".getBytes(),
            "MAIN MENU".getBytes(),
            "EXIT".getBytes()
        },
        // 10: story
        {
            "THE STORY".getBytes(),
            "JUNE 1944. THE ALLIES HAVE LANDED ON THE BEACHES OF NORMANDY.".getBytes(),
            "YOU LEAD THE WAY INLAND, TOWN BY TOWN, UNTIL THE ENEMY FALLS BACK.".getBytes(),
            "EIGHT BATTLES STAND BETWEEN YOU AND BELGIUM. GOOD LUCK, SOLDIER!".getBytes()
        },
        // 11: level select
        {
            "LEVEL SELECT".getBytes(),
            "ACCURACY".getBytes(),
            "TIME".getBytes(),
            {},
            "RANK".getBytes()
        },
        {},
        {},
        {},
        // 15: end of level
        {
            "LEVEL WON".getBytes(),
            "YOU FELL".getBytes(),
            "WHAT NOW?".getBytes(),
            "RETRY".getBytes(),
            "MAIN MENU".getBytes(),
            "EXIT".getBytes()
        },
        // 16: results, then the ranks
        {
            "RESULTS".getBytes(),
            "ACCURACY".getBytes(),
            "TIME".getBytes(),
            "RANK".getBytes(),
            "PRIVATE".getBytes(),
            "CORPORAL".getBytes(),
            "SERGEANT".getBytes(),
            "LIEUTENANT".getBytes(),
            "CAPTAIN".getBytes()
        },
        // 17: ending
        {
            "VICTORY".getBytes(),
            "THE ENEMY IS IN RETREAT. NORMANDY IS FREE.".getBytes(),
            "YOUR MEN SALUTE YOU. THE ROAD TO BERLIN IS OPEN. WELL DONE, SOLDIER!".getBytes()
        }
    };
}
