/*
 * Wraps the ButtonRenderer base so each Java instance is tied to a managed peer type registered
 * when the class loads. No handlers are registered, so drawing and events come from the base class
 * and the managed code. Each of the three constructors calls the matching base constructor before
 * activation, so the Android view is fully built before the managed peer sees it. The peer is
 * activated only when the runtime class is exactly this one, and the reference list holds objects
 * the runtime attaches until it clears them.
 */
package cytero;

public class ScalableTextButtonRenderer
	extends crc643f46942d9dd1fff9.ButtonRenderer
{
	/**
	 * An empty method table means the runtime binds no native methods for this class.
	 */
	public static final String __md_methods = "";

	// Binds this Java class to its managed peer type
	static {
		mono.android.Runtime.register ("IwgPlc.Pantheon.Droid.Renderers.ScalableTextButtonRenderer, IwgPlc.Pantheon.Android", ScalableTextButtonRenderer.class, __md_methods);
	}

	public ScalableTextButtonRenderer (android.content.Context context)
	{
		super (context);
		// Subclasses fail this check and so are not activated twice, once here and once in their
		// own constructor.
		if (getClass () == ScalableTextButtonRenderer.class)
			mono.android.TypeManager.Activate ("IwgPlc.Pantheon.Droid.Renderers.ScalableTextButtonRenderer, IwgPlc.Pantheon.Android", "Android.Content.Context, Mono.Android", this, new java.lang.Object[] { context });
	}


	public ScalableTextButtonRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
		if (getClass () == ScalableTextButtonRenderer.class)
			mono.android.TypeManager.Activate ("IwgPlc.Pantheon.Droid.Renderers.ScalableTextButtonRenderer, IwgPlc.Pantheon.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", this, new java.lang.Object[] { context, attrs, defStyleAttr });
	}


	public ScalableTextButtonRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
		// The two-argument form describes context and attribute set, matching the two-element
		// array that follows.
		if (getClass () == ScalableTextButtonRenderer.class)
			mono.android.TypeManager.Activate ("IwgPlc.Pantheon.Droid.Renderers.ScalableTextButtonRenderer, IwgPlc.Pantheon.Android", "Android.Content.Context, Mono.Android:Android.Util.IAttributeSet, Mono.Android", this, new java.lang.Object[] { context, attrs });
	}

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily, and duplicates are kept because ArrayList.add does not check
		// for them.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Nothing happens when no reference was ever added.
		if (refList != null)
			refList.clear ();
	}
}
