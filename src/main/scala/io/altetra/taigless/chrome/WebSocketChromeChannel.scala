/*
 * Drives a Chrome DevTools endpoint over a WebSocket. Each Method is encoded as a JSON command
 * tagged with a fresh numeric id, and each incoming text frame is decoded into a Message, which is
 * either a Response carrying an id or an Event. send waits for the Response matching its own id,
 * while subscribe exposes every message that follows one command. The companion object can launch
 * a browser process and publish its output lines to a Topic. It reads the announced WebSocket
 * address from that output and yields a channel as a Resource bound to the process lifetime, and
 * auto picks the executable from a fixed list of paths.
 */
package io.altetra.taigless.chrome

import cats.effect.Async
import cats.effect.Deferred
import cats.effect.Ref
import cats.effect.Resource
import cats.effect.std.Dispatcher
import cats.effect.syntax.all._
import cats.syntax.all._
import fs2.Stream
import fs2.concurrent.Topic
import fs2.io.file.Files
import fs2.io.file.Path
import io.circe.Decoder
import io.circe.Encoder
import io.circe.Json
import io.circe.Printer
import io.circe.generic.semiauto.deriveDecoder
import io.circe.generic.semiauto.deriveEncoder
import io.circe.parser
import io.circe.syntax._
import io.altetra.taigless.ws.Connection
import io.altetra.taigless.ws.WebSocket

import java.net.URI
import scala.concurrent.duration._
import scala.sys.process.Process
import scala.sys.process.ProcessLogger

/**
 * ids is an effect, not a value, so each evaluation yields a new id. messages is the Topic of
 * browser output lines, which logs reads from.
 */
final class WebSocketChromeChannel[F[_]](
    connection: Connection[F, String],
    messages: Topic[F, String],
    ids: F[Long]
)(printer: Printer, timeout: FiniteDuration)(implicit F: Async[F]) {
  import WebSocketChromeChannel._

  /**
   * Draws one id, sends the command and waits for the first Response with that id, skipping any
   * Events received before it. A Left payload fails through rethrow. If the stream ends without a
   * match, lastOrError fails. The whole wait is bounded by the configured timeout.
   */
  def send(method: Method): F[Json] = ids.flatMap { id =>
    subscribe(id, method)
      .collectFirst {
        // The backticks match the drawn id as a value rather than binding a new name, so responses
        // to other requests are ignored.
        case Message.Response(`id`, payload) => payload
      }
      .compile
      .lastOrError
      .rethrow
      .timeout(timeout)
  }

  /**
   * The id is drawn when the stream runs, so every run sends a separate command. The caller sees
   * all decoded messages, including responses to other requests.
   */
  def subscribe(method: Method): Stream[F, Message] = Stream
    .eval(ids)
    .flatMap(id => subscribe(id, method))

  /**
   * The request is printed compactly, without null fields. Any frame that does not decode as a
   * Message fails the stream with the decoding error.
   */
  private def subscribe(id: Long, method: Method): Stream[F, Message] =
    connection
      .send(printer.print(Request(id, method).asJson))
      .evalMap(value => F.fromEither(parser.decode[Message](value)))

  /**
   * subscribeAwait registers the subscription when the Resource is acquired, so lines published
   * after that point are not missed. maxQueued limits how many unread lines are buffered.
   */
  def logs(maxQueued: Int): Resource[F, Stream[F, String]] =
    messages.subscribeAwait(maxQueued)
}

object WebSocketChromeChannel {
  /**
   * This is a closed set of DevTools commands; each case is turned into JSON only by
   * Method.encoder below.
   */
  sealed abstract class Method extends Product with Serializable

  object Method {
    sealed abstract class Browser extends Method

    object Browser {
      case object Close extends Browser
    }

    sealed abstract class Emulation extends Method

    object Emulation {
      final case class SetDeviceMetricsOverride(
          session: String,
          width: Int,
          height: Int,
          deviceScaleFactor: Double,
          mobile: Boolean
      ) extends Emulation
    }

    sealed abstract class Page extends Method

    object Page {
      /**
       * The Option fields encode as JSON null when empty. The printer built in apply then drops
       * those nulls, so unset fields are left out of the request.
       */
      final case class CaptureScreenshot(
          session: String,
          format: Option[String],
          quality: Option[Int],
          clip: Option[Viewport],
          fromSurface: Option[Boolean],
          captureBeyondViewport: Option[Boolean]
      ) extends Page

