/*
 * Runs a multi-part demo on its own thread, drawing every part into one shared 400x225 RGB565
 * pixel canvas. The constructor picks a canvas type from the JVM version and builds the shared
 * drawing objects: font, text scroller, viewport, triangle rasterizer and scene renderer. init
 * only registers this object and marks it as loading. The run thread then calls initialize once,
 * which builds the nine parts and shows a progress line after each. After that it loops forever:
 * fade the canvas to black, start the music, play each part in turn, and pause 100 ms.
 */
package lucid;

import _interfaces.AppletHolderSource;

import _spacer.Viewport;

import dradebex.BufferedPixelCanvas;
import dradebex.PixelCanvas;
import dradebex.Renderer;
import dradebex.ScanlineTriangleRasterizer;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;
import java.util.StringTokenizer;

public class AppletHost extends Applet implements Runnable, AppletHolderSource
{	private Thread          thread         ;

	/**
	 * Supplies the code base, document base, images, parameters and audio clips; the two 3D scenes
	 * also receive it.
	 */
	private StartScreenApplet host    ;
	private PixelCanvas    canvas   ;
	private AudioClip 		      music    ;

	private FontData		          font  ;
	private TextScroller2	       log	 ;
	private Renderer		          rasterizer    ;
	private _spacer.Renderer		 sceneRenderer  	;
	private Viewport		          viewport;

	private IntroAnimation		  titlePart    ;
	private WaterEffect			  waterPart      ;
	private RippleEffect	     ripplePart ;
	private IntroEffect				  metaballPart ;
	private EndScene	     endPart	 ;
	private IntroScreen	          textPart;
	private WarpEffect			  warpPart	  ;
	private RacePathScene			  roomPart  ;
	private LandscapeScene		  landscapePart  ;

	/**
	 * Set by init and cleared at the end of initialize, so run loads the parts only once.
	 */
	private boolean        	  loading;
	private boolean	   		  failed ;
	private boolean			  	  musicEnabled;

	/**
	 * Holds the wall-clock milliseconds at the start of each loop pass, taken before any part
	 * runs.
	 */
	public long frameTime;

	public	AppletHost(StartScreenApplet host)
	{	this.host = host;

        // Kollar vilken Java Virtual Machine klienten kör
        String versionText = System.getProperty("java.version");
		// The first two dot-separated parts form the version: "1.1.8" gives 1.1, which is below
		// 1.2 and selects the plain PixelCanvas, while "1.8.0" gives 1.8. If parsing fails, the
		// version falls back to 1.0.
		StringTokenizer st = new StringTokenizer(versionText, ".");
        String shortVersion = "";

        if (st.countTokens() > 1)
        {	shortVersion = st.nextToken() + "." + st.nextToken();
        }
        else shortVersion = st.nextToken();

        float version;

        try { version = new Float(shortVersion).floatValue(); }
        catch (Exception elt) { version = 1.0f; }

		// Under Java 1.2, kör kontrollerad långsam emulering av BufferedImage
		if (version < 1.2f)
		{ canvas = new PixelCanvas(400,225);
		}
		// Annars, använd BufferedImage
		else canvas = new BufferedPixelCanvas(400,225);


		font   = new FontData			      ();
		// The scroller writes straight into the canvas pixel array, using the font's pixels, at
		// the canvas size.
		log	  = new TextScroller2	           (canvas.pixels,font.pixels, 400, 225);
		// 60 graders synfält
		viewport= new Viewport				       (5.0f, 1024.0f, 1.0471976f);
		rasterizer	 = new ScanlineTriangleRasterizer    (canvas, 1000, 1000);
		// The scene spans the whole canvas and draws through the shared viewport and rasterizer.
		sceneRenderer     = new _spacer.Renderer    (0,0,400,225,viewport,rasterizer);
	}

	// Mörkar ned varje pixel i RGB565-bufferten ett steg och ritar om, count gånger
	private void darkenCanvas(int count)
	{	for (int i=0;i<count;i++)
		{	int s = canvas.width * canvas.height;
        	int r,g,b;
        	short[] pix = canvas.pixels;

        	short color;

        	for (int index=0; index<s; index++)
        	{	color       = pix[index];

        		r = (color >> 11) & 0x1F   ;
				g = (color >> 5)    & 0x3F   ;
				b = color           & 0x1F   ;

				r   -= 2  ;
				g   -= 4  ;
				b   -= 2  ;

				if (r<0) r        = 0  ;
				if (g<0) g        = 0  ;
				if (b<0) b        = 0  ;

				// The pass repaints after every step, so the fade is visible rather than a single
				// jump to black.
				pix[index]  = (short)((r<<11)+(g<<5)+(b ))     ;
        	}

        	repaintNow();
        }
	}


