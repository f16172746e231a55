/*
 * Shows a start screen inside a host applet and runs the game panel over it until a button is
 * clicked. Audio clips, code base, document base and parameters are forwarded to the host, and
 * images are fetched through it and waited for. init loads the backdrop and the button image, and
 * start spawns a thread whose run adds the game panel at 101,54 with size 396 by 221 and starts
 * it. run then polls once a second until a press in the 552..599 by 379..397 rectangle sets
 * finished, and stops the game. Mouse moves, drags, enters and exits toggle the button highlight
 * and redraw it immediately.
 */
package lucid;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;

public class StartScreenApplet extends Applet implements Runnable
{
    private Image backdropImage;
    private Image buttonImage;
    private Applet target;
    private AppletHost game;
    private boolean buttonHovered;
    /**
     * Set by a press on the button rectangle; run polls it and stops the game when it turns true.
     */
    private boolean finished;
    /**
     * Keeps a restarted thread from adding a second game panel.
     */
    private boolean started;
    private Thread thread;

    /**
     * Every applet service is forwarded to this host, so it must not be null.
     */
    public StartScreenApplet(Applet host)
    {
        target=host;
    }

    public AudioClip getAudioClip(URL url, String name)
    {
        return target.getAudioClip(url, name);
    }

    public URL getCodeBase()
    {
        return target.getCodeBase();
    }

    public URL getDocumentBase()
    {
        return target.getDocumentBase();
    }

    /**
     * Tries the code base first and uses the document base only if getImage returns null, then
     * blocks on a MediaTracker; an interrupt is ignored. A width of -1 after the wait means the
     * image failed; this is reported with a stack trace, and the image is still returned.
     */
    public Image loadImage(String name)
    {
        Image image = target.getImage(getCodeBase(), name);
        if (image == null)
        {
            image = target.getImage(getDocumentBase(), name);
        }
        MediaTracker tracker = new MediaTracker(this);
        tracker.addImage(image, 0);
        try
        {
            tracker.waitForID(0);
        }
        catch (InterruptedException e)
        {
        }
        if (image.getWidth(this) == -1)
        {
            System.out.println(new StringBuffer("Image: ").append(name).append(" didn't exist at :").toString());
            new Exception().printStackTrace();
        }
        return image;
    }

    public String getParameter(String name)
    {
        return target.getParameter(name);
    }

    public void init()
    {
        backdropImage=loadImage("data/mainbackdrop.jpg");
        buttonImage=loadImage("data/button.jpg");
        buttonHovered=false;
        finished=false;
        started=false;
    }

    /**
     * The panel is added, placed and shown before its own init and start run.
     */
    private void startGame()
    {
        game=new AppletHost(this);
        add(game);
        game.reshape(101, 54, 396, 221);
        game.show();
        game.init();
        game.start();
        started=true;
    }

    /**
     * Only a press inside the button rectangle ends the start screen; the event is reported as
     * handled in every case.
     */
    public boolean mouseDown(Event event, int x, int y)
    {
        if(x>=552 && x<=599 && y>=379 && y<=397)
            finished=true;
        return true;
    }

    public boolean mouseDrag(Event event, int x, int y)
    {
        // Redraws only when the hover state changes, so motion that stays inside or outside the
        // rectangle causes no repaint.
        if(x>=552 && x<=599 && y>=379 && y<=397)
        {
            if(!buttonHovered)
            {
                buttonHovered=true;
                repaintButton();
            }
            buttonHovered=true;
        }
        else
        {
            if(buttonHovered)
            {
                buttonHovered=false;
                repaintButton();
            }
            buttonHovered=false;
        }
        return true;
    }

    public boolean mouseEnter(Event event, int x, int y)
    {
        if(x>=552 && x<=599 && y>=379 && y<=397)
        {
            if(!buttonHovered)
            {
                buttonHovered=true;
                repaintButton();
            }
            buttonHovered=true;
        }
        else
        {
            if(buttonHovered)
            {
                buttonHovered=false;
                repaintButton();
            }
            buttonHovered=false;
        }
        return true;
    }

    public boolean mouseExit(Event event, int x, int y)
    {
        // Leaving the applet always clears the highlight.
        if(buttonHovered)
        {
            buttonHovered=false;
            repaintButton();
        }
        buttonHovered=false;
        return true;
    }

    public boolean mouseMove(Event event, int x, int y)
    {
        if(x>=552 && x<=599 && y>=379 && y<=397)
        {
            if(!buttonHovered)
            {
                buttonHovered=true;
                repaintButton();
            }
            buttonHovered=true;
        }
        else
        {
            if(buttonHovered)
            {
                buttonHovered=false;
                repaintButton();
            }
            buttonHovered=false;
        }
        return true;
    }

    /**
     * Nothing is drawn until the backdrop exists; the button image goes over it at the rectangle's
     * top-left corner, and only while hovered.
     */
    public void paint(Graphics graphics)
    {
        if(graphics==null)
            return;
        if(backdropImage!=null)
        {
            graphics.drawImage(backdropImage, 0, 0, null);
            if(buttonHovered)
                graphics.drawImage(buttonImage, 552, 379, null);
        }
    }

    /**
     * Paints straight away through getGraphics instead of queuing a repaint.
     */
    private void repaintButton()
    {
        Graphics graphics=getGraphics();
        paint(graphics);
        graphics.dispose();
    }

    public void run()
    {
        requestFocus();
        repaint();
        // Only the first run launches the game view; later runs find it started.
        if(!started)
            startGame();
        repaint();
        do
        {
            // Polled once a second, so up to a second can pass between the click and the game
            // stopping.
            if(finished)
                break;
            try
            {
                Thread.sleep(1000L);
            }
            catch (InterruptedException e)
            {
            }
        } while (true);
        if (game != null)
            game.stop();
    }

    /**
     * Each start creates a fresh thread; stop ends it with Thread.stop and clears the reference.
     */
    public void start()
    {
        thread=new Thread(this);
        thread.start();
    }

    public void stop()
    {
        if(game!=null)
        {
            game.stop();
        }
        thread.stop();
        thread=null;
    }

    /**
     * Painting directly skips the background clear that the default update performs.
     */
    public void update(Graphics graphics)
    {
        paint(graphics);
    }
}
