/*
 * Computes unkeyed digests of byte payloads with the JCA MessageDigest for the named algorithm,
 * capturing non-fatal failures in F; verify rehashes the payload and compares it with the
 * reference.
 */
package io.altetra.taigless.hashing

import cats.ApplicativeError
import cats.syntax.all._

import java.security.MessageDigest

final class MessageDigestHashing[F[_]](algorithm: String)(implicit F: ApplicativeError[F, Throwable])
    extends Hashing[F, Array[Byte], Array[Byte]] {
    def hash(payload: Array[Byte]): F[Array[Byte]] = F.catchNonFatal {
        // The digest is looked up on every call, so an invalid algorithm name fails when hash
        // runs, not at construction.
        MessageDigest.getInstance(algorithm).digest(payload)
    }

    def verify(payload: Array[Byte], reference: Array[Byte]): F[Boolean] =
        hash(payload).map(MessageDigest.isEqual(_, reference))
}

object MessageDigestHashing {
    def apply[F[_]: ApplicativeError[*[_], Throwable]](algorithm: String): Hashing[F, Array[Byte], Array[Byte]] =
        new MessageDigestHashing[F](algorithm)

    def sha256[F[_]: ApplicativeError[*[_], Throwable]]: Hashing[F, Array[Byte], Array[Byte]] =
        apply[F]("SHA-256")
}
