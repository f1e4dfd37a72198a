package com.lorradex.board;

import android.graphics.Bitmap;

// One piece on the board: its cell, its position in board units and how it is drawn.
public class Tile {
    public double x;
    public double y;
    public int row;
    public int column;
    public String type;
    public double alpha = 1.0;
    public boolean visible = true;
    public Bitmap sprite;

    public Tile(String type) {
        this.type = type;
    }
}
