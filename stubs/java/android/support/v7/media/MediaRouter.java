// Stand-in for the support library's MediaRouter: only the route type the cast callbacks name.
package android.support.v7.media;

public final class MediaRouter {

	private MediaRouter() {
	}

	public static class RouteInfo {

		private String mName;

		public String getName() {
			return mName;
		}
	}
}
