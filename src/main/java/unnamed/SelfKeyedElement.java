/*
 * Acts as a stateless singleton context element. getKey returns the instance itself, and fold
 * applies the operation once to the initial value and this element. plus, get and minusKey defer
 * to shared ContextSupport helpers.
 */
package unnamed;

// Context element that serves as its own key.
public final class SelfKeyedElement implements ContextElement, ContextKey {

   public static final SelfKeyedElement INSTANCE = new SelfKeyedElement();

   @Override
   public final Object fold(Object initial, BinaryFunction operation) {
      return operation.invoke(initial, this);
   }

   @Override
   public final ExecutionContext plus(ExecutionContext context) {
      return ContextSupport.plus(this, context);
   }

   @Override
   public final ContextKey getKey() {
      return this;
   }

   @Override
   public final ContextElement get(ContextKey key) {
      return ContextSupport.get(this, key);
   }

   @Override
   public final ExecutionContext minusKey(ContextKey key) {
      return ContextSupport.minusKey(this, key);
   }
}
