/*
 * Holds a Unity object and method that receive "Popup_Closed" messages.
 */
package com.zenmelin.indiestar;

public class CloseHandler
{
	public String gameObject;
	public String method;
	public CloseHandler(String gameObject, String method)
	{
		this.gameObject = gameObject;
		this.method = method;
	}
}
