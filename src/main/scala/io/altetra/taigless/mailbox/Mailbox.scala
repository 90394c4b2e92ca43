/*
 * Declares mail sending over any effect type F, with plain address and message records and a no-op
 * mailbox that only returns unit.
 */
package io.altetra.taigless.mailbox

import cats.Applicative
import io.altetra.taigless.mailbox.Mailbox.Message

abstract class Mailbox[F[_]] {
  def send(recipient: Mailbox.Address, message: Message): F[Unit]
}

object Mailbox {
  /**
   * The name is optional, so a recipient can be given by email alone.
   */
  final case class Address(email: String, name: Option[String])

  final case class Message(subject: String, content: String)

  /** A mailbox that discards every message. */
  def noop[F[_]](implicit F: Applicative[F]): Mailbox[F] =
    (recipient: Address, message: Message) => F.unit
}
