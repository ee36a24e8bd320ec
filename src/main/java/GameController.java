import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class GameController {
  public final GameScreen game;
  public final Level world;
  public final StagePanel stage;

  public volatile int moveChoice = 0;

  public int phase; // [0 - level, 1 - stage screen]
  public int maxProgress = 0;
  public boolean levelWon = false;
  public int levelTime = 0;

  public boolean loaded = false;

  public GameController(GameScreen game) {
    this.game = game;
    world = new Level(this.game);
    stage = new StagePanel(this.game);
  }

  /**
   * Writes and/or reads the saved state: the global progress when isGlobal
   * is set, otherwise the state of the current level.
   * 
   * @param input
   * @param output
   * @param isGlobal
   * @throws IOException
   */
  public final void serialize(DataInputStream input, DataOutputStream output,
      boolean isGlobal) throws IOException {
    // Writing runs before reading, so passing both streams saves the current values and then
    // replaces them. The read order must match the write order: maxProgress then language, or
    // phase, levelWon and levelTime.
    if (output != null) {
      if (isGlobal) {
        output.writeInt(maxProgress);
        output.writeInt(GameScreen.language);
      } else {
        output.writeInt(phase);
        output.writeBoolean(levelWon);
        output.writeInt(levelTime);
      }
    }
    if (input != null) {
      if (isGlobal) {
        maxProgress = input.readInt();
        GameScreen.language = input.readInt();
        // Only a global read sets loaded; a level read leaves it unchanged.
        loaded = true;
      } else {
        phase = input.readInt();
        levelWon = input.readBoolean();
        levelTime = input.readInt();
      }
    }
  }

  public final void reset() {
    game.loaded = true;
    phase = 0;
    world.dispose();
    world.reset();
    world.loadLevel(game.menu.levelIndex);
  }

  public final boolean isIdle() {
    return (phase == 0 && world.renderer.cacheImage == null);
  }

  public final void update(int delta) {
    // In the level phase, action A clears both action flags and skips movement for this update.
    // The menu opens only when there is no cacheImage.
    if (phase == 0 && game.get_A) {
      game.get_A = game.get_B = false;
      if (world.renderer.cacheImage == null)
        game.menu.setupScreen(false);
      return;
    }
    switch (phase) {
      case 0: {
        // Direction codes are up 1, right 2, down 3, left 4 and none 0. When several keys are
        // held, left wins, then right, down and up.
        int choice = 0;
        if (game.get_left)
          choice = 4;
        else if (game.get_right)
          choice = 2;
        else if (game.get_down)
          choice = 3;
        else if (game.get_up)
          choice = 1;

        moveChoice = choice;

        world.tick((int) game.deltaMs);

        if (world.finished && world.exiting)
          endLevel(world.exitMode, world.exitTime);
        game.repaint = false;
        break;
      }
      case 1: {
        if (stage.tick(delta))
          game.repaint = true;
        // Once the stage timer runs out, the stage is disposed and inputs are cleared before the
        // menu screen is set up.
        if (stage.timeLeft <= 0) {
          stage.dispose();
          game.actionReset();
          game.menu
              .setupScreen(true);
        }
        break;
      }
    }
  }

  public final void setMaxProgress(int k) {
    // maxProgress never decreases, and menu.maxLevel is updated together with it.
    if (k > maxProgress)
      game.menu.maxLevel = maxProgress = k;
  }

  private void endLevel(int mode, int time) {
    // Moves start only from the level phase, so a second exit during the stage screen is ignored.
    if (phase != 0)
      return;
    switch (mode) {
      case 1: {
        // Mode 1 records levelIndex + 2 as progress. For example, leaving index 3 records 5. The
        // index is advanced after the stage opens.
        setMaxProgress(game.menu.levelIndex + 2);
        levelWon = true;
        levelTime = time;
        phase = 1;
        game.loaded = false;

        world.dispose();

        stage.open(this, levelWon);
        game.menu.levelIndex++;
        break;
      }
      case 2: {
        // Mode 2 keeps the same level and clears levelTime. It pauses 500 ms before the stage
        // opens, and an interrupted sleep is ignored.
        levelWon = false;
        levelTime = 0;
        phase = 1;
        game.loaded = false;

        world.dispose();

        try {
          Thread.sleep(500L);
        } catch (Exception exception) {
        }

        stage.open(this, levelWon);
        break;
      }
    }
  }

  public final void draw(Graphics g) {
    // The clip is fixed at 128x128 whatever game.width and game.height are.
    g.setClip(0, 0, 128, 128);
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, game.width, game.height);
    switch (phase) {
      case 0:
        world.renderer.paint(g);
        break;
      case 1:
        stage.paint(g);
        break;
    }
  }
}
