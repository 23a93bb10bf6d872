// Stand-in for the update server, which cannot be had here: answers the requests that
// MainServerConnector sends, on 127.0.0.1:36963 only.
// Start: java stubs/UpdateServer.java myapp=124 otherapp=7 (latest version of each program).

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
	Map<String, String> latest = new HashMap<>();
	for (String arg : args) {
	    String[] pair = arg.split("=", 2);
	    latest.put(pair[0], pair[1]);
	}
	try (ServerSocket server = new ServerSocket(36963, 50,
		InetAddress.getLoopbackAddress())) {
	    while (true) {
		try (Socket s = server.accept()) {
		    String request = new DataInputStream(s.getInputStream()).readUTF();
		    String reply = answer(request, latest);
		    new DataOutputStream(s.getOutputStream()).writeUTF(reply);
		    System.out.println(request + " -> " + reply);
		} catch (IOException ex) {
		    System.out.println("request failed: " + ex);
		}
	    }
	}
    }

    private static String answer(String request, Map<String, String> latest) {
	String[] words = request.split(" ", 2);
	if (words[0].equals("bugreport") && words.length == 2) {
	    try (FileWriter out = new FileWriter("bugreports.txt", true)) {
		out.write(words[1] + System.lineSeparator());
		return "ok";
	    } catch (IOException ex) {
		return "err";
	    }
	}
	String[] parts = request.split(" ");
	if (parts.length == 3 && parts[0].equals("getprogramversion")
		&& latest.containsKey(parts[1])) {
	    return latest.get(parts[1]);
	}
	return "err";
    }
}
