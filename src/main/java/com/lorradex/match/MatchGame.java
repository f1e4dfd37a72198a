/*
 * Runs a swipe-to-swap match-three board as a timed state machine driven by update. A swipe in
 * READY swaps two neighbouring tiles on the board at once and animates the move. When the swap
 * ends, findMatches scans rows and columns. With no match the swap is animated back. Otherwise the
 * matched cells flash, fade out and are emptied, and each column is compacted downward while new
 * tiles spawn above the board and fall into place. Each phase stores its start and length through
 * setDuration, and getProgress turns currentTime into the 0 to 1 fraction every animation reads.
 * beginClip and drawOverlay pair a canvas save with its restore through the clipped flag.
 */
package com.lorradex.match;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.lorradex.board.Board;
import com.lorradex.board.Tile;
import com.lorradex.board.TouchEvent;
import com.lorradex.core.GameContext;
import com.lorradex.entity.Entity;
import com.lorradex.game.Element;
import com.lorradex.meta.Metadata;
import com.lorradex.view.BoardView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

//move 消板系统主类
//流水步骤：
//移动触| 执行滑动交换 -> 成功则判定消 ->存在结果 -> 消除结果 ->块下落 -> 新块补齐
//              交换  ->不成功则 -> 交换 -> move回来
@Metadata(data = {0, 1, 1472, 24})
public class MatchGame extends Element {
    // animStart and animDuration time the current phase; they are set only through setDuration and
    // read by getProgress.
    public double animDuration = 0.0;
    public double animStart = 0.0;
    @Nullable
    public Board board;
    @Nullable
    public Tile selectedTile;
    @Nullable
    public Tile targetTile;
    
    //触摸位置
    public double touchX;
    public double touchY;
    
    // Endpoints of the swap animation: slot1 belongs to selectedTile and slot2 to targetTile;
    // checkSwap exchanges each start with its end so the rollback replays the move in reverse.
    public double slot1EndX;
    public double slot1EndY;
    public double slot2EndX;
    public double slot2EndY;
    public double slot1StartX;
    public double slot1StartY;
    public double slot2StartX;
    public double slot2StartY;
    
    //标记
    public boolean locked = false;
    
    //选中格子索引
    public int selectedIndex = -1;
    
    //当时状态
    @NotNull
    public State state = State.READY;
    
    @NotNull
    public final List<int[]> pendingIndices = new ArrayList<>();
    
    //消组
    @NotNull
    public final Set<Integer> matchedIndices = new HashSet<>();
    
    //消除的块
    @NotNull
    public final List<Tile> removedTiles = new ArrayList<>();
    
    //将下落
    @NotNull
    public final List<Tile> fallingTiles = new ArrayList<>();
    // fallStart and fallEnd run parallel to fallingTiles: entry i holds the {x, y} start and end
    // of tile i, so all three lists must be filled and cleared together, as addFalling and
    // endTurn do.
    @NotNull
    public final List<double[]> fallStart = new ArrayList<>();
    @NotNull
    public final List<double[]> fallEnd = new ArrayList<>();
    @NotNull
    public final Paint flashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    @NotNull
    public final Path clipPath = new Path();
    @NotNull
    public final RectF clipRect = new RectF();
    // Set by beginClip only when a rounded clip was pushed, so drawOverlay restores the canvas
    // exactly once per save.
    public boolean clipped = false;
    @Nullable
    public BoardView view;
    // Phase lengths in the units of currentTime; the swap length comes from getAnimDuration
    // instead.
    private static final double DISAPPEAR_ANIM_DURATION = 260.0;
    private static final double DROP_ANIM_DURATION = 600.0;
    private static final double FLASH_DURATION = 320.0;
    
    public MatchGame(GameContext context, double width, double height) {
        super(context, width, height);
    }
    
