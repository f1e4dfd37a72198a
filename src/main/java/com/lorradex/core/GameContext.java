package com.lorradex.core;

import android.content.Context;
import android.content.ContextWrapper;

import com.lorradex.game.Element;

import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

// The game's Context: wraps the Activity's and holds the board layout, the level configs by level
// number and the running Element, so that the views can reach it.
public class GameContext extends ContextWrapper {
    @Nullable
    public Layout layout;
    public final Map<Integer, LevelConfig> levels = new HashMap<>();
    public Element element;

    public GameContext(Context base) {
        super(base);
    }

    public static class Layout {
        public final int rows;
        public final int columns;
        public final double cornerRadius;

        public Layout(int rows, int columns, double cornerRadius) {
            this.rows = rows;
            this.columns = columns;
            this.cornerRadius = cornerRadius;
        }
    }

    public static class LevelConfig {
        public final int minMatch;
        public final int swapDuration;
        public final String[] tileTypes;

        public LevelConfig(int minMatch, int swapDuration, String... tileTypes) {
            this.minMatch = minMatch;
            this.swapDuration = swapDuration;
            this.tileTypes = tileTypes;
        }
    }
}
