package net.drarimex.comedec.comedeclink.pincode;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import net.drarimex.comedec.comedeclink.pincode.frame.ErrorMessageFrame;
import net.drarimex.comedec.comedeclink.pincode.frame.PinFrame;

/**
 * Répond, depuis un autre thread, aux PinFrame et ErrorMessageFrame affichées, par leurs propres
 * composants : le PIN rendu pour le texte du PinFrame est saisi puis validé (par Entrée si demandé,
 * sinon par Valider), null appuie sur Annuler ; l'ErrorMessageFrame est fermée par Fermer. Les
 * textes des fenêtres vues sont gardés dans l'ordre.
 */
public class RepondeurDialogues implements AutoCloseable {

	public final List<String> vus = Collections.synchronizedList(new ArrayList<>());
	private final Set<Window> traitees = Collections.newSetFromMap(new IdentityHashMap<>());
	private final Thread thread;

	public RepondeurDialogues(Function<String, String> pinParTexte, boolean parEntree) {
		thread = new Thread(() -> {
			try {
				while (true) {
					for (Window fenetre : Window.getWindows()) {
						if ((fenetre instanceof PinFrame || fenetre instanceof ErrorMessageFrame)
								&& fenetre.isShowing() && traitees.add(fenetre)) {
							// Comme un utilisateur, laisse à la fenêtre modale le temps d'entrer dans sa
							// boucle : fermée avant, elle bloquerait son appelant pour toujours
							Thread.sleep(200);
							SwingUtilities.invokeAndWait(() -> repondre(fenetre, pinParTexte, parEntree));
						}
					}
					Thread.sleep(50);
				}
			} catch (InterruptedException e) {
				// arrêté par close
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private void repondre(Window fenetre, Function<String, String> pinParTexte, boolean parEntree) {
		String texte = trouver(fenetre, JLabel.class, null).getText();
		vus.add(texte);
		if (fenetre instanceof ErrorMessageFrame) {
			trouver(fenetre, AbstractButton.class, "Fermer").doClick();
		} else {
			String pin = pinParTexte.apply(texte);
			if (pin == null) {
				trouver(fenetre, AbstractButton.class, "Annuler").doClick();
				return;
			}
			JPasswordField champ = trouver(fenetre, JPasswordField.class, null);
			champ.setText(pin);
			if (parEntree) {
				champ.postActionEvent();
			} else {
				trouver(fenetre, AbstractButton.class, "Valider").doClick();
			}
		}
	}

	/** Premier composant du type donné, et du texte donné pour un bouton. */
	private static <T extends Component> T trouver(Container parent, Class<T> type, String texte) {
		for (Component composant : parent.getComponents()) {
			if (type.isInstance(composant)
					&& (texte == null || texte.equals(((AbstractButton) composant).getText()))) {
				return type.cast(composant);
			}
			if (composant instanceof Container) {
				T trouve = trouver((Container) composant, type, texte);
				if (trouve != null) {
					return trouve;
				}
			}
		}
		return null;
	}

	/** Nombre de fenêtres vues dont le texte contient le fragment donné. */
	public long compter(String fragment) {
		synchronized (vus) {
			return vus.stream().filter(texte -> texte.contains(fragment)).count();
		}
	}

	@Override
	public void close() {
		thread.interrupt();
	}
}
