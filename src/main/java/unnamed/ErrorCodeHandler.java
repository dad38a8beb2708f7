/*
 * Completes a pending result with an installation entry's id once the entry reaches status 3, 4 or
 * 5, returning true. Other statuses and every exception return false and leave the result unset.
 */
package unnamed;

public final class ErrorCodeHandler implements EntryStateListener {

   public final PendingResult result;

   public ErrorCodeHandler(PendingResult result) {
      this.result = result;
   }

   @Override
   public final boolean onException(Exception exception) {
      return false;
   }

   // Only statuses 3, 4 and 5 deliver the entry's id.
   @Override
   public final boolean onStateReached(InstallationEntry entry) {
      int status = entry.status;
      if (status != 3 && status != 4 && status != 5) {
         return false;
      } else {
         this.result.trySetResult(entry.id);
         return true;
      }
   }
}
