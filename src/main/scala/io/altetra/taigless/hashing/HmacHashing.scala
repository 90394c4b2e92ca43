/*
 * Computes keyed HMAC digests of byte payloads inside an effect F, turning non-fatal JCA failures,
 * such as an unknown algorithm name or an unusable key, into errors in F instead of throws. Each
 * hash call builds and initialises its own Mac, so calls share no mutable state. verify rehashes
 * the payload and compares it with the reference. The companion takes raw key bytes or a
 * passphrase encoded with a charset, UTF-8 by default.
 */
package io.altetra.taigless.hashing

import cats.ApplicativeError
import cats.syntax.all._

import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

final class HmacHashing[F[_]](algorithm: String, secret: Array[Byte])(
    implicit F: ApplicativeError[F, Throwable]
) extends Hashing[F, Array[Byte], Array[Byte]] {
    def hash(payload: Array[Byte]): F[Array[Byte]] =
        F.catchNonFatal {
            val instance = Mac.getInstance(algorithm)
            val key = new SecretKeySpec(secret, algorithm)

            instance.init(key)

            instance.doFinal(payload)
        }

    def verify(payload: Array[Byte], reference: Array[Byte]): F[Boolean] =
        // A reference of a different length yields false rather than an error.
        hash(payload).map(MessageDigest.isEqual(_, reference))
}

object HmacHashing {
    val Sha256: String = "HmacSHA256"

    def apply[F[_]: ApplicativeError[*[_], Throwable]](
        algorithm: String,
        secret: Array[Byte]
    ): Hashing[F, Array[Byte], Array[Byte]] =
        new HmacHashing[F](algorithm, secret)

    def fromPassphrase[F[_]: ApplicativeError[*[_], Throwable]](
        algorithm: String,
        passphrase: String,
        charset: Charset = StandardCharsets.UTF_8
    ): Hashing[F, Array[Byte], Array[Byte]] =
        apply[F](algorithm, passphrase.getBytes(charset))
}
