/*
 * Tests the no-op Mailbox and the flog payload encoders for addresses and messages.
 */
package io.altetra.taigless.mailbox

import cats.effect.IO
import io.circe.{Json, JsonObject}
import munit.CatsEffectSuite

class MailboxTest extends CatsEffectSuite {
  private val address = Mailbox.Address("ada@example.org", None)

  test("the noop mailbox accepts a message") {
    Mailbox.noop[IO].send(address, Mailbox.Message("Hi", "Text")).assertEquals(())
  }

  test("the flog encoders log an address and a message as payloads") {
    import flog._
    assertEquals(
      payloadEncoderMailboxAddress.encode(address).value,
      JsonObject("email" -> Json.fromString("ada@example.org"), "name" -> Json.Null)
    )
    assertEquals(
      payloadEncoderMailboxMessage.encode(Mailbox.Message("Hi", "Text")).value,
      JsonObject("subject" -> Json.fromString("Hi"), "content" -> Json.fromString("Text"))
    )
  }
}
