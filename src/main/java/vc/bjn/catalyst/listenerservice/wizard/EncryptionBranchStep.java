/*
 * Setup-wizard dialog step that asks for the path of a private key file. The text box is turned
 * into a File, or null when left blank. validate accepts null or an existing regular file.
 * onSubmit stores the result in the shared configurationInfo and always moves on to ExchangeStep.
 * getFormComponentPanel has to run before the populate methods, since it creates the text box they
 * read and fill.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.Panels;
import com.googlecode.lanterna.gui2.TextBox;

import java.io.File;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.wizard.components.BoundedTextBox;
import vc.bjn.catalyst.listenerservice.wizard.components.FormLabelFactory;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;

/**
 * The private key that decrypts endpoint passwords, or none when the field is left empty
 */
@Component
@Profile("setup")
public class EncryptionBranchStep extends AbstractDialogStep<File> {
    private TextBox path;

    @Override
    protected Panel getFormComponentPanel() {
        Panel textBoxPanel = new Panel();
        textBoxPanel.addComponent(Panels.horizontal(
                FormLabelFactory.forResource("label.private_key_file"),
                path = new BoundedTextBox(new TerminalSize(30, 1), "", 255)
        ));
        return textBoxPanel;
    }

    @Override
    protected String getDescriptionResource() {
        return "description.private_key";
    }

    @Override
    protected FlowControl onSubmit(File modelObject) {
        configurationInfo.setPrivateKeyFile(modelObject);
        return new FlowControl(FlowControl.Action.GO, ExchangeStep.class);
    }

    @Override
    protected File populateModelFromForm() {
        String text = path.getText().trim();
        // A blank or whitespace-only entry gives null, which means no key file.
        return text.isEmpty() ? null : new File(text);
    }

    @Override
    protected void populateFormFromModel(File modelObject) {
        // With no model given, the form shows what an earlier visit already stored.
        if (modelObject == null) {
            modelObject = configurationInfo.getPrivateKeyFile();
        }
        setTextOrNull(path, modelObject == null ? null : modelObject.getPath());
    }

    @Override
    protected String[] validate(File modelObject) {
        // isFile is false both for a missing path and for a directory.
        if (modelObject != null && !modelObject.isFile()) {
            return new String[] {getString("error.private_key_missing")};
        }
        return null;
    }

    @Override
    protected String getTitleResource() {
        return "title.private_key";
    }
}
