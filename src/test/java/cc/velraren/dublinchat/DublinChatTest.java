/*
 * Drives DublinChat through its applet entry points, keyDown, mouseDown, init, start and destroy,
 * with proxy objects as host and a local HttpServer that every applet HTTP request reaches. setUp
 * resets the shared page map, the post list and the static onlineUserInfo, so each test starts
 * from one known user list holding only "bob". Keys are fed either straight into keyDown or, in
 * one test, as real keystrokes through a Robot on a shown Frame. Background work is checked by
 * polling with waitFor, and threads are found by the class that owns their stack.
 */
package cc.velraren.dublinchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cc.velraren.dublinchat.access.OnlineUserInfo;
import cc.velraren.dublinchat.access.Run4OnlineUserID;
import cc.velraren.dublinchat.access.Run4ThisUser;

import com.sun.net.httpserver.HttpServer;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Robot;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the applet's jobs under a display, against a small chat server that the applet reaches as
 * its HTTP proxy. The server answers each full URL from pages and keeps each POST in posts.
 */
@SuppressWarnings("removal")
public class DublinChatTest {
	/**
	 * Keys are the full URLs the applet asks for, because a request sent through a proxy carries
	 * the absolute URL.
	 */
	private static final Map<String, String> pages = new ConcurrentHashMap<String, String>();
	/**
	 * Each entry is the URL, "?" and the body; the handler thread adds while test threads read,
	 * which a copy-on-write list allows.
	 */
	private static final List<String> posts = new CopyOnWriteArrayList<String>();
	/**
	 * setUp maps this URL to "bob\n", so "bob" counts as a taken ID.
	 */
	private static final String url4UserIDs = Config.urlForDB + Config.fileForUserID;
	private static HttpServer server = null;
	private DublinChat applet = null;
	private TextField textField4Input = null;
	private Frame frame = null;
	/**
	 * Set by start(), so tearDown destroys only applets that were started.
	 */
	private boolean isStarted = false;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 takes any free port; tests read it back through getAddress().getPort().
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String url = exchange.getRequestURI().toString();
			if (exchange.getRequestMethod().equals("POST")) posts.add(url + "?" + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
			byte[] page = pages.getOrDefault(url, "").getBytes("UTF-8");
			// A URL missing from pages gets 404; an empty body is sent with length -1, which means
			// no body at all.
			exchange.sendResponseHeaders(pages.containsKey(url) ? 200 : 404, page.length == 0 ? -1 : page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
	}

	@BeforeEach
	void setUp() throws Exception {
		pages.clear();
		posts.clear();
		pages.put(url4UserIDs, "bob\n");
		System.setProperty("http.proxyHost", "localhost");
		// Set per test because proxyPromptSetsProxyAndAsksForIDAgain points it at a dead port.
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		// onlineUserInfo is static and would otherwise carry one test's user ID into the next.
		DublinChat.onlineUserInfo = new OnlineUserInfo();

		// The code base is the directory above images/, so the applet finds its images by relative
		// name.
		URL codeBase = new URL(DublinChat.class.getResource("/images/"), "..");
		// Every call on this context is answered as getImage of its first argument.
		AppletContext appletContext = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppletContext.class },
				(proxy, method, args) -> Toolkit.getDefaultToolkit().getImage((URL) args[0]));
		// getAppletContext gets the context above; any other stub method gets the code base.
		AppletStub appletStub = (AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { AppletStub.class },
				(proxy, method, args) -> method.getName().equals("getAppletContext") ? appletContext : codeBase);
		applet = new DublinChat();
		applet.setStub(appletStub);
		applet.setSize(800, 600);
		applet.init();
		// Index 0 is the input field and index 1 the info panel, by the order init adds them.
		textField4Input = (TextField) applet.getComponent(0);
	}

	@AfterEach
	void tearDown() {
		if (isStarted) applet.destroy();
		if (frame != null) frame.dispose();
	}

	@Test
	void startShowsPromptAndInfoAndRunsThreads() {
		assertEquals(Config.text4WrongChar, textField4Input.getText());
		Panel panel4Info = (Panel) applet.getComponent(1);
		assertEquals(4, panel4Info.getComponentCount());
		assertEquals(Config.text4Info2, ((Label) panel4Info.getComponent(1)).getText());

		start();
		assertTrue(isRunning(DublinChat.class) && isRunning(Run4OnlineUserID.class) && isRunning(Run4ThisUser.class));
	}

	@Test
	void clickHidesInfo() {
		Panel panel4Info = (Panel) applet.getComponent(1);
		applet.mouseDown(null, 10, 10);
		assertNull(panel4Info.getParent());
	}

	@Test
	void destroyEndsThreads() {
		start();
		applet.destroy();
		waitFor(() -> !isRunning(DublinChat.class) && !isRunning(Run4OnlineUserID.class) && !isRunning(Run4ThisUser.class));
	}

	@Test
	void joinRejectsBadAndTakenIDsThenPostsPresence() throws Exception {
		start();
		// A blank ID and one with a digit both keep the wrong-character prompt, and nothing is
		// posted until an ID is accepted.
		type("  \n");
		assertEquals(Config.text4WrongChar, textField4Input.getText());
		type("al1ce\n");
		assertEquals(Config.text4WrongChar, textField4Input.getText());
		type("bob\n");
		assertEquals("There is already a user with ID: bob", textField4Input.getText());
		assertTrue(posts.isEmpty());

		textField4Input.setText("");
		type("alice\n");
		assertEquals("alice", DublinChat.onlineUserInfo.userID);
		assertNotNull(getImage4ThisUser());
		waitFor(() -> !posts.isEmpty());
		// The body is "UserID=alice&Image=n,x,y&Text=..."; for "Image=3,120,45" this gives ["3",
		// "120", "45"].
		String[] image = posts.get(0).split("&")[1].substring("Image=".length()).split(",");
		assertTrue(Integer.parseInt(image[0]) >= 1 && Integer.parseInt(image[0]) <= Config.numberOfImages);
		assertTrue(Integer.parseInt(image[1]) < 400 && Integer.parseInt(image[2]) < 300);
		assertTrue(posts.get(0).startsWith(Config.urlToAccess + "?UserID=alice&Image="));
	}

	@Test
	void proxyPromptSetsProxyAndAsksForIDAgain() throws Exception {
		// Binding and then closing a socket leaves a port where connections are refused, which
		// sends the applet to its proxy prompt.
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		closed.close();
		type("alice\n");
		assertEquals(Config.text4WrongAccess, textField4Input.getText());
		// A host without ":port" keeps the proxy prompt; "localhost:port" sets the proxy and
		// returns to the ID prompt.
		type("localhost\n");
		assertEquals(Config.text4WrongAccess, textField4Input.getText());
		type("localhost:" + server.getAddress().getPort() + "\n");
		assertEquals("" + server.getAddress().getPort(), System.getProperty("http.proxyPort"));
		assertEquals(Config.text4WrongChar, textField4Input.getText());
		type("alice\n");
		assertEquals("alice", DublinChat.onlineUserInfo.userID);
	}

	@Test
	void chatTextIsShownAndPostedEncoded() throws Exception {
		start();
		textField4Input.setText("");
		type("alice\n");
		type("Hi, café 100% & 1+1=2\n");
		assertEquals("Hi, café 100% & 1+1=2", DublinChat.onlineUserInfo.text);
		assertEquals("", textField4Input.getText());
		// Presence posts carry an empty Text, so the wait is for one with text after "&Text=".
		waitFor(() -> posts.stream().anyMatch(post -> post.contains("&Text=") && !post.endsWith("&Text=")));
		String post = posts.stream().filter(p -> !p.endsWith("&Text=")).findFirst().get();
		String text = post.substring(post.indexOf("&Text=") + "&Text=".length());
		// Undoes the three layers made as in encode: URL decoding, then Base64, then URL decoding
		// of the UTF-8 text.
		assertEquals("Hi, café 100% & 1+1=2", URLDecoder.decode(new String(java.util.Base64.getDecoder().decode(URLDecoder.decode(text, "UTF-8")), "UTF-8"), "UTF-8"));
	}

	@Test
	void arrowKeysMoveOwnSpriteInsideApplet() throws Exception {
		textField4Input.setText("");
		type("alice\n");
		Image4ThisUser image4ThisUser = getImage4ThisUser();
		// The sprite loads in the background, so its width is 0 until the image arrives.
		waitFor(() -> image4ThisUser.getWidth() > 0);
		image4ThisUser.setPosition(0, 100);
		// Each arrow moves 20 pixels: from (0,100) right and down give (20,120); two lefts from 20
		// stop at 0, not -20.
		press(Event.RIGHT);
		press(Event.DOWN);
		assertEquals(new Point(20, 120), new Point(image4ThisUser.getPositionX(), image4ThisUser.getPositionY()));
		press(Event.LEFT);
		press(Event.LEFT);
		assertEquals(0, image4ThisUser.getPositionX());
		// At (730,530) right and down leave the sprite where it is inside the 800x600 applet, and
		// up then gives (730,510).
		image4ThisUser.setPosition(730, 530);
		press(Event.RIGHT);
		press(Event.DOWN);
		press(Event.UP);
		assertEquals(new Point(730, 510), new Point(image4ThisUser.getPositionX(), image4ThisUser.getPositionY()));
	}

	@Test
	void typedKeysEditFieldOnce() throws Exception {
		// A shown Frame is needed so Robot keystrokes travel through AWT to the field.
		frame = new Frame();
		frame.add(applet);
		frame.pack();
		frame.setVisible(true);
		Robot robot = new Robot();
		robot.setAutoDelay(30);
		robot.waitForIdle();
		Point point = textField4Input.getLocationOnScreen();
		robot.mouseMove(point.x + 400, point.y + textField4Input.getHeight() / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		waitFor(textField4Input::hasFocus);
		textField4Input.setText("");

		robotType(robot, KeyEvent.VK_A, KeyEvent.VK_B, KeyEvent.VK_C);
		waitFor(() -> textField4Input.getText().equals("abc"));
		// Each key must act once: with Backspace applied twice the field would hold "a", not "ab".
		robotCtrl(robot, KeyEvent.VK_C);
		robotType(robot, KeyEvent.VK_DELETE);
		waitFor(() -> textField4Input.getText().equals(""));
		robotCtrl(robot, KeyEvent.VK_V);
		robotType(robot, KeyEvent.VK_BACK_SPACE);
		waitFor(() -> textField4Input.getText().equals("ab"));

		// A field already at maxTextLength must refuse another character; the sleep gives a
		// wrongly added "d" time to appear.
		textField4Input.setText("x".repeat(Config.maxTextLength));
		robotType(robot, KeyEvent.VK_D);
		robot.waitForIdle();
		Thread.sleep(300);
		assertEquals("x".repeat(Config.maxTextLength), textField4Input.getText());
	}

	@Test
	void scaledSpriteHasIDBelowIt() throws Exception {
		DublinChat.onlineUserInfo.userID = "alice";
		Image4ThisUser image4ThisUser = new Image4ThisUser(applet, 1, true);
		waitFor(() -> image4ThisUser.getWidth() > 0);
		image4ThisUser.setPosition(0, 100);
		BufferedImage bufferedImage = new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB);
		image4ThisUser.drawImage(bufferedImage.getGraphics(), 150);

		// (95,195) lies inside the drawn sprite and (96,196) is still black, so the sprite ends at
		// that corner.
		assertTrue(bufferedImage.getRGB(95, 195) != Color.BLACK.getRGB() && bufferedImage.getRGB(96, 196) == Color.BLACK.getRGB());
		// 300 stands for "not found", one past the last row, and fails the range check below.
		int topOfID = 300;
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 200; x++) {
				if (bufferedImage.getRGB(x, y) == Config.color4ThisUserID.getRGB()) topOfID = Math.min(topOfID, y);
			}
		}
		// The ID text must begin within 20 rows below the sprite's bottom edge.
		assertTrue(topOfID > 196 && topOfID < 216, "ID starts at " + topOfID);
	}

	@Test
	void onlineUsersFollowTheList() throws Exception {
		// The blank line names no user, "bad" has only two image fields and "odd" has text that is
		// not Base64; only bob, carol and odd should appear.
		pages.put(url4UserIDs, "bob\n\ncarol\nbad\nodd\n");
		pages.put(Config.urlForDB + "bob", "3,10,20\n" + encode("hello") + "\n");
		pages.put(Config.urlForDB + "carol", "4,30,40\n");
		pages.put(Config.urlForDB + "bad", "4,30\n");
		pages.put(Config.urlForDB + "odd", "5,1,2\n!!!\n");
		Run4OnlineUserID run4OnlineUserID = new Run4OnlineUserID();
		run4OnlineUserID.start();
		try {
			Map<String, OnlineUserInfo> onlineUsers = run4OnlineUserID.getOnlineUsers();
			waitFor(() -> onlineUsers.size() == 3);
			OnlineUserInfo bob = onlineUsers.get("bob");
			assertEquals("3 10 20 hello", bob.imageNumber + " " + bob.positionX + " " + bob.positionY + " " + bob.text);
			// A record whose text can't be decoded stays listed with Config.text4Error as its
			// text.
			assertEquals(Config.text4Error, onlineUsers.get("odd").text);
			assertFalse(onlineUsers.containsKey("bad"));

			pages.put(url4UserIDs, "carol\n");
			// A user dropped from the list must also leave the map.
			waitFor(() -> onlineUsers.keySet().equals(java.util.Set.of("carol")));
		} finally {
			// Stopping in finally keeps the polling thread from outliving a failed test.
			run4OnlineUserID.stop();
		}
	}

	/**
	 * Builds chat text as the applet posts it: URL-encoded UTF-8, Base64, then URL-encoded again.
	 */
	private static String encode(String text) throws Exception {
		return URLEncoder.encode(java.util.Base64.getEncoder().encodeToString(URLEncoder.encode(text, "UTF-8").getBytes("UTF-8")), "UTF-8");
	}

	private void start() {
		applet.start();
		isStarted = true;
	}

	private void type(String text) {
		// Newline is sent as key code 10, the Enter key.
		for (char key : text.toCharArray()) press(key == '\n' ? 10 : key);
	}

	private void press(int key) {
		// Calls keyDown directly on the test thread, so its effect is in place when press returns.
		applet.keyDown(new Event(textField4Input, 0L, Event.KEY_PRESS, 0, 0, key, 0), key);
	}

	private static void robotType(Robot robot, int... keyCodes) {
		for (int keyCode : keyCodes) {
			robot.keyPress(keyCode);
			robot.keyRelease(keyCode);
		}
	}

	private static void robotCtrl(Robot robot, int keyCode) {
		robot.keyPress(KeyEvent.VK_CONTROL);
		robotType(robot, keyCode);
		robot.keyRelease(KeyEvent.VK_CONTROL);
	}

	private Image4ThisUser getImage4ThisUser() throws Exception {
		// The sprite sits in a private field that only reflection reaches.
		Field field = DublinChat.class.getDeclaredField("image4ThisUser");
		field.setAccessible(true);
		return (Image4ThisUser) field.get(applet);
	}

	private static boolean isRunning(Class<?> runnable) {
		// A thread counts as running the class when that class owns the frame just above the
		// bottom of its stack.
		return Thread.getAllStackTraces().values().stream()
				.anyMatch(stack -> stack.length > 1 && stack[stack.length - 2].getClassName().equals(runnable.getName()));
	}

	private static void waitFor(BooleanSupplier condition) {
		// Polls every 20 ms and fails the test after 5 seconds.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a test failure.
				throw new AssertionError(e);
			}
		}
	}
}
