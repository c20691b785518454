/*
 * The tests run the applet through MClientViewer.open with the port of a ServerSocket they own,
 * accept the applet's connection, and then play the server by reading its fixed 2048-byte records
 * and writing CRLF-ended lines back. logon fills the shared fields that the other helpers read,
 * and tearDown closes the window and the server socket after each test. The applet's reader thread
 * updates the display and state on its own thread, so the checks poll every 50 ms for up to about
 * 5 seconds. The tests expect the static MClientStandard.Online to be 2 while connected and 1 once
 * the session has ended or failed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.After;
import org.junit.Test;

/** Runs the applet through MClientViewer against a ServerSocket that the test holds in the chat server's place. */
public class MClientStandardTest {

   ServerSocket server;
   Socket client;
   DataInputStream fromClient;
   OutputStream toClient;
   MClientViewer viewer;

   void logon() throws Exception {
      // Port 0 makes the system pick a free port, so a chat server already running on a fixed port
      // cannot interfere.
      server = new ServerSocket(0);
      viewer = MClientViewer.open(new String[] { "host=", "port=" + server.getLocalPort(), "UserName=Ann", "return_url=index.html" });
      // The applet connects during open, and the connection waits in the listen backlog until this
      // accept takes it.
      client = server.accept();
      // With a 5000 ms read timeout, record() throws instead of hanging when the client sends
      // nothing.
      client.setSoTimeout(5000);
      fromClient = new DataInputStream(client.getInputStream());
      toClient = client.getOutputStream();
      assertEquals(".n Ann", record());
      // The reader thread sets the nickname and return page after that first record.
      for (int i = 0; i < 100 && viewer.applet.main_menu_url == null; i++) { Thread.sleep(50); }
   }

   /** One fixed 2048-byte record, zero-padded after the text. */
   String record() throws Exception {
      byte[] buffer = new byte[2048];
      fromClient.readFully(buffer);
      int end = 0;
      // The text ends at the first zero byte; for a record holding ".w\n", end becomes 3 and the
      // loop below checks that bytes 3 to 2047 are zero.
      while (end < 2048 && buffer[end] != 0) { end++; }
      for (int i = end; i < 2048; i++) { assertEquals(0, buffer[i]); }
      // ISO-8859-1 maps each byte to one char, so a byte such as 0xE9 comes back unchanged.
      return new String(buffer, 0, end, "ISO-8859-1");
   }

   void waitShown(String text) throws Exception {
      // The assertion message is the whole display text, so a failure shows what did arrive.
      for (int i = 0; i < 100 && !shown().contains(text); i++) { Thread.sleep(50); }
      assertTrue(shown(), shown().contains(text));
   }

   String shown() { return viewer.applet.display.main_text.getText(); }

   void close() {
      viewer.frame.dispatchEvent(new WindowEvent(viewer.frame, WindowEvent.WINDOW_CLOSING));
   }

   void press(String label) {
      Button button = find(viewer.applet, label);
      // action is called directly with the button as the event target and its label as the
      // argument, as an AWT click would deliver it.
      viewer.applet.action(new Event(button, Event.ACTION_EVENT, label), label);
   }

   Button find(Container container, String label) {
      for (Component c : container.getComponents()) {
         if (c instanceof Button && ((Button) c).getLabel().equals(label)) { return (Button) c; }
         // The search goes depth first into nested containers and returns the first match.
         Button inside = c instanceof Container ? find((Container) c, label) : null;
         if (inside != null) { return inside; }
      }
      return null;
   }

   @After
   public void tearDown() throws Exception {
      // The frame is closed here only if the test left it open, because a disposed frame is no
      // longer displayable.
      if (viewer != null && viewer.frame.isDisplayable()) { close(); }
      if (server != null) { server.close(); }
   }

   @Test
   public void logonSendsNameAndClosingEndsConnection() throws Exception {
      logon();
      waitShown("Connecting ...");
      assertEquals(2, MClientStandard.Online);
      close();
      assertFalse(viewer.frame.isDisplayable());
      // A read of -1 means the applet closed its socket while handling the window closing.
      assertEquals(-1, fromClient.read());
   }