      final case class Enable(session: String) extends Page

      final case class Navigate(session: String, url: String) extends Page

      final case class SetLifecycleEventsEnabled(
          session: String,
          enabled: Boolean
      ) extends Page

      final case class Viewport(
          x: Double,
          y: Double,
          width: Double,
          height: Double,
          scale: Double
      )

      object Viewport {
        implicit val encoder: Encoder[Viewport] = deriveEncoder
      }
    }

    sealed abstract class Runtime extends Method

    object Runtime {
      final case class AwaitPromise(session: String, promise: String)
          extends Runtime

      final case class Evaluate(session: String, expression: String)
          extends Runtime
    }

    sealed abstract class Target extends Method

    object Target {
      final case class Activate(target: String) extends Target

      final case class Attach(target: String) extends Target

      final case class Close(target: String) extends Target

      final case class Create(url: String) extends Target
    }

    /**
     * Session-scoped commands add a "sessionId" field. Browser and Target commands omit it, so
     * they address the browser itself. Commands without arguments send no "params" object.
     */
    implicit val encoder: Encoder[Method] = Encoder.instance {
      case Browser.Close => Json.obj("method" := "Browser.close")
      case Emulation.SetDeviceMetricsOverride(
            session,
            width,
            height,
            deviceScaleFactor,
            mobile
          ) =>
        Json.obj(
          "sessionId" := session,
          "method" := "Emulation.setDeviceMetricsOverride",
          "params" := Json.obj(
            "width" := width,
            "height" := height,
            "deviceScaleFactor" := deviceScaleFactor,
            "mobile" := mobile
          )
        )
      case Page.CaptureScreenshot(
            session,
            format,
            quality,
            clip,
            fromSurface,
            captureBeyondViewport
          ) =>
        Json.obj(
          "sessionId" := session,
          "method" := "Page.captureScreenshot",
          "params" := Json.obj(
            "format" := format,
            "quality" := quality,
            "clip" := clip,
            "fromSurface" := fromSurface,
            "captureBeyondViewport" := captureBeyondViewport
          )
        )
      case Page.Enable(session) =>
        Json.obj("sessionId" := session, "method" := "Page.enable")
      case Page.Navigate(session, url) =>
        Json.obj(
          "sessionId" := session,
          "method" := "Page.navigate",
          "params" := Json.obj("url" := url)
        )
      case Page.SetLifecycleEventsEnabled(session, enabled) =>
        Json.obj(
          "sessionId" := session,
          "method" := "Page.setLifecycleEventsEnabled",
          "params" := Json.obj("enabled" := enabled)
        )
      case Runtime.AwaitPromise(session, promise) =>
        Json.obj(
          "sessionId" := session,
          "method" := "Runtime.awaitPromise",
          "params" := Json.obj("promiseObjectId" := promise)
        )
      case Runtime.Evaluate(session, expression) =>
        Json.obj(
          "sessionId" := session,
          "method" := "Runtime.evaluate",
          "params" := Json.obj("expression" := expression)
        )
      case Target.Activate(target) =>
        Json.obj(
          "method" := "Target.activateTarget",
          "params" := Json.obj("targetId" := target)
        )
      // "flatten" true requests a flat session, whose messages travel on this same connection
      // tagged with a sessionId, which matches how the session-scoped commands are encoded.
      case Target.Attach(target) =>
        Json.obj(
          "method" := "Target.attachToTarget",
          "params" := Json.obj("targetId" := target, "flatten" := true)
        )
      case Target.Close(target) =>
        Json.obj(
          "method" := "Target.closeTarget",
          "params" := Json.obj("targetId" := target)
        )
      case Target.Create(url) =>
        Json.obj(
          "method" := "Target.createTarget",
          "params" := Json.obj("url" := url)
        )
    }
  }

  sealed abstract class Message extends Product with Serializable

  object Message {
    final case class Response(id: Long, payload: Either[Error, Json])
        extends Message

    final case class Event(method: String, params: Json) extends Message

    object Event {
      implicit val decoder: Decoder[Event] = deriveDecoder
    }

