/*
 * Wraps the WebViewRenderer base and registers it with the Mono runtime under its managed peer
 * type, with no native method handlers. Its three constructors mirror the standard Android view
 * constructors: each builds the base first and then activates the peer with the same arguments.
 * SecureWebViewRenderer_ExtendedWebViewClient accepts an instance of this class in its constructor
 * and passes it on to that client's managed peer. The reference list keeps runtime-supplied
 * objects reachable from Java.
 */
package cytero;

public class SecureWebViewRenderer
	extends crc643f46942d9dd1fff9.WebViewRenderer
{
	/**
	 * Empty because every method of this class is inherited unchanged.
	 */
	public static final String __md_methods = "";

	// Binds this Java class to its managed peer type
	static {
		mono.android.Runtime.register ("IwgPlc.Pantheon.Droid.Renderers.SecureWebViewRenderer, IwgPlc.Pantheon.Android", SecureWebViewRenderer.class, __md_methods);
	}

	public SecureWebViewRenderer (android.content.Context context)
	{
		super (context);
		// The peer is activated here only for this exact class, and subclasses rely on their own
		// constructors.
		if (getClass () == SecureWebViewRenderer.class)
			mono.android.TypeManager.Activate ("IwgPlc.Pantheon.Droid.Renderers.SecureWebViewRenderer, IwgPlc.Pantheon.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public SecureWebViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// The argument array matches the three types listed in the signature string, in the same
		// order.
		if (getClass () == SecureWebViewRenderer.class)
			mono.android.TypeManager.Activate ("IwgPlc.Pantheon.Droid.Renderers.SecureWebViewRenderer, IwgPlc.Pantheon.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	public SecureWebViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == SecureWebViewRenderer.class)
			mono.android.TypeManager.Activate ("IwgPlc.Pantheon.Droid.Renderers.SecureWebViewRenderer, IwgPlc.Pantheon.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first add, and clearing only empties it.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
