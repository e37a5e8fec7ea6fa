/*
 * Extends Android's WebViewClient so that both shouldOverrideUrlLoading overloads, one taking a
 * URL string and one taking a WebResourceRequest, are answered by native handlers. The managed
 * peer therefore decides whether the WebView loads each navigation itself. The client can be built
 * with no arguments or with a SecureWebViewRenderer. That renderer goes only to the managed peer's
 * constructor through activation and not to the Java superclass. The reference list keeps objects
 * that the runtime attaches reachable until it clears them.
 */
package cytero;

public class SecureWebViewRenderer_ExtendedWebViewClient
	extends android.webkit.WebViewClient
	implements
		mono.android.IGCUserPeer
{
	/**
	 * There are two entries, one for each overload. Both use the native name
	 * n_shouldOverrideUrlLoading and differ only in their JNI signatures.
	 */
	public static final String __md_methods;
	// Binds this Java class and its native method handlers to the managed peer type
	static {
		__md_methods = 
			"n_shouldOverrideUrlLoading:(Landroid/webkit/WebView;Ljava/lang/String;)Z:GetShouldOverrideUrlLoading_Landroid_webkit_WebView_Ljava_lang_String_Handler\n" +
			"n_shouldOverrideUrlLoading:(Landroid/webkit/WebView;Landroid/webkit/WebResourceRequest;)Z:GetShouldOverrideUrlLoading_Landroid_webkit_WebView_Landroid_webkit_WebResourceRequest_Handler\n" +
			"";
		mono.android.Runtime.register ("IwgPlc.Pantheon.Droid.Renderers.SecureWebViewRenderer+ExtendedWebViewClient, IwgPlc.Pantheon.Android", SecureWebViewRenderer_ExtendedWebViewClient.class, __md_methods);
	}


	public SecureWebViewRenderer_ExtendedWebViewClient ()
	{
		super ();
		if (getClass () == SecureWebViewRenderer_ExtendedWebViewClient.class)
			mono.android.TypeManager.Activate ("IwgPlc.Pantheon.Droid.Renderers.SecureWebViewRenderer+ExtendedWebViewClient, IwgPlc.Pantheon.Android", "", this, new java.lang.Object[] {  });
	}

	public SecureWebViewRenderer_ExtendedWebViewClient (cytero.SecureWebViewRenderer renderer)
	{
		super ();
		// The renderer is not stored on the Java side and reaches only the managed constructor
		// through the activation arguments.
		if (getClass () == SecureWebViewRenderer_ExtendedWebViewClient.class)
			mono.android.TypeManager.Activate ("IwgPlc.Pantheon.Droid.Renderers.SecureWebViewRenderer+ExtendedWebViewClient, IwgPlc.Pantheon.Android", "IwgPlc.Pantheon.Droid.Renderers.SecureWebViewRenderer, IwgPlc.Pantheon.Android", this, new java.lang.Object[] { renderer });
	}


	@Override
	public boolean shouldOverrideUrlLoading (android.webkit.WebView view, java.lang.String url)
	{
		// Returning true tells the WebView that the host handled the URL and it should not load
		// it, while false lets it load. Android uses this string form on older API levels.
		return n_shouldOverrideUrlLoading (view, url);
	}

	private native boolean n_shouldOverrideUrlLoading (android.webkit.WebView view, java.lang.String url);


	@Override
	public boolean shouldOverrideUrlLoading (android.webkit.WebView view, android.webkit.WebResourceRequest request)
	{
		// Newer API levels call this overload instead. It goes to a separate native method that
		// receives the request object, so both paths reach the managed side.
		return n_shouldOverrideUrlLoading (view, request);
	}

	private native boolean n_shouldOverrideUrlLoading (android.webkit.WebView view, android.webkit.WebResourceRequest request);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// A null list means no reference was ever added, so there is nothing to clear.
		if (refList != null)
			refList.clear ();
	}
}