    /**
     * Any object with a numeric "id" is tried as a Response, with "error" taking precedence over
     * "result". If that branch fails anywhere, the whole object is retried as an Event, which
     * needs "method" and "params". For example, {"id":3,"result":{}} becomes Response(3,
     * Right({})), and {"id":3,"error":{"code":-1,"message":"x"}} becomes Response(3,
     * Left(Error(-1,"x"))).
     */
    implicit val decoder: Decoder[Message] = Decoder.instance { cursor =>
      cursor
        .get[Long]("id")
        .flatMap { id =>
          cursor
            .get[Error]("error")
            .map(_.asLeft[Json])
            .orElse(cursor.get[Json]("result").map(_.asRight[Error]))
            .map(payload => Response(id, payload))
        }
        .orElse(Event.decoder.apply(cursor))
    }
  }

  final case class Request(id: Long, method: Method)

  object Request {
    /**
     * The id is merged into the method's object. For example, Request(7, Page.Enable("s")) encodes
     * as {"id":7,"sessionId":"s","method":"Page.enable"}.
     */
    implicit val encoder: Encoder[Request] = Encoder.instance { command =>
      Json
        .obj("id" := command.id)
        .deepMerge(command.method.asJson)
    }
  }

  /**
   * Extending RuntimeException lets send rethrow a Left(Error) directly as the failure of its
   * effect.
   */
  final case class Error(code: Int, message: String)
      extends RuntimeException(message)

  object Error {
    implicit val decoder: Decoder[Error] = deriveDecoder
  }

  /**
   * The exception message is the "exceptionDetails" JSON, printed with two-space indentation. The
   * decoder fails when that field is absent.
   */
  final case class JavaScriptExecutionFailure(exception: Json)
      extends RuntimeException(exception.spaces2)

  object JavaScriptExecutionFailure {
    implicit val decoder: Decoder[JavaScriptExecutionFailure] =
      Decoder.instance { cursor =>
        cursor
          .get[Json]("exceptionDetails")
          .map(JavaScriptExecutionFailure.apply)
      }
  }

  /**
   * auto checks these paths in this order and uses the first one that passes.
   */
  val DefaultExecutables: List[String] = List(
    "/usr/bin/chromium",
    "/usr/bin/chromium-browser",
    "/usr/bin/google-chrome-stable",
    "/usr/bin/google-chrome",
    "/snap/bin/chromium",
    "/Applications/Chromium.app/Contents/MacOS/Chromium",
    "/Applications/Google Chrome.app/Contents/MacOS/Google Chrome",
    "/Applications/Google Chrome Canary.app/Contents/MacOS/Google Chrome Canary",
    "C:/Program Files (x86)/Google/Chrome/Application/chrome.exe",
    "C:/Program Files/Google/Chrome/Application/chrome.exe"
  )

  /**
   * default places these arguments after the port flag on the command line.
   */
  val DefaultArguments: List[String] = List(
    "--headless",
    "--no-sandbox",
    "--no-first-run",
    "--no-default-browser-check",
    "--disable-background-networking",
    "--disable-background-timer-throttling",
    "--disable-client-side-phishing-detection",
    "--disable-default-apps",
    "--disable-extensions",
    "--disable-hang-monitor",
    "--disable-popup-blocking",
    "--disable-prompt-on-repost",
    "--disable-sync",
    "--disable-translate",
    "--metrics-recording-only",
    "--force-gpu-mem-available-mb=4096",
    "--hide-scrollbars",
    "--use-gl=swiftshader",
    "--disable-software-rasterizer",
    "--disable-dev-shm-usage",
    "--enable-logging",
    "--v=1"
  )

  /**
   * This is the default bound on how long send waits for a matching Response.
   */
  val DefaultTimeout: FiniteDuration = 10.seconds

  def apply[F[_]: Async](
      connection: Connection[F, String],
      messages: Topic[F, String]
  )(timeout: FiniteDuration): F[WebSocketChromeChannel[F]] = {
    // Dropping nulls removes the fields left by empty Options, and the empty indent prints each
    // command on one line.
    val printer: Printer = Printer(dropNullValues = true, indent = "")

    // The counter starts at 1 and getAndUpdate returns the old value, so sends receive ids 1, 2, 3
    // and so on. The update is atomic, so concurrent sends never share an id.
    Ref[F].of(1L).map { ref =>
      new WebSocketChromeChannel(
        connection,
        messages,
        ref.getAndUpdate(_ + 1L)
      )(printer, timeout)
    }
  }

