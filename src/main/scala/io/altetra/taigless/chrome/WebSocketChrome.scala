/*
 * Implements the Chrome interface by sending Chrome DevTools Protocol commands over a
 * WebSocketChromeChannel. open creates a target for a URL, activates it and attaches a session,
 * and wraps the session ID in a Target whose commands are all scoped to that session. The target
 * is closed when the resource is released. Evaluation results are decoded into Chrome.JavaScript
 * values, and promise results are awaited once. Screenshots run alongside a log scanner that can
 * abort them.
 */
package io.altetra.taigless.chrome

import java.util.Base64

import scala.concurrent.duration._

import cats.effect.Async
import cats.effect.Concurrent
import cats.effect.Resource
import cats.effect.std.Dispatcher
import cats.syntax.all._
import fs2.Stream
import io.circe._
import io.altetra.taigless.chrome.Chrome.JavaScript
import io.altetra.taigless.chrome.WebSocketChromeChannel.Message
import io.altetra.taigless.chrome.WebSocketChromeChannel.Method

final class WebSocketChrome[F[_]: Concurrent](channel: WebSocketChromeChannel[F]) extends Chrome[F] {
  override def open(url: String): Resource[F, Chrome.Target[F]] = {
    // A reply without a string targetId becomes a DecodingFailure, and rethrow raises it in F.
    val create: F[String] = channel
      .send(Method.Target.Create(url))
      .map(_.hcursor.get[String]("targetId"))
      .rethrow

    def close(target: String): F[Unit] = channel.send(Method.Target.Close(target)).void

    def attach(target: String): F[String] = channel
      .send(Method.Target.Attach(target))
      .map(_.hcursor.get[String]("sessionId"))
      .rethrow

    // Because close is the finalizer of make, the target is also closed if activation or attaching
    // fails in evalMap.
    Resource
      .make(create)(close)
      .evalMap { target =>
        // The reply to Activate is discarded; only the sessionId from attach is passed on.
        channel.send(Method.Target.Activate(target)) *> attach(target)
      }
      .map { session =>
        new WebSocketChrome.Target[F](channel)(session)
      }
  }
}

object WebSocketChrome {
  /**
   * The decoder branches on result.type. For example, {"type":"object","subtype":"null"} gives
   * JNull, and an object with subtype "array" gives JObject(Some("array"), objectId). Any type not
   * matched here, such as "function", fails with "Unknown type".
   */
  implicit private val decoderJavascript: Decoder[Chrome.JavaScript] = Decoder.instance { hcursor =>
    val result = hcursor.downField("result")
    val value = result.downField("value")
    val objectId = result.downField("objectId")

    result.get[String]("type").flatMap {
      case "undefined" => Right(Chrome.JavaScript.JUndefined)
      case "number" => value.as[Double].map(Chrome.JavaScript.JNumber.apply)
      case "object" =>
        result.get[Option[String]]("subtype").flatMap {
          case Some("null") => Right(Chrome.JavaScript.JNull)
          case subtype => objectId.as[String].map(id => Chrome.JavaScript.JObject(subtype, id))
        }
      case "string" => value.as[String].map(Chrome.JavaScript.JString.apply)
      case "symbol" => objectId.as[String].map(Chrome.JavaScript.JSymbol.apply)
      case "boolean" => value.as[Boolean].map(Chrome.JavaScript.JBoolean.apply)
      case tpe => Left(DecodingFailure(s"Unknown type '$tpe'", result.history))
    }
  }

  final class Target[F[_]](channel: WebSocketChromeChannel[F])(session: String)(implicit F: Concurrent[F])
      extends Chrome.Target[F] {
    /**
     * Each run enables the Page domain through a new subscription and finishes at the first
     * Page.loadEventFired event. It also finishes without error if the stream ends before that
     * event arrives.
     */
    override val awaitPageLoad = channel
      .subscribe(Method.Page.Enable(session))
      .find {
        case Message.Event(name, _) => name == "Page.loadEventFired"
        case _                      => false
      }
      .compile
      .drain

    // A reported execution failure is raised, anything else is decoded as a JavaScript value
    def toJavaScript(json: Json): F[JavaScript] =
      // If the failure decodes, traverse raises it. Otherwise the failure's decoding error is
      // dropped and replaced by the result of decoding the JSON as a JavaScript value.
      json
        .as[WebSocketChromeChannel.JavaScriptExecutionFailure]
        .traverse(F.raiseError[JavaScript])
        .map(_.orElse(json.as[Chrome.JavaScript]))
        .rethrow

    override def evaluate(expression: String): F[Chrome.JavaScript] = channel
      .send(Method.Runtime.Evaluate(session, expression))
      .flatMap(toJavaScript)
      .flatMap {
        // A promise object is awaited by its objectId and decoded with the same rules, so only one
        // level of promise is resolved.
        case Chrome.JavaScript.JObject(Some("promise"), id) =>
          channel.send(Method.Runtime.AwaitPromise(session, id)).flatMap(toJavaScript)
        case result => result.pure[F]
      }

    override def setDeviceMetrics(width: Int, height: Int, deviceScaleFactor: Double, mobile: Boolean): F[Unit] = {
      val method = Method.Emulation.SetDeviceMetricsOverride(session, width, height, deviceScaleFactor, mobile)

      channel.send(method).void
    }

    override def screenshot(viewport: Option[Chrome.Viewport]): F[Array[Byte]] = {
      val capture = Method.Page.CaptureScreenshot(
        session = session,
        format = Some("png"),
        quality = None,
        clip = viewport.map(v => Method.Page.Viewport(v.x, v.y, v.width, v.height, v.scale)),
        fromSurface = None,
        captureBeyondViewport = None
      )

      // The log resource is acquired before the capture is sent, so messages logged during the
      // capture reach the scanner.
      channel
        .logs(Int.MaxValue)
        .use { messages =>
          // Fails the capture when Chrome logs that it ran out of tile memory
          val scanner = messages.flatMap { value =>
            // Only messages that end with exactly this text trigger the failure.
            if (value.endsWith("tile memory limits exceeded, some content may not draw")) {
              Stream.raiseError[F](new IllegalStateException("Chrome tile memory limit exceeded"))
            } else {
              Stream.empty
            }
          }

          // concurrently interrupts the scanner once head has taken the single reply. An error
          // raised by the scanner fails the whole capture instead.
          Stream
            .eval(channel.send(capture))
            .concurrently(scanner)
            .head
            .compile
            .lastOrError
            .map(_.hcursor.get[String]("data"))
            .rethrow
            .map(Base64.getDecoder.decode)
        }
    }
  }

  def apply[F[_]: Async](channel: WebSocketChromeChannel[F]): Chrome[F] = new WebSocketChrome[F](channel)

  def default[F[_]: Async](
      dispatcher: Dispatcher[F],
      executable: String,
      arguments: List[String] = WebSocketChromeChannel.DefaultArguments,
      timeout: FiniteDuration = WebSocketChromeChannel.DefaultTimeout
  ): Resource[F, Chrome[F]] =
    // The channel's lifetime is owned by the returned resource, so the Chrome value should only be
    // used inside it.
    WebSocketChromeChannel.default(dispatcher, executable, arguments, timeout).map(apply[F])

  def auto[F[_]: Async](
      dispatcher: Dispatcher[F],
      arguments: List[String] = WebSocketChromeChannel.DefaultArguments,
      timeout: FiniteDuration = WebSocketChromeChannel.DefaultTimeout
  ): Resource[F, Chrome[F]] =
    WebSocketChromeChannel.auto(dispatcher, arguments, timeout).map(apply[F])
}
