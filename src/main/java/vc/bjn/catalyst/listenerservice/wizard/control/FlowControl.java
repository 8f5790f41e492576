package vc.bjn.catalyst.listenerservice.wizard.control;

import vc.bjn.catalyst.listenerservice.wizard.AbstractStep;

/**
 * What the wizard does after a step: go on to the next step, go back, or quit.
 */
public class FlowControl {
    public enum Action {
        GO,
        BACK,
        QUIT,
    }

    private final Action action;
    private final Class<? extends AbstractStep> nextStep;

    public FlowControl(Action action, Class<? extends AbstractStep> nextStep) {
        this.action = action;
        this.nextStep = nextStep;
    }

    public Action getAction() {
        return action;
    }

    public Class<? extends AbstractStep> getNextStep() {
        return nextStep;
    }
}
