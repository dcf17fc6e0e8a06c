/*
 * Builds a Socket.IO client socket with reconnection on, and makes hexadecimal IDs by hashing the
 * locale, the current second and a random roll.
 */
package com.calsatro.d20.common.transport.socketio;

import com.calsatro.d20.common.dice.Dice;
import com.calsatro.transport.server.ConnectionToClient;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.bind.DatatypeConverter;

import org.json.JSONObject;

public class SocketIO {
  private io.socket.client.Socket _socket;
  private JSONObject _serverProperties;
  private HashMap<String, ConnectionToClient.ClientKey> _clientKeys;

  public SocketIO(JSONObject conf) {
  }

  public SocketIO() {

	  Socket socket = null;

		IO.Options options = new IO.Options();
		options.reconnection = true;
		options.path = "/socket.io/";

		try {
			socket = IO.socket("http://relay.example:52301/", options);
		}
		catch(URISyntaxException e) {
			// On a bad URI the local socket stays null, so the assignment below also leaves
			// _socket null.
			_socket = null;
		}

		_socket = socket;

  }

  public static String generateUniqueID() {
        String key = "ID";
        
        try {
            	/* Generate Random Number */
              Dice dice = new Dice("1d1000000000");
              // One die with 1,000,000,000 sides, so a value from 1 to 1,000,000,000.
              int result = dice.roll().total();
              String stamp = String.valueOf(System.currentTimeMillis() / 1000L);

              // Locale text, seconds since the epoch and the roll are joined with no separator
              // before hashing.
              String uniqueID = Locale.getDefault() + Integer.valueOf(stamp).toString() + result; 
            	
            	/* Generate MD5 Hash */
            	
            	MessageDigest md = MessageDigest.getInstance("MD5");
            	md.update(uniqueID.getBytes());
            	
            	byte[] digest = md.digest();
              // An MD5 digest is 16 bytes, so the result is 32 uppercase hex characters.
              uniqueID = DatatypeConverter.printHexBinary(digest).toUpperCase();
              uniqueID = uniqueID.replace("-", "");
                
            	return uniqueID;
        }
        
        catch(Exception e) {
        	e.printStackTrace();
            // Any failure falls back to ID followed by the seconds count, which repeats for calls
            // within the same second.
            return key + String.valueOf(System.currentTimeMillis() / 1000L);
        }
        
    }

  public io.socket.client.Socket getSocket() {
    return _socket;
  }

  public JSONObject getServerProperties() {
    return _serverProperties;
  }
}
