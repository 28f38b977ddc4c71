/*
 * Tests an image-cycling applet by hosting it in a frame. One proxy serves as both its stub and
 * its context: it answers parameters from a map, serves images from the example directory through
 * a URL handler that counts each connection, and records every URL passed to showDocument. Each
 * test calls open, which fills the parameters, wires the host and runs init and start. seen then
 * watches the top-left pixel of the applet's off-screen image to learn which colour is on show,
 * and close stops and disposes everything after each test.
 */
import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.*;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.*;
import java.util.*;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.*;
import org.junit.rules.Timeout;

/** Plays the host with the example images; counts image loads and records showDocument. */
public class tinyImageCycleTest
{
	/**
	 * Opaque ARGB values that the tests expect at pixel (0, 0) while red.png, green.png and
	 * blue.png are shown.
	 */
	static final int R = 0xffff0000, G = 0xff008000, B = 0xff0000ff;
	static final String[] IMAGES = {"red.png", "green.png", "blue.png"};
	@Rule public Timeout timeout = Timeout.seconds(10);
	Map<String, String> parameters = new HashMap<>();
	List<URL> shown = new ArrayList<>();
	AtomicInteger loads = new AtomicInteger();
	tinyImageCycle applet = new tinyImageCycle();
	Frame frame = new Frame();
	URL base;
	int blank;

	void open(int images, String... parameter) throws Exception {
		for (int i = 0; i < images; i++)
			parameters.put("IMAGE" + (i + 1), IMAGES[i]);
		// Extra arguments are name and value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parameter.length; i += 2)
			parameters.put(parameter[i], parameter[i + 1]);
		// Each connection opened through this handler adds one to loads, and it then reopens the
		// file through a plain file URL.
		base = new URL("file", "", -1, new File("example").getAbsolutePath() + "/", new URLStreamHandler() {
			protected URLConnection openConnection(URL u) throws java.io.IOException {
				loads.incrementAndGet();
				return new File(u.getPath()).toURI().toURL().openConnection();
			}
		});
		// Because one proxy implements both interfaces, getAppletContext returns the proxy itself;
		// every other method returns null.
		applet.setStub((AppletStub) Proxy.newProxyInstance(null,
			new Class<?>[] {AppletStub.class, AppletContext.class}, (host, method, args) -> {
				switch (method.getName()) {
				case "getParameter": return parameters.get(args[0]);
				case "getDocumentBase": return base;
				case "getAppletContext": return host;
				case "getImage": return Toolkit.getDefaultToolkit().createImage((URL) args[0]);
				case "showDocument": shown.add((URL) args[0]);
				}
				return null;
			}));
		frame.add(applet);
		frame.pack();
		frame.setVisible(true);
		applet.init();
		// The pixel after init but before start is taken as blank, so seen ignores it.
		blank = pixel();
		applet.start();
	}

	int pixel() {
		return ((BufferedImage) applet.offImage).getRGB(0, 0);
	}

	/** Waits for the first n colours that the off-screen image shows, from the one shown now. */
	List<Integer> seen(int n) throws InterruptedException {
		List<Integer> colours = new ArrayList<>();
		// Polls every 5 ms with no limit of its own, so only the timeout rule stops it; repeats
		// are dropped, so R, R, G yields [R, G].
		for (int c; colours.size() < n; Thread.sleep(5))
			if ((c = pixel()) != blank && (colours.isEmpty() || c != colours.get(colours.size() - 1)))
				colours.add(c);
		return colours;
	}

	void click() {
		applet.dispatchEvent(new MouseEvent(applet, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
	}

	@After
	public void close() {
		applet.stop();
		frame.dispose();
	}

	@Test
	public void cyclesThroughLeadingImagesAndFlushesEach() throws Exception {
		// IMAGE4 is unset, so the count is expected to stop at 3 and ignore IMAGE5; more than 3
		// loads means images are fetched again.
		open(3, "IMAGE5", "red.png", "DELAY", "200");
		assertEquals(asList(R, G, B, R), seen(4));
		assertEquals(3, applet.maxImage);
		assertTrue(loads.get() > 3);
		applet.setSize(40, 40);
		BufferedImage screen = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
		applet.update(screen.getGraphics());
		assertEquals(R, screen.getRGB(0, 0));
		assertEquals(0, screen.getRGB(39, 39));
	}

	@Test
	public void showsNothingBeforeStartDelay() throws Exception {
		open(1, "STARTDELAY", "1000");
		long started = System.nanoTime();
		seen(1);
		// STARTDELAY is 1000 ms, and checking for 500 ms leaves a margin; without DELAY, 5000 is
		// expected.
		assertTrue(System.nanoTime() - started >= 500_000_000);
		assertEquals(5000, applet.delay);
	}

	@Test
	public void preloadsAllAndFlushesNone() throws Exception {
		open(3, "DELAY", "200", "PRELOAD", "1");
		seen(1);
		assertEquals(3, loads.get());
		seen(4);
		assertEquals(3, loads.get());
	}

	@Test
	public void clickOpensLinkOfImageShownAndNothingWithoutOne() throws Exception {
		open(2, "LINK1", "page.html", "DELAY", "500");
		seen(2);
		// Green is on show with no LINK2, so the cycle goes on; the next click, on red, resolves
		// LINK1 against the document base.
		click();
		assertEquals(asList(G, R), seen(2));
		click();
		applet.runner.join();
		assertEquals(asList(new URL(base, "page.html")), shown);
	}

	@Test
	public void startsOnceStopsAndGoesOnFromImageShown() throws Exception {
		open(3, "DELAY", "300");
		seen(2);
		Thread runner = applet.runner;
		// A second start while the applet is running must keep the same thread, and joining after
		// stop makes sure it has ended before the restart.
		applet.start();
		assertSame(runner, applet.runner);
		applet.stop();
		runner.join();
		applet.start();
		assertEquals(asList(G, B), seen(2));
	}
}
