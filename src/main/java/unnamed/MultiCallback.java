/*
 * Dispatches a single-argument callback on a one-byte id. Each branch casts the bound target and
 * the argument to the types it expects, then returns either that branch's own result or Unit. The
 * operation constructor fixes id 15 and the tag constructor fixes 11; the general constructor
 * accepts any id. An id whose target has the wrong type fails with ClassCastException when
 * invoked.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.playservices.controllers.identityauth.beginsignin.CredentialProviderBeginSignInController;
import androidx.credentials.playservices.controllers.identityauth.createpassword.CredentialProviderCreatePasswordController;
import androidx.credentials.playservices.controllers.identityauth.createpublickeycredential.CredentialProviderCreatePublicKeyCredentialController;
import androidx.credentials.playservices.controllers.identityauth.getsigninintent.CredentialProviderGetSignInIntentController;
import androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential.CreateDigitalCredentialController;
import androidx.credentials.playservices.controllers.identitycredentials.createpasswordcredential.CreatePasswordCredentialController;
import androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential.CreatePublicKeyCredentialController;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.rensalor.android.MainActivity;

import kotlin.Result;
import kotlin.Unit;

// Single-argument callback whose behaviour is selected by id; target holds the bound object.
public final class MultiCallback implements UnaryFunction {

   public final byte id;
   public final Object target;

   /**
    * Always selects branch 15, which finishes the stored operation with null on each invoke.
    */
   public MultiCallback(CancellableOperation operation, OperationOwner owner) {
      this.id = 15;
      this.target = operation;
   }

   public MultiCallback(Object obj, byte id) {
      this.id = id;
      this.target = obj;
   }

   /**
    * Selects branch 11 and keeps the tag string as the target, so each invoke applies it to the
    * argument.
    */
   public MultiCallback(TagBinder binder, String tag) {
      this.id = 11;
      this.target = tag;
   }

   @Override
   public final Object invoke(Object value) {
      switch (this.id) {
        case 0:
          // An argument identical to the target yields the marker text, so a collection holding
          // itself never renders itself. Any other value goes through String.valueOf, so null
          // gives "null".
          return value == ((BaseCollection)this.target) ? "(this Collection)" : String.valueOf(value);
        case 1:
          // Branches 1 to 7 pass the credential exception to a static handler on the controller
          // held as the target.
          return CreateDigitalCredentialController.i((CreateDigitalCredentialController)this.target, (CreateCredentialException)value);
        case 2:
          return CreatePasswordCredentialController.i((CreatePasswordCredentialController)this.target, (CreateCredentialException)value);
        case 3:
          return CreatePublicKeyCredentialController.m((CreatePublicKeyCredentialController)this.target, (CreateCredentialException)value);
        case 4:
          return CredentialProviderBeginSignInController.q((CredentialProviderBeginSignInController)this.target, (GetCredentialException)value);
        case 5:
          return CredentialProviderCreatePasswordController.h((CredentialProviderCreatePasswordController)this.target, (CreateCredentialException)value);
        case 6:
          return CredentialProviderCreatePublicKeyCredentialController.o((CredentialProviderCreatePublicKeyCredentialController)this.target, (CreateCredentialException)value);
        case 7:
          return CredentialProviderGetSignInIntentController.r((CredentialProviderGetSignInIntentController)this.target, (GetCredentialException)value);
        case 8:
          Throwable error = (Throwable)value;
          ClosingTask task = (ClosingTask)this.target;
          // A null error means normal completion, so only the close below runs.
          if (error != null) {
             task.completion.complete(new FailedCompletion(error));
          }

          // Close the resource only if it was ever created.
          if (task.resource.value != LazySentinels.UNINITIALIZED) {
             ((Releasable)task.resource.getValue()).close();
          }

          return Unit.INSTANCE;
        // Branches 9 and 10 both deliver a successful Unit result to the callback, whatever value
        // was passed.
        case 9:
          ((ResultCallback)this.target).invoke(Result.box_impl(Result.constructor_impl(Unit.INSTANCE)));
          return Unit.INSTANCE;
        case 10:
          ((ResultCallback)this.target).invoke(Result.box_impl(Result.constructor_impl(Unit.INSTANCE)));
          return Unit.INSTANCE;
        // The tag is stored under the default key before binding, so the bind step can already
        // read it.
        case 11:
          ((TagTarget)value).setTag(TagBinder.DEFAULT_KEY, (String)this.target);
          TagBinder.bind((TagTarget)value, (String)this.target);
          return null;
        case 12:
          return MainActivity.handleAppUpdateInfo((MainActivity)this.target, (AppUpdateInfo)value);
        case 13:
          return MainActivity.onVoidTaskResult((MethodResult)this.target, (Void)value);
        case 14:
          return ((IndexedAction)this.target).apply((Integer)value);
        case 15:
          CancellableOperation operation = (CancellableOperation)this.target;
          operation.finish(null);
          return Unit.INSTANCE;
        case 16:
          // The boxed Result is unwrapped and its inner value is wrapped again for the target
          // function.
          Object result = ((Result)value).unbox_impl();
          ((UnaryFunction)this.target).invoke(new ResultWrapper(result));
          return Unit.INSTANCE;
        case 17:
          Intent intent = (Intent)value;
          // Yields null when no activity resolves the intent; otherwise it yields the component's
          // short name.
          ComponentName component = intent.resolveActivity(((Context)this.target).getPackageManager());
          return component != null ? component.toShortString() : null;
        case 18:
        // Id 18 and every unlisted id land here, so the target must be a StateToggle. True
        // notifies the listener if one is set, and false deactivates the toggle.
        default:
          StateToggle toggle = (StateToggle)this.target;
          if (((Boolean)value).booleanValue()) {
             ToggleListener listener = toggle.listener;
             if (listener != null) {
                listener.onActivated();
             }
          } else {
             toggle.deactivate();
          }

          return Unit.INSTANCE;
      }
   }
}
