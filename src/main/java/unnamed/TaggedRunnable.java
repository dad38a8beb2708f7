/*
 * Runs one action chosen by a one-byte id, casting the bound target to the type that branch
 * expects. Actions include answering platform-channel results, ending streams, draining task
 * queues and releasing graphics or video resources. Others stop media, dispatch lifecycle events
 * and persist a topic operation queue. The map-entry constructor fixes id 16, while the other
 * constructor accepts any id. An id whose target has the wrong type throws ClassCastException when
 * run.
 */
package unnamed;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.net.ConnectivityManager;

import androidx.credentials.playservices.controllers.identityauth.beginsignin.CredentialProviderBeginSignInController;
import androidx.credentials.playservices.controllers.identityauth.createpassword.CredentialProviderCreatePasswordController;
import androidx.credentials.playservices.controllers.identityauth.getsigninintent.CredentialProviderGetSignInIntentController;
import androidx.credentials.playservices.controllers.identitycredentials.createdigitalcredential.CreateDigitalCredentialController;

import com.valsaza.webrtc.GetUserMediaImpl;
import com.valsaza.webrtc.audio.PlaybackAudioCapture;
import com.google.firebase.messaging.FirebaseMessaging;
import com.rensalor.android.MainActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.EglBase;
import org.webrtc.EglBase10Impl;
import org.webrtc.EglBase14Impl;
import org.webrtc.EglRenderer;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.VideoFrame;

// Runnable whose task is selected by id; target holds the bound object.
public final class TaggedRunnable implements Runnable {

   public final byte id;
   public final Object target;

   /**
    * Always selects branch 16 and keeps only the entry; the entry's key supplies the auto-init
    * handler.
    */
   public TaggedRunnable(Map.Entry entry, EventPublisher publisher) {
      this.id = 16;
      this.target = entry;
   }

   public TaggedRunnable(Object object, byte id) {
      this.id = id;
      this.target = object;
   }

   private final void noop() {}