	public URL	getCodeBase()
	{	return host.getCodeBase();
	}


	public URL	getDocumentBase()
	{	return host.getDocumentBase();
	}


	/**
	 * The name is lowercased before it reaches the host.
	 */
	public Image loadImage(String name)
	{	return host.loadImage(name.toLowerCase());
	}


	public String getParameter(String name)
	{	return host.getParameter(name);
	}


	/**
	 * Only registers the global holder and sets the flags; the slow part loading happens later, on
	 * the run thread.
	 */
	public void init()
	{	// sätt denna holder till "global" som
		// USERS kommer att använda!!!!
		AppletHolderSource.holder.setApplet(this);

		try
		{	loading = true;
			failed	= false;

			System.gc();


		}
		catch (Exception e)
		{	failed   = true ;
		}
	}

	/**
	 * Music is on only when the "music" parameter equals "yes", ignoring case. An exception while
	 * building any part stops the loading of all later parts and sets failed. loading is cleared
	 * whatever the outcome.
	 */
	private void initialize()
	{
		musicEnabled=false;
		try
		{	String str = getParameter("music");
			if ((str!=null)&&(str.equalsIgnoreCase("yes"))) musicEnabled = true;
		}
		catch(Exception e)
		{
		}

		if (musicEnabled) System.out.println("Enabling music...");
		else System.out.println("Disabling music...");

		try
		{
			// Ladda musiklåten
			if (musicEnabled)
			try {music = host.getAudioClip(getCodeBase(),"data/main.au");}
			catch (Exception e) {System.out.println("Music not loaded!");}

			// Ändra fadesteget för att kompensera om javaversion < 1.2
			if (canvas.isReady())
			{
		    	logLine("                            Java 1.2 NOT detected");
				logLine("                                Emulation enabled");
				logLine("                          The demo will run slow!");
				logLine("         (Get Java1.2+ to run demo at full speed)");
				log.setFadeStep(6);
			}
			else
			{
				// JVM ok
				logLine("                               Java 1.2+ detected");
				logLine("                                      Let's rock!");
				logLine("                                                 ");
		   		log.setFadeStep(1);
			}

			logLine(" ------------------------------------------------");
			logLine("               Lucid Dream (C) 1999 Binary Otters");
			logLine("                   Released at The Gathering 1999");
			logLine("           Please wait while initializing 9 parts");
			logLine("                                                 ");

			// Parts are built in the same order the run loop plays them, counting down from 9.
			// Each is followed by a garbage collection.
			titlePart = new IntroAnimation  (this,canvas);
			titlePart.load();
			System.gc();
			logLine("                                      Part 9 done");

			metaballPart    = new IntroEffect      (this,canvas,rasterizer);
			metaballPart.init();
			System.gc();
			logLine("                                      Part 8 done");

                   warpPart      = new WarpEffect       (this,canvas);
			warpPart.init();
			System.gc();
			logLine("                                      Part 7 done");


			 // The room and landscape scenes share the viewport, rasterizer and scene renderer, so
			 // they draw through the same projection.
			 roomPart     = new RacePathScene    (this,viewport,canvas,rasterizer,sceneRenderer,host);
			roomPart.init();
			System.gc();
			logLine("                                      Part 6 done");

			ripplePart      = new RippleEffect   (this,canvas);
			ripplePart.setup();
			System.gc();
			logLine("                                      Part 5 done");

			textPart      = new IntroScreen       (this,canvas);
			textPart.load();
			System.gc();
			logLine("                                      Part 4 done");

			landscapePart      = new LandscapeScene    (this,viewport,canvas,rasterizer,sceneRenderer,host);
			landscapePart.init();
			System.gc();
			logLine("                                      Part 3 done");

			waterPart     = new WaterEffect       (this,canvas);
			waterPart.init();
			System.gc();
			logLine("                                      Part 2 done");

            endPart    = new EndScene        (this,canvas);
			endPart.init();
			System.gc();
			logLine("                                      Part 1 done");

			logLine("                                                 ");
			logLine(" Sweet dreams...");
		}
		catch  (Exception e)
		{
 	    	failed   = true ;
 	    }

 	    loading = false;
	}

