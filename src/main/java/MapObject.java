/**
 * Base for map entities whose subclasses supply step; flags bits 2 and 4 make dispatch add the
 * object to the level's render and late lists. dir tables give offsets for 1 up, 2 right, 3 down,
 * 4 left, 0 no move.
 */
public abstract class MapObject {

    public static final int[] dirX = {0, 0, 1, 0, -1};
    public static final int[] dirY = {0, -1, 0, 1, 0};
    public static final int[] diagX = {0, -1, 1, 1, -1};
    public static final int[] diagY = {0, -1, -1, 1, 1};

    public int flags = 1;

    public void update(Level level) {
    }

    public abstract void step(int deltaTime, Level level);

    public void dispatch(Level level) {
        if ((flags & 2) != 0) {
            level.addRenderEntity(this);
        }
        if ((flags & 4) != 0) {
            level.addLateEntity(this);
        }
    }

    public void paintLayer(TileMap renderer) {
    }

    public final void addFlags(int flag) {
        flags |= flag;
    }

    public final void removeFlags(int flag) {
        flags &= ~flag;
    }

    /**
     * Rotates within 1 to 4: dir 4 with steps 1 gives 1.
     */
    public static final int nextDirection(int dir, int steps) {
        return (dir - 1 + steps) % 4 + 1;
	}

}
