/**
 * A unit of the game world. Units form a list from focusUnit through bindParent.
 */
final class Effect {

    // Left, top, right, bottom, filled by Animation.getBounds
    static final int[] scratch = new int[4];
    static Effect focusUnit;
    // The screen effect in force (0 for none) and its running count
    static int mode;
    static int counter;

    Effect bindParent;
    // state[0] is the unit's state; 0 is out of play, 5 is drawn into the map
    final int[] state = new int[1];
    // Sprite set in GameWorld.sprites
    int speed2;
    // Frame of the sprite set
    int kind;
    // Position, fixed point
    int posX;
    int posY;
    // Orientation
    int flags;

    /**
     * Steps the world; each step moves the screen effect's count on while one is in force.
     */
    static void updateWorld(int steps) {
        // The count only runs while an effect is in force, and it is not reset here when mode
        // returns to 0.
        if (mode != 0) {
            counter += steps;
        }
    }

    boolean isActive() {
        // Any nonzero state counts as in play.
        return state[0] != 0;
    }
}
