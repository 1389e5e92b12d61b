/*
 * Runs a foreground screen-sharing session that mirrors the display into a virtual display and, on
 * request, turns one frame into a bitmap for the app controller. The first start intent carries
 * the permission result. Later TAKE_FRAME intents post requests to a background HandlerThread,
 * where the projection, virtual display and reader are created, swapped and released. A request
 * attaches a fresh ImageReader to the virtual display. The first usable image is sent to the
 * controller on the main thread as a bitmap or a message, and a 15-second timeout ends requests
 * that get no image. The controller's session, permission and in-progress flags are kept in step
 * with this state, and the volatile closed flag stops work once onDestroy begins.
 */
package com.jallevio.assistant.capture

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.app.ServiceCompat
import com.jallevio.assistant.Notifications
import com.jallevio.assistant.VisionApp

class CaptureService : Service() {
  private val main = Handler(Looper.getMainLooper())
  private lateinit var thread: HandlerThread
  private lateinit var worker: Handler
  private var projection: MediaProjection? = null
  private var display: VirtualDisplay? = null
  private var reader: ImageReader? = null
  private var width = 0
  private var height = 0
  /**
   * True from request until finishFrame; it blocks overlapping requests and makes late images and
   * timeouts no-ops.
   */
  private var pending = false
  /**
   * Analyze choice of the current request, read when the bitmap is delivered.
   */
  private var auto = true
  /**
   * Written on the main thread in onDestroy and read on the worker thread, so it is volatile.
   */
  @Volatile private var closed = false

  private val graph: VisionApp get() = application as VisionApp
  /**
   * Fires 15 s after a request and acts only if no image has finished it yet.
   */
  private val timeout = Runnable {
    if (pending) {
      finishFrame()
      graph.controller.message("Tangkapan layar tidak tersedia atau dilindungi. Coba impor screenshot manual.")
    }
  }

  override fun onCreate() {
    super.onCreate()
    thread = HandlerThread("VisionCaptureSession").apply { start() }
    worker = Handler(thread.looper)
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A frame request needs an existing projection and display; otherwise fail stops the service.
    if (intent?.action == STOP) { stopSelf(); return START_NOT_STICKY }
    if (intent?.action == TAKE_FRAME) {
      val analyze = intent.getBooleanExtra("analyze", true)
      worker.post { if (!closed && projection != null && display != null) request(analyze) else if (!closed) fail("Sesi layar belum aktif. Siapkan izin layar dari aplikasi.") }
      return START_NOT_STICKY
    }
    // A repeated start while a session is active only clears the pending-permission flag.
    if (graph.controller.captureSessionActive.value) { graph.controller.capturePermissionPending.value = false; return START_NOT_STICKY }
    val token = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) intent?.getParcelableExtra("permission", Intent::class.java)
    else @Suppress("DEPRECATION") intent?.getParcelableExtra<Intent>("permission")
    if (token == null) { fail("Izin tangkapan layar tidak tersedia. Minta izin ulang."); return START_NOT_STICKY }
    // Foreground status with the media-projection type is set before the projection is obtained on
    // the worker thread.
    try { ServiceCompat.startForeground(this, Notifications.CAPTURE_ID, Notifications.capture(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION) }
    catch (_: Exception) { fail("Layanan berbagi layar tidak dapat dimulai. Siapkan izin layar lagi."); return START_NOT_STICKY }
    val code = intent?.getIntExtra("resultCode", 0) ?: 0
    val prepareOnly = intent?.getBooleanExtra("prepareOnly", false) ?: false
    val analyze = intent?.getBooleanExtra("analyze", true) ?: true
    worker.post { if (closed) return@post
      // Rechecked on the worker thread, so duplicate starts that arrive before the session flag is
      // set don't create a second projection.
      if (projection != null) { graph.controller.capturePermissionPending.value = false; return@post }
      try {
        projection = requireNotNull(getSystemService(MediaProjectionManager::class.java).getMediaProjection(code, token))
        // Registering on the worker handler keeps onStop and resize callbacks on the same thread
        // as the rest of the capture state.
        projection!!.registerCallback(callback, worker)
        val size = dimensions(); width = size.first; height = size.second
        // The display is created without a surface, so frames flow only while request has a reader
        // attached.
        display = projection!!.createVirtualDisplay("Aster-study-session", width, height,
          resources.displayMetrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, null, null, worker)
        graph.controller.captureSessionActive.value = true; graph.controller.capturePermissionPending.value = false
        if (!prepareOnly) request(analyze)
      } catch (_: Exception) { fail("Izin MediaProjection sudah berakhir. Siapkan izin layar lagi.") }
    }
    return START_NOT_STICKY
  }

  private fun request(analyze: Boolean) {
    // Returns silently while a frame is pending, the controller is busy or the service is closing.
    if (pending || graph.controller.state.value.busy || closed) return
    pending = true; auto = analyze; graph.controller.captureInProgress.value = true
    // The reader is attached after 350 ms. Any failure here, such as a display that is already
    // gone, ends the frame with a message.
    worker.postDelayed({ if (pending && !closed) try { reader = newReader(width, height); display!!.setSurface(reader!!.surface) } catch (_: Exception) { finishFrame(); graph.controller.message("Cuplikan gagal. Sesi mungkin dihentikan sistem; coba siapkan izin lagi.") } }, 350)
    worker.postDelayed(timeout, 15_000)
  }

