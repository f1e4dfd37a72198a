/*
 * Order matters here: the level config, sprite loader and score listener are set before the board
 * view is made and the game started, and a TimeAnimator then ticks the game only between onResume
 * and onPause.
 */
package com.lorradex.match;

import android.animation.TimeAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;

import com.lorradex.core.GameContext;
import com.lorradex.entity.Entity;

import java.util.HashMap;
import java.util.Map;

// Starts the game: builds the context, the MatchGame and its board view, runs the frame loop while
// resumed and shows the score in the title.
public class MatchActivity extends Activity {
    // Each type is the name of its tile image in res/drawable.
    private static final String[] TILE_TYPES = {"red", "green", "blue", "yellow", "purple"};
    /**
     * Holds one decoded Bitmap per tile type, so all tiles of a type share it and each drawable is
     * decoded once.
     */
    private final Map<String, Bitmap> sprites = new HashMap<>();
    private final TimeAnimator frames = new TimeAnimator();
    private int score = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameContext context = new GameContext(this);
        context.layout = new GameContext.Layout(8, 8, 40.0);
        // Level 1 asks for runs of 3, 300 ms swaps and all five types.
        context.levels.put(1, new GameContext.LevelConfig(3, 300, TILE_TYPES));
        MatchGame game = new MatchGame(context, 800.0, 800.0);
        game.spriteLoader = type -> sprites.computeIfAbsent(type, name -> BitmapFactory.decodeResource(
                getResources(), getResources().getIdentifier(name, "drawable", getPackageName())));
        // Each call adds the tiles just cleared to the stored total: at 3, clearing 4 shows and
        // stores 7.
        game.scoreListener = count -> showScore(score + count);
        View view = game.createEntity(context, Entity.Kind.BOARD);
        setContentView(view);
        // deltaTime is in milliseconds; the clock moves before update so update sees the new time,
        // and invalidate then redraws the board.
        frames.setTimeListener((animation, totalTime, deltaTime) -> {
            game.currentTime += deltaTime;
            game.update(deltaTime);
            view.invalidate();
        });
        showScore(0);
        game.startGame(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        frames.start();
    }

    @Override
    protected void onPause() {
        // Ending the animator on pause stops all updates until onResume starts it again.
        frames.end();
        super.onPause();
    }

    private void showScore(int score) {
        this.score = score;
        setTitle(getString(R.string.score, score));
    }
}
