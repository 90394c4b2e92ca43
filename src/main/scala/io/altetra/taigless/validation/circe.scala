/*
 * Derives circe JSON codecs from a Fields[A] instance, so that A travels as a plain JSON string
 * and can key JSON objects, while Errors[A, B] maps to an object of non-empty arrays; mix in the
 * trait or import from the object.
 */
package io.altetra.taigless.validation

import cats.data.NonEmptyList
import io.circe.{ Errors => _, _ }

trait circe {
  implicit def decoderFields[A](implicit fields: Fields[A]): Decoder[A] =
    Decoder[String].emap(fields.decode)

  implicit def encoderFields[A](implicit fields: Fields[A]): Encoder[A] =
    Encoder[String].contramap(fields.encode)

  implicit def keyDecoderFields[A](implicit fields: Fields[A]): KeyDecoder[A] =
    // A string that fields.decode rejects makes the key fail, and its error message is dropped by
    // toOption.
    KeyDecoder.instance(value => fields.decode(value).toOption)

  implicit def keyEncoderFields[A](implicit fields: Fields[A]): KeyEncoder[A] =
    KeyEncoder.instance(fields.encode)

  implicit def decoderErrors[A: KeyDecoder, B: Decoder]: Decoder[Errors[A, B]] =
    // An empty array under any key fails the NonEmptyList decoding before unsafeFromMap runs.
    Decoder[Map[A, NonEmptyList[B]]].map(Errors.unsafeFromMap(_))

  implicit def encoderErrors[A: KeyEncoder, B: Encoder]: Encoder[Errors[A, B]] =
    Encoder[Map[A, NonEmptyList[B]]].contramap(_.toMap)
}

object circe extends circe
