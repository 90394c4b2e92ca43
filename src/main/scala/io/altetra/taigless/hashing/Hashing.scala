/*
 * Hashes a payload in effect F and checks a payload against a stored reference.
 */
package io.altetra.taigless.hashing

abstract class Hashing[F[_], A, B] {
    def hash(payload: A): F[B]

    def verify(payload: A, reference: B): F[Boolean]
}
