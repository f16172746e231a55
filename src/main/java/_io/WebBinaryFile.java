/*
 * Opens a binary data stream for a resource named relative to an applet, trying the code base
 * first and then the document base. The constructor resolves the URL, opens a connection and wraps
 * its input stream in a DataInputStream that getStream returns; an unrecoverable step ends in an
 * IOException.
 */
package _io;

import java.applet.Applet;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class WebBinaryFile
{
   /**
    * An instance built this way has no stream, so getStream returns null.
    */
   public WebBinaryFile() {
   }
    
    public WebBinaryFile(Applet app, String name)
         throws IOException
    {
        //first of all, try to load the file as a URL 
        //relative from the CodeBase. If this fails, try
        //the DocumentBase. If this fails too, give up.
        URL url = null;
        failed = false;
        try
            {
            // Only a malformed code-base URL moves resolution on to the document base.
            url = new URL(app.getCodeBase(), name);
            }
        catch(MalformedURLException e)
            {
            try
                {
                url = new URL(app.getDocumentBase(), name);
                }
            catch(MalformedURLException ex)
                {
                failed = true;
                System.out.println("BinFileWeb: File \"" +
                    name + " could not be found in neither" +
                    "DocumentBase nor CodeBase!");
                throw new IOException( "BinFileWeb: Couldn't open file " +
                    name );
                }
            }
        URLConnection con;
        try
            {
            con = url.openConnection();
            }
        catch(IOException e)
            {
            failed = true;
            // A failed connection is not retried against the document base.
            throw e;
            }
        InputStream in;    
        try
            {
            in = con.getInputStream();
            }
        catch(IOException e)
            {
            // Not found under the code base: try the document base.
            try
                {
                in = new URL(app.getDocumentBase(), name).openStream();
                }
            catch(IOException ex)
                {
                failed = true;
                // The code-base error is rethrown, not the document-base one.
                throw e;
                }
            }
        // Nothing here closes this stream.
        st = new DataInputStream(in);
    }
    
    public DataInputStream getStream() {
        return st;
    }
    private DataInputStream st;
    private boolean failed;
}
