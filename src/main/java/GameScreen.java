/*
 * Runs the whole game on one canvas. A thread ticks every 100 ms and repaints, while key presses
 * move between screens held in the screen field. Every screen change goes through enter, which
 * resets the tick count and cursor and asks GameAssets for that screen's images. Story play goes
 * from map to dialogue to battle and back, saving progress through SaveManager after each win.
 * Time and limit runs chain battles and end in the record tables. tick, keyPressed and paint are
 * synchronized on the canvas, so changes from the timer thread and from keys never interleave with
 * each other or with painting.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's one Canvas. Each screen's id is its image-group flag in GameAssets, so entering a
 * screen loads its images and frees the last screen's.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * Ids from LOGO_FIRST to LOGO_LAST are consecutive, so nextLogo steps through them by adding
     * one, and tick treats every id from LOGO_FIRST up as a logo.
     */
    static final byte TITLE = 1, MENU = 2, BATTLE = 3, SOUND = 5, NAME = 10, RECORDS = 15, DIALOGUE = 16,
            MAP = 17, ROLE = 18, LOGO_FIRST = 21, LOGO_LAST = 23;
    // Menu item ids, indexing MENU_NAMES.
    static final byte ITEM_STORY = 0, ITEM_CONTINUE = 1, ITEM_TIME = 2, ITEM_LIMIT = 3, ITEM_RECORDS = 4,
            ITEM_SOUND = 5, ITEM_EXIT = 6;
    /**
     * Indexed by item id, so the order must match the ITEM_ constants.
     */
    private static final String[] MENU_NAMES = { "Story", "Continue", "Time", "Limit", "Records", "Sound",
            "Exit" };
    // Limit runs rise no higher than this level.
    private static final int LIMIT_TOP_LEVEL = 9;
    // Strengths of the opponent's blows, drawn by Spawner.tryNext.
    private static final byte[] BLOWS = { 8, 16, 24 };
    /**
     * Number of story stages on the map. The story level and time runs stop at STAGES - 1, and
     * limit runs wrap their stage image with it.
     */
    private static final int STAGES = 7;

    private final GameMIDlet midlet;
    final GameAssets assets = new GameAssets();
    final SaveManager save = new SaveManager();
    byte screen;
    private int ticks;              // 100 ms ticks since the screen was entered
    int cursor;                     // the chosen row or letter of the screen
    byte[] menu;                    // item ids the menu lists
    /**
     * Mirrors the saved sound option. The sound screen changes it at once but saves it only on
     * FIRE.
     */
    boolean soundOn;

    // The story: stages up to level are open, where is the chosen one.
    int role, level, where;
    /**
     * npcFlags marks the stages won, one per stage. In story mode magicFlags is handed to the
     * player unit, so magic slots used in battle stay used and are saved.
     */
    boolean[] npcFlags, magicFlags;
    /**
     * Holds hp, energy and whole seconds from the last story win; the map shows them.
     */
    int[] stats;
    private int chapter;            // the dialogue's chapter: 0 before the battle, 1 after it
    private int line;               // the entry of assets.scriptTexts shown
    /**
     * Level of the battle under way; the time and limit chains count on from it.
     */
    private int battleLevel;
    private byte mode;              // the menu item that started the run: story, time or limit
    private int totalMs;            // time mode: the battles' time so far
    private int score;              // limit mode: the damage dealt so far
    private char[] name;            // limit mode: the name being entered
    /**
     * Record tables are read once when the records screen is entered. paint reads seven rows of
     * each.
     */
    private int[][] timeRows;
    private String[] limitNames;
    private int[] limitScores;
    final Spawner spawner = new Spawner();
    final BattleUnit player = new BattleUnit();
    final BattleUnit opponent = new BattleUnit();

    /**
     * The record store is opened before the sound option is read from it. The first screen is
     * entered before the thread starts, so the first tick already sees a logo.
     */
    public GameScreen(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        save.initRecordStore();
        soundOn = save.getSoundOpen();
        if (soundOn) {
            startSound();
        }
        enter(LOGO_FIRST, 0, 0, 0);
        new Thread(this).start();
    }

    /**
     * Loops until GameMIDlet.instance is cleared, with one tick and repaint about every 100 ms.
     * The timing of battles and logos rests on this period. An interrupt only cuts one sleep
     * short.
     */
    public void run() {
        while (GameMIDlet.instance != null) {
            tick();
            repaint();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Loads music and effects, then starts the music. It is used both at start-up and when sound
     * is switched back on.
     */
    private void startSound() {
        assets.loadMusic();
        assets.loadEffects();
        assets.restartMusic();
    }

    /**
     * Shows a screen: role and stage pick the map, role and magic images, npc the npc image.
     */
    private void enter(int flag, int role, int stage, int npc) {
        screen = (byte) flag;
        // Ticks and cursor restart with every screen, so the logo timer and the menu choice never
        // carry over.
        ticks = 0;
        cursor = 0;
        // Passing the new screen id makes GameAssets load that screen's image group.
        assets.reloadImages(screen, (byte) role, (byte) stage, npc);
    }

    /**
     * Continue is listed only when a story save exists, so row numbers differ from item ids. For
     * example, with no save, row 1 is Time. cursor indexes this array, not MENU_NAMES.
     */
    private void enterMenu() {
        byte[] items = new byte[MENU_NAMES.length];
        int n = 0;
        items[n++] = ITEM_STORY;
        if (save.hasSave()) {
            items[n++] = ITEM_CONTINUE;
        }
        items[n++] = ITEM_TIME;
        items[n++] = ITEM_LIMIT;
        items[n++] = ITEM_RECORDS;
        items[n++] = ITEM_SOUND;
        items[n++] = ITEM_EXIT;
        menu = new byte[n];
        System.arraycopy(items, 0, menu, 0, n);
        enter(MENU, 0, 0, 0);
    }

    private void enterMap() {
        enter(MAP, 0, 0, 0);
    }

    private void enterDialogue(int chapter) {
        this.chapter = chapter;
        // where is passed both as stage and as npc, so the map and npc images fit the chosen
        // stage.
        enter(DIALOGUE, role, where, where);
        // Role 0 at stage 2 reads w2.s and role 1 reads y2.s. The chapter picks which records are
        // loaded.
        assets.loadScript((role == 0 ? "w" : "y") + where + ".s", 0, chapter);
        // Starting at entry 0 also covers an empty chapter, since showLine then moves straight on.
        showLine(0);
    }

    /** Shows entry next; past the last one the battle, or after it the map, follows. */
    private void showLine(int next) {
        line = next;
        // A story battle uses the stage index as both level and stage, so stage 3 fights at level
        // 3.
        if (line >= assets.scriptTexts.length) {
            if (chapter == 0) {
                startBattle(where, where);
            } else {
                enterMap();
            }
        }
    }

    /**
     * The spawner is reset before the opponent takes spawner.kind. In story mode the player shares
     * magicFlags, so magic used here stays used in the save. Time and limit runs give every battle
     * four fresh slots.
     */
    private void startBattle(int atLevel, int stage) {
        battleLevel = atLevel;
        enter(BATTLE, role, stage, 0);
        spawner.reset(atLevel, BLOWS);
        player.init((byte) role, mode == ITEM_STORY ? magicFlags : new boolean[4]);
        opponent.init(spawner.kind, new boolean[4]);
    }

    private void enterRecords() {
        enter(RECORDS, 0, 0, 0);
        timeRows = save.getTimeHiScores();
        limitNames = save.getLimitNames();
        limitScores = save.getLimitHiScores();
    }

    /** Ends the battle once a side has won; the countdown running out loses it. */
    private void checkBattle() {
        // A win is tested first, so a step where both sides fall counts as won.
        boolean won = opponent.hp <= 0;
        // Otherwise the battle goes on while the player has hp and the countdown, counted in 100
        // ms ticks, is above zero.
        if (!won && player.hp > 0 && spawner.countdown > 0) {
            return;
        }
        // Time and score add up over every battle of a run. Overkill is cut off: a maxHp of 300
        // with hp ending at -20 adds 300, not 320.
        totalMs += player.elapsed;
        score += opponent.maxHp - Math.max(opponent.hp, 0);
        if (mode == ITEM_STORY) {
            if (won) {
                npcFlags[where] = true;
                // Only beating the furthest open stage opens the next one, and level stops at
                // STAGES - 1, which is 6. Replaying an older stage changes no level.
                if (where == level && level < STAGES - 1) {
                    level++;
                }
                // elapsed is in ms and is saved as whole seconds, so 12345 becomes 12.
                stats = new int[] { player.hp, player.energy, player.elapsed / 1000 };
                save.saveStoryMode(true, (byte) role, (byte) level, (byte) where, npcFlags, magicFlags, stats);
                enterDialogue(1);
            } else {
                // A lost story battle only returns to the map and saves nothing.
                enterMap();
            }
        } else if (won && mode == ITEM_LIMIT) {
            // Limit runs climb one level per win but stop at LIMIT_TOP_LEVEL, while the stage
            // image wraps by STAGES. From level 6 the next battle is level 7 on stage 0, and at
            // level 9 the run keeps fighting level 9 on stage 2.
            int next = Math.min(battleLevel + 1, LIMIT_TOP_LEVEL);
            startBattle(next, next % STAGES);
        } else if (won && battleLevel < STAGES - 1) {
            startBattle(battleLevel + 1, battleLevel + 1);
        } else if (mode == ITEM_TIME) {
            // The run is saved as stages cleared plus minutes and seconds. Losing the third battle
            // (battleLevel 2) after 75300 ms in total saves 2 stages at 1:15.
            int seconds = totalMs / 1000;
            save.saveTimeMode((byte) (won ? battleLevel + 1 : battleLevel), (byte) (seconds / 60), seconds % 60);
            enterRecords();
        } else if (save.qualifiesForLimit(score)) {
            name = new char[] { 'A', 'A', 'A', 'A' };
            enter(NAME, 0, 0, 0);
        } else {
            enterRecords();
        }
    }

    private void nextLogo() {
        if (screen < LOGO_LAST) {
            enter(screen + 1, 0, 0, 0);
        } else {
            enter(TITLE, 0, 0, 0);
        }
    }

    private synchronized void tick() {
        ticks++;
        // Logos pass after 10 ticks, about one second, unless a key moves on first.
        if (screen >= LOGO_FIRST && ticks >= 10) {
            nextLogo();
        } else if (screen == BATTLE) {
            // The battle clock runs on the timer thread. countdown falls by one per tick, and both
            // elapsed counters gain 100 ms.
            spawner.countdown--;
            spawner.elapsed += 100;
            player.elapsed += 100;
            // When tryNext returns true, the player loses spawner.value hp. The battle is checked
            // every tick, so a countdown that runs out ends it without any key.
            if (spawner.tryNext((byte) battleLevel)) {
                player.hp -= spawner.value;
                assets.playEffect((short) 2);
            }
            checkBattle();
        }
    }

    protected synchronized void keyPressed(int keyCode) {
        // Number and star keys are matched by raw keyCode; moves and FIRE are matched by game
        // action.
        int action = getGameAction(keyCode);
        switch (screen) {
        case LOGO_FIRST:
        case LOGO_FIRST + 1:
        case LOGO_LAST:
            nextLogo();
            break;
        case TITLE:
            enterMenu();
            break;
        case MENU:
            if (action == UP || action == DOWN) {
                // Adding length - 1 steps back with wrap-around. With 6 rows, UP from row 0 goes
                // to row 5, and DOWN from row 5 goes to row 0.
                cursor = (cursor + (action == UP ? menu.length - 1 : 1)) % menu.length;
                assets.playEffect((short) 0);
            } else if (action == FIRE) {
                assets.playEffect((short) 0);
                choose(menu[cursor]);
            }
            break;
        case SOUND:
            // Either arrow toggles sound and starts or stops it at once.
            if (action == LEFT || action == RIGHT) {
                soundOn = !soundOn;
                if (soundOn) {
                    startSound();
                } else {
                    assets.stopMusic();
                    assets.stopEffects();
                }
            } else if (action == FIRE) {
                // The option is saved only on FIRE, and then the menu is rebuilt.
                save.saveOption((byte) 1, soundOn);
                enterMenu();
            }
            break;
        case ROLE:
            if (action == LEFT || action == RIGHT) {
                // role is 0 or 1, so 1 - role flips between them.
                role = 1 - role;
            } else if (action == FIRE && mode == ITEM_STORY) {
                // A new story clears progress in memory only. In this class the save is written
                // only after a story win.
                level = 0;
                where = 0;
                npcFlags = new boolean[STAGES];
                magicFlags = new boolean[4];
                stats = new int[3];
                enterMap();
            } else if (action == FIRE) {
                // Time and limit runs clear their totals and start at level 0, stage 0.
                totalMs = 0;
                score = 0;
                startBattle(0, 0);
            }
            break;
        case MAP:
            // where stays between 0 and level, so only opened stages can be picked.
            if (keyCode == KEY_STAR) {
                enterMenu();
            } else if (action == LEFT && where > 0) {
                where--;
            } else if (action == RIGHT && where < level) {
                where++;
            } else if (action == FIRE) {
                enterDialogue(0);
            }
            break;
        case DIALOGUE:
            if (action == FIRE) {
                // Each FIRE shows the next entry. Passing the last one leaves the dialogue.
                showLine(line + 1);
            }
            break;
        case BATTLE:
            // Keys 2 and 3 use a free magic slot for 100 damage. A slot of -1 means none is free,
            // and the key then does nothing.
            if (keyCode == KEY_NUM2 || keyCode == KEY_NUM3) {
                int slot = player.pickSlot(keyCode == KEY_NUM2 ? 2 : 3);
                if (slot >= 0) {
                    player.flags[slot] = true;
                    opponent.hp -= 100;
                }
            } else if (action == FIRE && player.energy >= 5) {
                player.energy -= 5;
                opponent.hp -= 10;
                assets.playEffect((short) 1);
            }
            // Checking after every key ends a battle as soon as a blow wins it. It also notices,
            // on the next key, hp changed from outside.
            checkBattle();
            break;
        case NAME:
            if (action == UP || action == DOWN) {
                // Adding 25 is one step back mod 26, so UP turns A into B and DOWN turns A into Z.
                name[cursor] = (char) ('A' + (name[cursor] - 'A' + (action == UP ? 1 : 25)) % 26);
            } else if (action == LEFT || action == RIGHT) {
                // The cursor wraps over the four letters the same way as the menu cursor.
                cursor = (cursor + (action == LEFT ? name.length - 1 : 1)) % name.length;
            } else if (action == FIRE) {
                save.saveLimitMode(new String(name), score);
                enterRecords();
            }
            break;
        case RECORDS:
            enterMenu();
            break;
        }
    }

    private void choose(byte item) {
        switch (item) {
        case ITEM_STORY:
        case ITEM_TIME:
        case ITEM_LIMIT:
            // The chosen item becomes the mode read by startBattle and checkBattle. Role selection
            // always starts at role 0.
            mode = item;
            role = 0;
            enter(ROLE, 0, 0, 0);
            break;
        case ITEM_RECORDS:
            enterRecords();
            break;
        case ITEM_CONTINUE:
            // Continue restores story progress from the save and drops back to the map.
            mode = ITEM_STORY;
            role = save.getRole();
            level = save.getLevel();
            where = save.getWhere();
            npcFlags = save.getNpcFlags();
            magicFlags = save.getMagicFlags();
            stats = save.loadLastStats();
            enterMap();
            break;
        case ITEM_SOUND:
            enter(SOUND, 0, 0, 0);
            break;
        case ITEM_EXIT:
            assets.stopMusic();
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
            break;
        }
    }

    /**
     * Music pauses while the canvas is hidden and restarts when it is shown again.
     */
    protected void hideNotify() {
        assets.pauseMusic();
    }

    protected void showNotify() {
        assets.restartMusic();
    }

    /**
     * Clears to black and draws white text, then the current screen. Images go through draw, so an
     * image that is not loaded is skipped.
     */
    protected synchronized void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffffff);
        switch (screen) {
        case LOGO_FIRST:
            draw(g, assets.firstLogoImage, w / 2, h / 2);
            break;
        case LOGO_FIRST + 1:
            draw(g, assets.secondLogoImage, w / 2, h / 2);
            break;
        case LOGO_LAST:
            draw(g, assets.thirdLogoImage, w / 2, h / 2);
            break;
        case TITLE:
            draw(g, assets.indexImage, w / 2, h / 2);
            g.drawString("Press any key", w / 2, h - 20, Graphics.HCENTER | Graphics.TOP);
            break;
        case MENU:
            for (int i = 0; i < menu.length; i++) {
                // Rows are 22 px apart from y 30, and the button is drawn 8 px below the text top.
                int y = 30 + i * 22;
                draw(g, assets.buttonImage, w / 2, y + 8);
                g.drawString((i == cursor ? "> " : "") + MENU_NAMES[menu[i]], w / 2, y,
                        Graphics.HCENTER | Graphics.TOP);
            }
            break;
        case SOUND:
            draw(g, assets.arrowImage, 20, h / 2);
            draw(g, assets.arrowImage, w - 20, h / 2);
            draw(g, assets.buttonImage, w / 2, h / 2);
            g.drawString("Sound " + (soundOn ? "ON" : "OFF"), w / 2, h / 2 - 8,
                    Graphics.HCENTER | Graphics.TOP);
            break;
        case ROLE:
            draw(g, assets.selectRoleImage, w / 2, h / 2);
            // Role 0 puts the button at w / 4, and role 1 puts it at 3w / 4.
            draw(g, assets.buttonImage, w / 4 + role * w / 2, h - 30);
            g.drawString("< Role " + (role + 1) + " >", w / 2, h - 38, Graphics.HCENTER | Graphics.TOP);
            break;
        case MAP:
            draw(g, assets.map1Image, w / 2, h / 2);
            for (int i = 0; i < STAGES; i++) {
                // Stage labels sit at the centres of seven equal columns. On a 240 px screen,
                // stage 0 is at 17 and stage 6 at 222.
                int x = w * (2 * i + 1) / (2 * STAGES);
                if (i == where) {
                    draw(g, assets.buttonImage, x, h / 2 + 8);
                }
                // A star marks a won stage, and a dash marks one not opened yet.
                g.drawString((i + 1) + (npcFlags[i] ? "*" : i > level ? "-" : ""), x, h / 2,
                        Graphics.HCENTER | Graphics.TOP);
            }
            g.drawString("Stage " + (where + 1), w / 2, 10, Graphics.HCENTER | Graphics.TOP);
            g.drawString("HP " + stats[0] + " EN " + stats[1] + " " + stats[2] + "s", w / 2, h - 20,
                    Graphics.HCENTER | Graphics.TOP);
            break;
        case DIALOGUE:
            draw(g, assets.mapImage, w / 2, h / 2);
            draw(g, assets.roleImage, w / 4, h / 2);
            draw(g, assets.npcImage, 3 * w / 4, h / 2);
            draw(g, assets.buttonImage, w / 2, h - 30);
            draw(g, assets.cursorImage, w - 12, h - 12);
            if (line < assets.scriptTexts.length) {
                g.drawString(assets.scriptTexts[line], w / 2, h - 38, Graphics.HCENTER | Graphics.TOP);
            }
            break;
        case BATTLE:
            draw(g, assets.mapImage, w / 2, h / 2);
            draw(g, assets.gameImage, w / 2, 20);
            draw(g, assets.roleImage, w / 4, h / 2);
            draw(g, assets.fightImage, w / 2, h / 2);
            draw(g, assets.blastImage, 3 * w / 4, h / 2);
            draw(g, assets.rehpImage, 12, h - 12);
            g.drawString("HP " + player.hp + " EN " + player.energy, 4, 4, Graphics.LEFT | Graphics.TOP);
            g.drawString("Foe " + opponent.hp, w - 4, 4, Graphics.RIGHT | Graphics.TOP);
            // countdown is in 100 ms ticks, so dividing by 10 gives whole seconds.
            g.drawString(spawner.countdown / 10 + "s", w / 2, h - 20, Graphics.HCENTER | Graphics.TOP);
            break;
        case NAME:
            draw(g, assets.buttonImage, w / 2, h / 2 + 8);
            g.drawString("Score " + score, w / 2, h / 2 - 30, Graphics.HCENTER | Graphics.TOP);
            for (int i = 0; i < name.length; i++) {
                // The four letters are 16 px apart around the centre, at offsets -24, -8, 8 and
                // 24.
                int x = w / 2 + (2 * i - 3) * 8;
                g.drawString(String.valueOf(name[i]), x, h / 2, Graphics.HCENTER | Graphics.TOP);
                if (i == cursor) {
                    g.drawString("^", x, h / 2 + 16, Graphics.HCENTER | Graphics.TOP);
                }
            }
            break;
        case RECORDS:
            draw(g, assets.buttonImage, w / 2, 12);
            draw(g, assets.numLargeImage, w / 2, h - 10);
            g.drawString("Time", w / 4, 4, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Limit", 3 * w / 4, 4, Graphics.HCENTER | Graphics.TOP);
            // Seven rows are drawn, so both tables must hold at least seven entries.
            for (int i = 0; i < 7; i++) {
                int y = 26 + i * 24;
                // A time row holds stages, minutes and seconds, printed without padding, as in 3
                // 1:20.
                g.drawString(timeRows[i][0] + " " + timeRows[i][1] + ":" + timeRows[i][2], w / 4, y,
                        Graphics.HCENTER | Graphics.TOP);
                g.drawString(limitNames[i] + " " + limitScores[i], 3 * w / 4, y, Graphics.HCENTER | Graphics.TOP);
            }
            break;
        }
    }

    /**
     * Draws centred on x and y and skips null images, so a screen whose images did not load still
     * paints its text.
     */
    private static void draw(Graphics g, Image image, int x, int y) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
