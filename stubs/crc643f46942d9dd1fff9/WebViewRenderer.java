// Stand-in for Xamarin.Forms' WebView renderer (host library, not served by any registry): a plain
// Android view with the constructors the app's renderers call.
package crc643f46942d9dd1fff9;

public class WebViewRenderer extends android.webkit.WebView implements mono.android.IGCUserPeer {
	public WebViewRenderer (android.content.Context context)
	{
		super (context);
	}

	public WebViewRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
	}

	public WebViewRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
	}

	public void monodroidAddReference (Object obj) {}

	public void monodroidClearReferences () {}
}