    @Override
    public void beginClip(@NotNull Canvas canvas, float scale) {
        // Cleared first so a board without rounded corners leaves no pending restore from an
        // earlier frame.
        clipped = false;
        Board board = this.board;
        if (board != null && !(board.getCornerRadius() <= 0.0)) {
            clipPath.reset();
            // Sizes are in canvas pixels: a 400x400 board at scale 2 clips to 800x800, with the
            // corner radius scaled the same way.
            clipRect.set(0.0F, 0.0F, (float) (board.getWidth() * scale), (float) (board.getHeight() * scale));
            float radius = (float) (board.getCornerRadius() * scale);
            clipPath.addRoundRect(clipRect, radius, radius, Path.Direction.CW);
            // save comes before clipPath so that drawOverlay's restore removes the clip.
            canvas.save();
            canvas.clipPath(clipPath);
            clipped = true;
        }
    }
    
    @Override
    @NotNull
    public Entity createEntity(@NotNull GameContext context, @NotNull Entity.Kind kind) {
        // The board is built lazily from the context layout on the first entity creation; with no
        // layout it stays null, and startGame, setLevel and onTouch then ignore their calls.
        if (board == null) {
            GameContext.Layout layout = context.layout;
            if (layout != null) {
                board = new Board(layout, width, this.height);
            }
        }
        // The view is kept so that dropTiles can create tiles and setLevel can pass it the level
        // config.
        return view = new BoardView(context, kind, board);
    }
    
    @Override
    public void drawOverlay(@NotNull Canvas canvas, float scale) {
        if (state == State.FLASH && board != null && !matchedIndices.isEmpty()) {
            // Triangle fade: progress 0 gives alpha 0, 0.25 gives 0.5 and 0.5 gives 1; scaled by
            // 200, the flash peaks at alpha 200 of 255.
            double alpha = 1.0 - Math.abs(0.5 - getProgress()) * 2.0;
            // setAlpha replaces only the alpha channel of the white.
            flashPaint.setColor(Color.WHITE);
            flashPaint.setAlpha((int) (alpha * 200.0));
            int columns = board.getColumns();
            double size = Math.min(board.getCellWidth(), board.getCellHeight());
            float radius = (float) (size * scale / 2.0);
            for (Integer index : matchedIndices) {
                // Matched indices are row * columns + col, so with 8 columns index 19 is row 2,
                // column 3; each circle is centred on that cell, with a radius of half the smaller
                // cell side.
                int row = index.intValue() / columns;
                int col = index.intValue() % columns;
                canvas.drawCircle((float) (board.getColumnX(col) * scale), (float) (board.getRowY(row) * scale), radius, flashPaint);
            }
        }
        // Runs in every state, closing the save made in beginClip.
        if (clipped) {
            canvas.restore();
            clipped = false;
        }
    }
    
    @Override
    public void startGame(int level) {
        Board board = this.board;
        // A missing or empty board refuses the start, and super.startGame is not called either.
        if (board != null && board.getRows() > 0 && board.getColumns() > 0) {
            super.startGame(level);
            state = State.READY;
        }
    }
    
    @Override
    public void update(double dt) {
        // Only the current phase advances each frame; each handler sets the next state and its
        // timer when its progress reaches 1.
        switch (state) {
            case SWAPPING:
                animateSwap(false);
                return;
            case ROLLBACK:
                animateSwap(true);
                return;
            case FLASH:
                // The flash needs no per-frame work here, because drawOverlay draws it from
                // getProgress; removal happens once its timer ends.
                if (getProgress() >= 1.0) {
                    removeMatches();
                }
                break;
            case DISAPPEAR:
                animateDisappear();
                return;
            case DROPPING:
                animateDrop();
                break;
            default:
                break;
        }
    }
    
    @Override
    public void resetState() {
        // Returns to READY and drops all in-flight animation data, including the swap tiles and
        // pending falls, before resetting the board itself.
        state = State.READY;
        selectedIndex = -1;
        locked = false;
        pendingIndices.clear();
        matchedIndices.clear();
        removedTiles.clear();
        fallingTiles.clear();
        fallStart.clear();
        fallEnd.clear();
        targetTile = null;
        selectedTile = null;
        Board board = this.board;
        if (board != null) {
            board.reset();
        }
    }
    
