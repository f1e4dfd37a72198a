package com.lorradex.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.lorradex.board.Tile;
import com.lorradex.board.TouchEvent;
import com.lorradex.core.GameContext;
import com.lorradex.entity.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

// The abstract game: the host advances currentTime and calls update each frame, draws through
// beginClip and drawOverlay, and passes touches to onTouch.
public abstract class Element {
    protected final GameContext context;
    public final double width;
    public final double height;
    // Milliseconds, advanced by the app's frame loop.
    public double currentTime = 0.0;
    // The config of the current level; get() gives null when the level has none.
    public final AtomicReference<GameContext.LevelConfig> currentLevel = new AtomicReference<>();
    public Element.Status status;
    public int moveCount = 0;
    // The tiles that are drawn.
    public final List<Tile> tiles = new ArrayList<>();
    public Element.SpriteLoader spriteLoader;
    public Element.ScoreListener scoreListener;

    public Element(GameContext context, double width, double height) {
        this.context = context;
        this.width = width;
        this.height = height;
        context.element = this;
    }

    public abstract Entity createEntity(GameContext context, Entity.Kind kind);

    public abstract void beginClip(Canvas canvas, float scale);

    public abstract void drawOverlay(Canvas canvas, float scale);

    public abstract void update(double dt);

    public abstract void resetState();

    public abstract boolean isDraggable();

    public abstract boolean isDoubleTapEnabled();

    public abstract boolean onTouch(TouchEvent e);

    public void startGame(int level) {
        status = Element.Status.RUNNING;
        moveCount = 0;
        tiles.clear();
        resetState();
        setLevel(level);
    }

    public void setLevel(int level) {
        currentLevel.set(context.levels.get(level));
    }

    // Called on every touch down; a game that reacts to input before its own handling overrides it.
    public void onUserInput() {
    }

    public enum Status {
        RUNNING
    }

    public interface SpriteLoader {
        Bitmap load(String type);
    }

    public interface ScoreListener {
        void onTilesCleared(int count);
    }
}
