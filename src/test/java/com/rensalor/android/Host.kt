/*
 * Runs the app under Robolectric and answers for everything around it. A step from a file or a
 * test becomes a launcher action, a Dart method call, a push message, a broadcast, user input, a
 * store answer or a backend message. Each step ends with settle(). It drains the main looper,
 * hands started activities and services to the controllers Host keeps, and logs what changed since
 * the last report: channels, notifications, store screens, broadcasts and backend requests. Host
 * keeps its own back stack in activities, with covered marking those stopped under another, and
 * one service instance per class. start() must run before any step; it also ends the previous
 * Host's services and backend, because every test shares one process.
 */
package com.rensalor.android

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PictureInPictureParams
import android.app.Service
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.net.Uri
import android.os.PowerManager
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.FileProvider
import chatapp.backend.ChatBackend
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import com.google.android.play.core.install.model.AppUpdateType
import com.google.firebase.messaging.RemoteMessage
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers

/**
 * The start: runs the app under Robolectric (Android) from its own manifest, and plays the rest
 * of the host's part: the launcher, Flutter's Dart side, the push service, the user and the
 * backend (the stand-in in stubs/). Steps come from the file named by -Dsteps, one per line; after
 * each, it prints what the app did. Tests drive the same class.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Host {
    /**
     * Every logged line, in order; tests filter it to see what the app asked the system for.
     */
    val out = ArrayList<String>()
    /** The app's calls to the Dart side, and the last answer the Dart side got. */
    val calls = ArrayList<Pair<String, Any?>>()
    /**
     * Set by answer() to a success value, an error code or the text not implemented.
     */
    var answer: Any? = null
    val backend = ChatBackend(heartbeatIntervalMs = 5_000L)
    val app: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The back stack as Host models it: the last controller is the front activity.
     */
    val activities = ArrayList<ActivityController<out Activity>>()
    /**
     * One running instance per service class, created on its first start.
     */
    val services = LinkedHashMap<Class<*>, Service>()
    /**
     * Activities stopped because another opened over them; when the one above finishes, the
     * covered one below is restarted.
     */
    private val covered = HashSet<Activity>()
    /**
     * Notifications as of the last report, by ID; report() compares against it and tap() looks IDs
     * up in it.
     */
    private var posted = mapOf<Int, Notification>()
    private var channels = setOf<String>()
    /**
     * Counts of broadcasts and backend requests already logged, so report() prints only new ones.
     */
    private var broadcastsSeen = 0
    private var backendSeen = 0
    /**
     * Rises by one for every onStartCommand that Host delivers.
     */
    private var startId = 0
    /**
     * The picture-in-picture state last passed to MainActivity, so that each change is passed
     * once.
     */
    private var pip = false
    /** What the app last gave the system for its picture-in-picture window. */
    private var pipParams: PictureInPictureParams? = null
    /** The Play Store, once a store step puts it on the device, and the screens it shows. */
    private var store: FakeAppUpdateManager? = null
    private var storeShown = listOf<String>()
    /**
     * Lines are printed only when Host runs with a steps file.
     */
    private val printing = System.getProperty("steps") != null

    @Test
    fun main() {
        // Without -Dsteps this test returns at once, so in a normal test run it does nothing.
        val steps = File(System.getProperty("steps") ?: return)
        if (System.getProperty("log") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        start()
        try {
            // Blank lines and lines starting with # are skipped.
            steps.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { step(it) }
        } finally {
            // The backend is shut down even when a step throws.
            backend.shutdown()
        }
    }

    fun log(line: String) {
        out.add(line)
        if (printing) println(line)
    }

    /** The app starts as the launcher starts it, on a device with picture-in-picture. */
    fun start(): Host {
        // Robolectric keeps one process for every test: a start clears what the app keeps in
        // statics, as a new process would.
        for (name in listOf("volumeReceiver", "appContext", "ringtone", "vibrator", "wakeLock", "activeCallActivity"))
            // Each named static field of IncomingCallManager is set to null by reflection; a field
            // missing under that name makes getDeclaredField throw here.
            IncomingCallManager::class.java.getDeclaredField(name).run { isAccessible = true; set(null, null) }
        BackgroundKeepAliveService.isRunning = false
        // The previous Host's services are destroyed and its backend stopped before this Host
        // takes over.
        last?.run { services.values.forEach { it.onDestroy() }; backend.shutdown() }
        last = this
        // FileProvider keeps path strategies in the static sCache; clearing it means none from an
        // earlier test is reused.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        backend.start()
        // Storing backend.url under the keep-alive service's API base key points the app at this
        // Host's backend.
        app.getSharedPreferences(BackgroundKeepAliveService.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(BackgroundKeepAliveService.KEY_API_BASE_URL, backend.url).commit()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        // The system keeps the picture-in-picture params that the activity gives it.
        val clients = ReflectionHelpers.getStaticField<Any>(Class.forName("android.app.ActivityClient"), "INTERFACE_SINGLETON")
        val system = ReflectionHelpers.callInstanceMethod<Any>(clients, "get")
        val controller = Class.forName("android.app.IActivityClientController")
        // Every call to the activity client controller goes through this proxy. For
        // setPictureInPictureParams, the params in the second argument are kept in pipParams, and
        // every call is then passed on to the real controller.
        ReflectionHelpers.setField(clients, "mKnownInstance", Proxy.newProxyInstance(controller.classLoader, arrayOf(controller)) { _, m, a ->
            if (m.name == "setPictureInPictureParams") pipParams = a[1] as PictureInPictureParams
            // Proxy passes null arguments for methods without parameters, hence the empty array.
            m.invoke(system, *(a ?: emptyArray()))
        })
        // Every call the app makes to Dart is logged with the channel name after its first slash,
        // recorded in calls and answered with success(null).
        BinaryMessenger.dartSide = BinaryMessenger.DartSide { channel, call, result ->
            log("  dart <- ${channel.substringAfter('/')} ${call.method} ${call.arguments ?: ""}".trimEnd())
            calls.add(call.method to call.arguments)
            result?.success(null)
        }
        log("> start")
        // The app opens from the launch intent its manifest declares, as the launcher would open
        // it.
        openActivity(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle()
        return this
    }

    /**
     * The first MainActivity in the stack; this throws if none is open.
     */
    val main: MainActivity get() = activities.first { it.get() is MainActivity }.get() as MainActivity
    val front: Activity? get() = activities.lastOrNull()?.get()

    fun step(text: String) {
        log("> $text")
        // $files and $cache stand for the app's folders.
        val line = text.replace("\$files", app.filesDir.path).replace("\$cache", app.cacheDir.path)
        // A step splits into a command, a first word and the rest as JSON: app
        // showSystemNotification {"message":"d"} gives cmd app, word showSystemNotification and
        // that object.
        val (cmd, rest) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
        val (word, json) = rest.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" }.trim() }
        when (cmd) {
            "app", "update", "input" -> {
                val channel = mapOf("app" to MainActivity.CHANNEL, "update" to MainActivity.UPDATE_CHANNEL,
                    "input" to MainActivity.INPUT_CHANNEL).getValue(cmd)
                // The call enters as if Dart had made it on the named channel, with the JSON
                // turned into Dart-like values by value().
                main.flutterEngine.dartExecutor.binaryMessenger.callFromDart(channel, word, value(json), answer())
            }
            "launch" -> openActivity(Intent(app, MainActivity::class.java).setAction(word.takeIf { it != "-" })
                .putExtras(bundle(json)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            "tap" -> tap(word.toInt(), json.toIntOrNull())
            "push" -> pushService().onMessageReceived(RemoteMessage(bundle(rest, push = true)))
            "token" -> pushService().onNewToken(rest)
            "broadcast" -> app.sendBroadcast(Intent(word).putExtras(bundle(json)))
            "server" -> backend.send(rest).also { pass(1000) }
            "drop" -> backend.dropSockets()
            "home" -> {
                // userLeaving lets the front activity react to the user leaving, for example by
                // entering picture-in-picture, and settle applies that before the stack is
                // stopped.
                activities.lastOrNull()?.userLeaving()
                settle()
                activities.reversed().forEach { c ->
                    c.pause()
                    // An activity in picture-in-picture stays paused rather than stopped.
                    if (!c.get().isInPictureInPictureMode) c.stop()
                }
                // Every activity is now stopped, so none counts as covered by another.
                covered.clear()
            }
            "resume" -> activities.lastOrNull()?.let { c ->
                // Back from the launcher, or the picture-in-picture window expanded.
                if (c.get().isInPictureInPictureMode) ReflectionHelpers.setField(shadowOf(c.get()), "isInPictureInPictureMode", false)
                // A stopped activity goes through restart before resume; one with window focus is
                // only resumed.
                if (c.get().isInPictureInPictureMode || c.get().hasWindowFocus()) c.resume() else c.restart().resume()
            }
            "lock", "unlock" -> {
                // lock makes the device non-interactive with the keyguard up, and unlock reverses
                // both.
                shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(cmd == "unlock")
                shadowOf(app.getSystemService(android.app.KeyguardManager::class.java)).setKeyguardLocked(cmd == "lock")
            }
            "back" -> front?.onBackPressed()
            "drag" -> drag(rest.split(" "))
            "grant" -> shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(rest)
            "wait" -> pass(rest.toLong())
            "screenshot" -> screenshot(File(rest))
            "store" -> store(word, json)
            // The Dart side stores the language as Flutter's preferences plugin does.
            "language" -> app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.app_language_preference", rest).commit()
            "click" -> click(rest)
            "pip" -> if (front?.isInPictureInPictureMode != true) log("  no picture-in-picture window")
                else pipParams?.actions?.getOrNull(rest.toInt())?.actionIntent?.send() ?: log("  no button $rest")
            else -> log("  unknown step")
        }
        // Every step ends by draining the looper, delivering started components and logging what
        // changed.
        settle()
    }

    fun answer() = object : MethodChannel.Result {
        // Each outcome is logged and kept in answer for tests to check.
        override fun success(result: Any?) = log("  answer: $result").also { answer = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            log("  error: $errorCode $errorMessage").also { answer = errorCode }
        override fun notImplemented() = log("  not implemented").also { answer = "not implemented" }
    }

    /** Waits in real time, up to 5 s, for the app's threads to bring check about. */
    fun until(check: () -> Boolean): Boolean {
        // Up to 250 rounds of 20 ms of real sleep, about 5 s, each draining the main looper and
        // delivering components before the next check.
        repeat(250) {
            if (check()) return true
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            deliver()
        }
        // One last check after the rounds decides the result.
        return check()
    }

    /** An avatar address on this machine whose server answers (404) only after release: a slow download. */
    fun slowAvatar(release: CountDownLatch): String = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // The request thread blocks in dispatch until the latch is released, then answers 404.
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(404).also { release.await() }
        }
        // Port 0 takes any free port on the loopback address.
        start(InetAddress.getLoopbackAddress(), 0)
    }.url("/avatar.png").toString()

    /** Time passes: the app's timers run, and its threads get real time to work. */
    fun pass(ms: Long) {
        // Looper time advances in slices of at most 100 ms, each after 10 ms of real sleep; 1,500
        // ms runs as 15 slices with 150 ms of real time.
        var left = ms
        while (left > 0) {
            val slice = minOf(left, 100L)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            left -= slice
            // Activities and services started by timers are delivered after each slice.
            deliver()
        }
    }

    /**
     * Another app drags files over the window: enter, two moves, then a drop, or leaving when no
     * file is named. A name is a file that app shares by a content URI; an absolute path is
     * offered as a file URI.
     */
    private fun drag(args: List<String>) {
        val (x, y) = args[0].toFloat() to args[1].toFloat()
        // A bare name is written to files/shared/<name> with the text shared <name> and offered
        // through the app's file provider; a path starting with / becomes a file URI, whether the
        // file exists or not.
        val uris = args.drop(2).map { name ->
            if (name.startsWith("/")) Uri.fromFile(File(name))
            else FileProvider.getUriForFile(app, "${app.packageName}.rensalor_fileprovider",
                File(app.filesDir, "shared/$name").apply { parentFile!!.mkdirs(); writeText("shared $name") })
        }
        // The clip holds every URI, with the first as its first item; with no files it is null and
        // no drop happens.
        val clip = uris.firstOrNull()?.let { first -> ClipData.newRawUri("files", first).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } }
        // callDragEventHandler is not public, so it is called by reflection on the decor view.
        val handler = View::class.java.getDeclaredMethod("callDragEventHandler", DragEvent::class.java).apply { isAccessible = true }
        fun send(action: Int, dx: Float = 0f, data: ClipData? = null) =
            handler.invoke(main.window.decorView, DragEvent.obtain(action, x + dx, y, 0f, 0f, 0, null, clip?.description, data, null, null, false))
        send(DragEvent.ACTION_DRAG_STARTED)
        send(DragEvent.ACTION_DRAG_ENTERED)
        // Some real time passes between entering and the moves.
        Thread.sleep(40)
        send(DragEvent.ACTION_DRAG_LOCATION, 10f)
        send(DragEvent.ACTION_DRAG_LOCATION, 20f)
        // With files, the drag ends in a drop 20 px to the right of the start; without them, it
        // exits.
        if (clip != null) send(DragEvent.ACTION_DROP, 20f, clip) else send(DragEvent.ACTION_DRAG_EXITED)
        send(DragEvent.ACTION_DRAG_ENDED)
        // The app gets 300 ms to copy the dropped files.
        pass(300)
    }

    /**
     * The Play Store (the app-update package's FakeAppUpdateManager): `<version> [flexible|immediate]`
     * installs it with that update on offer, and it becomes the app's manager; `accept` and
     * `reject` answer its update screen, whose result reaches the app; `downloaded`, `installed`.
     */
    private fun store(word: String, type: String) {
        // A numeric word installs the store package so the app finds it, then builds the manager
        // on MainActivity with that version on offer.
        if (word.toIntOrNull() != null) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = "com.android.vending"
                applicationInfo = ApplicationInfo().apply { packageName = "com.android.vending" }
            })
            store = FakeAppUpdateManager(main).apply {
                // Without a type, only the version is put on offer.
                if (type.isEmpty()) setUpdateAvailable(word.toInt())
                else setUpdateAvailable(word.toInt(), if (type == "flexible") AppUpdateType.FLEXIBLE else AppUpdateType.IMMEDIATE)
                // MainActivity's own install state listener is registered on the new manager, and
                // the manager then replaces MainActivity's appUpdateManager field.
                registerListener(ReflectionHelpers.getField(main, "installStateUpdatedListener"))
            }
            return ReflectionHelpers.setField(main, "appUpdateManager", store)
        }
        // Every other store word needs a store from an earlier numeric step.
        val store = store ?: return log("  no play store")
        when (word) {
            "accept", "reject" -> {
                // accept and reject need the flexible or immediate update screen to be shown; the
                // install screen does not count.
                if (storeShown.none { it.endsWith("update") }) return log("  no update screen")
                if (word == "accept") store.userAcceptsUpdate() else store.userRejectsUpdate()
                val c = activities.first { it.get() is MainActivity }
                // MainActivity pauses while the store screen answers, gets the result under the
                // update request code, then resumes.
                c.pause()
                shadowOf(c.get()).internalCallDispatchActivityResult(null, MainActivity.REQUEST_CODE_PLAY_UPDATE,
                    if (word == "accept") Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
                c.resume()
            }
            "downloaded" -> { store.downloadStarts(); store.downloadCompletes() }
            "installed" -> store.installCompletes()
            else -> log("  unknown step")
        }
    }

    /** The user taps the control that a text names: the text itself, or the button above it. */
    private fun click(label: String) {
        // Searches depth-first for the first TextView whose text matches the label exactly.
        fun find(v: View): TextView? = if (v is TextView && v.text.toString() == label) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val text = front?.window?.decorView?.let { find(it) } ?: return log("  no control \"$label\"")
        val group = text.parent as ViewGroup
        // The text itself if it is clickable; otherwise the first clickable child of its parent;
        // otherwise the text anyway.
        val control = if (text.hasOnClickListeners()) text
            else (0 until group.childCount).map { group.getChildAt(it) }.firstOrNull { it.hasOnClickListeners() } ?: text
        control.performClick()
    }

    private fun tap(id: Int, action: Int?) {
        val notification = posted[id] ?: return log("  no notification #$id")
        // Without an action index, the content intent is sent; an index picks an action in order,
        // and an index out of range sends nothing.
        val intent = if (action == null) notification.contentIntent else actions(notification).getOrNull(action)?.second
        intent?.send() ?: return log("  nothing to send")
        // Host applies auto-cancel itself, and only for a content tap on a notification flagged
        // for it.
        if (action == null && notification.flags and Notification.FLAG_AUTO_CANCEL != 0) notifications().cancel(id)
    }

    /** Drains the main looper and hands started activities and services over, as Android would. */
    fun settle() {
        // Five rounds of 20 ms of real sleep, a looper drain and delivery, so work that other
        // threads post back is picked up.
        repeat(5) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            deliver()
        }
        report()
    }

    private fun deliver() {
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            // Activities of this package are opened on Host's stack; any other started activity is
            // only logged.
            if (intent.component?.packageName == app.packageName) openActivity(intent)
            else if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                // The permission dialog: the user dismisses it unless a grant step comes.
                log("  permission request ${intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList()}")
                // Every activity's pending-request flag is cleared, as a dismissed dialog would
                // clear it, so the next request is not treated as one still in progress.
                activities.forEach { ReflectionHelpers.setField(it.get(), "mHasCurrentPermissionsRequest", false) }
            } else log("  activity (system) ${intent.action ?: intent.component} ${intent.data ?: ""}".trimEnd())
        }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            startService(intent)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            // A service stopped by intent is looked up by its class; one that is not running is
            // ignored.
            services[Class.forName(intent.component!!.className)]?.let { stopService(it) }
        }
        // Services that stopped themselves are destroyed as well.
        services.values.filter { shadowOf(it).isStoppedBySelf }.forEach { stopService(it) }
        activities.filter { it.get().isFinishing }.forEach { c ->
            activities.remove(c)
            log("  activity finished ${c.get().javaClass.simpleName}")
            c.pause().stop().destroy()
            // The new front activity is restarted and resumed only if the finished one had covered
            // it.
            activities.lastOrNull()?.takeIf { covered.remove(it.get()) }?.restart()?.resume()
        }
        val inPip = activities.any { it.get() is MainActivity && it.get().isInPictureInPictureMode }
        // A change in MainActivity's picture-in-picture state is passed to it once.
        if (inPip != pip) {
            pip = inPip
            main.onPictureInPictureModeChanged(inPip, main.resources.configuration)
        }
        // A last drain runs whatever these callbacks posted.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openActivity(intent: Intent) {
        val cls = Class.forName(intent.component!!.className)
        log("  activity ${cls.simpleName} ${intent.action ?: ""} ${intent.extras?.let { b -> b.keySet().associateWith { b.get(it) } } ?: ""}".trimEnd())
        // An open, non-finishing activity of the same class is moved to the top and given the
        // intent, instead of starting a new instance.
        val existing = activities.lastOrNull { it.get().javaClass == cls && !it.get().isFinishing }
        if (existing != null) {
            activities.remove(existing)
            activities.add(existing)
            existing.newIntent(intent)
            // It is restarted when it was covered or has no window focus.
            if (covered.remove(existing.get()) || !existing.get().hasWindowFocus()) existing.restart().resume()
            return
        }
        // The old front is stopped and marked covered before the new activity is set up through to
        // resume.
        activities.lastOrNull()?.let { c -> c.pause().stop(); covered.add(c.get()) }
        activities.add(Robolectric.buildActivity(cls as Class<out Activity>, intent).setup())
    }

    private fun startService(intent: Intent) {
        val cls = Class.forName(intent.component!!.className)
        // The service is created once per class, and later starts reuse it.
        val service = services.getOrPut(cls) { Robolectric.buildService(cls as Class<out Service>, intent).create().get() }
        log("  service ${cls.simpleName} ${intent.action ?: ""}".trimEnd())
        service.onStartCommand(intent, 0, ++startId)
    }

    private fun stopService(service: Service) {
        services.remove(service.javaClass)
        log("  service stopped ${service.javaClass.simpleName}")
        service.onDestroy()
    }

    /**
     * A new push service is built for each push or token step.
     */
    private fun pushService() = Robolectric.buildService(RensaLorFirebaseMessagingService::class.java).create().get()

    fun notifications() = app.getSystemService(NotificationManager::class.java)!!

    fun actions(n: Notification): List<Pair<String, android.app.PendingIntent>> =
        (n.actions ?: emptyArray()).map { it.title.toString() to it.actionIntent }

    private fun report() {
        // A channel is logged once, when it is first seen.
        for (c in notifications().notificationChannels.filter { it.id !in channels }) log("  channel ${c.id} \"${c.name}\"")
        channels = notifications().notificationChannels.map { it.id }.toSet()
        val now = notifications().activeNotifications.associate { it.id to it.notification }
        // A notification is logged when its ID is new or when it was posted again as a different
        // object.
        for ((id, n) in now) if (posted[id] !== n) {
            val e = n.extras
            log("  notification #$id [${n.channelId}] \"${e.getCharSequence(Notification.EXTRA_TITLE)}\" " +
                "\"${e.getCharSequence(Notification.EXTRA_TEXT)}\" actions=${actions(n).map { it.first }}")
        }
        // IDs that have disappeared since the last report are logged as cancelled.
        for (id in posted.keys - now.keys) log("  notification #$id cancelled")
        posted = now
        store?.let { s ->
            val shown = listOf("flexible update" to s.isConfirmationDialogVisible, "immediate update" to s.isImmediateFlowVisible,
                "install screen" to s.isInstallSplashScreenVisible).filter { it.second }.map { it.first }
            // The store's visible screens are logged only when they change, and as closed when
            // none is shown.
            if (shown != storeShown) log("  play store: ${shown.joinToString().ifEmpty { "closed" }}")
            storeShown = shown
        }
        val broadcasts = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        broadcasts.drop(broadcastsSeen).forEach { log("  broadcast ${it.action}") }
        broadcastsSeen = broadcasts.size
        // The backend's received list is copied while holding its lock.
        val got = synchronized(backend.received) { backend.received.toList() }
        got.drop(backendSeen).forEach { log("  backend got $it") }
        backendSeen = got.size
    }

    private fun screenshot(file: File) {
        val view = front!!.window.decorView
        // The front window's decor view is drawn at its current size into a PNG file.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        log("  screenshot ${file.path} (${view.width}x${view.height})")
    }

    companion object {
        /** The previous test's host, whose services and backend a new start ends. */
        private var last: Host? = null
    }

    /** JSON to what a Dart call carries: maps, lists, numbers, strings; an int list under *Bytes is a byte[]. */
    fun value(json: String): Any? = if (json.isEmpty()) null else plain(JSONTokener(json).nextValue(), "")

    /**
     * Under a key ending in Bytes, an int list becomes a byte array with each value cut to a byte.
     * Nested elements get an empty key, so only a list directly under such a key is converted.
     */
    private fun plain(v: Any?, key: String): Any? = when (v) {
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.get(it), it) }
        is JSONArray -> if (key.endsWith("Bytes")) ByteArray(v.length()) { v.getInt(it).toByte() }
            else (0 until v.length()).map { plain(v.get(it), "") }
        // JSON null becomes a Kotlin null.
        JSONObject.NULL -> null
        else -> v
    }

    /** JSON to intent extras: a string such as "42L" is a long; push data are strings. */
    fun bundle(json: String, push: Boolean = false): Bundle = Bundle().apply {
        // An empty string gives an empty bundle.
        val o = if (json.isEmpty()) JSONObject() else JSONObject(json)
        // Outside push data, a string of digits ending in L, such as "42L", becomes the long 42,
        // and other values keep their JSON type; in push data every value is put as a string.
        for (k in o.keys()) when (val v = o.get(k)) {
            is JSONObject -> if (k == "notification") {
                // A notification object becomes the gcm.n.e flag plus one gcm.n.<key> string per
                // field, which RemoteMessage reads as its notification part; any other nested
                // object is left out.
                putString("gcm.n.e", "1")
                v.keys().forEach { putString("gcm.n.$it", v.getString(it)) }
            }
            is Boolean -> if (push) putString(k, v.toString()) else putBoolean(k, v)
            is Int -> if (push) putString(k, v.toString()) else putInt(k, v)
            is Long -> if (push) putString(k, v.toString()) else putLong(k, v)
            is String -> if (!push && Regex("-?\\d+L").matches(v)) putLong(k, v.dropLast(1).toLong()) else putString(k, v)
            else -> putString(k, v.toString())
        }
    }
}
