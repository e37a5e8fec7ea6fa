// Stand-in for the Xamarin.Android runtime (host program, not served by any registry): records each
// activation of a managed peer: the managed type, the constructor signature, the instance and its
// arguments. The managed code itself is not run.
package mono.android;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TypeManager {
	public static final class Activation {
		public final String typeName;
		public final String signature;
		public final Object instance;
		public final Object[] arguments;

		Activation (String typeName, String signature, Object instance, Object[] arguments)
		{
			this.typeName = typeName;
			this.signature = signature;
			this.instance = instance;
			this.arguments = arguments;
		}
	}

	private static final List<Activation> activations = new CopyOnWriteArrayList<> ();

	private TypeManager () {}

	public static void Activate (String typeName, String signature, Object instance, Object[] arguments)
	{
		activations.add (new Activation (typeName, signature, instance, arguments));
	}

	/** The last activation recorded for the instance, or null. */
	public static Activation activationOf (Object instance)
	{
		Activation found = null;
		for (Activation a : activations)
			if (a.instance == instance)
				found = a;
		return found;
	}
}
