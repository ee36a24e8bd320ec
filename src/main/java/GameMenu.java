/*
 * Runs the menu screens and also loads level maps and keeps the saved data. Each frame,
 * updateScreen reads and clears the key flags on GameScreen, moves the selection or scrolls text,
 * eases the highlight marker, then hands A to choose and B to back; open resets the shared screen,
 * title, items, selected and top fields that paint and visibleRows read. Text screens are marked
 * by a non-null lines vector, which switches scrolling and drawing from item rows to wrapped
 * lines. Settings, best times and the game in progress go to three record stores through one
 * serialize routine, which writes or reads depending on which stream is non-null.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The menus, the transition screen, the level resource and the kept best times. Each menu is a
 * title and a list of LocaleStrings indexes; choosing an item acts by its index.
 */
public final class GameMenu {

    /**
     * Kept in screen; choose, back, paint and visibleRows branch on these values.
     */
    static final int MAIN = 0;
    static final int LEVELS = 1;
    static final int SETTINGS = 2;
    static final int TEXT = 3;
    static final int CONFIRM = 4;
    static final int PAUSE = 5;
    static final int AFTER = 6;

    /**
     * Indexed by the kind passed to store and restore, so the order must stay settings, best
     * times, game.
     */
    private static final String[] STORES = {"settings", "hiscore", "game"};

    /**
     * choose sets this from the level list; setupScreen and choose read a value above 23 as the
     * last level being done.
     */
    public int levelIndex = 0;
    /**
     * isLocked locks every level at or above max(1, maxLevel), so level 0 is always open; loading
     * settings copies it from game.play.maxProgress.
     */
    public int maxLevel = 0;

    private final GameScreen game;
    /**
     * One slot per level; -1 marks no time kept, which recordScore and paint both test.
     */
    final int[] bestTimes = new int[24];
    private int transitionTime = 0;
    int screen;
    int title;
    int[] items;
    /**
     * selected indexes items; top is the first item row or text line shown.
     */
    int selected;
    private int top;
    /**
     * Holds QUIT or ABANDON, whichever opened the confirm screen, so OK and back can act
     * differently on it.
     */
    private int confirmOf;
    /**
     * Non-null only on text screens.
     */
    Vector lines;
    private Vector copyright;
    private Image lock;
    private SmoothValue marker;

    public GameMenu(GameScreen game) {
        this.game = game;
        for (int i = 0; i < bestTimes.length; i++) {
            bestTimes[i] = -1;
        }
    }

    /**
     * CONTINUE leads while a game is in progress.
     */
    public final void menuSelect() {
        // CONTINUE is first so it can be dropped by copying from index 1.
        int[] main = {LocaleStrings.CONTINUE, LocaleStrings.PLAY, LocaleStrings.INSTRUCTIONS,
                LocaleStrings.SETTINGS, LocaleStrings.CREDITS, LocaleStrings.QUIT};
        int[] shown = new int[game.loaded ? 6 : 5];
        // With no game loaded, shown has 5 slots and the copy starts at index 1, giving PLAY
        // through QUIT.
        System.arraycopy(main, 6 - shown.length, shown, 0, shown.length);
        // A title of -1 makes paint skip the title.
        open(MAIN, -1, shown);
        game.setSoftKeys(GameScreen.CMD_OK, -1);
    }

    /**
     * afterStage false opens the in-level menu, true the menu that follows the stage screen.
     */
    public final void setupScreen(boolean afterStage) {
        game.screenState = 1;
        if (!afterStage) {
            open(PAUSE, LocaleStrings.PAUSED,
                    new int[] {LocaleStrings.RESUME, LocaleStrings.RETRY, LocaleStrings.ABANDON});
        } else if (game.play.levelWon) {
            open(AFTER, levelIndex > 23 ? LocaleStrings.GAME_COMPLETE : LocaleStrings.LEVEL_COMPLETE,
                    new int[] {LocaleStrings.CONTINUE});
        } else {
            open(AFTER, LocaleStrings.GAME_OVER, new int[] {LocaleStrings.RETRY});
        }
        game.setSoftKeys(GameScreen.CMD_OK, GameScreen.CMD_BACK);
    }