    @Override
    public boolean isDraggable() {
        return false;
    }
    
    @Override
    public boolean isDoubleTapEnabled() {
        return false;
    }
    
    @Override
    public void setLevel(int level) {
        Board board = this.board;
        // Same guard as startGame; the view gets the new level's config only when both the view
        // and the config exist.
        if (board != null && board.getRows() > 0 && board.getColumns() > 0) {
            super.setLevel(level);
            if (view != null && currentLevel.get() != null) {
                view.setLevelConfig(currentLevel.get());
            }
            state = State.READY;
        }
    }
    
    @Override
    public boolean onTouch(@NotNull TouchEvent e) {
        if (board != null && status == Element.Status.RUNNING) {
            // Action 1 goes to onTouchDown, 2 to onSwipe and 3 to onTouchUp; any other code is
            // reported as not consumed.
            int action = e.action;
            if (action != 1) {
                if (action != 2) {
                    if (action != 3) {
                        return false;
                    }
                    return onTouchUp(e);
                }
                return onSwipe(e);
            }
            return onTouchDown(e);
        }
        return false;
    }
    
    // The 1.0 floor keeps getProgress from dividing by zero or by a negative length.
    private final void setDuration(double duration) {
        animStart = currentTime;
        animDuration = Math.max(1.0, duration);
    }
    
    // finishSwap is true for the rollback leg, where the tiles just settle and input reopens;
    // otherwise the finished forward swap is checked for matches.
    private final void animateSwap(boolean finishSwap) {
        if (selectedTile != null && targetTile != null) {
            double progress = getProgress();
            // At progress 1 both tiles sit exactly on their end slots.
            selectedTile.x = lerp(slot1StartX, slot1EndX, progress);
            selectedTile.y = lerp(slot1StartY, slot1EndY, progress);
            targetTile.x = lerp(slot2StartX, slot2EndX, progress);
            targetTile.y = lerp(slot2StartY, slot2EndY, progress);
            if (progress < 1.0) {
                return;
            }
            if (finishSwap) {
                state = State.READY;
                targetTile = null;
                selectedTile = null;
                return;
            }
            checkSwap();
        }
    }
    
    // Puts each tile back into the cell it held before swapTiles and keeps both tiles' current
    // coordinates, so the rollback starts from where the forward swap ended.
    private final void undoSwap() {
        Tile selected = this.selectedTile;
        int row = selected.row;
        int column = selected.column;
        Tile target = this.targetTile;
        int targetRow = target.row;
        int targetColumn = target.column;
        double selectedX = selected.x;
        double selectedY = selected.y;
        double targetX = target.x;
        double targetY = target.y;
        this.board.setTile(row, column, target);
        this.board.setTile(targetRow, targetColumn, this.selectedTile);
        this.selectedTile.x = selectedX;
        this.selectedTile.y = selectedY;
        this.targetTile.x = targetX;
        this.targetTile.y = targetY;
    }
    
    /**
     * 无匹配则交换回去并回滚动画，否则进入闪烁
     */
    private final void checkSwap() {
        // The board already holds the swapped layout, because swapTiles wrote it before animating,
        // so this scan tests the move itself.
        Set<Integer> matches = findMatches();
        if (matches.isEmpty()) {
            undoSwap();
            // Exchanging start and end for both slots makes ROLLBACK run the same path backwards
            // with the same swap duration.
            double startX = this.slot1StartX;
            double startY = this.slot1StartY;
            this.slot1StartX = slot1EndX;
            this.slot1StartY = slot1EndY;
            slot1EndX = startX;
            slot1EndY = startY;
            double start2X = this.slot2StartX;
            double start2Y = this.slot2StartY;
            this.slot2StartX = slot2EndX;
            this.slot2StartY = slot2EndY;
            slot2EndX = start2X;
            slot2EndY = start2Y;
            state = State.ROLLBACK;
            setDuration(getAnimDuration());
            return;
        }
        // The swap references are dropped because the tiles now stay; matchedIndices drives both
        // the flash overlay and the removal.
        targetTile = null;
        selectedTile = null;
        matchedIndices.clear();
        matchedIndices.addAll(matches);
        state = State.FLASH;
        setDuration(FLASH_DURATION);
    }
    
