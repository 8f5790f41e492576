package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.Borders;
import com.googlecode.lanterna.gui2.EmptySpace;
import com.googlecode.lanterna.gui2.Label;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.TextBox;
import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogBuilder;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;

import org.apache.commons.lang.WordUtils;

import vc.bjn.catalyst.listenerservice.wizard.components.InputDialog;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;

/**
 * Base class for wizard steps shown as an input dialog
 */
public abstract class AbstractDialogStep<T> extends AbstractStep {
    protected InputDialog<T> input;
    protected FlowControl next;

    @Override
    public void onCreate() {

        // The anonymous dialog forwards its callbacks to this step's abstract methods. Submit,
        // confirmed cancel and back each store a FlowControl in next, which getNextStep returns.
        input = new InputDialog<T>(textGUI, getTitleResource()) {
            @Override
            protected T populateModelObject() {
                return AbstractDialogStep.this.populateModelFromForm();
            }

            @Override
            public void populateFromModelObject() {
                AbstractDialogStep.this.populateFormFromModel(getModelObject());
            }

            @Override
            protected String[] onValidate(T modelObject) {
                return AbstractDialogStep.this.validate(modelObject);
            }

            @Override
            protected void onSubmit() {
                // next keeps whatever the most recent handler stored.
                AbstractDialogStep.this.next = AbstractDialogStep.this.onSubmit(modelObject);
            }

            @Override
            protected boolean onCancel() {
                MessageDialog dialog = new MessageDialogBuilder()
                        .setTitle(AbstractDialogStep.this.getString("title.confirm"))
                        .setText(AbstractDialogStep.this.getString("text.confirm"))
                        .addButton(MessageDialogButton.Yes)
                        .addButton(MessageDialogButton.No)
                        .build();

                MessageDialogButton clicked = dialog.showDialog(textGUI);

                // Only a confirmed Yes sets QUIT. Returning false reports the cancel as declined
                // and leaves next unchanged.
                if (clicked == MessageDialogButton.Yes) {
                    AbstractDialogStep.this.next = new FlowControl(FlowControl.Action.QUIT, null);
                } else {
                    return false;
                }

                return true;
            }

            @Override
            protected void onBack() {
                AbstractDialogStep.this.next = new FlowControl(FlowControl.Action.BACK, null);
            }
        };

        // Adds custom content from the inheriting class
        Panel formContent = new Panel();
        // The description is wrapped to dialogWidth, which is 60% of the terminal columns,
        // computed once in init.
        formContent.addComponent(new Label(WordUtils.wrap(getString(getDescriptionResource()), dialogWidth)));
        formContent.addComponent(new EmptySpace(TerminalSize.ONE));

        Panel componentPanel = getFormComponentPanel();
        formContent.addComponent(componentPanel.withBorder(Borders.singleLine()));

        input.addContent(formContent);

        // Adds the default buttons to the dialog box
        if (canSubmit()) {
            input.addSubmitButton("button.ok");
        }
        input.addCancelButton("button.cancel");
        if (canGoBack()) {
            input.addBackButton("button.back");
        }
    }

    /**
     * Returns true if the step shows a submit button.
     */
    protected boolean canSubmit() {
        return true;
    }

    @Override
    public FlowControl getNextStep() {
        input.show();
        // This is read after show() returns. It is null if no handler set it, and a null next step
        // means the wizard exits.
        return this.next;
    }

    /**
     * Populates the form with the correct values from the model object before it is shown on-screen.
     * This needs to happen on the post create phase so that all dialogs are initialized, but before
     * they are shown.
     */
    @Override
    public void onPostCreate() {
        // This runs after onCreate, so input and the subclass's form components already exist.
        input.populateFromModelObject();
    }

    /**
     * Returns true if the step supports a "back" button and navigating back to the previous step.
     */
    protected boolean canGoBack() {
        return true;
    }

    /**
     * Sets the given text of the text box, or clears it if the text is null.
     * @param textBox   The text box to update.
     * @param text      The text to set in the box
     */
    protected void setTextOrNull(TextBox textBox, String text) {
        if (text == null) {
            textBox.setText("");
        } else {
            textBox.setText(text);
        }
    }

    protected abstract Panel getFormComponentPanel();

    protected abstract String getDescriptionResource();

    protected abstract FlowControl onSubmit(T modelObject);

    protected abstract T populateModelFromForm();

    protected abstract void populateFormFromModel(T modelObject);

    protected abstract String[] validate(T modelObject);

    protected abstract String getTitleResource();
}
