package io.altetra.taigless.ws

import fs2.Stream

abstract class Connection[F[_], A] {
  /**
   * Subscribes to the incoming messages, sends the message, and emits every message received after
   * that until the connection ends.
   */
  def send(message: A): Stream[F, A]
}
