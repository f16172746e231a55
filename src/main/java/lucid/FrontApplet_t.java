package lucid;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;

public class FrontApplet_t extends Applet implements Runnable {
	private Window window;
	private StartScreenApplet startScreen;
	private Thread thread = null;

	public FrontApplet_t() {
		super();
	}
	/**
	 * Walks up the parents to the enclosing Frame; returns null when the chain ends first.
	 */
	private Frame findFrame(Applet app) {
		Component cmp;
		Frame jf = null;
		cmp = app.getParent();
		while(!(cmp instanceof Frame)) {
			// getParent returns null at the top, and the next call throws, which ends the search.
			try {cmp = cmp.getParent(); } catch (NullPointerException npe) {
				System.out.println("No Frame"); return(jf); 
			}
		}
		jf = (Frame)cmp;
		return jf;
	}
	public void init() {

	   startScreen=new StartScreenApplet(this);

       startScreen.reshape(0,0,600,400);

	 		// The full-screen window needs an owner frame, found from the applet's parents.
	 		window=new Window(findFrame(this));

			int width=getToolkit().getScreenSize().width;
			int height=getToolkit().getScreenSize().height;
	                
			// Adds 40 pixels to the screen height, making the window taller than the screen.
			window.reshape(0,0,width,height+30+10);
				window.setBackground(new Color(0,0,0));
			    window.toFront();
			    

			window.setLayout(new FixedSizeLayout(width,height));
			window.add(startScreen);

			// Centres the 600x400 start screen on the screen.
			startScreen.reshape((width-600)/2,(height-400)/2,600,400);				
		
			window.show();
		    

		startScreen.init();
        // Centred again after init, in case init moved or resized the start screen.
        startScreen.reshape((width-600)/2,(height-400)/2,600,400);		
	}

	
	public void paint(Graphics g) 
	{
			if(g==null)
				return;

			g.setColor(Color.black);
			g.fillRect(0,0,size().width,size().height);
	} 
	
	/**
	 * Hides the window once the start screen's run returns.
	 */
	public void run() {
	    startScreen.run();  	
		window.hide();
	}

	public void start() {
		thread = new Thread(this);
		thread.start();
	}

	public void stop() {
		// Thread.stop is deprecated and stops the thread at any point.
		thread.stop();
		thread = null;
	}

	/**
	 * Releases the full-screen window, which a thread stopped before its hide call leaves shown.
	 */
	public void destroy() {
		window.dispose();
	}

	/**
	 * Paints without the default clear first.
	 */
	public void update(Graphics g) {
	    paint(g);    
	}
}
