package hr.fer.tel.nims.dsa.client.sipAgent;

import javax.swing.JOptionPane;

/**
 * Class used for giving user a space to input his username and password.
 *
 */
public class ClientInputDialog {

    /**
     * Constructs the class.
     */
    public ClientInputDialog() {
    };

    /**
     * Gets the user name.
     * 
     * @return the user name
     */
    public static String getUserName() {
        String userName;
        // showInputDialog returns null when the user cancels or closes the dialog, so callers must
        // handle a null user name.
        userName = JOptionPane.showInputDialog("Enter user name:");
        return userName;
    }

    /**
     * Gets the password.
     * 
     * @return the password
     */
    protected static String getPassword() {
        String password;
        // Cancelling returns null here as well. The password is shown as plain text while it is
        // typed.
        password = JOptionPane.showInputDialog("Enter password:");
        return password;
    }
}