	public void paint (Graphics g)
	{
		// When failed is set, the error text replaces the canvas; otherwise the canvas image is
		// drawn offset by -2,-2.
		if (g == null) return;

		if (failed)
		{	g.setColor    (Color.black);
			g.fillRect    (0,0, 400,225);

			g.setColor    (Color.white);
			g.drawString ("An error occured! Demo will not continue!!!",60,110);
	    	return;
        }
        else if (canvas != null) g.drawImage(canvas.toImage(),-2,-2,null);
	}

  	/**
  	 * Blocks until the scroller reports no more updates, painting synchronously after each one, so
  	 * loading waits for every line to finish.
  	 */
  	private void logLine(String text)
  	{
  		log.setText(text);
  		while (log.update()) repaintNow();
  	}

  	/**
  	 * Paints at once through getGraphics instead of queuing a repaint. It does nothing while no
  	 * Graphics is available.
  	 */
  	public void repaintNow()
  	{
  		Graphics g = this.getGraphics();
  		if (g==null) return;
  		paint(g);
  		g.dispose();
  	}


   	public void run()
	{
		if (failed)
		{	System.out.println("Error!");

			while (thread!=null)
			{	try {Thread.sleep(100); } catch (InterruptedException e) {}
			}
			return;
		}

		repaint();
   		sleep(500);

		// Fresh after init, loading is true, so the parts are built here on the run thread.
		if (loading)
		{	initialize();
		}

		repaint();
   		sleep(500);


		// A failure during loading leaves the thread idling until stop clears thread.
		if (failed)
		{	System.out.println("Error!");

			while (thread!=null)
			{	try {Thread.sleep(100); } catch (InterruptedException e) {}
			}
			return;
		}

		repaint();
   		sleep(500);

		// Nu börjar demot...
		while (thread!=null)
		{	try
			{
			    // Sixteen passes take every pixel to black before the parts begin, as traced in
			    // darkenCanvas.
			    darkenCanvas(8*2);

    	    	frameTime=System.currentTimeMillis();

				// loop is called again on every pass of the demo loop.
				if (music!=null)
				{	try {music.loop();} catch (Exception e) {}
				}

		    	// Each part catches its own Throwable, so one failing part does not stop the rest
		    	// or the next loop; only the ThreadDeath of stop() is passed on, ending the thread.
		    	try {titlePart.run();} catch (ThreadDeath d) {throw d;} catch (Throwable t) { }
		    	try {metaballPart.run();} catch (ThreadDeath d) {throw d;} catch (Throwable t) { }
				try {warpPart.run();} catch (ThreadDeath d) {throw d;} catch (Throwable t) { }
				try {roomPart.animate();} catch (ThreadDeath d) {throw d;} catch (Throwable t) { }
				try {ripplePart.run();} catch (ThreadDeath d) {throw d;} catch (Throwable t) { }
				try {textPart.run();} catch (ThreadDeath d) {throw d;} catch (Throwable t) { }
				try {landscapePart.animate();} catch (ThreadDeath d) {throw d;} catch (Throwable t) { }
				try {waterPart.run();} catch (ThreadDeath d) {throw d;} catch (Throwable t) { }
			    try {endPart.run();} catch (ThreadDeath d) {throw d;} catch (Throwable t) { }
			}
        	catch   (Exception ex)
        	{	failed = true;
			    repaintNow();
				System.out.println("Error!");
				ex.printStackTrace();

				// Idles instead of exiting, until stop sets thread to null.
				while (thread!=null)
				{	try {Thread.sleep(100); } catch (InterruptedException e) {}
				}
				return;
			}

   			try {Thread.sleep(100); } catch (InterruptedException e) {}
        }
   	}


   	/**
   	 * Creates a new thread on every call.
   	 */
   	public void start()
   	{
   		thread = new Thread(this);
        thread.start();
   	}


   	/**
   	 * thread.stop raises ThreadDeath inside run; the part guards rethrow it, so the loop ends.
   	 */
   	public void stop()
   	{	if (music!=null) music.stop();
   		thread.stop();
   		thread=null;
   	}


   	/**
   	 * Calls paint directly, skipping the background clear that Component.update would do first.
   	 */
   	public void update(Graphics g)
    {	paint(g);
   	}


   	/**
   	 * Interrupts are ignored, so the pause may end early without notice.
   	 */
   	public void sleep(long m)
   	{	try
   		{	Thread.sleep(m);
   		}
   		catch (InterruptedException e)
   		{
   		}
   	}
}