    private final double getProgress() {
        // Example: animStart 1000, animDuration 300 and currentTime 1150 give 0.5; times before
        // the start or after the end clamp to 0 or 1.
        double progress = (currentTime - animStart) / animDuration;
        if (progress < 0.0) {
            return 0.0;
        }
        if (progress > 1.0) {
            return 1.0;
        }
        return progress;
    }
    
    private final void removeMatches() {
        removedTiles.clear();
        // Each matched cell is emptied at once, but its tile is kept in removedTiles so it can
        // fade out; a cell that is already empty is skipped.
        for (Integer index : matchedIndices) {
            int value = index;
            int row = value / board.getColumns();
            int col = value % board.getColumns();
            Tile tile = board.getTile(row, col);
            if (tile != null) {
                removedTiles.add(tile);
                board.setTile(row, col, null);
            }
        }
        state = State.DISAPPEAR;
        setDuration(DISAPPEAR_ANIM_DURATION);
    }
    
    private final void animateDisappear() {
        double progress = getProgress();
        for (int i = 0; i < removedTiles.size(); i++) {
            // Fades linearly, so progress 0.4 gives alpha 0.6.
            removedTiles.get(i).alpha = 1.0 - progress;
        }
        if (progress < 1.0) {
            return;
        }
        // Once faded, the tiles are hidden and taken out of the element's tile list before the
        // columns are compacted.
        for (int i = 0; i < removedTiles.size(); i++) {
            Tile tile = removedTiles.get(i);
            tile.visible = false;
            tiles.remove(tile);
        }
        dropTiles();
    }
    
    private final Set<Integer> findMatches() {
        Set<Integer> matches = new HashSet<>();
        int rows = board.getRows();
        int columns = board.getColumns();
        GameContext.LevelConfig level = currentLevel.get();
        int minMatch;
        // A missing level or a minMatch of zero or less falls back to runs of 3.
        if (level == null || (minMatch = level.minMatch) <= 0) {
            minMatch = 3;
        }
        //横向连续同类
        for (int row = 0; row < rows; row++) {
            String runType = getTileType(row, 0);
            int runStart = 0;
            // col runs one past the last column, where type is null; that sentinel differs from
            // any non-null run and flushes a run touching the edge. With minMatch 3 and types A A
            // A B, at col 3 B differs from A and 3 - 0 >= 3, so columns 0 to 2 are added.
            for (int col = 1; col <= columns; col++) {
                String type;
                if (col < columns) {
                    type = getTileType(row, col);
                } else {
                    type = null;
                }
                if (!sameType(type, runType)) {
                    // Runs of empty cells are never matched: sameType treats two nulls as equal,
                    // but a null runType is skipped.
                    if (runType != null && col - runStart >= minMatch) {
                        for (; runStart < col; runStart++) {
                            matches.add(row * columns + runStart);
                        }
                    }
                    runStart = col;
                    runType = type;
                }
            }
        }
        //纵向连续同类
        for (int col = 0; col < columns; col++) {
            // The same scan runs down each column; a cell in both a row run and a column run is
            // stored once because matches is a set.
            String runType = getTileType(0, col);
            int runStart = 0;
            for (int row = 1; row <= rows; row++) {
                String type;
                if (row < rows) {
                    type = getTileType(row, col);
                } else {
                    type = null;
                }
                if (!sameType(type, runType)) {
                    if (runType != null && row - runStart >= minMatch) {
                        for (; runStart < row; runStart++) {
                            matches.add(runStart * columns + col);
                        }
                    }
                    runStart = row;
                    runType = type;
                }
            }
        }
        return matches;
    }
    
