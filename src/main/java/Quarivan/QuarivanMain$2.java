package Quarivan;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

final class QuarivanMain$2
    implements ActionListener
{

    QuarivanMain$2(QuarivanMain main, JButton cancel, JButton ok)
    {
        quarivanMain = main;
        cancelButton = cancel;
        okButton = ok;
    }

    /**
     * Both buttons only hide the frame; neither applies any setting.
     */
    public void actionPerformed(ActionEvent e)
    {
        if(e.getSource() == cancelButton)
        {
            quarivanMain.frame.setVisible(false);
            return;
        }
        if(e.getSource() == okButton)
            quarivanMain.frame.setVisible(false);
    }

    final JButton cancelButton;
    final JButton okButton;
    final QuarivanMain quarivanMain;
}
