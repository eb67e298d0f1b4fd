/*
 * Keeps the proxy's log as a scrolling list in its own window. The constructor builds the list,
 * wraps this panel in a frame titled and iconed from QuarivanMain's static fields, and sizes it;
 * showLog then raises or reveals that frame. The three writers each queue their change with
 * SwingUtilities.invokeLater, so updates from any thread run on the event thread in the order they
 * were posted.
 */
package Quarivan;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public class LogFrame extends JPanel{
	private DefaultListModel listModel = new DefaultListModel();
	private JFrame frame;
	
	LogFrame(){
		
		super(new BorderLayout());
				
		JList list = new JList(listModel);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setSelectedIndex(0);
		JScrollPane listScollPane = new JScrollPane(list);
		listScollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		listScollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		listScollPane.setPreferredSize(new Dimension(600, 300)); 
		add(listScollPane);
		
		//Make sure we have nice window decorations.
	    JFrame.setDefaultLookAndFeelDecorated(true);
	    
		//Create and set up the window.
        frame = new JFrame(QuarivanMain.proxyName);
        // Closing only hides the frame, so showLog can bring back the same window with its
        // entries.
        frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        //Add content to the window.
        frame.setIconImage(QuarivanMain.normalIcon.getImage());
        JComponent newContentPane = this;
        newContentPane.setOpaque(true); //content panes must be opaque
        frame.setContentPane(newContentPane);
        
        // Sizes the frame from the scroll pane's 600 by 300 preferred size.
        frame.pack();
        
	}
	
	// Show frame
	public void showLog(){
		if(frame.isVisible()){
			frame.toFront();
		}
		else{
			frame.setVisible(true);
		}
	}
	
	// Add list
	public void addElement(final String element){
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				listModel.addElement(element);
			}
		});
					
	}
	
	// Add list (fraction)
	public void addElementFraction(final String element){
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				// Needs at least one entry, since it overwrites the last one; QuarivanMain adds
				// "Restarting..." first and then replaces it with "Restarting... Done.".
				listModel.removeElementAt(listModel.size()-1);
				listModel.addElement(element);
			}
		});
					
	}
	
	// Clear log
	public void clear(){
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				listModel.clear();
			}
		});
					
	}
}