    private final void dropTiles() {
        fallingTiles.clear();
        fallStart.clear();
        fallEnd.clear();
        // Each column is compacted: cells are read bottom to top and every cell is cleared, then
        // the survivors are written back from the bottom row upward in the same order, so gaps
        // close without reordering.
        for (int col = 0; col < board.getColumns(); col++) {
            List<Tile> remaining = new ArrayList<>();
            for (int row = board.getRows() - 1; row >= 0; row--) {
                Tile tile = board.getTile(row, col);
                if (tile != null) {
                    remaining.add(tile);
                }
                board.setTile(row, col, null);
            }
            int row = board.getRows() - 1;
            for (Tile tile : remaining) {
                // The position before setTile becomes the fall start; the end is whatever position
                // the tile has after setTile, which addFalling captures.
                double fromX = tile.x;
                double fromY = tile.y;
                board.setTile(row, col, tile);
                addFalling(tile, fromX, fromY);
                row--;
            }
            //此时 row 为该列顶部空位数量，需补新块
            if (++row > 0) {
                for (int i = 0; i < row; i++) {
                    Tile tile = view.createTile(col, i);
                    if (tile != null) {
                        double x = board.getColumnX(col);
                        // New tiles start stacked above the top edge: with 3 to fill, i = 0 begins
                        // at -3 cell heights and i = 2 at -1, so they keep their spacing as they
                        // fall.
                        double y = (row - i) * -board.getCellHeight();
                        tile.x = x;
                        tile.y = y;
                        board.setTile(i, col, tile);
                        tiles.add(tile);
                        Element.SpriteLoader loader = this.spriteLoader;
                        // Without a sprite loader the new tile keeps whatever sprite it was
                        // created with.
                        if (loader != null) {
                            tile.sprite = loader.load(tile.type);
                        }
                        addFalling(tile, x, y);
                    }
                }
            }
        }
        // Every surviving and new tile is listed, moved or not, so the list is empty only when no
        // column holds or receives a tile; the phase then finishes at once.
        if (fallingTiles.isEmpty()) {
            endTurn();
            return;
        }
        state = State.DROPPING;
        setDuration(DROP_ANIM_DURATION);
    }
    
    private final void animateDrop() {
        double progress = getProgress();
        for (int i = 0; i < fallingTiles.size(); i++) {
            Tile tile = fallingTiles.get(i);
            double[] start = fallStart.get(i);
            double[] end = fallEnd.get(i);
            tile.x = lerp(start[0], end[0], progress);
            tile.y = lerp(start[1], end[1], progress);
        }
        if (progress < 1.0) {
            return;
        }
        // After the drop the turn ends; the next match scan happens only after another swap.
        endTurn();
    }
    
    private final void endTurn() {
        // The count is read before clearing, so the score listener hears how many tiles this turn
        // removed; no call is made when nothing was removed.
        int size = removedTiles.size();
        removedTiles.clear();
        matchedIndices.clear();
        fallingTiles.clear();
        fallStart.clear();
        fallEnd.clear();
        if (size > 0) {
            scoreListener.onTilesCleared(size);
        }
        state = State.READY;
    }
    
    // Stores the tile's current position as the end and moves the tile to the given start, so
    // animateDrop interpolates back to where it was placed.
    private final void addFalling(Tile tile, double fromX, double fromY) {
        fallingTiles.add(tile);
        fallStart.add(new double[]{fromX, fromY});
        fallEnd.add(new double[]{tile.x, tile.y});
        tile.x = fromX;
        tile.y = fromY;
    }
    
    // A positive swapDuration from the level wins; otherwise 300 is used.
    private final double getAnimDuration() {
        GameContext.LevelConfig level = currentLevel.get();
        if (level != null) {
            int duration = level.swapDuration;
            if (duration > 0) {
                return duration;
            }
        }
        return 300.0;
    }
    
