// Stand-in for the Xamarin.Android runtime (host program, not served by any registry): the interface
// its Java peers implement so the managed collector can keep Java objects alive.
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference (Object obj);
	void monodroidClearReferences ();
}
