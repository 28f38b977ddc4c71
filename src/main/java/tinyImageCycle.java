/*
 * Cycles through images named by applet parameters, showing each for a set time and opening that
 * image's link when it is clicked. init reads the IMAGEn, LINKn, DELAY, STARTDELAY and PRELOAD
 * parameters and builds an off-screen buffer. start launches a thread whose run loop sets the
 * shared bg and current fields and calls repaint. paint draws bg through the buffer, and mouseDown
 * uses current to pick which link to open.
 */
import java.applet.Applet;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.MalformedURLException;
import java.net.URL;

public class tinyImageCycle extends Applet implements Runnable
{
    int maxImages = 100;
	int delay = 5000;  // delay between image changes
									// if no delay parameter
									// specified, default to 5 secs
	int startDelay;								
	int maxImage;					// actual number of images.
	int preload;	  // indicates whether to wait until all imaghes
					  // are loaded before starting cycle
	int current;     	// image to be displayed
    Image images[] = new Image[maxImages];	
	URL Link[] = new URL[maxImages];
    Image offImage;               // off-screen image
    Image bg;                     // current background image
    Graphics offGrfx;             // graphics object for offscreen image
    Thread runner;
    
    public void init()
    {
        String pDelay = getParameter("DELAY");
		String pStartDelay = getParameter("STARTDELAY");
		String pPreload = getParameter("PRELOAD");
		for (int i=0; i<maxImages; i++) {
			images[i] = getImage(getDocumentBase(), 
				getParameter("IMAGE"+Integer.toString(i+1)));
		}
		// maxImage counts entries only up to the first null, so a gap in the IMAGEn numbering ends
		// the cycle there.
		for (int i=0; (i<maxImages) && (images[i] != null); i++) {
			maxImage++;
        }
		// Each link is resolved against the document base; getURL returns null for a malformed
		// one, and mouseDown then ignores clicks on that image.
		for (int i=0;i<maxImage; i++) {
			Link[i] = getURL(getParameter("LINK"+Integer.toString(i+1)));
		}
		if (pDelay != null)
			delay = Integer.parseInt(pDelay) ;
		if (pStartDelay != null)
			startDelay = Integer.parseInt(pStartDelay) ;
		if (pPreload != null)
			preload = Integer.parseInt(pPreload);
		// The buffer size is taken once here, so later resizing is not reflected.
		offImage = createImage(size().width,size().height);
		offGrfx = offImage.getGraphics();
		current = 0;
    }
	URL getURL(String s) {
		URL url = null;
		try {
			url = new URL(getDocumentBase(),s);
		}
		catch (MalformedURLException ex) {}
		return url;
	}
    public void paint(Graphics g)
    {
        try {
            // bg stays null until run first sets it; the exception is swallowed so early paints
            // just show the buffer.
            offGrfx.drawImage(bg,0,0,this);  // draw current background into offscreen image
        }
        catch (NullPointerException npe) {}
        try {
            g.drawImage(offImage,0,0,this);      // copy offscreen image to screen
        }
        catch (NullPointerException npe) {}
    };
    public void update (Graphics g)
    {
        // Calls paint directly, skipping the default clear before painting, which would flicker;
        // the buffer covers the whole area.
        paint(g);
    }
    public void start()
    {
        if (runner == null) {
            runner = new Thread(this);
            runner.start();
        }
    }
    public void run()
    {
		// A nonzero PRELOAD makes the thread wait until every image has finished loading before
		// the first one is shown.
		if (preload != 0) {
			MediaTracker tracker = new MediaTracker(this);
			for (int i=0;i<maxImage;i++) {
				tracker.addImage(images[i],0);
			}
			try {
				tracker.waitForAll();
			}
			catch (InterruptedException e) {
			}
		}
		try {														
			// STARTDELAY and DELAY are milliseconds, as passed to Thread.sleep.
			Thread.sleep(startDelay);
			} catch (InterruptedException e) {
		}
        while(true) {
			bg = images[current];
			repaint();
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e){
			}
			// Without preload, each image is flushed after it is shown and loaded again on the
			// next pass.
			if (preload == 0)
				images[current].flush(); // allow for garbage collection

			current++;
			// With maxImage 3, current runs 0, 1, 2, then back to 0.
			if (current == maxImage) current = 0;
        }
    }
    public void stop()
    {
        if (runner != null) {
            runner.stop();
            runner = null;
        };
    }
	public boolean mouseDown(Event evt,int x,int y) {
		URL link = Link[current];
		if (link != null) {
			// Stops the cycling thread so the current image stays up while the browser opens the
			// link.
			runner.stop();
			getAppletContext().showDocument(link);
			}
		return true;
	}
}
