/*
 * Holds a paper size in millimetres and returns it in whole PostScript points using the factor
 * 2.83465 (72 points per 25.4 mm). For A4, 210 × 2.83465 = 595.27, which is truncated to 595.
 */
package com.soldarix.bluelogg.extended;

public class Paper {
    private final double width;
    private final double height;
    private final double pointPostScript = 2.83465;

    public static final Paper A4 = new Paper(210.0, 297.0);
    public static final Paper Letter = new Paper(215.9, 279.4);

    public Paper(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public static Paper getA4() {
        return new Paper(210.0, 297.0);
    }

    public int getWidth() {
        return (int) (width * pointPostScript);
    }

    public int getHeight() {
        return (int) (height * pointPostScript);
    }
}
