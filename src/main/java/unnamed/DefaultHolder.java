/*
 * Publishes one shared DefaultEntry instance as an interface constant.
 */
package unnamed;

public interface DefaultHolder {
	
	public static final DefaultEntry DEFAULT = new DefaultEntry();
	
}
