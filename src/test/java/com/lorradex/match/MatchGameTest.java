/*
 * Drives MatchGame directly, without a frame loop: each test starts it on a 4 by 4 board,
 * overwrites the random types with a fixed layout, feeds TouchEvents straight to onTouch and
 * advances the clock by hand in 10 ms steps. The score listener records each cleared count, and
 * types both reads the board and checks that every tile rests at its cell centre, so it fails
 * while a tile is still in motion.
 */
package com.lorradex.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.lorradex.board.Tile;
import com.lorradex.board.TouchEvent;
import com.lorradex.core.GameContext;
import com.lorradex.entity.Entity;
import com.lorradex.game.Element;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MatchGameTest {
    // A 4 by 4 board of 100-unit cells with no run; swapping (0, 3) left makes "aaa" in row 0,
    // swapping (1, 0) right makes none.
    private static final String[] LAYOUT = {"aaba", "cdcd", "dcdc", "cdcd"};
    /**
     * One entry per score listener call, in order.
     */
    private final List<Integer> cleared = new ArrayList<>();
    private View view;

    private MatchGame start(GameContext.LevelConfig config) {
        GameContext context = new GameContext(RuntimeEnvironment.getApplication());
        context.layout = new GameContext.Layout(4, 4, 50.0);
        context.levels.put(1, config);
        MatchGame game = new MatchGame(context, 400.0, 400.0);
        game.scoreListener = cleared::add;
        // A 1 by 1 blue sprite, so any drawn tile fills its cell with plain blue.
        game.spriteLoader = type -> {
            Bitmap sprite = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            sprite.eraseColor(Color.BLUE);
            return sprite;
        };
        view = game.createEntity(context, Entity.Kind.BOARD);
        game.startGame(1);
        // Only the types are replaced; the tiles startGame made stay in their cells.
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                game.board.getTile(row, col).type = LAYOUT[row].substring(col, col + 1);
            }
        }
        return game;
    }

    private static void swipe(MatchGame game, double x, double y, double dx, double dy) {
        game.onTouch(new TouchEvent(1, x, y));
        game.onTouch(new TouchEvent(2, x + dx, y + dy));
        game.onTouch(new TouchEvent(3, x + dx, y + dy));
    }

    /**
     * The clock moves before update, as in the activity, and stops at the first step at or past
     * time: from 0 to 300 takes 30 steps.
     */
    private static void runUntil(MatchGame game, double time) {
        while (game.currentTime < time) {
            game.currentTime += 10.0;
            game.update(10.0);
        }
    }

    private static String types(MatchGame game) {
        StringBuilder types = new StringBuilder();
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                Tile tile = game.board.getTile(row, col);
                types.append(tile.type);
                assertEquals(game.board.getColumnX(col), tile.x, 1e-9);
                assertEquals(game.board.getRowY(row), tile.y, 1e-9);
            }
            types.append(row < 3 ? "," : "");
        }
        return types.toString();
    }

    @Test
    public void startFillsTheBoardAndRunsWithNoMoves() {
        MatchGame game = start(new GameContext.LevelConfig(3, 300, "a", "b"));
        // A move before the restart shows that startGame clears the move count and the state.
        swipe(game, 350, 50, -100, 0);
        game.startGame(1);
        assertEquals(Element.Status.RUNNING, game.status);
        assertEquals(0, game.moveCount);
        assertEquals(MatchGame.State.READY, game.state);
        assertEquals(16, game.tiles.size());
        for (Tile tile : game.tiles) {
            assertTrue(game.board.getTile(tile.row, tile.column) == tile);
            assertNotNull(tile.sprite);
        }
    }

    @Test
    public void startWithoutLayoutIsRefused() {
        GameContext context = new GameContext(RuntimeEnvironment.getApplication());
        context.levels.put(1, new GameContext.LevelConfig(3, 300, "a"));
        MatchGame game = new MatchGame(context, 400.0, 400.0);
        game.createEntity(context, Entity.Kind.BOARD);
        game.startGame(1);
        assertNull(game.board);
        assertNull(game.status);
        assertTrue(game.tiles.isEmpty());
    }

    @Test
    public void swipeSwapsWithTheNeighbourOnTheDominantAxis() {
        MatchGame game = start(new GameContext.LevelConfig(3, 300, "a"));
        // 29 units right and 10 down stay inside cell (1, 1), and no swap follows.
        swipe(game, 150, 150, 29, 10);
        assertEquals(MatchGame.State.READY, game.state);
        assertEquals(0, game.moveCount);
        // Off the right edge nothing swaps, and the same gesture can still turn downwards.
        game.onTouch(new TouchEvent(1, 350, 50));
        // 450 lies past the 400-unit board, so there is no neighbour that way.
        game.onTouch(new TouchEvent(2, 450, 50));
        assertEquals(MatchGame.State.READY, game.state);
        // 40 units down in the same gesture swaps (0, 3) with (1, 3): "a" goes down and "d" comes
        // up.
        game.onTouch(new TouchEvent(2, 350, 90));
        assertEquals(MatchGame.State.SWAPPING, game.state);
        assertEquals(1, game.moveCount);
        assertEquals("a", game.board.getTile(1, 3).type);
        assertEquals("d", game.board.getTile(0, 3).type);
    }

    @Test
    public void aRunFlashesFadesDropsAndRefills() {
        MatchGame game = start(new GameContext.LevelConfig(3, 300, "e"));
        // Row 2 becomes "cddc": columns 0 and 1 both get a run in rows 1 to 3.
        swipe(game, 50, 250, 100, 0);
        // At 300 ms the swap has run its full duration and the matched cells flash.
        runUntil(game, 300);
        assertEquals(MatchGame.State.FLASH, game.state);
        runUntil(game, 300 + 320 + 260);
        assertEquals(MatchGame.State.DROPPING, game.state);
        runUntil(game, 300 + 320 + 260 + 600);
        assertEquals(MatchGame.State.READY, game.state);
        // One call with 6: three cells in each of columns 0 and 1.
        assertEquals(List.of(6), cleared);
        // The two "a" tiles of row 0 fall to row 3 and the cells above are refilled with "e", the
        // only type.
        assertEquals("eeba,eecd,eedc,aacd", types(game));
        assertEquals(16, game.tiles.size());
    }

    @Test
    public void aSwapWithoutARunIsRolledBack() {
        MatchGame game = start(new GameContext.LevelConfig(3, 300, "a"));
        String before = types(game);
        // (1, 0) swaps with (1, 1), making row 1 "dccd" with no run.
        swipe(game, 50, 150, 100, 0);
        runUntil(game, 300);
        assertEquals(MatchGame.State.ROLLBACK, game.state);
        // The swap back takes another 300 ms.
        runUntil(game, 600);
        assertEquals(MatchGame.State.READY, game.state);
        assertEquals(before, types(game));
        // A rolled-back swap still counts as a move.
        assertEquals(1, game.moveCount);
        assertTrue(cleared.isEmpty());
    }

    @Test
    public void theLevelsMinMatchAndSwapDurationAreUsed() {
        // With runs of 4 the "aaa" made by this swipe isn't enough, and the 1000 ms swap is still
        // running at 990.
        MatchGame game = start(new GameContext.LevelConfig(4, 1000, "a"));
        swipe(game, 350, 50, -100, 0);
        runUntil(game, 990);
        assertEquals(MatchGame.State.SWAPPING, game.state);
        runUntil(game, 1000);
        assertEquals(MatchGame.State.ROLLBACK, game.state);
        // With neither given, runs of 3 and 300 ms swaps are used.
        game = start(new GameContext.LevelConfig(0, 0, "a"));
        swipe(game, 350, 50, -100, 0);
        runUntil(game, 300);
        assertEquals(MatchGame.State.FLASH, game.state);
    }

    @Test
    public void drawingClipsTheCornersAndFlashesTheMatchedCells() {
        MatchGame game = start(new GameContext.LevelConfig(3, 300, "a"));
        // A 400-pixel view over the 400-unit board draws at scale 1.
        view.layout(0, 0, 400, 400);
        swipe(game, 350, 50, -100, 0);
        // 160 ms into the flash.
        runUntil(game, 300 + 160);
        Bitmap screen = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // The board's top-left corner is clipped with radius 50, so (1, 1) stays clear.
        assertEquals(Color.TRANSPARENT, screen.getPixel(1, 1));
        // A straight edge of cell (1, 0), not in the run, shows the sprite's own blue.
        assertEquals(Color.BLUE, screen.getPixel(10, 150));
        int flashed = screen.getPixel(50, 50);
        // Cell (0, 0) is in the run: red is raised while blue stays full.
        assertTrue(Color.red(flashed) > 150 && Color.blue(flashed) == 255);
        // After the swap (0, 3) holds "b", outside the run, so it stays blue.
        assertEquals(Color.BLUE, screen.getPixel(350, 50));
    }
}
