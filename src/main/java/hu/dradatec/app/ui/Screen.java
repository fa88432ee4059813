package hu.dradatec.app.ui;

import android.content.Context;
import android.widget.LinearLayout;

import hu.dradatec.app.MainActivity;

import java.time.LocalDateTime;

/** A self-rendering tab. Renders into the host-provided content box. */
public abstract class Screen {
    protected final MainActivity act;
    protected Screen(MainActivity a) { this.act = a; }
    /**
     * The host activity doubles as the Context for building views.
     */
    protected Context c() { return act; }
    public abstract String title();
    public abstract void render(LinearLayout box);
    /** Lifecycle hook for entering the screen. */
    public void entered() {}
    /** Clock pulse. */
    public void tick(LocalDateTime now) {}
    /** Clock change notification; returns whether the screen reacted. */
    public boolean clockChanged(LocalDateTime now) { return false; }
    /** Back press: return true if the screen handled it itself. */
    public boolean onBack() { return false; }
}
