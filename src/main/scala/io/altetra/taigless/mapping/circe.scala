/*
 * Derives circe JSON codecs and map-key codecs for a type A from an implicit Bijection or
 * Injection to a type B that circe already handles: encoding runs apply first, and decoding reads
 * B and then runs inverse.
 */
package io.altetra.taigless.mapping

import cats.syntax.option._
import io.circe.{ Decoder, Encoder, KeyDecoder, KeyEncoder }

trait circe {
  implicit def decoderBijection[A, B](
      implicit bijection: Bijection[A, B],
      decoder:            Decoder[B]
  ): Decoder[A] = decoder.map( bijection.inverse )

  implicit def encoderBijection[A, B](
      implicit bijection: Bijection[A, B],
      encoder:            Encoder[B]
  ): Encoder[A] = encoder.contramap( bijection.apply )

  implicit def keyDecoderBijection[A](
      implicit bijection: Bijection[A, String]
  ): KeyDecoder[A] = KeyDecoder.instance( bijection.inverse( _ ).some )

  implicit def keyEncoderBijection[A](
      implicit bijection: Bijection[A, String]
  ): KeyEncoder[A] = KeyEncoder.instance( bijection.apply )

  implicit def decoderInjection[A, B](
      implicit injection: Injection[A, B],
      decoder:            Decoder[B]
  ): Decoder[A] =
    // A decoded value with no mapping becomes a decoding failure carrying this message rather than
    // an exception.
    decoder.emap( key => injection.inverse( key ).toRight( s"No mapping for key '$key'" ) )

  implicit def encoderInjection[A, B](
      implicit injection: Injection[A, B],
      encoder:            Encoder[B]
  ): Encoder[A] = encoder.contramap( injection.apply )

  implicit def keyDecoderInjection[A](implicit injection: Injection[A, String]): KeyDecoder[A] =
    // A None from inverse makes circe reject the key.
    KeyDecoder.instance( injection.inverse )

  implicit def keyEncoderInjection[A](implicit injection: Injection[A, String]): KeyEncoder[A] =
    KeyEncoder.instance( injection.apply )
}

object circe extends circe
