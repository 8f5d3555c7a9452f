/*
 * Close button handler for the error message dialog; it only disposes the dialog.
 */
package net.drarimex.comedec.comedeclink.pincode.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import net.drarimex.comedec.comedeclink.pincode.frame.ErrorMessageFrame;

public class FermerAction implements ActionListener{

	ErrorMessageFrame frame;
	
	public FermerAction(ErrorMessageFrame frame) {
		super();
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
		// Disposal runs later on the Swing event thread, after the click handler returns.
		SwingUtilities.invokeLater(() -> frame.dispose());
	}

	
}
