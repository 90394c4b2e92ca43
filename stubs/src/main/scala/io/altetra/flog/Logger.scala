// Stand-in: a small working replacement of the outside logging library io.altetra.flog, which no
// registry serves. It holds only the members this library calls, and one logger that hands each
// entry, as JSON with its level, message and payload, to a function it is given.
package io.altetra.flog

import io.circe.{Json, JsonObject}

abstract class Logger[F[_]] {
  def info(message: String, payload: JsonObject): F[Unit]

  def info(message: String): F[Unit] = info(message, JsonObject.empty)
}

object Logger {
  def apply[F[_]](write: Json => F[Unit]): Logger[F] = new Logger[F] {
    override def info(message: String, payload: JsonObject): F[Unit] =
      write(Json.obj("level" -> Json.fromString("info"), "message" -> Json.fromString(message), "payload" -> Json.fromJsonObject(payload)))
  }
}
