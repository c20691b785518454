/*
 * Shows chat lines in a read-only text area that fills the panel and scrolls only vertically.
 * addText copies one incoming line into a pending buffer, dropping any four-colon marker, and
 * plays the given sound clip if it found one. disp_msg then appends that buffer and scrolls to its
 * end. Callers pair each addText with a disp_msg.
 */
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Panel;
import java.awt.TextArea;

class Display extends Panel {

   Font myFont;
   FontMetrics fm;
   
   AudioClip  hi_hi;

   Color color_SysMsg;
   Color color_PrivMsg;
   Color color_ErrMsg;
   Color color_Msg;
   Color color_Dsp;

   GridBagConstraints constraints = new GridBagConstraints();

   /**
    * Running total of the text lengths passed through addText, used as the caret position so the
    * view follows the newest line.
    */
   int strSize;
   /**
    * Pending text built by addText and not yet appended; disp_msg empties it.
    */
   String received_str;

   TextArea main_text;

   Display (AudioClip hi_hi) {
  
      constraints.weightx=1.0;
      constraints.weighty=1.0;
      constraints.fill=GridBagConstraints.BOTH; 

      this.color_SysMsg = new Color(0,190,0);
      this.color_PrivMsg = new Color(30,30,255);

      color_Msg = Color.black;
      color_Dsp = Color.white;

      main_text = new TextArea( "", 16, 50, TextArea.SCROLLBARS_VERTICAL_ONLY );
      main_text.setEditable( false );
      main_text.setForeground( color_Msg );
      main_text.setBackground( color_Dsp );

      setLayout( new GridBagLayout() );
      add( main_text, constraints );

      strSize = 0;
      received_str = "";

      this.hi_hi = hi_hi;

   }

  public void init() {
    setMyFont("Dialog", 13, Font.BOLD );
  }

  public void addText( String msgLine ){

    int hi_msg = 0;
    boolean first = false;
    int added = 0;
    int laenge = msgLine.length();

    int i = 0;
    while( i < laenge ){
      // a "::::" marker is not shown and triggers the notification sound
      if( msgLine.charAt( i ) == ':'){
	if( i + 1 < laenge && msgLine.charAt( i + 1 ) == ':' ){
	  if( i + 2 < laenge && msgLine.charAt( i + 2 ) == ':' ){
	    if( i + 3 < laenge && msgLine.charAt( i + 3 ) == ':' ){
	      hi_msg = 1;
	      first = true; 
	      i = i + 3;
	    }
	  }
	}
      }

      if( first == false ){
	received_str = received_str + msgLine.charAt( i );
	added++;
      }

      if( first == true ){
	first = false;
      }

      i++;
    }

    // Only lines that kept two or more characters get a newline: "hi" becomes "hi\n", but the
    // single space the client sends after a style or size change adds no line break.
    if( added > 1 ) received_str = received_str + "\n";

    strSize = strSize + received_str.length();

    if( hi_msg == 1 ) hi_hi.play();

  }

  public void setMyFont( String FontName, int FontSize, int FontStyle ) {
    
     if (FontName == null || FontName == "") {
        FontName = "Default";
     }
     myFont = new Font( FontName, FontStyle, FontSize );
     main_text.setFont( myFont );

  }

  public void disp_msg(){

    // Display-Modus feststellen
    main_text.setForeground( color_Msg );

    // The foreground set above recolours the whole area from color_Msg, so a style change from the
    // client shows once this call runs.
    main_text.append(received_str);
    main_text.setCaretPosition(strSize);

    received_str = "";

  }

}
