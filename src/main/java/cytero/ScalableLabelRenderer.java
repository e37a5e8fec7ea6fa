/*
 * Wraps the LabelRenderer base so the Mono runtime can tie each Java instance to a managed peer
 * type. It registers no method handlers, so behaviour comes from the base class and the managed
 * side. Each of the three constructors mirrors a standard Android view constructor: it passes its
 * arguments to the base, then activates the peer with the same arguments and a string naming their
 * managed types. The reference list keeps objects reachable from Java for as long as the runtime
 * requires.
 */
package cytero;

public class ScalableLabelRenderer
	extends crc643f46942d9dd1fff9.LabelRenderer
{
	/**
	 * Empty because no Java method of this class is routed to a native handler.
	 */
	public static final String __md_methods = "";

	// Binds this Java class to its managed peer type
	static {
		mono.android.Runtime.register ("IwgPlc.Pantheon.Droid.Renderers.ScalableLabelRenderer, IwgPlc.Pantheon.Android", ScalableLabelRenderer.class, __md_methods);
	}

	public ScalableLabelRenderer (android.content.Context context)
	{
		super (context);
		// Activation runs only for this exact class, and a subclass's constructor handles its own
		// activation.
		if (getClass () == ScalableLabelRenderer.class)
			mono.android.TypeManager.Activate ("IwgPlc.Pantheon.Droid.Renderers.ScalableLabelRenderer, IwgPlc.Pantheon.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public ScalableLabelRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		// The signature string lists the managed argument types in order, separated by colons,
		// matching the three-element argument array.
		if (getClass () == ScalableLabelRenderer.class)
			mono.android.TypeManager.Activate ("IwgPlc.Pantheon.Droid.Renderers.ScalableLabelRenderer, IwgPlc.Pantheon.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	public ScalableLabelRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		if (getClass () == ScalableLabelRenderer.class)
			mono.android.TypeManager.Activate ("IwgPlc.Pantheon.Droid.Renderers.ScalableLabelRenderer, IwgPlc.Pantheon.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is allocated only when the first reference arrives.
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
