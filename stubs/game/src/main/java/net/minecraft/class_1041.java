package net.minecraft;

/** Stand-in for the game window: a framebuffer size in pixels and a GUI scale. */
public class class_1041 {
    private final int width;
    private final int height;
    private final double scale;

    public class_1041(int width, int height, double scale) {
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    public double method_4495() {
        return scale;
    }

    public int method_4486() {
        return (int) Math.ceil(width / scale);
    }

    public int method_4502() {
        return (int) Math.ceil(height / scale);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
