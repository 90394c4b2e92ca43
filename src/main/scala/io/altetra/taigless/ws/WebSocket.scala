package io.altetra.taigless.ws

import cats.effect.Async
import cats.effect.Resource
import cats.effect.std.Dispatcher
import cats.effect.std.Mutex
import cats.syntax.all._
import fs2.Stream
import fs2.concurrent.Topic

import java.net.URI
import java.net.http.HttpClient
import java.net.http.{WebSocket => JWebSocket}
import java.util.concurrent.CompletionStage

object WebSocket {
  /**
   * A text WebSocket client on the JDK's java.net.http. Fragments are joined into whole messages,
   * each subscriber queues up to bufferSize of them, and the socket is closed on release.
   */
  def default[F[_]](uri: URI, bufferSize: Int)(implicit F: Async[F]): Resource[F, Connection[F, String]] =
    for {
      dispatcher <- Dispatcher.sequential[F]
      topic <- Resource.make(Topic[F, String])(_.close.void)
      mutex <- Resource.eval(Mutex[F])
      socket <- Resource.make(
        F.fromCompletableFuture(F.delay(HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(uri, listener(dispatcher, topic))))
      )(socket => F.fromCompletableFuture(F.delay(socket.sendClose(JWebSocket.NORMAL_CLOSURE, ""))).void.voidError *> F.delay(socket.abort()))
    } yield new Connection[F, String] {
      override def send(message: String): Stream[F, String] =
        Stream.resource(topic.subscribeAwait(bufferSize)).flatMap { messages =>
          // The JDK allows one outstanding send at a time.
          Stream.exec(mutex.lock.surround(F.fromCompletableFuture(F.delay(socket.sendText(message, true))).void)) ++ messages
        }
    }

  private def listener[F[_]](dispatcher: Dispatcher[F], topic: Topic[F, String]): JWebSocket.Listener =
    new JWebSocket.Listener {
      private val buffer = new java.lang.StringBuilder

      override def onText(socket: JWebSocket, data: CharSequence, last: Boolean): CompletionStage[_] = {
        buffer.append(data)
        if (last) {
          val message = buffer.toString
          buffer.setLength(0)
          // Waits for every subscriber to take the message, so a full queue holds back the socket.
          dispatcher.unsafeRunSync(topic.publish1(message))
        }
        socket.request(1)
        null
      }

      override def onClose(socket: JWebSocket, status: Int, reason: String): CompletionStage[_] = {
        dispatcher.unsafeRunAndForget(topic.close)
        null
      }

      override def onError(socket: JWebSocket, error: Throwable): Unit =
        dispatcher.unsafeRunAndForget(topic.close)
    }
}
