/*
 * Turns an authorization activity result into a success or an error for a one-shot pending
 * callback. Only request code 53294 is handled. Parsed data yields an access token, the granted
 * scopes and a server auth code. An ApiFailure instead reports an API_EXCEPTION error that carries
 * the failure's message.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import kotlin.Result;

public final class SignInResultHandler implements ActivityResultHandler, AuthorizationHandler {

   public final Context context;
   public final SignInSettings settings;
   public final SignInDependencies dependencies;
   public ResultCallback pendingCallback;
   public Activity activity;

   public SignInResultHandler(Context context, SignInSettings settings, SignInDependencies dependencies) {
      AuthorizationClientFactory defaultFactory = AuthorizationClientFactory.INSTANCE;
      this.context = context;
      this.settings = settings;
      this.dependencies = dependencies;
   }

   @Override
   public final boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
      if (requestCode != 53294) {
         return false;
      } else if (this.pendingCallback == null) {
         Log.e("google_sign_in", "Unexpected authorization result callback");
         return false;
      } else {
         ResultCallback callback = this.pendingCallback;
         // The callback is cleared before parsing, so it runs at most once; a repeated result
         // finds it null, logs and returns false.
         this.pendingCallback = null;

         try {
            AuthorizationClientFactory.INSTANCE.invoke(this.context);
            AuthorizationData data = AuthorizationIntents.resultFromIntent(intent);
            String accessToken = data.accessToken;
            String serverAuthCode = data.serverAuthCode;
            ArrayList grantedScopes = data.grantedScopes;
            callback.invoke(Result.box_impl(Result.constructor_impl(new AuthorizationSuccess(accessToken, grantedScopes, serverAuthCode))));
            return true;
         } catch (ApiFailure failure) {
            SignInErrorType type = SignInErrorType.API_EXCEPTION;
            String message = failure.getMessage();
            callback.invoke(Result.box_impl(Result.constructor_impl(new SignInError(type, message, null))));
            // Returns false even though the callback has already received the error.
            return false;
         }
      }
   }
}
