package net.drarimex.comedec.comedeclink.pincode.frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.drarimex.comedec.comedeclink.pincode.action.FermerAction;

/**
 * Fenetre simple qui affiche un message d'erreur centré
 */
public class ErrorMessageFrame extends JDialog {

	private static final long serialVersionUID = -4032085973617934830L;

	public ErrorMessageFrame(String message) {
		super();
		initialisationFenetre();
		JPanel panel = new JPanel();
		setContentPane(panel);
		// Null layout: every child is placed with setBounds, in pixels inside the 520x150 window.
		panel.setLayout(null);
		
		// Instancie le label du message
		JLabel label = new JLabel(message, SwingConstants.CENTER);
		// The label spans 500 of the 520 pixels, so CENTER alignment centres the message in the
		// window.
		label.setBounds(0, 10, 500, 30);
		panel.add(label);
		
		// Instancie les boutons
		JPanel buttonPanel = new JPanel();
		
		JButton closeButton = new JButton("Fermer");
		closeButton.addActionListener(new FermerAction(this));
		buttonPanel.add(closeButton);
		
		buttonPanel.setBounds(160, 50, 200, 40);
		panel.add(buttonPanel);

	}

	/**
	 * Initialisation des paramètres de l'interface
	 */
	private void initialisationFenetre() {
		setTitle("ComedecLink"); // Défini le titre de la fenêtre
		setSize(520, 150); // Défini la taille de la fenêtre
		// Runs after setSize, so the 520x150 size is used when centring.
		setLocationRelativeTo(null); // Ouvre la fenêtre au centre de l'écran
		setResizable(false); // Interdit le redimentionnement de la frame
		
		// Modal: afficherFrame blocks the caller until the Fermer button disposes the window.
		setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
	}

	/**
	 * Affiche la fenetre
	 */
	public void afficherFrame() {
		this.setVisible(true);
	}
	
	

}
