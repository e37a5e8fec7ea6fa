// Stand-in for Xamarin.Forms' Label renderer (host library, not served by any registry): a plain
// Android view with the constructors the app's renderers call.
package crc643f46942d9dd1fff9;

public class LabelRenderer extends android.widget.TextView implements mono.android.IGCUserPeer {
	public LabelRenderer (android.content.Context context)
	{
		super (context);
	}

	public LabelRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
	}

	public LabelRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
	}

	public void monodroidAddReference (Object obj) {}

	public void monodroidClearReferences () {}
}
