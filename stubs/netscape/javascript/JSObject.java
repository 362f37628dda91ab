/*
 * Stand-in for the browser plug-in's netscape.javascript.JSObject, through which FidelMain runs the
 * page script when it runs as an applet. No browser page is here: the window of an applet prints
 * each script it is asked to evaluate. Loaded in place of the JDK's jdk.jsobject module when the
 * JVM runs with --limit-modules java.se.
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

	private final Applet applet;

	private JSObject(Applet applet) {
		this.applet = applet;
	}

	public static JSObject getWindow(Applet applet) {
		return new JSObject(applet);
	}

	public Object eval(String script) {
		System.out.println("JSObject stand-in: page of " + applet.getClass().getName() + " evaluates " + script);
		return null;
	}
}
