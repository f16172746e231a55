package lucid;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;

public class FrontApplet_t extends Applet implements Runnable {
	private Window WINDOW;
	private StartScreenApplet scene;
	private Thread t = null;

	public FrontApplet_t() {
		super();
	}
	/**
	 * Walks up the parents to the enclosing Frame; returns null when the chain ends first.
	 */
	private Frame GetJ1(Applet app) {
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

	   scene=new StartScreenApplet(this);

       scene.reshape(0,0,600,400);

	 		// The full-screen window needs an owner frame, found from the applet's parents.
	 		WINDOW=new Window(GetJ1(this));

			int width=getToolkit().getScreenSize().width;
			int height=getToolkit().getScreenSize().height;
	                
			// Adds 40 pixels to the screen height, making the window taller than the screen.
			WINDOW.reshape(0,0,width,height+30+10);
				WINDOW.setBackground(new Color(0,0,0));
			    WINDOW.toFront();
			    

			WINDOW.setLayout(new FixedSizeLayout(width,height));
			WINDOW.add(scene);

			// Centres the 600x400 scene on the screen.
			scene.reshape((width-600)/2,(height-400)/2,600,400);				
		
			WINDOW.show();
		    

		scene.init();
        // Centred again after init, in case init moved or resized the scene.
        scene.reshape((width-600)/2,(height-400)/2,600,400);		
	}

	
	public void paint(Graphics g) 
	{
			if(g==null)
				return;

			g.setColor(Color.black);
			g.fillRect(0,0,size().width,size().height);
	} 
	
	/**
	 * Hides the window once the scene's run returns.
	 */
	public void run() {
	    scene.run();  	
		WINDOW.hide();
	}

	public void start() {
		t = new Thread(this);
		t.start();
	}

	public void stop() {
		// Thread.stop is deprecated and stops the thread at any point.
		t.stop();
		t = null;
	}

	/**
	 * Releases the full-screen window, which a thread stopped before its hide call leaves shown.
	 */
	public void destroy() {
		WINDOW.dispose();
	}

	/**
	 * Paints without the default clear first.
	 */
	public void update(Graphics g) {
	    paint(g);    
	}
}
