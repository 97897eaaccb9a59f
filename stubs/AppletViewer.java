/**
 * Stands in for the applet host (a browser's applet plug-in or an applet viewer), which is not
 * here. It does the host's part and no more: a window that holds DublinChat at 800x600, a code base
 * where images/ lies, getImage through the Toolkit, init and start, and destroy when the window
 * closes. Run it with: java -cp target/classes stubs/AppletViewer.java
 */
import cc.velraren.dublinchat.DublinChat;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

@SuppressWarnings("removal")
public class AppletViewer implements AppletStub, AppletContext {
	private Applet applet = null;
	private URL codeBase = null;

	public static void main(String[] args) throws Exception {
		AppletViewer viewer = new AppletViewer();
		viewer.applet = new DublinChat();
		viewer.codeBase = new URL(DublinChat.class.getResource("/images/"), "..");
		viewer.applet.setStub(viewer);
		viewer.applet.setPreferredSize(new Dimension(800, 600));

		Frame frame = new Frame("Dublin Chat");
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				viewer.applet.stop();
				viewer.applet.destroy();
				frame.dispose();
			}
		});
		viewer.applet.init();
		frame.add(viewer.applet);
		frame.pack();
		frame.setVisible(true);
		viewer.applet.start();
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return codeBase; }
	public URL getCodeBase() { return codeBase; }
	public String getParameter(String name) { return null; }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { applet.setSize(width, height); }

	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	public AudioClip getAudioClip(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
	public void showDocument(URL url) {}
	public void showDocument(URL url, String target) {}
	public void showStatus(String status) {}
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
