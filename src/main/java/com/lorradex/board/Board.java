package com.lorradex.board;

import com.lorradex.core.GameContext;

import java.util.Arrays;

// A grid of cells over width by height board units; cell (row, col) has index row * columns + col.
public class Board {
    private final GameContext.Layout layout;
    private final double width;
    private final double height;
    private final Tile[] cells;

    public Board(GameContext.Layout layout, double width, double height) {
        this.layout = layout;
        this.width = width;
        this.height = height;
        this.cells = new Tile[Math.max(0, layout.rows * layout.columns)];
    }

    public int getRows() {
        return layout.rows;
    }

    public int getColumns() {
        return layout.columns;
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    public double getCornerRadius() {
        return layout.cornerRadius;
    }

    public double getCellWidth() {
        return width / layout.columns;
    }

    public double getCellHeight() {
        return height / layout.rows;
    }

    // The centre of the cells in this column.
    public double getColumnX(int col) {
        return (col + 0.5) * getCellWidth();
    }

    // The centre of the cells in this row.
    public double getRowY(int row) {
        return (row + 0.5) * getCellHeight();
    }

    // The index of the cell under (x, y), or -1 off the board.
    public int indexAt(double x, double y) {
        if (x < 0.0 || y < 0.0 || x >= width || y >= height) {
            return -1;
        }
        return (int) (y / getCellHeight()) * layout.columns + (int) (x / getCellWidth());
    }

    public Tile getTile(int row, int col) {
        return cells[row * layout.columns + col];
    }

    // Puts the tile in the cell, or empties it for null; a tile takes the cell's row and column
    // and moves to its centre.
    public void setTile(int row, int col, Tile tile) {
        cells[row * layout.columns + col] = tile;
        if (tile != null) {
            tile.row = row;
            tile.column = col;
            tile.x = getColumnX(col);
            tile.y = getRowY(row);
        }
    }

    public void reset() {
        Arrays.fill(cells, null);
    }
}
