import java.io.IOException;

import de.taldenex.EasyuseServerConnector.MainServerConnector;

// Checks a title for updates, asks for its latest version number and, given a text, reports a bug.
public class UpdateCheck {

    public static void main(String[] args) {
	String title = args[0];
	System.out.println(MainServerConnector.checkForUpdates(title));
	try {
	    System.out.println(MainServerConnector.getLatestVersionNo(
		    MainServerConnector.getProgramName(title),
		    MainServerConnector.getVersionNumber(title)));
	} catch (IOException ex) {
	    System.out.println(ex.getMessage());
	}
	if (args.length > 1) {
	    System.out.println(MainServerConnector.reportBug(args[1]));
	}
    }
}
