/*
 * Final setup-wizard step: it runs every action registered in configurationInfo in list order. It
 * then shows a dialog listing each action's description together with the path of the active
 * configuration file, and ends the wizard.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.gui2.dialogs.MessageDialogBuilder;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;

import org.apache.commons.lang.WordUtils;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.config.ApplicationConfig;
import vc.bjn.catalyst.listenerservice.wizard.action.AbstractConfigurationAction;
import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;

/**
 * Runs the registered actions in order, shows what was done and ends the wizard
 */
@Component
@Profile("setup")
public class PerformActions extends AbstractStep {

    /**
     * There is nothing to build; all the work happens in getNextStep.
     */
    @Override
    public void onCreate() {
    }

    @Override
    public void onPostCreate() {
    }

    @Override
    public FlowControl getNextStep() {
        StringBuilder done = new StringBuilder();
        for (AbstractConfigurationAction action : configurationInfo.getActions()) {
            try {
                action.performAction();
            } catch (RuntimeException e) {
                // The first failing action stops the run, and actions before it have already taken
                // effect. The failing action's description is put in front of the message.
                throw new UnexpectedWizardException(action.getDescription() + " failed: " + e.getMessage(), e);
            }
            done.append("* ").append(action.getDescription()).append("\n");
        }
        // The text is wrapped to dialogWidth so the long file path fits in the message dialog.
        done.append("\n").append(WordUtils.wrap(getString("text.done") + " " + ApplicationConfig.getActiveConfigFile().getAbsolutePath(), dialogWidth));

        new MessageDialogBuilder()
                .setTitle(getString("title.done"))
                .setText(done.toString())
                .addButton(MessageDialogButton.OK)
                .build()
                .showDialog(textGUI);
        return new FlowControl(FlowControl.Action.QUIT, null);
    }
}
