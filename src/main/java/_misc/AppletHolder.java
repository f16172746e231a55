/*
 * Holds one applet reference, reachable through accessors or the public field.
 */
package _misc;

import java.applet.Applet;

public class AppletHolder 
{
    public Applet getApplet()
    {
        return this.applet;
    }
    
    public void setApplet(Applet a)
    {
        this.applet = a;
    }
    
    public Applet applet;
}
