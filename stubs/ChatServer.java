/*
 * Stand-in for the line-based chat server that MClientStandard logs on to. Not the real server:
 * a small working replacement written from what the client sends and reads. Start it with
 * "java stubs/ChatServer.java 7000" (the port as its argument).
 *
 * Clients write fixed 2048-byte records, zero-padded after the text; CR, LF and NUL end a line and
 * empty lines are skipped. Every line sent ends with CRLF. There is one channel, "Lobby".
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ChatServer implements Runnable {

   static final String CHANNEL = "Lobby";
   static final List<ChatServer> users = new ArrayList<ChatServer>();
   static int guests = 0;

   Socket socket;
   OutputStream out;
   String name;

   ChatServer(Socket socket) throws IOException {
      this.socket = socket;
      this.out = socket.getOutputStream();
      synchronized (users) {
         name = "Guest" + (++guests);
         users.add(this);
      }
   }

   public static void main(String[] args) throws IOException {
      ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
      System.out.println("Chat server stand-in listening on port " + server.getLocalPort());
      while (true) {
         new Thread(new ChatServer(server.accept())).start();
      }
   }

   public void run() {
      try {
         InputStream in = socket.getInputStream();
         StringBuilder line = new StringBuilder();
         int b;
         while ((b = in.read()) != -1) {
            if (b == 13 || b == 10 || b == 0) {
               if (line.length() > 0 && !command(line.toString())) { break; }
               line.setLength(0);
            }
            else { line.append((char) b); }
         }
      } catch (IOException e) { }
      leave();
   }

   /** Handles one line; returns false when the user quits. */
   boolean command(String text) {
      if (text.startsWith(".n ") || text.regionMatches(true, 0, "/nick ", 0, 6)) {
         String old = name;
         name = text.substring(text.indexOf(' ') + 1).trim();
         send("*** You are now known as " + name);
         others("*** " + old + " is now known as " + name);
      }
      else if (text.equals(".w")) { send("*** In channel " + CHANNEL + ": " + names()); }
      else if (text.equals(".f")) { send("*** Logged in: " + names()); }
      else if (text.equals(".a")) {
         synchronized (users) { send("*** Available channels: " + CHANNEL + " (" + users.size() + " users)"); }
      }
      else if (text.equals(".he")) {
         send("*** Commands: .n NAME or /nick NAME (set your name), .w (who is with me),");
         send("*** .f (who is logged in), .a (available channels), .he (help), .qu (log off)");
      }
      else if (text.equals(".qu")) {
         send("+++Q Goodbye, " + name + "!");
         return false;
      }
      else {
         synchronized (users) {
            for (ChatServer user : users) { user.send(name + ": " + text); }
         }
      }
      return true;
   }

   String names() {
      StringBuilder list = new StringBuilder();
      synchronized (users) {
         for (ChatServer user : users) { list.append(list.length() > 0 ? ", " : "").append(user.name); }
      }
      return list.toString();
   }

   void others(String text) {
      synchronized (users) {
         for (ChatServer user : users) { if (user != this) { user.send(text); } }
      }
   }

   void leave() {
      synchronized (users) {
         if (!users.remove(this)) { return; }
      }
      others("*** " + name + " has left");
      try { socket.close(); } catch (IOException e) { }
   }

   synchronized void send(String text) {
      try {
         out.write((text + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
         out.flush();
      } catch (IOException e) { }
   }
}
