/*
 * Declares one abstract hook that takes a result object together with a continuation handle.
 */
package unnamed;

public abstract class ResultConsumer {
	
	public abstract void accept(Object ret, ContinuationHandle continuation);
	
}
