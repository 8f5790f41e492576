/*
 * Runs the setup wizard as a loop over step beans fetched from the Spring context. It starts at
 * FirstStep and follows the FlowControl each step returns until one says QUIT. A deque records the
 * visited step classes so that a BACK result can return to the previous step. Any failure inside a
 * step ends the wizard after an error dialog, and the screen is stopped whatever happens.
 */
package vc.bjn.catalyst.listenerservice.wizard;

import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogBuilder;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;
import com.googlecode.lanterna.screen.Screen;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.wizard.control.FlowControl;

@Component
@Profile("setup")
public class SetupWizard {

	private static final Logger LOGGER = LoggerFactory.getLogger(SetupWizard.class);

	@Autowired
	private ApplicationContext applicationContext;
	
    @Autowired
    private Screen screen;
    
    @Autowired
    private MultiWindowTextGUI textGUI;

    protected ResourceBundle strings = ResourceBundle.getBundle("messages", Locale.getDefault());
	
	public void start() {
		// The top holds the step being run, and earlier steps lie beneath it in visit order.
		Deque<Class<? extends AbstractStep>> backStack = new ArrayDeque<>();

		Class<? extends AbstractStep> nextStepClass = FirstStep.class;
		try {
			while (nextStepClass != null) {
				try {
					// Pushed before the step runs, so BACK can pop it and find the previous class
					// under it.
					backStack.push(nextStepClass);

					LOGGER.debug("nextStepClass: " + nextStepClass.getSimpleName());
					LOGGER.debug("backStack: " + StringUtils.join(backStack, ", "));

					AbstractStep nextStep = applicationContext.getBean(nextStepClass);
					// A non-null result skips this step without showing it.
					FlowControl preFlow = nextStep.onPreCreate();
					if (preFlow != null) {
						switch (preFlow.getAction()) {
						case QUIT:
							nextStepClass = null;
							break;
						default:
							// The skipped step is removed so that BACK from a later step never
							// lands on it.
							backStack.pop();
							nextStepClass = preFlow.getNextStep();
							break;
						}
						continue;
					}

					nextStep.onCreate();
					nextStep.onPostCreate();

					FlowControl control = nextStep.getNextStep();
					switch (control.getAction()) {
					case QUIT:
						nextStepClass = null;
						break;
					case BACK:
						backStack.pop();
						// Pops the current step, then the one before it, which is pushed again at
						// the loop's start. For a stack of [B, A] with B on top, BACK empties it
						// and runs A, after which it holds [A].
						nextStepClass = backStack.pop();
						break;
					default:
						nextStepClass = control.getNextStep();
						break;
					}

				} catch (UnexpectedWizardException e) {
					LOGGER.error("Unexpected error; please contact support.", e);
					// Shows the exception's own message, while any other throwable gets the
					// generic text from the bundle.
					unexpectedError(e.getMessage());
					nextStepClass = null;
				} catch (Throwable e) {
					LOGGER.error("Unexpected error; please contact support.", e);
					unexpectedError(strings.getString("exception.unexpected"));
					nextStepClass = null;
				}
			}
		} catch (Throwable e) {
			// Reached only when something escapes the inner handlers, such as a failure while
			// showing the error dialog itself.
			LOGGER.error("Unable to launch the setup wizard. Please contact support and include the following text",e);
		} finally {
			try {
				// Runs on every exit path so the terminal is released.
				screen.stopScreen();
			} catch (IOException e) {
				LOGGER.error("Error stopping screen", e);
			}
		}
	}

	/**
	 * Show an exception dialog.
	 */
    private void unexpectedError(String message) {

    	Window activeWindow = textGUI.getActiveWindow();
    	
    	// Wraps at 60% of the terminal width, or at 67% of the active window width when a window
    	// is open; an 80-column window gives (int) 53.6 = 53.
    	int size = (int)(screen.getTerminalSize().getColumns()*0.6);

    	if (activeWindow != null) {
    		size = (int)(activeWindow.getSize().getColumns() * 0.67);
    	}
    	
		message = WordUtils.wrap(message, size);
	    MessageDialog dialog = new MessageDialogBuilder()
	        .setTitle(strings.getString("title.unexpected"))
	        .setText(message)
	        .addButton(MessageDialogButton.Close)
	        .build();
		// Blocks until the user closes the dialog, so the wizard ends only after it is dismissed.
		textGUI.addWindowAndWait(dialog);
	}

}
