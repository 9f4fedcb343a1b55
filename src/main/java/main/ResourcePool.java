package main;

import java.util.Vector;

/**
 * The frame's draw list: background layers, then sprites, each in depth order.
 */
public final class ResourcePool {
    private static Vector parts = new Vector();
    private static Vector states = new Vector();

    public static void clear() {
        parts.removeAllElements();
        states.removeAllElements();
    }

    public static void addFramePart(FramePart part) {
        int i = parts.size();
        while (i > 0 && ((FramePart) parts.elementAt(i - 1)).depth > part.depth) {
            i--;
        }
        parts.insertElementAt(part, i);
    }

    public static void addActorState(ActorState state) {
        state.step();
        int i = states.size();
        while (i > 0 && ((ActorState) states.elementAt(i - 1)).depth > state.depth) {
            i--;
        }
        states.insertElementAt(state, i);
    }

    /**
     * Paints the queued list through Renderer; the list stays until the next clear.
     */
    public static void paint() {
        for (int i = 0; i < parts.size(); i++) {
            ((FramePart) parts.elementAt(i)).paint();
        }
        for (int i = 0; i < states.size(); i++) {
            ((ActorState) states.elementAt(i)).paint();
        }
    }
}