    /**
     * 线性插值
     */
    private static final double lerp(double start, double end, double t) {
        return start + (end - start) * t;
    }
    
    private final String getTileType(int row, int col) {
        // Empty cells give null, which findMatches never counts as part of a match.
        Tile tile = board.getTile(row, col);
        if (tile != null) {
            return tile.type;
        }
        return null;
    }
    
    // Equality that handles nulls: two nulls are equal, and null against a type is not.
    private static final boolean sameType(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }
    
    private final boolean onTouchDown(TouchEvent e) {
        // onUserInput runs even when the touch is then ignored because an animation is in
        // progress.
        onUserInput();
        if (state != State.READY) {
            return false;
        }
        double x = touchX = e.x;
        double y = touchY = e.y;
        // A negative index is reported as not handled and keeps onSwipe from acting.
        int index = selectedIndex = board.indexAt(x, y);
        // Clearing locked allows one swap for this new gesture.
        locked = false;
        return index >= 0;
    }
    
    private final boolean onSwipe(TouchEvent e) {
        if (state == State.READY && selectedIndex >= 0 && !locked) {
            double dx = e.x - touchX;
            double dy = e.y - touchY;
            // Movement below 30% of the smaller cell side counts as jitter; 100x80 cells give a
            // threshold of 24.
            double threshold = Math.min(board.getCellWidth(), board.getCellHeight()) * 0.3;
            if (Math.abs(dx) < threshold && Math.abs(dy) < threshold) {
                return true;
            }
            int row = selectedIndex / board.getColumns();
            int col = selectedIndex % board.getColumns();
            double absX = Math.abs(dx);
            double absY = Math.abs(dy);
            int targetCol;
            int targetRow;
            // The dominant axis picks the neighbour, and a tie goes horizontal: dx 30 and dy 10
            // swap with the cell to the right.
            if (absX >= absY) {
                targetCol = (dx > 0.0 ? 1 : -1) + col;
                targetRow = row;
            } else {
                targetRow = (dy > 0.0 ? 1 : -1) + row;
                targetCol = col;
            }
            // locked is set only when a swap is attempted, so a swipe off the board edge can still
            // be redirected within the same gesture.
            if (targetRow >= 0 && targetRow < board.getRows() && targetCol >= 0 && targetCol < board.getColumns()) {
                locked = true;
                swapTiles(row, col, targetRow, targetCol);
            }
            return true;
        }
        return false;
    }
    
    private final boolean onTouchUp(TouchEvent e) {
        // locked is left as it is; only the next touch down clears it.
        selectedIndex = -1;
        return false;
    }
    
    private final void swapTiles(int fromRow, int fromCol, int toRow, int toCol) {
        Tile from = board.getTile(fromRow, fromCol);
        Tile to = board.getTile(toRow, toCol);
        if (from != null && to != null) {
            // The move is counted here, before it is known whether it will be rolled back.
            moveCount++;
            selectedTile = from;
            targetTile = to;
            slot1StartX = from.x;
            slot1StartY = from.y;
            slot2StartX = to.x;
            slot2StartY = to.y;
            slot1EndX = board.getColumnX(toCol);
            slot1EndY = board.getRowY(toRow);
            slot2EndX = board.getColumnX(fromCol);
            slot2EndY = board.getRowY(fromRow);
            // The board changes before the animation so that checkSwap can scan the new layout
            // when it finishes.
            board.setTile(toRow, toCol, from);
            board.setTile(fromRow, fromCol, to);
            state = State.SWAPPING;
            setDuration(getAnimDuration());
        }
    }
    
    // Phases of a turn: READY accepts swipes; SWAPPING leads through FLASH, DISAPPEAR and DROPPING
    // back to READY when a match is found, or through ROLLBACK to READY when none is.
    enum State {
        READY,
        SWAPPING,
        FLASH,
        DISAPPEAR,
        DROPPING,
        ROLLBACK
    }
}
