// Stand-in for Xamarin.Forms' Button renderer (host library, not served by any registry): a plain
// Android view with the constructors the app's renderers call.
package crc643f46942d9dd1fff9;

public class ButtonRenderer extends android.widget.Button implements mono.android.IGCUserPeer {
	public ButtonRenderer (android.content.Context context)
	{
		super (context);
	}

	public ButtonRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
	}

	public ButtonRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
	}

	public void monodroidAddReference (Object obj) {}

	public void monodroidClearReferences () {}
}
