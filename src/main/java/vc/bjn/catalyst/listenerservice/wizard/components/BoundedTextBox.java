/*
 * Lanterna text box that caps its length through its validation pattern.
 */
package vc.bjn.catalyst.listenerservice.wizard.components;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.TextBox;

import java.util.regex.Pattern;

/**
 * A text box that takes at most maxLength characters.
 */
public class BoundedTextBox extends TextBox {

    public BoundedTextBox(TerminalSize preferredSize, String initialContent, int maxLength) {
        super(preferredSize, initialContent);
        // For maxLength 100 the pattern is .{0,100}, and the text box rejects any edit whose
        // result doesn't match it.
        setValidationPattern(Pattern.compile(".{0," + maxLength + "}"));
    }
}