    private void open(int screen, int title, int[] items) {
        this.screen = screen;
        this.title = title;
        this.items = items;
        this.selected = 0;
        this.top = 0;
        this.lines = null;
        // Start and target are both row 0, so a freshly opened menu shows no slide.
        marker = new SmoothValue(rowY(0), rowY(0), 64 << 16, 16 << 16);
    }

    private void openText(int title, int first, int count) {
        // Text screens have no items; choose and back handle them by screen and lines.
        open(TEXT, title, new int[0]);
        lines = new Vector();
        // Wraps count consecutive strings from first, e.g. 6 strings for the instructions.
        for (int i = first; i < first + count; i++) {
            wrap(LocaleStrings.getString(i), lines);
        }
    }

    /**
     * Breaks text at its own line breaks and, where a line is wider than the screen, at the last
     * space, or between characters where there is none.
     */
    private void wrap(String text, Vector out) {
        // start marks the current line's first character and space the last space seen in it.
        int start = 0;
        int space = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                out.addElement(text.substring(start, i));
                start = i + 1;
                space = -1;
                continue;
            }
            if (c == ' ') {
                space = i;
            }
            // Measures start through i against the width less 4 pixels each side, matching the
            // text drawn at x 4.
            if (game.textWidth(text.substring(start, i + 1)) > game.width - 8) {
                // With a space after start the line ends there and the space is skipped; otherwise
                // it ends before i and i begins the next line.
                int end = space > start ? space : i;
                out.addElement(text.substring(start, end));
                start = space > start ? space + 1 : i;
                space = -1;
            }
        }
        // Text that ends in a line break, or empty text, adds nothing here.
        if (start < text.length()) {
            out.addElement(text.substring(start));
        }
    }

    public final boolean updateTransitionScreen(int dt) {
        transitionTime += dt;
        // Pressing A ends the screen early; the flag is cleared so it does not also pick a menu
        // item.
        if (transitionTime >= 3000 || game.get_A) {
            game.get_A = false;
            game.screenState = 1;
            return true;
        }
        // Before the end this is true only when transitionTime equals dt, which is the first call
        // after it was zero.
        return transitionTime == dt;
    }

    public final void drawTransition(Graphics g) {
        g.setClip(0, 0, game.width, game.height);
        g.setColor(0);
        g.fillRect(0, 0, game.width, game.height);
        g.setFont(game.smallFont);
        // Wrapped once and kept until deallocate clears it.
        if (copyright == null) {
            copyright = new Vector();
            wrap(LocaleStrings.getString(LocaleStrings.CREDITS_TEXT), copyright);
        }
        // Centres the block: 4 lines of height 12 start 24 above centerY.
        int y = game.centerY - copyright.size() * game.fontHeight / 2;
        for (int i = 0; i < copyright.size(); i++) {
            GameScreen.drawShadowedString(g, (String) copyright.elementAt(i), game.centerX,
                    y + i * game.fontHeight, Graphics.TOP | Graphics.HCENTER, 0xffffff, true);
        }
    }

    private int rowHeight() {
        // Rows are at least 16 pixels tall even with a smaller font.
        return Math.max(game.fontHeight, 16);
    }

    private int rowY(int item) {
        // Positions are relative to top, below the title drawn at y 2: fontHeight 12, top 0, item
        // 2 gives 12 + 6 + 2 * 16 = 50.
        return game.fontHeight + 6 + (item - top) * rowHeight();
    }

    /**
     * Rows that fit between the title and the soft-key line; the level list keeps one more line
     * for the best time.
     */
    private int visibleRows() {
        // Text lines step by fontHeight and item rows by rowHeight.
        int bottom = game.bottomY - (screen == LEVELS ? game.fontHeight : 0);
        return (bottom - rowY(top)) / (lines != null ? game.fontHeight : rowHeight());
    }

    private boolean isLocked(int level) {
        // maxLevel 0 or 1 opens only level 0; maxLevel 5 opens levels 0 to 4.
        return level >= Math.max(1, maxLevel);
    }

    public final void updateScreen() {
        int count = lines != null ? lines.size() : items.length;
        // Each key flag is cleared as it is read, so one press moves one step.
        if (game.get_up) {
            game.get_up = false;
            if (lines != null) {
                top = Math.max(0, top - 1);
            } else if (selected > 0) {
                selected--;
            }
        }
        if (game.get_down) {
            game.get_down = false;
            if (lines != null) {
                // Keeps the last line at the bottom; when all lines fit, count - visibleRows is
                // negative and top stays 0.
                top = Math.max(0, Math.min(count - visibleRows(), top + 1));
            } else if (selected < count - 1) {
                selected++;
            }
        }
        if (lines == null) {
            // Scrolls so the selection stays visible: 5 visible rows, top 0 and selected 5 give
            // top 1.
            if (selected < top) {
                top = selected;
            } else if (selected >= top + visibleRows()) {
                top = selected - visibleRows() + 1;
            }
        }
        marker.setTarget(rowY(selected));
        // Steps the marker in 20 ms slices with the remainder rounded up: deltaMs 50 runs three
        // steps.
        for (int t = (int) game.deltaMs; t > 0; t -= 20) {
            marker.step(20);
        }
        // A wins when both are set; B is not cleared then and acts next frame.
        if (game.get_A) {
            game.get_A = false;
            choose();
        } else if (game.get_B) {
            game.get_B = false;
            back();
        }
    }

    private void choose() {
        if (screen == LEVELS) {
            // Choosing a locked level does nothing and the list stays open.
            if (!isLocked(selected)) {
                levelIndex = selected;
                game.startLevel();
            }
            return;
        }
        if (screen == SETTINGS) {
            GameScreen.language = items[selected];
            // The setting is saved at once and the settings screen stays open.
            saveSettings();
            return;
        }
        if (screen == TEXT) {
            // On text screens A closes the screen the same way as B.
            back();
            return;
        }
        int item = items[selected];
        if (item == LocaleStrings.PLAY) {
            // The 24 zeros only set the row count; paint builds each label from the row number.
            open(LEVELS, LocaleStrings.PLAY, new int[24]);
            // Opens on the current level, capped at the last.
            selected = Math.min(levelIndex, 23);
            // Loaded each time the list opens and dropped by deallocate.
            lock = ImageCache.getInstance().loadImage("/lock.png");
            game.setSoftKeys(GameScreen.CMD_OK, GameScreen.CMD_BACK);
        } else if (item == LocaleStrings.INSTRUCTIONS) {
            openText(item, LocaleStrings.INSTRUCTION_START, 6);
            game.setSoftKeys(-1, GameScreen.CMD_BACK);
        } else if (item == LocaleStrings.CREDITS) {
            openText(item, LocaleStrings.CREDITS_TEXT, 4);
            game.setSoftKeys(-1, GameScreen.CMD_BACK);
        } else if (item == LocaleStrings.SETTINGS) {
            open(SETTINGS, item, new int[] {LocaleStrings.LANG_NAME, LocaleStrings.LANG_FRENCH,
                    LocaleStrings.LANG_GERMAN, LocaleStrings.LANG_SPANISH, LocaleStrings.LANG_ITALIAN});
            selected = GameScreen.language;
            game.setSoftKeys(GameScreen.CMD_OK, GameScreen.CMD_BACK);
        } else if (item == LocaleStrings.QUIT || item == LocaleStrings.ABANDON) {
            open(CONFIRM, LocaleStrings.CONFIRM_QUIT_PROMPT, new int[] {LocaleStrings.OK});
            confirmOf = item;
            game.setSoftKeys(GameScreen.CMD_OK, GameScreen.CMD_BACK);
        } else if (item == LocaleStrings.OK && confirmOf == LocaleStrings.QUIT) {
            game.quitRequested = true;
        } else if (item == LocaleStrings.OK || (item == LocaleStrings.CONTINUE && levelIndex > 23)) {
            menuSelect();
        } else if (item == LocaleStrings.RESUME) {
            game.resumeGame();
        } else {
            // RETRY and CONTINUE play levelIndex
            game.startLevel();
        }
    }

    private void back() {
        // From pause B resumes, from the abandon prompt it returns to pause, elsewhere to the main
        // menu; on the main menu it does nothing.
        if (screen == PAUSE) {
            game.resumeGame();
        } else if (screen == CONFIRM && confirmOf == LocaleStrings.ABANDON) {
            setupScreen(false);
        } else if (screen != MAIN) {
            menuSelect();
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, game.width, game.height);
        g.setColor(0);
        g.fillRect(0, 0, game.width, game.height);
        g.setFont(game.smallFont);
        if (title >= 0) {
            GameScreen.drawShadowedString(g, LocaleStrings.getString(title), game.centerX, 2,
                    Graphics.TOP | Graphics.HCENTER, 0xffcc44, true);
        }
        if (lines != null) {
            // Stops at whichever comes first, the last line or the bottom of the visible area.
            for (int i = top; i < lines.size() && i < top + visibleRows(); i++) {
                GameScreen.drawShadowedString(g, (String) lines.elementAt(i), 4,
                        rowY(top) + (i - top) * game.fontHeight, Graphics.TOP | Graphics.LEFT, 0xffffff, true);
            }
            return;
        }
        int h = rowHeight();
        g.setColor(0x335588);
        // The bar follows the marker's eased y and is drawn before the labels so they sit on top.
        g.fillRect(4, marker.getValue(), game.width - 8, h);
        for (int i = top; i < items.length && i < top + visibleRows(); i++) {
            String text = screen == LEVELS
                    ? LocaleStrings.getString(LocaleStrings.LEVEL_PREFIX) + (i + 1)
                    : LocaleStrings.getString(items[i]);
            // Centres the label in the row when the row is taller than the font.
            int y = rowY(i) + (h - game.fontHeight) / 2;
            GameScreen.drawShadowedString(g, text, game.centerX, y, Graphics.TOP | Graphics.HCENTER,
                    i == selected ? 0xffffff : 0xaaaaaa, true);
            if (screen == LEVELS && isLocked(i)) {
                g.drawImage(lock, game.width - 6, rowY(i), Graphics.TOP | Graphics.RIGHT);
            }
        }
        // The best time shows as m:ss:d: 125300 gives 2:05:3.
        if (screen == LEVELS && bestTimes[selected] >= 0) {
            int t = bestTimes[selected];
            GameScreen.drawShadowedString(g, LocaleStrings.getString(LocaleStrings.BEST_TIME) + " "
                    + t / 60000 + ":" + t / 1000 % 60 / 10 + t / 1000 % 10 + ":" + t / 100 % 10,
                    game.centerX, game.bottomY - game.fontHeight, Graphics.TOP | Graphics.HCENTER, 0xffffff, true);
        }
    }

    public final void deallocate() {
        lines = null;
        copyright = null;
        lock = null;
    }

    /**
     * Level i of /levels.txt: one map row a line, one hex digit a cell, a blank line between
     * levels. The digits are packed two to a byte, high nibble first.
     */
    public final NibbleArray loadLevel(int i) {
        // The whole file is read again on every call.
        String text = readText("/levels.txt");
        int start = 0;
        // Skips i blank-line separators, each 2 characters long.
        for (int n = 0; n < i; n++) {
            start = text.indexOf("\n\n", start) + 2;
        }
        int end = text.indexOf("\n\n", start);
        // trim drops the blank lines and spaces around the level.
        String level = (end < 0 ? text.substring(start) : text.substring(start, end)).trim();
        int columns = level.indexOf('\n') < 0 ? level.length() : level.indexOf('\n');
        // Each row but the last takes columns + 1 characters with its line break: 3 rows of 10 are
        // 32 characters, and 33 / 11 = 3.
        int rows = (level.length() + 1) / (columns + 1);
        // Two cells a byte, rounded up: 15 cells need 8 bytes.
        byte[] data = new byte[(columns * rows + 1) / 2];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                int n = y * columns + x;
                // The columns + 1 stride skips each line break.
                int v = Character.digit(level.charAt(y * (columns + 1) + x), 16);
                // Even cells fill the high nibble: cell 4 is the high half of byte 2, cell 5 the
                // low half.
                data[n >> 1] |= (n & 1) == 0 ? v << 4 : v;
            }
        }
        return new NibbleArray(data, columns, rows);
    }

    /**
     * Reads a resource as ASCII, dropping carriage returns.
     */
    private String readText(String path) {
        StringBuffer text = new StringBuffer();
        try {
            // One byte is taken as one character, so only single-byte text reads correctly.
            InputStream in = getClass().getResourceAsStream(path);
            int c;
            while ((c = in.read()) != -1) {
                if (c != '\r') {
                    text.append((char) c);
                }
            }
            in.close();
        } catch (Exception e) {
            throw new Error("Unable to load levels (" + path + ")");
        }
        return text.toString();
    }

    /**
     * Keeps the lowest time per level; -1 means none is kept.
     */
    public final boolean recordScore(int level, int time) {
        // A tie keeps the old time; the result tells the caller whether a new best was set.
        if (bestTimes[level] < 0 || time < bestTimes[level]) {
            bestTimes[level] = time;
            return true;
        }
        return false;
    }

    public final void loadSettings() {
        restore(0);
    }

    public final void loadHiscore() {
        restore(1);
    }

    public final void loadData() {
        restore(2);
    }

    public final void saveSettings() {
        store(0);
    }

    public final void saveHiscore() {
        store(1);
    }

    public final void saveData() {
        store(2);
    }

    /**
     * Writes the record of kind 0 (settings), 1 (best times) or 2 (the game in progress).
     */
    private void store(int kind) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Passing a null input makes serialize only write.
            serialize(kind, null, new DataOutputStream(bytes));
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORES[kind], true);
            // Each store holds one record: the first save adds it, later saves overwrite record 1,
            // the first ID a record store gives.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * A store that does not exist yet (first launch) leaves the defaults.
     */
    private void restore(int kind) {
        try {
            // Passing false means a missing store throws instead of being created; the store is
            // closed before parsing.
            RecordStore rs = RecordStore.openRecordStore(STORES[kind], false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            serialize(kind, new DataInputStream(new ByteArrayInputStream(data)), null);
        } catch (Exception e) {
        }
    }

    /**
     * Like GameController.serialize: writes to output, then reads from input, in the same order.
     */
    private void serialize(int kind, DataInputStream input, DataOutputStream output) throws IOException {
        switch (kind) {
            case 0:
                // Settings hold play's part, passed true, then the loaded flag; writing and
                // reading follow the same order, so the record layout is fixed.
                game.play.serialize(input, output, true);
                if (output != null) {
                    output.writeBoolean(game.loaded);
                }
                if (input != null) {
                    game.loaded = input.readBoolean();
                    // Read after play has restored its fields, so maxProgress is current.
                    maxLevel = game.play.maxProgress;
                }
                break;
            case 1:
                // Always 24 ints in level order.
                for (int i = 0; i < bestTimes.length; i++) {
                    if (output != null) {
                        output.writeInt(bestTimes[i]);
                    }
                    if (input != null) {
                        bestTimes[i] = input.readInt();
                    }
                }
                break;
            case 2:
                if (output != null) {
                    // The game record is levelIndex first, then play's state with false.
                    output.writeInt(levelIndex);
                }
                if (input != null) {
                    levelIndex = input.readInt();
                }
                game.play.serialize(input, output, false);
                break;
        }
    }
}
