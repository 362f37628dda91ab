package fidel.client.applet;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

/**
 * Class represents JLabel control which allows to display any text value. It
 * should be used in control panels to display different kind of variables.
 */
public class JFidelVarLabel extends JLabel {

	private static final long serialVersionUID = -6930500724525310213L;

	/**
	 * Default class constructor.
	 */
	public JFidelVarLabel() {
		// Same blue as JFidelLabel, but in a smaller Arial 11pt. The label has no text until
		// setText is called.
		super.setForeground(new Color(1, 18, 255));
		super.setFont(new Font("Arial", Font.PLAIN, 11));
	}

}
