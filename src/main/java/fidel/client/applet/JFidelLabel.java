/*
 * A label with a fixed blue foreground and plain 14-point Georgia font, used for consistent text
 * styling.
 */
package fidel.client.applet;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

public class JFidelLabel extends JLabel {

	private static final long serialVersionUID = -6279485285823882341L;

	public JFidelLabel( String text ) {
		super( text );
		
		super.setForeground( new Color( 1, 18, 255 ) );
		super.setFont( new Font( "Georgia", Font.PLAIN, 14 ) );
	}
}
