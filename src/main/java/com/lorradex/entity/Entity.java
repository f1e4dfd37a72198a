package com.lorradex.entity;

import android.content.Context;
import android.view.View;

// The base of the game's views: an Android View that keeps what kind of entity it is.
public class Entity extends View {
    public final Entity.Kind kind;

    public Entity(Context context, Entity.Kind kind) {
        super(context);
        this.kind = kind;
    }

    public enum Kind {
        BOARD
    }
}