  def default[F[_]](
      dispatcher: Dispatcher[F],
      executable: String,
      arguments: List[String] = DefaultArguments,
      timeout: FiniteDuration = DefaultTimeout
  )(implicit F: Async[F]): Resource[F, WebSocketChromeChannel[F]] = {
    val needle = "DevTools listening on"
    // The topic is closed on release, and it is also closed early when the process exits.
    val topic = Resource.make(Topic[F, String])(_.close.void)
    val deferred =
      // The Deferred holds either the startup failure or the Resource that will open the
      // connection. Opening is deferred so that flatten can acquire it inside the caller's scope.
      Resource.eval(Deferred[F, Either[Throwable, Resource[F, WebSocketChromeChannel[F]]]])

    (topic, deferred).tupled.flatMap { case (topic, deferred) =>
      val builder =
        // Port 0 lets the browser choose a free port; the real port is learned only from the
        // announced address.
        Process(executable :: s"--remote-debugging-port=0" :: arguments)

      // The logger calls this from threads outside F, so the dispatcher runs the publish. Each
      // chunk is split into lines, trimmed, and stripped of blank lines before being published in
      // order.
      val enqueue = (value: String) => {
        dispatcher.unsafeRunAndForget {
          value
            .split('\n')
            .toList
            .map(_.trim)
            .filter(_.nonEmpty)
            .traverse_(topic.publish1)
        }
      }

      // Standard output and standard error feed the same topic, so the needle is found on either
      // stream.
      val logger = ProcessLogger(enqueue, enqueue)

      // The topic closes when the process exits, so a browser that stops early ends the search.
      val process =
        Resource.make(F.blocking(builder.run(logger)))(process => F.blocking(process.destroy()))
          .flatTap(process => (F.interruptible(process.exitValue()) *> topic.close).background)

      val search = topic
        .subscribeAwait(maxQueued = 10)
        // Filter out logging line prefixes
        // [0403/111303.462840:INFO:headless_shell.cc(659)]
        .flatMap {
          // Only the first 10 unprefixed lines are searched. If the needle is not among them, or
          // the process exits first, the stream ends with None and startup fails.
          _.filter(line => !line.matches("\\[.+\\] .*"))
            .take(10)
            .mapFilter { value =>
              // The substring skips the needle and the single space after it; the rest of the line
              // is taken as the WebSocket URI.
              Option.when(value.startsWith(needle)) {
                WebSocket
                  .default[F](
                    new URI(value.substring(needle.length + 1)),
                    bufferSize = 100
                  )
                  .evalMap(connection => apply(connection, topic)(timeout))
              }
            }
            .head
            .compile
            .last
            .flatMap {
              case Some(channel) => deferred.complete(channel.asRight)
              case None =>
                deferred.complete {
                  new IllegalStateException(
                    s"Failed to start chrome. Is the process already running?"
                  ).asLeft
                }
            }
            .background
        }

      // The search subscribes before the process starts, so no line is published unseen. The
      // process is destroyed on release. deferred.get blocks until the background search
      // completes. The result is itself a Resource, and flatten acquires the WebSocket connection
      // within this scope.
      search *> process *> Resource.eval(deferred.get).rethrow.flatten
    }
  }

  /** Try to detect the executable by searching in all `DefaultExecutables` */
  def auto[F[_]: Async](
      dispatcher: Dispatcher[F],
      arguments: List[String] = DefaultArguments,
      timeout: FiniteDuration = DefaultTimeout
  ): Resource[F, WebSocketChromeChannel[F]] =
    // findM tests the paths one at a time and stops at the first path that is a regular file,
    // readable and executable. If none passes, the result is an IllegalStateException.
    Resource
      .eval {
        DefaultExecutables
          .map(Path.apply)
          .findM { path =>
            for {
              // All three checks run in F through fs2 Files, and a path fails unless all of them
              // hold.
              regular <- Files[F].isRegularFile(path)
              readable <- Files[F].isReadable(path)
              executable <- Files[F].isExecutable(path)
            } yield regular && readable && executable
          }
          .flatMap {
            _.liftTo[F](new IllegalStateException(s"Could not find a chrome executable"))
          }
      }
      .flatMap(executable => default(dispatcher, executable.toString, arguments, timeout))
}
