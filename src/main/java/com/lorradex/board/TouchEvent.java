package com.lorradex.board;

// A touch in board units; action is 1 for down, 2 for move and 3 for up.
public class TouchEvent {
    public final int action;
    public final double x;
    public final double y;

    public TouchEvent(int action, double x, double y) {
        this.action = action;
        this.x = x;
        this.y = y;
    }
}