   @Test
   public void failedLogonShowsErrorAndClosesCleanly() throws Exception {
      // The port is bound and then released, so the applet's connect to it is refused.
      ServerSocket unused = new ServerSocket(0);
      int port = unused.getLocalPort();
      unused.close();
      viewer = MClientViewer.open(new String[] { "port=" + port, "UserName=Ann" });
      waitShown("-- Connection to MELANGE CHAT SERVER at 127.0.0.1 failed ! --");
      assertEquals(1, MClientStandard.Online);
      close();
      assertFalse(viewer.frame.isDisplayable());
   }

   @Test
   public void readsSplitLinesAndDropsMarker() throws Exception {
      logon();
      // The first write stops inside "two", and the sleep lets the client read it on its own; the
      // expected "two" shows that the client joins split reads, turns "::::" into nothing and
      // keeps é.
      toClient.write("one\r\ntw".getBytes("ISO-8859-1"));
      toClient.flush();
      Thread.sleep(200);
      toClient.write("o\nhi :::: there\r\nCaf\u00e9\r\n".getBytes("ISO-8859-1"));
      waitShown("Caf");
      assertTrue(shown(), shown().endsWith("Connecting ...\none\ntwo\nhi  there\nCaf\u00e9\n"));
   }

   @Test
   public void serverClosingConnectionEndsReader() throws Exception {
      logon();
      client.close();
      for (int i = 0; i < 100 && viewer.applet.myThread.isAlive(); i++) { Thread.sleep(50); }
      assertFalse(viewer.applet.myThread.isAlive());
      assertEquals(1, MClientStandard.Online);
   }

   @Test
   public void serverQuitEndsSession() throws Exception {
      logon();
      toClient.write("+++Q bye\r\n".getBytes("ISO-8859-1"));
      for (int i = 0; i < 100 && MClientStandard.Online == 2; i++) { Thread.sleep(50); }
      assertEquals(1, MClientStandard.Online);
      assertEquals("Press reload to log in again !", viewer.applet.tf_UserMsg.getText());
      assertFalse(shown().contains("+++Q"));
   }

   @Test
   public void messageFieldSendsTextAndSetsNickname() throws Exception {
      logon();
      MClientStandard applet = viewer.applet;
      applet.tf_UserMsg.setText("/nick Bob");
      applet.action(new Event(applet.tf_UserMsg, Event.ACTION_EVENT, "/nick Bob"), "/nick Bob");
      assertEquals("/nick Bob\n", record());
      assertEquals("Bob", applet.userName);
      assertEquals("", applet.tf_UserMsg.getText());
   }

   @Test
   public void buttonsSendCommands() throws Exception {
      logon();
      press("Who is with me?");
      press("Who is logged in?");
      press("Available channels");
      press("Help");
      assertEquals(".w\n", record());
      assertEquals(".f\n", record());
      assertEquals(".a\n", record());
      assertEquals(".he\n", record());
   }

   @Test
   public void logoffSendsQuitAndShowsReturnPage() throws Exception {
      logon();
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed, true));
      // System.out is restored in finally, so the captured showDocument output never leaks into
      // later tests.
      try { press("Logoff"); } finally { System.setOut(out); }
      assertEquals(".qu\n", record());
      assertEquals(1, MClientStandard.Online);
      assertEquals("Press reload to log in again !", viewer.applet.tf_UserMsg.getText());
      // The test expects return_url to be resolved against the code base, so the printed address
      // ends with /index.html.
      assertTrue(printed.toString(), printed.toString().trim().endsWith("/index.html"));
   }

   @Test
   public void styleAndSizeReachDisplay() throws Exception {
      logon();
      MClientStandard applet = viewer.applet;
      applet.action(new Event(applet.ch_Style, Event.ACTION_EVENT, "Blue"), "Blue");
      applet.action(new Event(applet.ch_FontSize, Event.ACTION_EVENT, "8"), "8");
      assertEquals(Color.blue, applet.display.main_text.getForeground());
      assertEquals(8, applet.display.main_text.getFont().getSize());
   }
}
