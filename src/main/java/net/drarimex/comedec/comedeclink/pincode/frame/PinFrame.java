package net.drarimex.comedec.comedeclink.pincode.frame;

import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;

import net.drarimex.comedec.comedeclink.pincode.action.AnnulerAction;
import net.drarimex.comedec.comedeclink.pincode.action.ValiderAction;

import org.apache.commons.lang3.StringUtils;

/**
 * Fenêtre modale de saisie du code pin d'un jeton
 * 
 */

public class PinFrame extends JDialog {

	private static final long serialVersionUID = -4032085973617934830L;
	
	private String pincode;
	
	/**
	 * Shows itself at the end of the constructor; being modal, the constructor returns only after
	 * Valider, Enter or Annuler disposes it, and getPincode then holds the result.
	 */
	public PinFrame(String tokenLabel) {
		super();
				
		initialisationFenetre();
		JPanel panel = new JPanel();
		setContentPane(panel);
		panel.setLayout(null);

		// Instancie le label
		JLabel label = new JLabel("Veuillez saisir le mot de passe du jeton " + tokenLabel, SwingConstants.CENTER);
		label.setBounds(10, 10, 430, 30);
		panel.add(label);

		// Instancie la zone de saisie

		JPasswordField passwordField = new JPasswordField();
		passwordField.setBounds(125, 50, 200, 30);
		// Pressing Enter in the field validates exactly like the Valider button.
		passwordField.addActionListener(new ValiderAction(this, passwordField));
		passwordField.setPreferredSize(new Dimension(0, 4));

		panel.add(passwordField);

		// Instancie les boutons

		JPanel buttonPanel = new JPanel();

		JButton valideButton = new JButton("Valider");
		valideButton.addActionListener(new ValiderAction(this, passwordField));

		JButton cancelButton = new JButton("Annuler");
		cancelButton.addActionListener(new AnnulerAction(this ));

		buttonPanel.add(valideButton);
		buttonPanel.add(cancelButton);
		buttonPanel.setBounds(125, 100, 200, 40);

		panel.add(buttonPanel);
		// Must stay last: for a modal dialog this call blocks until disposal, so every component
		// has to be added before it.
		this.setVisible(true);
	}

	/**
	 * Initialisation des paramètres de l'interface
	 */
	private void initialisationFenetre() {
		setTitle("ComedecLink"); // Défini le titre de la fenêtre
		// The window close button does nothing, so the dialog only ends through Valider, Enter or
		// Annuler.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setSize(450, 200); // Défini la taille de la fenêtre
		// Runs after setSize, so the 450x200 size is used when centring.
		setLocationRelativeTo(null); // Ouvre la fenêtre au centre de l'écran
		setResizable(false); // Interdit le redimentionnement de la frame
		
		
		setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
	}

	/**
	 * Null and empty both come back as null, which PKCS11Callback treats as a cancelled login.
	 */
	public String getPincode() {
		
		if (StringUtils.isEmpty(pincode)) {
			return null;
		} else {
			return pincode;
		}
	}

	public void setPincode(String pincode) {
		this.pincode = pincode;
	}
}
