/*
 * Supplies implicit encoders that turn mailbox addresses and messages into flog payloads, offered
 * as a trait to mix in or an object to import.
 */
package io.altetra.taigless.mailbox

import io.altetra.flog.Encoder
import io.altetra.flog.data.Payload
import io.altetra.flog.syntax._

trait flog {
    implicit val payloadEncoderMailboxAddress: Encoder[Mailbox.Address] =
        new Encoder[Mailbox.Address] {
            override def encode( value: Mailbox.Address ): Payload =
                Payload.of( "email" := value.email, "name" := value.name )
        }

    implicit val payloadEncoderMailboxMessage: Encoder[Mailbox.Message] =
        new Encoder[Mailbox.Message] {
            override def encode( value: Mailbox.Message ): Payload =
                // The message payload carries only the subject and content keys.
                Payload.of( "subject" := value.subject, "content" := value.content )
        }
}

/**
 * Lets callers import flog._ instead of mixing in the trait.
 */
object flog extends flog
