/*
 * Checks one GameScreen through paint and frame on map 0: the sprite animates with elapsed time,
 * arrows scroll and clamp the view, and each FIRE press loads the next map.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import org.junit.Test;

public class GameScreenTest {

    // J0

    @Test
    public void framesAnimateScrollAndSwitchMaps() throws Exception {
        Device.level(0);
        GameScreen screen = new GameScreen();
        Image image = Image.createImage(240, 320);
        screen.paint(image.getGraphics());
        assertEquals(TileMapTest.GROUND[0], Device.rgb(image, 50, 40));
        assertEquals(TileMapTest.SPRITE[0], Device.rgb(image, 101, 141));
        // Frames last 2 units of 66, so 132 steps exactly one frame.
        screen.frame(132, GameCanvas.RIGHT_PRESSED | GameCanvas.DOWN_PRESSED);
        screen.paint(image.getGraphics());
        assertEquals(TileMapTest.SPRITE[1], Device.rgb(image, 101, 141));
        assertEquals(4, TileMap.layerData[0][13]);
        assertEquals(4, TileMap.scrollY(0));
        screen.frame(0, GameCanvas.LEFT_PRESSED | GameCanvas.UP_PRESSED);
        // The second pass would reach -4, which is clamped to 0.
        screen.frame(0, GameCanvas.LEFT_PRESSED | GameCanvas.UP_PRESSED);
        assertEquals(0, TileMap.layerData[0][13]);
        assertEquals(0, TileMap.scrollY(0));
        for (int map = 1; map <= 5; ++map) {
            screen.frame(0, GameCanvas.FIRE_PRESSED);
            // A held FIRE counts once; the empty frame releases it.
            screen.frame(0, GameCanvas.FIRE_PRESSED);
            screen.frame(0, 0);
            assertEquals("one map a press", map % 5, GameWorld.currentMap);
        }
    }
}
