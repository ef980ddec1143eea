package com.renmeno.location;

/**
 * A width and height pair. getDiagnostic formats it as "width,height".
 */
public final class ScreenSize {
    public int width;
    public int height;

    public ScreenSize() {
    }

    public ScreenSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Equal when both width and height match. Null or another type is never equal.
     */
    @Override
    public final boolean equals(Object o) {
        boolean res = false;
        if (o instanceof ScreenSize) {
            ScreenSize other = (ScreenSize) o;
            res = width == other.width && height == other.height;
        }
        return res;
    }

    @Override
    public final String toString() {
        return "ScreenSize " + width + " " + height;
    }
}
