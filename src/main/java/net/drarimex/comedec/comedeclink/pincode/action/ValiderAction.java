/*
 * Validate handler for the PIN dialog, fired by the button and by Enter in the field: saves the
 * typed text, then closes the dialog.
 */
package net.drarimex.comedec.comedeclink.pincode.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.drarimex.comedec.comedeclink.pincode.frame.PinFrame;

public class ValiderAction implements ActionListener {
	
	JTextField text;
	PinFrame frame;
	
	public ValiderAction(PinFrame frame, JTextField text) {
		super();
		this.frame = frame;
		this.text = text;
	}
	

	@Override
	public void actionPerformed(ActionEvent e) {
		
		SwingUtilities.invokeLater(() -> {
			// Empty text reads back as null, like a cancel.
			frame.setPincode(text.getText());
			frame.dispose();
		});
	}

	
}
