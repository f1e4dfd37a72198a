/*
 * Runs the real MatchActivity under Robolectric with the choreographer paused, checks the starting
 * title and the filled 8 by 8 board with sprites, then sets up three reds in row 0, swipes through
 * the view's own touch handling and lets frames run until the score has risen.
 */
package com.lorradex.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lorradex.board.Tile;
import com.lorradex.core.GameContext;
import com.lorradex.view.BoardView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MatchActivityTest {
    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same moment, as for a single touch with no history.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    // With the choreographer paused, one frame runs for each move of the main looper's clock.
    static void runFrames(int ms) {
        // Steps of 16 ms, about one frame each; runFrames(100) makes seven steps, at 0, 16 and so
        // on up to 96.
        for (int time = 0; time < ms; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void theAppShowsTheBoardAndASwipeRaisesTheScore() {
        ShadowChoreographer.setPaused(true);
        MatchActivity activity = Robolectric.buildActivity(MatchActivity.class).setup().get();
        runFrames(100);
        assertEquals("Score: 0", activity.getTitle().toString());
        // setContentView put the board view in as the first child of the content frame.
        BoardView view = (BoardView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        MatchGame game = (MatchGame) ((GameContext) view.getContext()).element;
        assertEquals(64, game.tiles.size());
        for (Tile tile : game.tiles) {
            assertNotNull(tile.sprite);
        }
        // Row 0 reads red red green red: swiping its last tile left lines up three reds.
        String[] row = {"red", "red", "green", "red"};
        for (int col = 0; col < 4; col++) {
            game.board.getTile(0, col).type = row[col];
        }
        // Board units to pixels; 350 falls in column 3 and 250 in column 2 of row 0, both at
        // height 50.
        float scale = view.getWidth() / 800f;
        touch(view, MotionEvent.ACTION_DOWN, 350 * scale, 50 * scale);
        touch(view, MotionEvent.ACTION_MOVE, 250 * scale, 50 * scale);
        touch(view, MotionEvent.ACTION_UP, 250 * scale, 50 * scale);
        runFrames(2000);
        String title = activity.getTitle().toString();
        // The check is a lower bound, not exactly 3.
        assertTrue(title, Integer.parseInt(title.substring("Score: ".length())) >= 3);
    }
}
