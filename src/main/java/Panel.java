import javax.microedition.lcdui.Graphics;

/**
 * The battle screen, run by GameScreen in its state 5. The battle itself (enemies, turns,
 * damage, experience, defeat) is not written yet: onTap opens a battle that shows a black
 * screen and never ends, since runFrame reports neither a win (1) nor a defeat (2).
 */
public final class Panel extends GameBase {
    /** Set by GameScreen before onTap: 21 for the final battle, 15 otherwise. */
    public static int boardType;

    /** Idle until onTap opens a battle. */
    public final void initState() {
        curState = -1;
        pendingState = 0;
    }

    /** Opens a battle on terrain against enemy group formation (both unused until the battle is written). */
    public final void onTap(int terrain, int formation) {
        initState();
        pendingState = 1;
    }

    /** The battle is set up (onTap does it at once). */
    public final boolean isFinished() {
        return pendingState == 1;
    }

    /** Idle and waiting for a command, which lets GameScreen take the * and # keys: never yet. */
    public final boolean isDone() {
        return false;
    }

    /** 0 while the battle runs; 1 (won or escaped) and 2 (defeat) wait for the battle. */
    public final int runFrame() {
        GameBase.updateInput(false);
        GameBase.flushPending();
        return 0;
    }

    public final void onStateChange() {
        super.onStateChange();
    }

    public final void paintScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    public final void onHide() {
        super.onHide();
    }

    public final void releaseMenus() {
    }

    /** Back to idle after a won battle. */
    public final void reset() {
        initState();
    }
}
