/*
 * Shows the panel at the end of a level or of the game: a title and, for a finished level, the
 * time in m:ss:d. open resolves the texts, records the time through the menu and centres a 96 by
 * 65 box in the view. tick counts timeLeft down from 3000 and reports whether a repaint is needed,
 * returning true once the time is used up. paint draws the box, and dispose sets closing so any
 * later paint does nothing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class StagePanel {
    
    private GameScreen game = null;
    public TileMap screen = null;
    private boolean firstFrame = true;
    private int originX;
    private int originY;
    private volatile boolean closing = false;
    private boolean showTime;
    private boolean newRecord = false;
    private boolean lastLevel = false;
    public int timeLeft = 3000;
    private int fillAmount;
    private int scaleX;
    private int scaleY;
    private String levelText;
    private String timeText;
    private int pulse = 0;
    
    public final void open(GameController gc, boolean showTime) {
        this.screen = gc.world.renderer;
        this.pulse = 0;
        this.timeLeft = 3000;
        this.firstFrame = true;
        this.closing = false;
        this.newRecord = false;
        this.lastLevel = false;
        this.showTime = showTime;
        int levelTime = 0;
        
        if (this.showTime) {
            levelTime = gc.levelTime;
            int levelIndex;
            // Index 23 is treated as the last level and switches the title to GAME_COMPLETE.
            if ((levelIndex = gc.game.menu.levelIndex) == 23) {
                this.lastLevel = true;
            }
            this.newRecord = this.game.menu.recordScore(levelIndex, levelTime);
            
            // levelTime is milliseconds shown as m:ss:d, e.g. 83456 gives "1:23:4". Minutes are
            // not padded.
            int m = levelTime / 60000;
            int s10 = levelTime / 1000 % 60 / 10;
            int s1 = levelTime / 1000 % 10;
            int ds = levelTime / 100 % 10;
            
            this.timeText = new StringBuffer().append(LocaleStrings.getString(LocaleStrings.TIME)).append(" - ").append(m).append(":").append(s10).append(s1).append(":").append(ds).toString();
        }
        
        this.originX = (this.screen.getViewWidth() - 96) / 2;
        // A view shorter than 65 pins the box to the top instead of giving a negative offset.
        this.originY = this.screen.getViewHeight() < 65 ? 0 : (this.screen.getViewHeight() - 65) / 2;
        this.levelText = LocaleStrings.getString(this.showTime ? (this.lastLevel ? LocaleStrings.GAME_COMPLETE : LocaleStrings.LEVEL_COMPLETE) : LocaleStrings.GAME_OVER);
    }
    
    public StagePanel(GameScreen game) {
        this.game = game;
    }
    
    public final void dispose() {
        // closing is volatile so a paint on another thread sees it and returns early. It is set
        // before the fields that paint reads are cleared.
        this.closing = true;
        this.screen = null;
        this.timeText = null;
        System.gc();
        
        try {
            synchronized (this) {
                Thread.sleep(500L);
                this.game.wait(500L);
            }
        } catch (Exception e) {
            System.gc();
        }
    }
    
    public final boolean tick(int delta) {
        this.timeLeft -= delta;
        if (this.timeLeft <= 0) {
            return true;
        }
        boolean changed = false;
        if (this.fillAmount < 65536 && this.timeLeft < 1700) {
            // fillAmount is a 16.16 fraction that fills over 1000 of delta once timeLeft drops
            // below 1700, and it is capped at 65536. For example, delta 50 adds 3276.
            int newFill = this.fillAmount + delta * 65536 / 1000;
            if (this.fillAmount * this.scaleX / 65536 != newFill * this.scaleX / 65536 || this.fillAmount * this.scaleY / 65536 != newFill * this.scaleY / 65536) {
                changed = true;
            }
            this.fillAmount = newFill;
            if (this.fillAmount > 65536) {
                this.fillAmount = 65536;
            }
        }
        if (this.newRecord) {
            // pulse cycles through 0..599 and forces a repaint on every tick while a record is
            // shown.
            this.pulse = (this.pulse + delta) % 600;
            changed = true;
        }
        // The first tick after open always asks for a repaint so the panel appears.
        if (this.firstFrame) {
            this.firstFrame = false;
            changed = true;
        }
        
        return changed;
    }
    
    public final void paint(Graphics g) {
        if (this.closing) {
            return;
        }

        // When the view is larger than the box, the whole view is first filled with the box
        // colour.
        if (this.originX > 0 || this.originY > 0) {
            g.setColor(8956637);
            g.fillRect(0, 0, this.screen.getViewWidth(), this.screen.getViewHeight());
        }
        
        g.setClip(this.originX, this.originY, 96, 65);
        g.setColor(8956637);
        g.fillRect(this.originX, this.originY, 96, 65);
        
        int centerX = this.originX + 48;
        // The title uses a proportional bold medium font. It is drawn once in a dark colour offset
        // by one pixel as a shadow, then in white. Anchor 33 is HCENTER|BOTTOM, so the title sits
        // above originY + 14. The time uses 17, HCENTER|TOP, and starts just below.
        g.setFont(Font.getFont(64, 1, 0));
        g.setColor(2245734);
        g.drawString(this.levelText, centerX + 1, this.originY + 14 + 1, 33);
        g.setColor(16777215);
        g.drawString(this.levelText, centerX, this.originY + 14, 33);

        if (this.showTime) {
            g.setFont(Font.getFont(64, 1, 8));
            g.setColor(0);
            g.drawString(this.timeText, centerX + 1, this.originY + 14 + 3 + 1, 17);
            if (this.newRecord) {
                // The record time pulses from pale red toward white as green and blue run from 187
                // to 254. For example, pulse 300 gives 221.
                g.setColor(255, 187 + 68 * this.pulse / 600, 187 + 68 * this.pulse / 600);
            } else {
                g.setColor(16777215);
            }
            
            g.drawString(this.timeText, centerX, this.originY + 14 + 3, 17);
        }
    }
    
}
