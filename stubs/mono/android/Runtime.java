// Stand-in for the Xamarin.Android runtime (host program, not served by any registry): records which
// Java peer class is registered for which managed type, as the real runtime's register does.
package mono.android;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Runtime {
	private static final Map<String, Class<?>> registered = new ConcurrentHashMap<> ();

	private Runtime () {}

	public static void register (String managedType, Class<?> javaClass, String methods)
	{
		registered.put (managedType, javaClass);
	}

	/** The Java class registered for the managed type, or null. */
	public static Class<?> registeredClass (String managedType)
	{
		return registered.get (managedType);
	}
}
