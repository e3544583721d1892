/*
 * Holds one font and colour and sets both on the given Graphics before each string is drawn.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Draws the game's text in one font and one colour.
final class TextRenderer
{
    private final Font font;
    private final int color;

    TextRenderer(final Font font, final int color) {
        this.font = font;
        this.color = color;
    }

    public final void drawText(final Graphics g, final String text, final int x, final int y, final int anchor) {
        // Both are set on every call, and the Graphics keeps them after this returns.
        g.setFont(this.font);
        g.setColor(this.color);
        g.drawString(text, x, y, anchor);
    }
}