  private fun newReader(w: Int, h: Int): ImageReader {
    val imageReader = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2)
    imageReader.setOnImageAvailableListener({ source ->
      val image = try { source.acquireLatestImage() } catch (_: Exception) { null } ?: return@setOnImageAvailableListener
      if (!pending || closed || source != reader) { image.close(); return@setOnImageAvailableListener }
      var bitmap: Bitmap? = null; var message: String? = null
      try {
        val plane = image.planes[0]
        // Rows may be longer than width times pixelStride. With width 1080, pixelStride 4 and
        // rowStride 4352, the padding is 8 pixels, so the bitmap is 1088 wide before the crop to
        // 1080.
        val padded = Bitmap.createBitmap(image.width + (plane.rowStride - plane.pixelStride * image.width) / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888)
        // The padded bitmap is recycled unless the crop returned that same object.
        try { padded.copyPixelsFromBuffer(plane.buffer); bitmap = Bitmap.createBitmap(padded, 0, 0, image.width, image.height) } finally { if (bitmap != padded) padded.recycle() }
        // Samples a 4x4 grid; an all-black frame is treated as empty or protected content.
        val current = bitmap!!; var blank = true
        // Samples at 0, 1/3, 2/3 and the full extent of each axis, for example x = 0, 359, 719 and
        // 1079 at width 1080. The mask ignores alpha.
        repeat(16) { pixel -> if (current.getPixel((current.width - 1) * (pixel % 4) / 3, (current.height - 1) * (pixel / 4) / 3) and 0x00FFFFFF != 0) blank = false }
        if (blank) { current.recycle(); bitmap = null; message = "Konten kosong atau dilindungi. Gunakan impor manual untuk materi yang diizinkan." }
      } catch (_: Exception) { bitmap?.recycle(); bitmap = null; message = "Gambar tidak dapat dibaca. Coba impor screenshot." }
      finally { image.close(); finishFrame() }
      val result = bitmap; val analyze = auto
      // If the service closed or the controller became busy meanwhile, the bitmap is recycled and
      // any message dropped.
      main.post { if (!closed && !graph.controller.state.value.busy) result?.let { graph.controller.receive(it, analyze) } ?: message?.let(graph.controller::message) ?: Unit else result?.recycle() }
    }, worker)
    return imageReader
  }

  /**
   * Each step tolerates a missing reader or display, so the timeout, error paths, onStop and
   * onDestroy can all use it.
   */
  private fun finishFrame() { pending = false; worker.removeCallbacks(timeout); try { display?.setSurface(null) } catch (_: Exception) {}; reader?.setOnImageAvailableListener(null, null); reader?.close(); reader = null; graph.controller.captureInProgress.value = false }
  /**
   * Full display size: maximum window bounds on API 30+, real metrics of the default display
   * before that.
   */
  private fun dimensions(): Pair<Int, Int> { val manager = getSystemService(WindowManager::class.java); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) manager.maximumWindowMetrics.bounds.let { return it.width() to it.height() }; val metrics = DisplayMetrics(); @Suppress("DEPRECATION") manager.defaultDisplay.getRealMetrics(metrics); return metrics.widthPixels to metrics.heightPixels }
  /**
   * The old reader is dropped. If a frame is pending, a reader of the new size is attached right
   * away so the request can still complete.
   */
  private fun resize(w: Int, h: Int) { val virtual = display ?: return; try { virtual.setSurface(null); reader?.setOnImageAvailableListener(null, null); reader?.close(); reader = null; width = w; height = h; virtual.resize(w, h, resources.displayMetrics.densityDpi); if (pending) { reader = newReader(w, h); virtual.setSurface(reader!!.surface) } } catch (_: Exception) { finishFrame(); graph.controller.message("Ukuran layar berubah. Ambil cuplikan baru.") } }
  /**
   * Below API 34 the size is re-measured on configuration changes. Newer versions rely on
   * onCapturedContentResize.
   */
  override fun onConfigurationChanged(newConfig: Configuration) { super.onConfigurationChanged(newConfig); if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) worker.post { if (!closed) dimensions().let { resize(it.first, it.second) } } }
  /**
   * Resets all three controller flags, shows the message and stops the service, which leads to
   * onDestroy.
   */
  private fun fail(message: String) { graph.controller.captureSessionActive.value = false; graph.controller.capturePermissionPending.value = false; graph.controller.captureInProgress.value = false; graph.controller.message(message); stopSelf() }
  /**
   * Resize ignores zero sizes and unchanged dimensions.
   */
  private val callback = object : MediaProjection.Callback() { override fun onStop() { if (!closed) { graph.controller.captureSessionActive.value = false; finishFrame(); graph.controller.message("Sesi berbagi layar berakhir. Siapkan izin layar lagi untuk mengambil cuplikan baru."); stopSelf() } }; override fun onCapturedContentResize(w: Int, h: Int) { if (!closed && w > 0 && h > 0 && (w != width || h != height)) resize(w, h) } }
  /**
   * Queued worker tasks are cleared first. Teardown is then posted as the last task, so the thread
   * quits only after the projection is stopped.
   */
  override fun onDestroy() { closed = true; graph.controller.captureSessionActive.value = false; graph.controller.capturePermissionPending.value = false; graph.controller.captureInProgress.value = false; worker.removeCallbacksAndMessages(null); worker.post { finishFrame(); display?.release(); display = null; projection?.unregisterCallback(callback); projection?.stop(); projection = null; thread.quitSafely() }; stopForeground(STOP_FOREGROUND_REMOVE); super.onDestroy() }

  companion object {
    const val STOP = "stop"
    const val TAKE_FRAME = "take_frame"
    /**
     * Entry point for other components to ask the running session for one frame.
     */
    fun requestFrame(context: Context, analyze: Boolean) { context.startService(Intent(context, CaptureService::class.java).setAction(TAKE_FRAME).putExtra("analyze", analyze)) }
  }
}
