/*
 * Builds handler-backed dispatchers, mainly one bound to the main looper, and uses an async
 * `Handler` where the platform offers one.
 */
package dispatchers

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

@Suppress("FunctionName")
internal object MainDispatchers {
  @Volatile
  private var choreographer: Choreographer? = null

  /**
   * Null if creating the handler or context throws, because `runCatching` swallows the exception.
   */
  val Main: HandlerDispatcher? = runCatching {
    HandlerContext(
      handler = createHandler(Looper.getMainLooper(), async = true)
    )
  }.getOrNull()


  fun asDispatcher(handler: Handler, name: String): HandlerDispatcher =
    HandlerContext(handler, name)

  fun createHandler(
    looper: Looper,
    async: Boolean
  ): Handler {
    if (!async) return Handler(looper)

    // On API 28 and newer, the static `Handler.createAsync` is called by reflection, so `invoke`
    // gets a null receiver.
    if (Build.VERSION.SDK_INT >= 28) {
      return Handler::class.java.getDeclaredMethod(
        "createAsync",
        Looper::class.java
      ).invoke(null, looper) as Handler
    }
    // On older releases, this tries the hidden (`Looper`, `Callback`, `Boolean`) constructor with
    // async set to true.
    return try {
      Handler::class.java.getDeclaredConstructor(
        Looper::class.java,
        Handler.Callback::class.java, Boolean::class.java
      ).newInstance(looper, null, true)
    } catch (ignored: NoSuchMethodException) {
      // Hidden constructor absent. Fall back to non-async constructor.
      Handler(looper)
    }
  }
}
