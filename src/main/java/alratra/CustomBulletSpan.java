/*
 * Extends Android's BulletSpan so that drawing the leading margin is handed to a native handler
 * registered with the Mono runtime when the class loads. Each constructor runs the BulletSpan
 * constructor first and then activates the managed peer, but only when this exact class is being
 * built. refList holds objects that the runtime asks this peer to keep reachable until it clears
 * them.
 */
package alratra;

public class CustomBulletSpan
	extends android.text.style.BulletSpan
	implements
		mono.android.IGCUserPeer
{
	/**
	 * Each newline-terminated entry holds, separated by colons, the native method name, its JNI
	 * signature and the name of the handler that supplies the implementation.
	 */
	public static final String __md_methods;
	// Binds this Java class and its native method handlers to the managed peer type
	static {
		__md_methods = 
			"n_drawLeadingMargin:(Landroid/graphics/Canvas;Landroid/graphics/Paint;IIIIILjava/lang/CharSequence;IIZLandroid/text/Layout;)V:GetDrawLeadingMargin_Landroid_graphics_Canvas_Landroid_graphics_Paint_IIIIILjava_lang_CharSequence_IIZLandroid_text_Layout_Handler\n" +
			"";
		mono.android.Runtime.register ("IwgPlc.Pantheon.Droid.Utils.CustomBulletSpan, IwgPlc.Pantheon.Android", CustomBulletSpan.class, __md_methods);
	}


	public CustomBulletSpan ()
	{
		super ();
		// The class check skips activation while a subclass is being built, so that subclass's own
		// constructor activates the peer instead.
		if (getClass () == CustomBulletSpan.class)
			mono.android.TypeManager.Activate ("IwgPlc.Pantheon.Droid.Utils.CustomBulletSpan, IwgPlc.Pantheon.Android", "", this, new java.lang.Object[] {  });
	}


	public CustomBulletSpan (int gapWidth)
	{
		super (gapWidth);
		// The gap width goes to BulletSpan and is also passed to the managed peer as its only
		// constructor argument, typed by the signature string.
		if (getClass () == CustomBulletSpan.class)
			mono.android.TypeManager.Activate ("IwgPlc.Pantheon.Droid.Utils.CustomBulletSpan, IwgPlc.Pantheon.Android", "System.Int32, mscorlib", this, new java.lang.Object[] { gapWidth });
	}


	@Override
	public void drawLeadingMargin (android.graphics.Canvas canvas, android.graphics.Paint paint, int x, int dir, int top, int baseline, int bottom, java.lang.CharSequence text, int start, int end, boolean first, android.text.Layout layout)
	{
		// Every call goes to the native handler with all arguments unchanged, and BulletSpan's own
		// bullet drawing is not invoked from here.
		n_drawLeadingMargin (canvas, paint, x, dir, top, baseline, bottom, text, start, end, first, layout);
	}

	private native void n_drawLeadingMargin (android.graphics.Canvas canvas, android.graphics.Paint paint, int x, int dir, int top, int baseline, int bottom, java.lang.CharSequence text, int start, int end, boolean first, android.text.Layout layout);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first add, so peers that never receive references allocate
		// nothing.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		// Clearing keeps the list for reuse, and a null list means nothing was ever added.
		if (refList != null)
			refList.clear ();
	}
}
