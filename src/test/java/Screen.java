/*
 * Records each string and image the game canvas draws in one frame, and passes every drawing,
 * clip, colour and font call on to the Graphics of an off-screen image the size of the canvas.
 * paint() builds a Screen, queues canvas.paint(screen) on the display through callSerially, and
 * then calls Emulator.sync before returning it. Tests then query the recorded list through shows
 * and find. Positions are stored with the current translation added, so they are screen
 * coordinates and not the coordinates the canvas passed.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame of the game canvas, painted on the display's event thread into an off-screen image,
 * with the strings and images that paint drew and where it drew them.
 */
final class Screen extends Graphics {

    /** One drawString or drawImage call, at its untranslated position. */
    record Drawn(String text, Image image, int x, int y) {
    }

    /**
     * Kept in call order, with repeats kept; find returns the earliest match.
     */
    final List<Drawn> drawn = new ArrayList<>();
    /**
     * Real drawing state lives only here, so when the canvas reads back the clip, colour or font
     * it sees what it set.
     */
    private final Graphics target;

    private Screen(Graphics target) {
        this.target = target;
    }

    /** Paints the canvas once, in turn with the emulator's own paints. */
    static Screen paint() {
        GameScreen canvas = Emulator.midlet.gameCanvas;
        // Each call gets a fresh image and an empty list, so nothing carries over from an earlier
        // frame.
        Screen screen = new Screen(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
        // The paint is queued on the display's event thread, so it runs in turn with the
        // emulator's own paints and not alongside them.
        Emulator.midlet.display.callSerially(() -> canvas.paint(screen));
        Emulator.sync();
        return screen;
    }

    boolean shows(String text) {
        // Calling equals on the argument lets image entries, whose text is null, be skipped; the
        // argument itself must not be null.
        return drawn.stream().anyMatch(d -> text.equals(d.text));
    }

    boolean shows(Image image) {
        return drawn.stream().anyMatch(d -> d.image == image);
    }

    /**
     * The AssertionError lists everything drawn, so a failing test shows what the frame held
     * instead.
     */
    Drawn find(String text) {
        return drawn.stream().filter(d -> text.equals(d.text)).findFirst()
                .orElseThrow(() -> new AssertionError(text + " not drawn in " + drawn));
    }

    @Override
    public void drawString(String str, int x, int y, int anchor) {
        // After translate(10, 20), drawString at (5, 5) is recorded as (15, 25); the anchor is not
        // applied, so the recorded point is the anchor point, not always the top-left corner.
        drawn.add(new Drawn(str, null, x + getTranslateX(), y + getTranslateY()));
        target.drawString(str, x, y, anchor);
    }

    @Override
    public void drawImage(Image img, int x, int y, int anchor) {
        drawn.add(new Drawn(null, img, x + getTranslateX(), y + getTranslateY()));
        target.drawImage(img, x, y, anchor);
    }

    @Override
    public void drawRegion(Image src, int xSrc, int ySrc, int width, int height, int transform, int x, int y, int anchor) {
        // Only the source image and the target point are recorded; the region and the transform
        // are dropped.
        drawn.add(new Drawn(null, src, x + getTranslateX(), y + getTranslateY()));
        target.drawRegion(src, xSrc, ySrc, width, height, transform, x, y, anchor);
    }

    @Override
    public void translate(int x, int y) {
        // super keeps this object's getTranslateX and getTranslateY current for recording, and the
        // target is moved as well so it draws at the same place.
        super.translate(x, y);
        target.translate(x, y);
    }

    @Override
    public void setClip(int x, int y, int width, int height) {
        // No clip is kept on this object, so calls outside the clip are still recorded even though
        // the target drops them.
        target.setClip(x, y, width, height);
    }

    @Override
    public void clipRect(int x, int y, int width, int height) {
        target.clipRect(x, y, width, height);
    }

    @Override
    public int getClipX() {
        return target.getClipX();
    }

    @Override
    public int getClipY() {
        return target.getClipY();
    }

    @Override
    public int getClipWidth() {
        return target.getClipWidth();
    }

    @Override
    public int getClipHeight() {
        return target.getClipHeight();
    }

    @Override
    public void setColor(int rgb) {
        target.setColor(rgb);
    }

    @Override
    public void setColor(int red, int green, int blue) {
        target.setColor(red, green, blue);
    }

    @Override
    public int getColor() {
        return target.getColor();
    }

    @Override
    public void setFont(Font font) {
        target.setFont(font);
    }

    @Override
    public Font getFont() {
        return target.getFont();
    }

    @Override
    public void fillRect(int x, int y, int width, int height) {
        target.fillRect(x, y, width, height);
    }

    @Override
    public void drawRect(int x, int y, int width, int height) {
        target.drawRect(x, y, width, height);
    }

    @Override
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        target.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    @Override
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        target.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    @Override
    public void drawLine(int x1, int y1, int x2, int y2) {
        target.drawLine(x1, y1, x2, y2);
    }
}
