package vc.bjn.catalyst.listenerservice.wizard.components;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.Label;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Labels for form fields, from messages.properties, all of one width so the fields line up.
 */
public final class FormLabelFactory {
    private static final int WIDTH = 22;
    private static final ResourceBundle STRINGS = ResourceBundle.getBundle("messages", Locale.getDefault());

    private FormLabelFactory() {
    }

    public static Label forResource(String key) {
        return new Label(STRINGS.getString(key)).setPreferredSize(new TerminalSize(WIDTH, 1));
    }
}
