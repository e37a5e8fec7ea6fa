/*
 * Checks that constructing each Java peer class both registered that class in Runtime and recorded
 * a TypeManager activation. assertActivated reads the class registered under the managed type name
 * with the assembly suffix, then the last activation recorded for that very instance, and compares
 * its type name, constructor signature and arguments.
 */
package cytero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import alratra.CustomBulletSpan;
import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import mono.android.Runtime;
import mono.android.TypeManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XamarinPeersTest {
	/**
	 * Every managed type name carries this suffix, both for the Runtime lookup and in the recorded
	 * type name.
	 */
	private static final String ASSEMBLY = ", IwgPlc.Pantheon.Android";
	/**
	 * Signatures list assembly-qualified parameter types joined by ":", and this is the Context
	 * parameter.
	 */
	private static final String CONTEXT = "Android.Content.Context, Mono.Android";

	private static void assertActivated(Object peer, String managedType, String signature, Object... args) {
		// assertSame demands the exact runtime class, so a registration of a superclass would
		// fail.
		assertSame(peer.getClass(), Runtime.registeredClass(managedType + ASSEMBLY));
		TypeManager.Activation activation = TypeManager.activationOf(peer);
		assertEquals(managedType + ASSEMBLY, activation.typeName);
		assertEquals(signature, activation.signature);
		// Arguments are compared element by element with equals, so null attributes and boxed ints
		// such as 0 and 4 match.
		assertArrayEquals(args, activation.arguments);
	}

	@Test
	public void eachPeerRegistersAndActivatesItsManagedTypeWithItsConstructorSignature() {
		Context context = RuntimeEnvironment.getApplication();
		assertActivated(new ScalableLabelRenderer(context), "IwgPlc.Pantheon.Droid.Renderers.ScalableLabelRenderer", CONTEXT, context);
		assertActivated(new ScalableTextButtonRenderer(context, null), "IwgPlc.Pantheon.Droid.Renderers.ScalableTextButtonRenderer",
				CONTEXT + ":Android.Util.IAttributeSet, Mono.Android", context, null);
		SecureWebViewRenderer renderer = new SecureWebViewRenderer(context, null, 0);
		assertActivated(renderer, "IwgPlc.Pantheon.Droid.Renderers.SecureWebViewRenderer",
				CONTEXT + ":Android.Util.IAttributeSet, Mono.Android:System.Int32, mscorlib", context, null, 0);
		// A nested managed type is written with "+", and its one constructor parameter is the
		// outer renderer type, passed as the renderer instance.
		assertActivated(new SecureWebViewRenderer_ExtendedWebViewClient(renderer), "IwgPlc.Pantheon.Droid.Renderers.SecureWebViewRenderer+ExtendedWebViewClient",
				"IwgPlc.Pantheon.Droid.Renderers.SecureWebViewRenderer" + ASSEMBLY, renderer);
		assertActivated(new CustomBulletSpan(4), "IwgPlc.Pantheon.Droid.Utils.CustomBulletSpan", "System.Int32, mscorlib", 4);
	}
}
