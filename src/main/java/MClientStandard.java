/*
 * Runs a socket chat client as an applet. init builds the controls around a Display, and start
 * connects through logon and, once connected, starts a thread in run. That thread reads server
 * bytes, splits them into lines and sends lines starting with "+++" to runSysCommand and all
 * others to the Display. action turns typed text and button presses into command lines written to
 * the same socket. The static Online flag is shared by the UI and reader threads: 0 before the
 * first start, 1 offline or failed, 2 connected.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;

public class MClientStandard extends Applet implements Runnable{
   
   GridBagConstraints constraints;
   /**
    * Reassigned for each panel before its components are added, because addComponent always
    * registers constraints with this layout.
    */
   GridBagLayout gridbag;
   static int Online;
   Socket   mySocket;
   InputStream   myInputStream;
   BufferedInputStream   myBuffInput;
   OutputStream  myOutputStream;
   Thread   myThread;
   Display  display;
   TextField   tf_UserMsg;
   Choice   ch_Style;
   Choice   ch_FontSize;
   String userName;
   URL main_menu_url;
   AudioClip  hi_hi;
   String hi_file = "harp.au"; 

   public void init() {
      Panel Top_Panel = new Panel();
      Panel My_Panel = new Panel();
      Panel Bottom_Panel = new Panel();
      Panel MultiLine_Panel = new Panel();
      // One constraints object is reused for every component, with only gridwidth changed per
      // call; GridBagLayout.setConstraints stores a copy, so later changes do not affect
      // components already added.
      constraints = new GridBagConstraints();
      constraints.weightx=1.0;
      constraints.fill=GridBagConstraints.HORIZONTAL;

      setLayout(new BorderLayout());

      Top_Panel.setLayout(gridbag=new GridBagLayout());
      addComponent(Top_Panel, new Label("Style",Label.CENTER),1);
      addComponent(Top_Panel, ch_Style = new Choice(),1);
      ch_Style.addItem("Black");
      ch_Style.addItem("Blue");
      addComponent(Top_Panel, new Label("Size",Label.CENTER),1);
      addComponent(Top_Panel, ch_FontSize = new Choice(),1);
      // "13" is listed first so the selected size at startup matches the 13-point font that
      // Display.init sets.
      ch_FontSize.addItem("13");
      ch_FontSize.addItem("8");
      ch_FontSize.addItem("10");
      ch_FontSize.addItem("12");
      ch_FontSize.addItem("15");
      addComponent(Top_Panel, new Label("Melange Client 1.01 (modified for Example Site by John Sample)",Label.RIGHT),GridBagConstraints.REMAINDER);

      My_Panel.setLayout( new BorderLayout() );
      hi_hi = getAudioClip(getCodeBase(), hi_file);
      My_Panel.add("Center", display = new Display( hi_hi ));

      Bottom_Panel.setLayout(gridbag=new GridBagLayout());
      addComponent(Bottom_Panel, new Button("Logoff"),1);
      addComponent(Bottom_Panel, new Button("Who is with me?"),1);
      addComponent(Bottom_Panel, new Button("Who is logged in?"),1);
      addComponent(Bottom_Panel, new Button("Available channels"),1);
      addComponent(Bottom_Panel, new Button("Help"),GridBagConstraints.REMAINDER);
      addComponent(Bottom_Panel, new Label("Message: ",Label.RIGHT),1);
      addComponent(Bottom_Panel, tf_UserMsg = new TextField(""),GridBagConstraints.REMAINDER);
      addComponent(Bottom_Panel, new Label("Melange Chat Server, (C) 1998, 1999 by Max Sample  (http://www.chat-host.example/melange)",Label.RIGHT),GridBagConstraints.REMAINDER);

      MultiLine_Panel.setLayout( gridbag=new GridBagLayout() );
      addComponent(MultiLine_Panel, new Label("", Label.CENTER),GridBagConstraints.REMAINDER);

      add("North",Top_Panel);
      add("Center",My_Panel);
      add("South",Bottom_Panel);
      add("West", MultiLine_Panel);
      setBackground(Color.lightGray);
      setForeground(Color.black);
      Online=0;
   }

   public void start() {
      display.init();
      tf_UserMsg.setText("");
      // A failed logon leaves Online at 1, so no reader thread is started and the display shows
      // only the error lines.
      if (Online < 2) { logon(); }
      if (Online == 2) {
         myThread= new Thread(this);
         myThread.start();
      }
   }

   public void stop() {
      logoff();
   }

   public void destroy() {
      logoff();
   }

   public void run() {

      byte buffer_byte[] = new byte[2048];
      int sizeof =0;
      String buffer_input  = "";
     
      display.addText("Connecting ...");
      display.disp_msg();

      if (getParameter("UserName") != null) {
        // A UserName parameter is sent as a ".n" command before any reading, and it is also
        // remembered locally; a write failure is ignored.
        try { myOutputStream.write(toByteArray(".n "+getParameter("UserName"))); }
        catch (Exception e) { }
        userName = getParameter("UserName");
      }
      
      // The return URL is resolved against the page's address and stays null if it is missing or
      // malformed; it is used when Logoff is pressed.
      if (getParameter("return_url") != null)
         try { main_menu_url = new URL(getDocumentBase(), getParameter("return_url"));
         } catch (MalformedURLException e) { }


      // The loop has no exit of its own: when Online is no longer 2, logoff stops myThread, which
      // is this thread, and that ends the loop.
      while (true) {
         if (Online == 2) {
            try {
               sizeof = myBuffInput.read(buffer_byte,0,2048);
               // End of stream: the server closed the connection, so the next pass calls logoff.
               if (sizeof < 0) { Online = 1; }
            }
            catch( Exception e ) {
               // After a read failure nothing was read, and the next pass of the loop sees
               // Online != 2 and calls logoff.
               sizeof = 0;
               Online = 1;
            }

            // buffer_input persists across reads, so a line split between two reads is joined
            // before it is handled.
            for (int x = 0;x < sizeof;x++) {
               if (buffer_byte[x] == 10 || buffer_byte[x] == 13) {
                  // lines starting with "+++" are system commands
                  if (buffer_input.length() > 5 && buffer_input.charAt(0) == '+' && buffer_input.charAt(1) == '+' && buffer_input.charAt(2) == '+') {
                     // Needs at least six characters, so a bare "+++Q" is shown as text; "+++Quit"
                     // reaches runSysCommand with 'Q'.
                     runSysCommand( buffer_input );
                  }
               else {
                  display.addText( buffer_input );
                  }

                  display.disp_msg();

                  // A terminator directly after another is skipped, so "a\r\nb" yields the lines
                  // "a" and "b", and "a\n\nb" also yields only "a" and "b", dropping the empty
                  // line.
                  if (x+1 < sizeof && (buffer_byte[x+1]==13 || buffer_byte[x+1]==10)) { x++; }
                  buffer_input = "";
               }
               else {
                  // Each byte becomes one Latin-1 char, so no multi-byte decoding is done.
                  buffer_input = buffer_input+""+(char) (buffer_byte[x] & 0xFF);
               }
            }
         }
         else {
            logoff();
         }  
      }
   }

   private byte[] toByteArray(String myString) {
      // The result is always 2048 bytes, with each char's low eight bits at the start and zeros
      // after, and the whole array is written. Strings longer than 2048 chars throw
      // ArrayIndexOutOfBoundsException.
      byte[] myByteArray = new byte[2048];
      for(int i=0;i < myString.length();i++) { myByteArray[i]=(byte) myString.charAt(i); }
      return myByteArray;
   }


   /**
    * A width of REMAINDER ends the row, and 1 takes one cell. gridbag must already be the
    * layout of pl.
    */
   private void addComponent(Panel pl, Component c, int sc) {
      constraints.gridwidth = sc;
      gridbag.setConstraints(c, constraints);
      pl.add(c);
   }

   private void logon() {
      InetAddress    myInetAddress;
      // A missing or empty host parameter falls back to localhost. A missing or non-numeric port
      // makes parseInt throw, which lands in the inner generic catch below.
      String inetAddress_String = getParameter("host");
      try {
      if (inetAddress_String == null || inetAddress_String == "") {
               inetAddress_String = "localhost"; }
         myInetAddress = InetAddress.getByName(inetAddress_String);
         try {

            mySocket = new Socket(myInetAddress,Integer.parseInt(getParameter("port")));
            myInputStream =  mySocket.getInputStream();
            myBuffInput = new BufferedInputStream(myInputStream,2048);
            myOutputStream = mySocket.getOutputStream();
            // Set only after the socket and both streams exist, so start launches the reader
            // thread only with usable streams.
            Online = 2;

         } catch (SecurityException e) {
            display.addText("-- Connection to MELANGE CHAT SERVER at "+myInetAddress.getHostAddress()+" failed ! --");
            display.disp_msg();
            display.addText("-- MELANGE info: JAVA SECURITY ERROR (Please see the FAQ for details)");
            display.disp_msg();
            display.addText("-- MELANGE debug: "+e);
            display.disp_msg();
            Online = 1;
         } catch (Exception e){
            display.addText("-- Connection to MELANGE CHAT SERVER at "+myInetAddress.getHostAddress()+" failed ! --");
            display.disp_msg();
            display.addText("-- MELANGE debug: "+e);
            display.disp_msg();
            Online = 1;
         }
      } catch (Exception e) {
         display.addText("-- Connection to MELANGE CHAT SERVER failed ! --");
         display.disp_msg();
         display.addText("-- MELANGE debug: Invalid host name or host not found: "+getParameter("host") );
         display.disp_msg();
         Online = 1;
      }
   }

   private void logoff() {
     Online = 1;
     // When called from the reader thread, as by runSysCommand or run, this stops the calling
     // thread, so code after it on that thread does not run.
     if (myThread != null) { myThread.stop(); }
     // If logon never created a socket, close fails and the failure is ignored.
     try { mySocket.close(); }
     catch (Exception e) {  }
   }


   private void runSysCommand( String command_String ) {

      // The caller guarantees at least six characters, so index 3 exists; it is the command letter
      // after "+++".
      char com = command_String.charAt(3);

      // Only 'Q' is handled; any other letter is ignored.
      switch (com) {
         case 'Q':
            Online = 1;
            tf_UserMsg.setText("Press reload to log in again !");
            logoff();
            break;


      }
   }


   /**
    * Uses the AWT 1.0 event model: arg is the text or label of the component that fired, so
    * buttons and choice items are matched by their visible text.
    */
   public boolean action(Event evt, Object arg) {
      String label = arg.toString();

      try {
         
            if ( evt.target == tf_UserMsg ) {
            String buffer_String = tf_UserMsg.getText();
            // Tracks the current nickname locally from a typed name change: ".n Bob" and "/nick
            // Bob" both store "Bob" by cutting off the command and the following space.
            if (buffer_String.startsWith(".n") == true && buffer_String.length() > 2) { userName = buffer_String.substring(3); }
            if ((buffer_String.startsWith("/NICK") == true || buffer_String.startsWith("/nick") == true) && buffer_String.length() > 5) { userName = buffer_String.substring(6); }
            myOutputStream.write(toByteArray(buffer_String+"\n"));
            tf_UserMsg.setText("");
         }

         else if (label.equals("Who is with me?")) {
            myOutputStream.write(toByteArray(".w\n"));
         }

         else if (label.equals("Who is logged in?")) {
            myOutputStream.write(toByteArray(".f\n"));
         }

         else if (label.equals("Available channels")) {
            myOutputStream.write(toByteArray(".a\n"));
         }

         else if (label.equals("Help")) {
            myOutputStream.write(toByteArray(".he\n"));
         }

         else if (label.equals("Logoff")) {
            myOutputStream.write(toByteArray(".qu\n"));
            // The reader thread sees Online as 1 after its current read returns, and then calls
            // logoff.
            Online = 1;
            tf_UserMsg.setText("Press reload to log in again !");

            getAppletContext().showDocument(main_menu_url);
         }

         else if (label.equals("Black")) {
            display.color_Msg = Color.black;
               display.color_Dsp = Color.white;
               // A one-character line forces disp_msg to run, which applies the new colour at once
               // without adding a line break.
               display.addText(" ");
            display.disp_msg();
         }

         else if (label.equals("Blue")) {
            display.color_Msg = Color.blue;
               display.color_Dsp = Color.white;
               display.addText(" ");
            display.disp_msg();
         }

         // Each size check is a separate if, not part of the chain above, and each reapplies the
         // bold Dialog font at the chosen size.
         if (label.equals("8")) {
            display.setMyFont("Dialog",8,Font.BOLD);
               display.addText(" ");
            display.disp_msg();
         }

         if (label.equals("10")) {
            display.setMyFont("Dialog",10,Font.BOLD);
               display.addText(" ");
            display.disp_msg();
         }

         if (label.equals("12")) {
            display.setMyFont("Dialog",12,Font.BOLD);
               display.addText(" ");
            display.disp_msg();
         }

         if (label.equals("13")) {
            display.setMyFont("Dialog",13,Font.BOLD);
               display.addText(" ");
            display.disp_msg();
         }

         if (label.equals("15")) {
            display.setMyFont("Dialog",15,Font.BOLD);
               display.addText(" ");
            display.disp_msg();
         }

      } catch (Exception e) { }

      // Returning false leaves the event marked as not handled, so AWT passes it on to the
      // container.
      return false;   
   }
}
