/*
 * A button that shows a classpath icon, swaps to a "_mouseover" icon on rollover, and underlines
 * its label while the pointer is over it, but only while the button is enabled. The plain label is
 * kept separately so the hover markup can be added and removed, and reInit replaces the icons and
 * label together.
 */
package fidel.client.applet;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

public class JFidelButton extends JButton {

	private static final long serialVersionUID = -8169358327896487701L;
	/**
	 * Plain label text. The hover listener wraps it in HTML and restores it on exit, so it must
	 * always match the current label.
	 */
	private String myText;

	public JFidelButton(String text, String iconName) {
		this(text, iconName, SwingConstants.LEFT, 11, new Color(1, 18, 255));
	}

	public JFidelButton(String text, String iconName, int textAlign, int fontSize,
			Color textColor) {
		super(text);

		this.myText = text;
		// Icons come from the classpath root: for example, iconName "save" loads "/save.png" here
		// and "/save_mouseover.png" for rollover.
		setIcon(new ImageIcon(getClass().getResource("/" + iconName + ".png")));

		Font plainFont = new Font("Verdana", Font.PLAIN, fontSize);
		setFont(plainFont);
		setBackground(Color.WHITE);
		setForeground(textColor);
		setHorizontalTextPosition(textAlign);
		setRolloverEnabled(true);
		setRolloverIcon(new ImageIcon(getClass().getResource("/" + iconName
				+ "_mouseover.png")));

		setBorder(null);
		addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				// Empty
			}

			public void mouseEntered(MouseEvent e) {
				if (isEnabled()) {
					// A label starting with "<html>" is rendered by Swing as HTML, which makes the
					// underline work.
					setText("<html><u>" + myText + "</u></html>");
				}
			}

			public void mouseExited(MouseEvent e) {
				if (isEnabled()) {
					setText(myText);
				}
			}

			public void mousePressed(MouseEvent e) {
				// Empty
			}

			public void mouseReleased(MouseEvent e) {
				// Empty
			}
		});
	}

	public void reInit(String text, String iconName) {
		setIcon(new ImageIcon(getClass().getResource("/" + iconName + ".png")));
		setRolloverIcon(new ImageIcon(getClass().getResource("/"
				+ iconName + "_mouseover.png")));
		// myText is updated before setText, so the next mouse exit restores the new label rather
		// than the old one.
		this.myText = text;
		setText(text);
	}
}
