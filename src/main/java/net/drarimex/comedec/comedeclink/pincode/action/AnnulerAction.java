/*
 * Cancel button handler for the PIN dialog: clears the stored PIN, then closes the dialog.
 */
package net.drarimex.comedec.comedeclink.pincode.action;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import net.drarimex.comedec.comedeclink.pincode.frame.PinFrame;

public class AnnulerAction implements ActionListener{

	PinFrame frame;
	
	public AnnulerAction(PinFrame frame) {
		super();
		this.frame = frame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
		SwingUtilities.invokeLater(() -> {
			// A null PIN makes PKCS11Callback throw a cancelled-login failure.
			frame.setPincode(null);
			frame.dispose();
		});
	}

	
}
