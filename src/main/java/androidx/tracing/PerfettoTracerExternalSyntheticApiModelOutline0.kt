/*
 * Gathers static wrappers, most of which pass their arguments unchanged to a single Android
 * framework constructor, getter or setter and return the result. The methods share no state and
 * need no call order. Kotlin and Java callers pick among the overloads of m by argument count and
 * types alone. m_2 and m$1 have empty bodies.
 */
package androidx.tracing

import android.app.Notification
import android.graphics.Region
import android.graphics.RenderNode
import android.media.session.MediaSessionManager
import android.util.FloatProperty
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo

object `PerfettoTracer$$ExternalSyntheticApiModelOutline0` {
  @JvmStatic fun m(): Notification.DecoratedMediaCustomViewStyle =
      Notification.DecoratedMediaCustomViewStyle()

  @JvmStatic fun m(name: String): RenderNode = RenderNode(name)

  @JvmStatic fun m(
    packageName: String,
    pid: Int,
    uid: Int,
  ): MediaSessionManager.RemoteUserInfo = MediaSessionManager.RemoteUserInfo(packageName, pid, uid)

  @JvmStatic fun m(
    start: AccessibilityNodeInfo.SelectionPosition,
    end: AccessibilityNodeInfo.SelectionPosition,
  ): AccessibilityNodeInfo.Selection = AccessibilityNodeInfo.Selection(start, end)

  @JvmStatic fun m(
    view: View,
    offset: Int,
  ): AccessibilityNodeInfo.SelectionPosition = AccessibilityNodeInfo.SelectionPosition(view, offset)

  /**
   * Three-argument form passes virtualDescendantId through, told apart from the two-argument View
   * overload by arity.
   */
  @JvmStatic fun m(
    view: View,
    virtualDescendantId: Int,
    offset: Int,
  ): AccessibilityNodeInfo.SelectionPosition =
      AccessibilityNodeInfo.SelectionPosition(view, virtualDescendantId, offset)

  @JvmStatic fun m(
    info: AccessibilityNodeInfo,
    offset: Int,
  ): AccessibilityNodeInfo.SelectionPosition = AccessibilityNodeInfo.SelectionPosition(info, offset)

  @JvmStatic fun m(targetMap: Map<Region, View>):
      AccessibilityNodeInfo.TouchDelegateInfo = AccessibilityNodeInfo.TouchDelegateInfo(targetMap)

  /**
   * Reads through the generic get, so the result comes back typed Any? rather than Float.
   */
  @JvmStatic fun m(
    property: FloatProperty<Any?>,
    target: Any?,
  ): Any? = property.get(target)

  @JvmStatic fun m(property: FloatProperty<*>): String = property.name

  @JvmStatic fun m_2() {
  }

  @JvmStatic fun m(
    property: FloatProperty<Any?>,
    target: Any?,
    value: Float,
  ) {
    // setValue takes a primitive float, avoiding the boxed Float that the generic set method would
    // need.
    property.setValue(target, value)
  }

  @JvmStatic fun m(info: EditorInfo, contentMimeTypes: Array<String>) {
    info.contentMimeTypes = contentMimeTypes
  }

  @JvmStatic fun `m$1`() {
  }
}
