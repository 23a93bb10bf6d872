/*
 * Asks an update server over TCP for a program's latest version number and sends bug reports,
 * turning each reply into a localized message from the "messages" bundle. Every request opens a
 * new connection through bindSocket and stores it, with its streams, in static fields that all
 * methods share. It then writes one UTF command, reads one UTF reply and closes the connection. A
 * reply of "err" means the server is busy.
 */
package de.taldenex.EasyuseServerConnector;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainServerConnector {

    private static final int SERVER_PORT = 36963;
    private static final String SERVER_IP = "updates.example";
    /**
     * The system property easyuse.server.local can override this default.
     */
    private static final String SERVER_IP_LOCAL = System.getProperty(
	    "easyuse.server.local", "192.168.2.200");
    private static Socket socket;
    private static DataOutputStream dataOut;
    private static DataInputStream dataIn;
    private static final ResourceBundle STRING_BUNDLE = ResourceBundle
	    .getBundle("messages");

    public static String checkForUpdates(String title) {
	// The title must contain at least two space-separated words, or indexing [1] throws
	// ArrayIndexOutOfBoundsException.
	String name = title.split(" ")[0];
	String version = title.split(" ")[1];
	Pattern p = Pattern.compile("-?\\d+");
	Matcher m = p.matcher(version);

	String versionNumber = "";
	// The digit runs are joined without separators, so "v1.2.3" becomes "123" and "1.10" becomes
	// "110".
	while (m.find()) {
	    versionNumber += m.group();
	}
	return checkForUpdates(name, versionNumber);
    }

    public static String getProgramName(String title) {
	return title.split(" ")[0];
    }

    public static int getVersionNumber(String title) {
	String version = title.split(" ")[1];
	Pattern p = Pattern.compile("-?\\d+");
	Matcher m = p.matcher(version);

	String versionNumber = "";
	while (m.find()) {
	    versionNumber += m.group();
	}
	// A version word without digits leaves an empty string, and parsing it throws
	// NumberFormatException.
	return new Integer(versionNumber);
    }

    /**
     * Unlike checkForUpdates, this lets failures reach the caller, and a busy reply becomes an
     * IOException carrying the localized message.
     */
    public static int getLatestVersionNo(String programName, int versionNumber)
	throws IOException {
	socket = bindSocket();
	dataOut = new DataOutputStream(socket.getOutputStream());
	dataIn = new DataInputStream(socket.getInputStream());
	dataOut.writeUTF("getprogramversion " + programName.toLowerCase() + " "
		+ versionNumber);
	String serverResponse = dataIn.readUTF();
	socket.close();
	if (serverResponse.equalsIgnoreCase("err")) {
	    throw new IOException(STRING_BUNDLE.getString("server_busy"));
	} else {
	    return new Integer(serverResponse);
	}
    }

    /**
     * The versionNumber string is sent as given and is parsed only after the reply arrives.
     */
    public static String checkForUpdates(String programName, String versionNumber) {
	String reply;
	try {
	    socket = bindSocket();
	    dataOut = new DataOutputStream(socket.getOutputStream());
	    dataIn = new DataInputStream(socket.getInputStream());
	    dataOut.writeUTF("getprogramversion " + programName.toLowerCase()
		    + " " + versionNumber);
	    String serverResponse = dataIn.readUTF();
	    socket.close();
	    if (serverResponse.equalsIgnoreCase("err")) {
		return STRING_BUNDLE.getString("server_busy");
	    } else {
		// A reply or version that is not an integer gives the out-of-service message below.
		int latestVersion = new Integer(serverResponse);
		int currentVersion = new Integer(versionNumber);
		// For the ahead and up-to-date cases the message shows the current version, and for the
		// outdated case it shows the latest one.
		if (currentVersion > latestVersion) {
		    reply = STRING_BUNDLE.getString("version_forward") + " ("
			    + currentVersion + ")";
		} else if (currentVersion == latestVersion) {
		    reply = STRING_BUNDLE.getString("version_up_to_date") + " ("
			    + currentVersion + ")";
		} else {
		    reply = STRING_BUNDLE.getString("version_outdated") + " ("
			    + latestVersion + ")";
		}
	    }
	} catch (IOException | NumberFormatException ex) {
	    reply = STRING_BUNDLE.getString("out_of_service");
	    System.out.println(STRING_BUNDLE.getString("server_error")
		    + ex.toString());
	}
	return reply;
    }

    public static String reportBug(String msg) {
	String response;
	try {
	    socket = bindSocket();
	    dataOut = new DataOutputStream(socket.getOutputStream());
	    dataIn = new DataInputStream(socket.getInputStream());
	    dataOut.writeUTF("bugreport " + msg);
	    String serverResponse = dataIn.readUTF();
	    socket.close();
	    // Only an exact, case-sensitive "ok" counts as saved.
	    if (serverResponse.equals("ok")) {
		response = STRING_BUNDLE.getString("bugreport_saved");
	    } else {
		response = STRING_BUNDLE.getString("bugreport_error");
	    }
	} catch (IOException ex) {
	    response = STRING_BUNDLE.getString("server_not_available");
	    System.out.println(STRING_BUNDLE.getString("server_error")
		    + ex.toString());
	}
	return response;
    }

    // Tries the public address first, falls back to the local one.
    private static Socket bindSocket() throws IOException {
	Socket temp;
	try {
	    temp = new Socket(SERVER_IP, SERVER_PORT);
	} catch (IOException ex) {
	    System.out.println(STRING_BUNDLE.getString("public_address_fail"));
	    // If this fallback connection also fails, its IOException reaches the caller.
	    temp = new Socket(SERVER_IP_LOCAL, SERVER_PORT);
	}
	return temp;
    }

}
