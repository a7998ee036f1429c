package org.dorrator.powerscriptjunkie.views;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

/**
 * Workbench view that currently only shows a static label.
 */

public class PowerShellView extends ViewPart {


	private Label label;

	/**
	 * The constructor.
	 */
	public PowerShellView() {
	}

	/**
	 * This is a callback that will allow us to create the label shown in the
	 * view.
	 */
	@Override
	public void createPartControl(Composite parent) {
		label = new Label(parent, SWT.NONE);
		label.setText("Hello World");		
	}

	/**
	 * Passing the focus request to the label.
	 */
	@Override
	public void setFocus() {
		// label is null until createPartControl has run.
		label.setFocus();
	}
}
