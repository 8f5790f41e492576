/*
 * Provides a base for modal form dialogs: callers add content components and buttons, then show()
 * lays out the button row, opens a centred window and blocks until it closes. Subclasses supply
 * the hooks. populateModelObject reads the form into a model, onValidate reports errors, and
 * onSubmit, onCancel and onBack react to the buttons. Submitting runs on a separate thread that
 * validates, stores the model and then closes the window on the GUI thread. The normalClose flag
 * marks closes made through these paths, and any other close is treated as a cancel.
 */
package vc.bjn.catalyst.listenerservice.wizard.components;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.BasicWindow;
import com.googlecode.lanterna.gui2.Button;
import com.googlecode.lanterna.gui2.Component;
import com.googlecode.lanterna.gui2.EmptySpace;
import com.googlecode.lanterna.gui2.GridLayout;
import com.googlecode.lanterna.gui2.Interactable;
import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.gui2.Panel;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.gui2.dialogs.MessageDialog;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogBuilder;
import com.googlecode.lanterna.gui2.dialogs.MessageDialogButton;
import com.googlecode.lanterna.input.KeyStroke;
import com.googlecode.lanterna.input.KeyType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.lang.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class InputDialog<T> {

	protected String title;
	
	protected MultiWindowTextGUI textGUI;
	
	protected InputDialogWindow window;
	
	protected ResourceBundle strings;
	
	protected Panel submitButtonPanel;
	
	protected Panel content;
	
	/**
	 * Cancel buttons are kept here too, so they share the row and appear in the order they were
	 * added.
	 */
	protected List<Button> submitButtons = new ArrayList<>();
	
	protected Button backButton;
	
	/**
	 * Set before each intended close so show() can tell it apart from any other close.
	 */
	protected boolean normalClose = false;
	
	protected T modelObject;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(InputDialog.class);
	
	public InputDialog(MultiWindowTextGUI textGUI, String titleResource) {

		this.textGUI = textGUI;
		// getString throws MissingResourceException when the title key is absent from the bundle.
		this.strings = ResourceBundle.getBundle("messages", Locale.getDefault());
		this.title = strings.getString(titleResource);
		this.window = new InputDialogWindow(title);
		
		submitButtonPanel = new Panel() {
			@Override
			public Interactable nextFocus(Interactable fromThis) {

				// When focus first enters the panel, skip the back button so
				// that the first submit button gets the focus.
				if (fromThis == null) {
					Interactable firstFocus = super.nextFocus(fromThis);
					if (firstFocus instanceof Button) {
						// Compared by identity; when no back button was added the field is null
						// and nothing is skipped.
						if (firstFocus == backButton) {
							return super.nextFocus(firstFocus);
						}
					}
					return firstFocus;
				}
				return super.nextFocus(fromThis);
			}
		};
		
		content = new Panel();

		// A single column, so each added component takes its own row.
		content.setLayoutManager(
				new GridLayout(1)
					.setLeftMarginSize(2)
					.setRightMarginSize(2)
					.setTopMarginSize(1)
				);
						
	}
	
	public InputDialog<T> addContent(Component component) {
		content.addComponent(component);
		return this;
	}
	
	public InputDialog<T> addSubmitButton(String buttonTextResource) {
		submitButtons.add(new Button(strings.getString(buttonTextResource), new Runnable() {

			@Override
			public void run() {
				submit();
			}
			
		}));
		return this;
	}
	
	public InputDialog<T> addCancelButton(String buttonTextResource) {
		submitButtons.add(new Button(strings.getString(buttonTextResource), new Runnable() {

			@Override
			public void run() {
				cancel();
			}
			
		}));
		return this;
	}

	/**
	 * Not chainable, and a second call replaces the earlier back button.
	 */
	public void addBackButton(String buttonTextResource) {
		
		backButton = new Button(strings.getString(buttonTextResource), new Runnable() {

			@Override
			public void run() {
				back();
			}
			
		});
		
	}

	public void show() {
		// When no submit or cancel button was added, the button row is left out, including any
		// back button.
		if (!submitButtons.isEmpty()) {
			
			// One grid column per button keeps the row on a single line: two submit buttons plus a
			// back button give three columns.
			int size = submitButtons.size();
			
			if (backButton != null) {
				size++;
			}
			
			submitButtonPanel.setLayoutManager(
					new GridLayout(size)
					.setHorizontalSpacing(2)
					);
			
			if (backButton != null) {
				// The back button is added first so it sits at the left of the row.
				submitButtonPanel.addComponent(backButton);
			}
						
			for (Button button : submitButtons) {
				submitButtonPanel.addComponent(button);
			}
			
			// Spacer row between the content and the buttons.
			content.addComponent(new EmptySpace(TerminalSize.ONE));
			// END aligns the button row to the right of the single content column.
			submitButtonPanel.setLayoutData(
	        		GridLayout.createLayoutData(
	                        GridLayout.Alignment.END,
	                        GridLayout.Alignment.CENTER,
	                        false,
	                        false));
			content.addComponent(submitButtonPanel);
		}
		
		window.setComponent(content);
		
		
		textGUI.addWindow(window);
				
		// Blocks the caller until the window closes by any route.
		textGUI.waitForWindowToClose(window);
		
		// If the window is closed abnormally then we'll treat that as a cancellation.
		if (!normalClose) {
			LOGGER.debug("Window was abnormally closed, running onCancel");
			// The result of onCancel is ignored here because the window is already closed.
			onCancel();
		}
		
	}
		
	public Window getWindow() {
		return window;
	}
		
	protected void submit() {
		
		// Runs off the GUI thread, so the error dialog that validate waits on and the work in
		// onSubmit happen there. The window close is handed back to the GUI thread.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				LOGGER.debug("submit()");
				// This local shadows the field. The field is set only once validation passes, and
				// on failure the window stays open with its data.
				T modelObject = populateModelObject();
				if (validate(modelObject)) {
					InputDialog.this.modelObject = modelObject; 
					onSubmit();
					
					// Set before closing so show() sees it once waitForWindowToClose returns.
					normalClose = true;
					try {
						textGUI.getGUIThread().invokeAndWait(new Runnable() {

							@Override
							public void run() {
								window.close();
							}
							
						});
					} catch (IllegalStateException | InterruptedException e) {
						LOGGER.error("Well that was unexpected",e);
					}
				}	
			}
			
		};
		
		Thread thread = new Thread(runnable);
		thread.start();

	}
	
	protected void cancel() {
		// When onCancel returns false the window stays open.
		if (onCancel()) {
			normalClose = true;
			window.close();
		}
	}

	protected void back() {
		onBack();
		normalClose = true;
		window.close();
	}

	/**
	 * Closes without calling any hook.
	 */
	public void dismiss() {
		normalClose = true;
		window.close();
	}

	public boolean validate(T modelObject) {
		LOGGER.debug("validate");
		String[] validationErrors = onValidate(modelObject);
		// Null means valid. A non-null array, even an empty one, shows the dialog and fails
		// validation.
		if (validationErrors != null) {
			StringBuilder builder = new StringBuilder();
			for (String error : validationErrors) {
				builder.append("* ");
				builder.append(
						WordUtils.wrap(error, (int)(textGUI.getActiveWindow().getSize().getColumns()*0.67)));
				builder.append("\n");
			}
		    MessageDialog dialog = new MessageDialogBuilder()
		        .setTitle(strings.getString("title.error"))
		        .setText(builder.toString())
		        .addButton(MessageDialogButton.OK)
		        .build();
			textGUI.addWindowAndWait(dialog);
			return false;
		}
		return true;
	}

	protected T getModelObject() {
		return modelObject;
	}

	protected abstract T populateModelObject();
			
	public abstract void populateFromModelObject();

	protected abstract String[] onValidate(T modelObject);
	
	protected abstract void onSubmit();
	
	protected abstract boolean onCancel();
	
	protected abstract void onBack();
	
	public static class InputDialogWindow extends BasicWindow {

		public InputDialogWindow(String title) {
			super(title);
		}

		/**
		 * Consumes the Escape key so it is not handled any further.
		 */
		@Override
		public boolean handleInput(KeyStroke key) {
			
			if (key.getKeyType() == KeyType.Escape) {
				return true;
			}
			return super.handleInput(key);
		}

		@Override
		public Set<Hint> getHints() {
			// Builds a fresh set on each call, asking for the window to be centred.
			return new HashSet<>(Arrays.asList(Window.Hint.CENTERED));
		}
				
	}
	
}