   @Override
   public final void run() {
      switch (this.id) {
        case 0:
          ((MethodResult)this.target).notImplemented();
          return;
        case 1:
          ((EventStreamSink)this.target).endOfStream();
          return;
        case 2:
          ((DeferredAction)this.target).perform();
          return;
        case 3:
          RunnableHolder holder = (RunnableHolder)this.target;
          Runnable pending = holder.pending;
          // The pending runnable is cleared only after it returns; if it throws, it stays set for
          // the next pass.
          if (pending != null) {
             pending.run();
             holder.pending = null;
          }
          return;
        case 4:
          StateMachine.reset((StateMachine)this.target);
          return;
        case 5:
          ConnectivityCheck check = (ConnectivityCheck)this.target;
          // Answers the result with a description of the capabilities of the currently active
          // network.
          check.result.success(NetworkTypes.describe(((ConnectivityManager)check.connectivity.manager).getNetworkCapabilities(((ConnectivityManager)check.connectivity.manager).getActiveNetwork())));
          return;
        case 6:
          // Branches 6 to 9 call a static entry point on the credential controller held as the
          // target.
          CreateDigitalCredentialController.p((CreateDigitalCredentialController)this.target);
          return;
        case 7:
          CredentialProviderBeginSignInController.j((CredentialProviderBeginSignInController)this.target);
          return;
        case 8:
          CredentialProviderCreatePasswordController.l((CredentialProviderCreatePasswordController)this.target);
          return;
        case 9:
          CredentialProviderGetSignInIntentController.p((CredentialProviderGetSignInIntentController)this.target);
          return;
        case 10:
          // Runs at most one queued task per pass and reschedules itself while tasks remain.
          SerialExecutor serial = (SerialExecutor)this.target;
          Executor executor = serial.executor;
          ConcurrentLinkedQueue tasks = serial.tasks;
          AtomicBoolean running = serial.running;
          // Only the pass that wins this swap polls; a concurrent pass returns at once and relies
          // on the winner's reschedule.
          if (running.compareAndSet(false, true)) {
             try {
                Runnable task = (Runnable)tasks.poll();
                if (task != null) {
                   task.run();
                }
             } finally {
                // The flag is released in finally before the queue check, so a task that throws
                // still frees the executor. Later tasks stay scheduled as well: three queued tasks
                // take three passes, and each pass schedules the next.
                running.set(false);
                if (!tasks.isEmpty()) {
                   executor.execute(new TaggedRunnable(serial, (byte)10));
                }
             }
          }
          return;
        case 11:
          TaskQueue queue = (TaskQueue)this.target;
          ArrayList pendingTasks = queue.pendingTasks;

          // Tasks run in list order and each is removed only after it runs. A blocker set while a
          // task runs stops the loop before the next task.
          while (!pendingTasks.isEmpty() && queue.blocker == null) {
             ((QueuedTask)pendingTasks.get(0)).runnable.run();
             pendingTasks.remove(0);
          }
          return;
        case 12:
          // Branches 12 to 14 call static entry points on the held EGL connection or renderer;
          // branch 15 releases a connection.
          EglBase10Impl.EglConnection.b((EglBase10Impl.EglConnection)this.target);
          return;
        case 13:
          EglBase14Impl.EglConnection.a((EglBase14Impl.EglConnection)this.target);
          return;
        case 14:
          EglRenderer.h((EglRenderer)this.target);
          return;
        case 15:
          ((EglBase.EglConnection)this.target).release();
          return;
        case 16:
          AutoInitHandler handler = ((HandlerRef)((Map.Entry)this.target).getKey()).handler;
          // Nothing happens unless the handler reports it is enabled. The flag read and the call
          // with 0 share the messaging instance's lock, so they see one consistent flag.
          if (handler.isEnabled()) {
             FirebaseMessaging messaging = (FirebaseMessaging)handler.messaging;
             if (messaging.n(messaging.g())) {
                synchronized (messaging) {
                   if (!messaging.l) {
                      messaging.m(0L);
                   }
                }
             }
          }
          return;
        case 17:
          FontPrefetchTask prefetch = (FontPrefetchTask)this.target;
          ((EngineHost)prefetch.owner).flutterJNI.prefetchDefaultFontManager();
          return;
        // Branch 18 does nothing.
        case 18:
          break;
        case 19:
          String deviceId = (String)this.target;
          GetUserMediaImpl.c(deviceId);
          break;
        case 20:
          VideoFrame.I420Buffer buffer = (VideoFrame.I420Buffer)this.target;
          buffer.release();
          return;
        case 21:
          Ringtone ringtone = (Ringtone)this.target;
          MainActivity.stopRingtone(ringtone);
          return;
        case 22:
          MainActivity activity = (MainActivity)this.target;
          MainActivity.createMessageChannel(activity);
          return;
        case 23:
          PendingCall call = (PendingCall)this.target;
          call.result.notImplemented();
          return;
        case 24:
          ActivationSwitch activationSwitch = (ActivationSwitch)this.target;
          activationSwitch.setActive(false);
          return;
        case 25:
          PlaybackAudioCapture capture = (PlaybackAudioCapture)this.target;
          PlaybackAudioCapture.a(capture);
          return;
        case 26:
          ProcessLifecycleTracker tracker = (ProcessLifecycleTracker)this.target;
          LifecycleDispatcher registry = tracker.registry;
          // ON_PAUSE is sent only when the resumed count is zero, and ON_STOP only when the
          // started count is zero and a pause was sent, so stop never precedes pause. For example,
          // counts of resumed 0 and started 1 send pause only, while both at 0 send pause then
          // stop.
          if (tracker.resumedCount == 0) {
             tracker.pauseSent = true;
             registry.handleEvent(LifecycleEvent.ON_PAUSE);
          }

          if (tracker.startedCount == 0 && tracker.pauseSent) {
             registry.handleEvent(LifecycleEvent.ON_STOP);
             tracker.stopSent = true;
          }

          return;
        case 27:
          ScreenCapturerAndroid capturer = (ScreenCapturerAndroid)this.target;
          ScreenCapturerAndroid.a(capturer);
          return;
        case 28:
          TopicOperationQueue operationQueue = (TopicOperationQueue)this.target;
          // Locking on the deque keeps the snapshot consistent with other code that changes the
          // queue under the same lock.
          synchronized ((ArrayDeque)operationQueue.operations) {
             SharedPreferences.Editor editor = ((SharedPreferences)operationQueue.preferences).edit();
             StringBuilder builder = new StringBuilder();

             // Every operation is followed by a comma, so the operations a and b are stored as
             // "a,b,".
             for (String operation : (ArrayDeque<String>)operationQueue.operations) {
                builder.append(operation).append(",");
             }

             // apply updates the in-memory preferences at once and writes them to disk in the
             // background.
             editor.putString("topic_operation_queue", builder.toString()).apply();
             return;
          }
        // Ids 29 and above land here, and so do negative ids, because byte is signed; the target
        // must be a CountDownLatch.
        default:
          ((CountDownLatch)this.target).countDown();
      }
   }
}
