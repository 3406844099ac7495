import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's one Canvas. Each screen's id is its image-group flag in GameAssets, so entering a
 * screen loads its images and frees the last screen's.
 */
public final class GameScreen extends Canvas implements Runnable {
    static final byte TITLE = 1, MENU = 2, SOUND = 5, LOGO_FIRST = 21, LOGO_LAST = 23;
    // Menu item ids, indexing MENU_NAMES.
    static final byte ITEM_SOUND = 0, ITEM_EXIT = 1;
    private static final String[] MENU_NAMES = { "Sound", "Exit" };

    private final GameMIDlet midlet;
    final GameAssets assets = new GameAssets();
    final SaveManager save = new SaveManager();
    byte screen;
    private int ticks;              // 100 ms ticks since the screen was entered
    int cursor;                     // the chosen row or letter of the screen
    byte[] menu;                    // item ids the menu lists
    boolean soundOn;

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

    private void startSound() {
        assets.loadMusic();
        assets.loadEffects();
        assets.pauseMusic();
    }

    /**
     * Shows a screen: role and stage pick the map, role and magic images, npc the npc image.
     */
    private void enter(int flag, int role, int stage, int npc) {
        screen = (byte) flag;
        ticks = 0;
        cursor = 0;
        assets.reloadImages(screen, (byte) role, (byte) stage, npc);
    }

    private void enterMenu() {
        menu = new byte[] { ITEM_SOUND, ITEM_EXIT };
        enter(MENU, 0, 0, 0);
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
        if (screen >= LOGO_FIRST && ticks >= 10) {
            nextLogo();
        }
    }

    protected synchronized void keyPressed(int keyCode) {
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
                cursor = (cursor + (action == UP ? menu.length - 1 : 1)) % menu.length;
                assets.playEffect((short) 0);
            } else if (action == FIRE) {
                assets.playEffect((short) 0);
                choose(menu[cursor]);
            }
            break;
        case SOUND:
            if (action == LEFT || action == RIGHT) {
                soundOn = !soundOn;
                if (soundOn) {
                    startSound();
                } else {
                    assets.stopMusic();
                    assets.stopEffects();
                }
            } else if (action == FIRE) {
                save.saveOption((byte) 1, soundOn);
                enterMenu();
            }
            break;
        }
    }

    private void choose(byte item) {
        switch (item) {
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

    protected void hideNotify() {
        assets.pauseEffects();
    }

    protected void showNotify() {
        assets.pauseMusic();
    }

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
        }
    }

    private static void draw(Graphics g, Image image, int x, int y) {
        if (image != null) {
            g.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
