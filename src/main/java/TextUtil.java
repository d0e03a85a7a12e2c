/*
 * Wraps text for the default font. A line ends at each '\n', or before the character that would
 * make it wider than width.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextUtil {
    /** Splits text into lines no wider than width pixels in the default font, at '\n' and between characters. */
    public static String[] wrap(String text, int width) {
        Font font = Font.getDefaultFont();
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            // The newline ends the line and is not kept.
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            // A line that is still empty always takes the next character, so a character wider
            // than width still gets a line of its own.
            if (line.length() > 0 && font.stringWidth(line.toString() + c) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            line.append(c);
        }
        // The last line is always added: an empty text gives one empty line, and a trailing '\n'
        // gives an empty last line.
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
