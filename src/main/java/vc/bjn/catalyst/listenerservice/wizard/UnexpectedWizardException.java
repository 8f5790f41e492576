package vc.bjn.catalyst.listenerservice.wizard;

/**
 * A failure the wizard shows to the user with its own message before it ends.
 */
public class UnexpectedWizardException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public UnexpectedWizardException(String message, Throwable cause) {
        super(message, cause);
    }
}
