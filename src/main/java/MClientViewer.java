import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The host's part, which a browser's Java plug-in used to do: creates the applet in a window, hands
 * it its page parameters (given as name=value arguments), code base, audio clips and showDocument,
 * and calls init, start, stop and destroy. For example:
 * java MClientViewer host=localhost port=7000 UserName=Ann return_url=index.html
 */
public class MClientViewer implements AppletStub, AppletContext {

   HashMap<String,String> params = new HashMap<String,String>();
   URL codeBase;
   MClientStandard applet;
   Frame frame;

   public static void main(String[] args) throws MalformedURLException {
      open(args);
   }

   static MClientViewer open(String[] args) throws MalformedURLException {
      final MClientViewer viewer = new MClientViewer();
      for (int i = 0; i < args.length; i++) {
         int eq = args[i].indexOf('=');
         if (eq > 0) { viewer.params.put(args[i].substring(0, eq), args[i].substring(eq + 1)); }
      }
      // The folder or jar that holds the classes and harp.au.
      viewer.codeBase = new URL(MClientViewer.class.getResource("MClientViewer.class"), ".");
      viewer.applet = new MClientStandard();
      viewer.applet.setStub(viewer);
      viewer.frame = new Frame("MClientStandard");
      viewer.frame.add("Center", viewer.applet);
      viewer.frame.setSize(700, 450);
      viewer.frame.addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent e) {
            viewer.applet.stop();
            viewer.applet.destroy();
            viewer.frame.dispose();
         }
      });
      viewer.applet.init();
      viewer.frame.setVisible(true);
      viewer.applet.start();
      return viewer;
   }

   public String getParameter(String name) { return params.get(name); }
   public URL getCodeBase() { return codeBase; }
   public URL getDocumentBase() { return codeBase; }
   public AppletContext getAppletContext() { return this; }
   public boolean isActive() { return true; }
   public void appletResize(int width, int height) { }

   public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
   // A browser would go to the page; this host prints its address.
   public void showDocument(URL url) { System.out.println("showDocument: " + url); }
   public void showDocument(URL url, String target) { showDocument(url); }
   public Image getImage(URL url) { return null; }
   public Applet getApplet(String name) { return null; }
   public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }
   public void showStatus(String status) { }
   public void setStream(String key, InputStream stream) { }
   public InputStream getStream(String key) { return null; }
   public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
