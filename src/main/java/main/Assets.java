package main;

import javax.microedition.lcdui.Image;

public final class Assets {
    /**
     * Loads the image /name.png, or gives null when it is missing.
     */
    public static Image load(String name) {
        try {
            return Image.createImage(new StringBuffer("/").append(name).append(".png").toString());
        } catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Moves v toward target by (target - v) / div, at most maxStep a call, and lands on target
     * once the step would be 0.
     */
    public static int ease(int v, int target, int div, int maxStep) {
        int step = (target - v) / div;
        if (step > maxStep) {
            step = maxStep;
        } else if (step < -maxStep) {
            step = -maxStep;
        }
        if (step == 0) {
            return target;
        }
        return v + step;
    }
}
