/*
 * Draws the running element's tiles and forwards touches to it, converting between view pixels and
 * board units with one scale factor. Drawing clips through the element first, paints each visible
 * tile that has a sprite as a cell-sized bitmap centred on its position, then lets the element
 * draw on top. setLevelConfig fills the empty cells, adding each new tile to the element's list
 * that onDraw walks.
 */
package com.lorradex.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.lorradex.board.Board;
import com.lorradex.board.Tile;
import com.lorradex.board.TouchEvent;
import com.lorradex.core.GameContext;
import com.lorradex.entity.Entity;
import com.lorradex.game.Element;

import java.util.Random;

// Draws the running element's board and hands it the touches, in board units.
public class BoardView extends Entity {
    private final GameContext context;
    private final Board board;
    private final Random random = new Random();
    private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF tileRect = new RectF();
    /**
     * Null until setLevelConfig runs, and createTile gives null while it is.
     */
    private GameContext.LevelConfig levelConfig;

    public BoardView(GameContext context, Entity.Kind kind, Board board) {
        super(context, kind);
        this.context = context;
        this.board = board;
    }

    // Keeps the config and fills every empty cell with a new tile.
    public void setLevelConfig(GameContext.LevelConfig config) {
        levelConfig = config;
        Element element = context.element;
        for (int row = 0; row < board.getRows(); row++) {
            for (int col = 0; col < board.getColumns(); col++) {
                if (board.getTile(row, col) == null) {
                    Tile tile = createTile(col, row);
                    board.setTile(row, col, tile);
                    element.tiles.add(tile);
                    if (element.spriteLoader != null) {
                        // Without a loader the sprite stays null and onDraw skips the tile.
                        tile.sprite = element.spriteLoader.load(tile.type);
                    }
                }
            }
        }
        invalidate();
    }

    // A new tile of a random type out of the level's tile types.
    public Tile createTile(int col, int row) {
        if (levelConfig == null) {
            return null;
        }
        String[] types = levelConfig.tileTypes;
        // nextInt picks an index from 0 to length - 1, each equally likely.
        return new Tile(types[random.nextInt(types.length)]);
    }

    // View pixels per board unit.
    private float getScale() {
        // The smaller ratio keeps cells undistorted: a 1080 by 1600 view over an 800 by 800 board
        // gives min(1.35, 2.0) = 1.35, so the board fills the width.
        return (float) Math.min(getWidth() / board.getWidth(), getHeight() / board.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (board == null) {
            return;
        }
        Element element = context.element;
        float scale = getScale();
        element.beginClip(canvas, scale);
        // Half a cell in pixels; at scale 1.35 a 100-unit cell gives 67.5.
        float halfWidth = (float) (board.getCellWidth() * scale / 2.0);
        float halfHeight = (float) (board.getCellHeight() * scale / 2.0);
        for (Tile tile : element.tiles) {
            if (tile.visible && tile.sprite != null) {
                float x = (float) (tile.x * scale);
                float y = (float) (tile.y * scale);
                tileRect.set(x - halfWidth, y - halfHeight, x + halfWidth, y + halfHeight);
                // Alpha from 0 to 1 becomes 0 to 255; 0.5 gives 127.
                tilePaint.setAlpha((int) (tile.alpha * 255.0));
                canvas.drawBitmap(tile.sprite, null, tileRect, tilePaint);
            }
        }
        element.drawOverlay(canvas, scale);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (board == null) {
            return false;
        }
        int action;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                action = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                action = 2;
                break;
            case MotionEvent.ACTION_UP:
            // A cancel ends the gesture just as a lift does.
            case MotionEvent.ACTION_CANCEL:
                action = 3;
                break;
            default:
                // Other actions aren't consumed.
                return false;
        }
        float scale = getScale();
        // Pixels back to board units: 472.5 px at scale 1.35 is 350; the element's answer decides
        // whether the view consumes the event.
        return context.element.onTouch(new TouchEvent(action, event.getX() / scale, event.getY() / scale));
    }
}
