import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The full-screen game screen: map 0 and one animated object. Arrows scroll the view; FIRE loads
 * the next map, 0 to 4 and then 0 again.
 */
final class GameScreen extends GameCanvas implements Runnable {

    // View movement per frame in pixels
    private static final int STEP = 4;
    private final TileMap object;
    private int lastKeys;

    GameScreen() throws IOException {
        super(false);
        setFullScreenMode(true);
        GameWorld.loadLevel(0, getWidth(), getHeight());
        object = new TileMap(GameWorld.loadAnimation(42, 0, 0, false, false), 100, 140);
        object.setSequence(0, -1);
    }

    /**
     * One pass of the loop: elapsed is the time since the last frame, keys the game keys held.
     */
    synchronized void frame(int elapsed, int keys) throws IOException {
        object.advance(elapsed);
        TileMap.tick(elapsed);
        // Opposite keys cancel: left and right together give dx 0.
        int dx = ((keys & RIGHT_PRESSED) != 0 ? STEP : 0) - ((keys & LEFT_PRESSED) != 0 ? STEP : 0);
        int dy = ((keys & DOWN_PRESSED) != 0 ? STEP : 0) - ((keys & UP_PRESSED) != 0 ? STEP : 0);
        if (dx != 0 || dy != 0) {
            TileMap.setViewOffset(0, TileMap.layerData[0][13] + dx, TileMap.scrollY(0) + dy);
        }
        // Only a key newly pressed since the last frame counts, so holding FIRE loads one map.
        if ((keys & ~lastKeys & FIRE_PRESSED) != 0) {
            GameWorld.loadLevel((GameWorld.currentMap + 1) % 5, getWidth(), getHeight());
        }
        lastKeys = keys;
        repaint();
    }

    public void run() {
        try {
            for (long last = System.currentTimeMillis();;) {
                Thread.sleep(40);
                long now = System.currentTimeMillis();
                // The elapsed time is measured rather than assumed to be 40, so slow frames still
                // advance animations by real time.
                frame((int) (now - last), getKeyStates());
                last = now;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Synchronized like frame, so a paint never runs while a frame is loading a map.
     */
    public synchronized void paint(Graphics g) {
        // The map is painted first so the object shows over it. graphics is set before draw, since
        // the object paints through DataUtil.graphics.
        TileMap.paintLayer(g, 0);
        DataUtil.graphics = g;
        object.draw();
    }
}
