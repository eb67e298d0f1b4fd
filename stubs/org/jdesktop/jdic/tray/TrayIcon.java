// Stand-in for the JDIC tray, which no registry serves: the tray is the desktop's.
// A left click fires an ActionEvent to the listeners, a right click shows the popup menu.
package org.jdesktop.jdic.tray;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class TrayIcon {

	final JLabel label;
	private final Vector<ActionListener> listeners = new Vector<ActionListener>();
	private boolean iconAutoSize = false; // only kept

	public TrayIcon(Icon icon, String caption, final JPopupMenu popup) {
		label = new JLabel(icon);
		label.setToolTipText(caption);
		label.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					// the icon stands at the right edge of the screen: the menu opens to its left
					popup.show(label, e.getX() - popup.getPreferredSize().width, e.getY());
				} else if (SwingUtilities.isLeftMouseButton(e)) {
					ActionEvent event = new ActionEvent(TrayIcon.this, ActionEvent.ACTION_PERFORMED, "");
					for (ActionListener listener : listeners) {
						listener.actionPerformed(event);
					}
				}
			}
		});
	}

	public void setIconAutoSize(boolean autoSize) {
		iconAutoSize = autoSize;
	}

	public void addActionListener(ActionListener listener) {
		listeners.add(listener);
	}

	public void setIcon(Icon icon) {
		label.setIcon(icon);
	}
}
