/*
 * Gives each implementing class one shared AppletHolder constant.
 */
package _interfaces;

import _misc.AppletHolder;

public interface AppletHolderSource 
{
    public static AppletHolder holder = new AppletHolder();
}
