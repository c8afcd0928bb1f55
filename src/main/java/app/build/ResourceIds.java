/*
 * Integer resource identifiers held in classes that cannot be instantiated.
 */
package app.build;

public final class ResourceIds {
    private ResourceIds() {
    }


    public static final class StringIds {
        private StringIds() {
        }


        public static final int app_name = 2131820591;
    }
}
