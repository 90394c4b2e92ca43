/*
 * Declares an effect-generic interface for opening pages in Chrome and driving each one:
 * evaluating script into a typed result, setting device metrics, awaiting load and taking
 * screenshots.
 */
package io.altetra.taigless.chrome

import cats.effect._
import io.altetra.taigless.chrome.Chrome.Target

abstract class Chrome[F[_]] {
  /**
   * Because the Target comes wrapped in a Resource, it should be used only inside use, after which
   * its release step runs.
   */
  def open(url: String): Resource[F, Target[F]]
}

object Chrome {
  abstract class Target[F[_]] {
    def evaluate(expression: String): F[JavaScript]

    def setDeviceMetrics(
      width: Int,
      height: Int,
      deviceScaleFactor: Double,
      mobile: Boolean
    ): F[Unit]

    def awaitPageLoad: F[Unit]

    def screenshot(viewport: Option[Viewport]): F[Array[Byte]]
  }

  /**
   * Primitive results carry their value, while symbols and objects carry only an id string.
   */
  sealed abstract class JavaScript extends Product with Serializable

  object JavaScript {
    final case class JBoolean(value: Boolean) extends JavaScript
    final case class JNumber(value: Double) extends JavaScript
    final case class JString(value: String) extends JavaScript
    final case class JSymbol(id: String) extends JavaScript
    final case class JObject(subtype: Option[String], id: String) extends JavaScript
    case object JNull extends JavaScript
    case object JUndefined extends JavaScript
  }

  final case class Viewport(
    x: Double,
    y: Double,
    width: Double,
    height: Double,
    scale: Double
  )
}
