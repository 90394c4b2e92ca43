/*
 * Turns a JSON object and optional expiration into a token, and a token back into its claim, with
 * decode failures returned as Lefts.
 */
package io.altetra.taigless.jwt

import io.circe.JsonObject

import java.time.Instant

abstract class Jwt[F[_]] {
  def encrypt(json: JsonObject, expiration: Option[Instant]): F[Jwt.Token]

  def decrypt(token: Jwt.Token): F[Either[Throwable, Jwt.Claim]]
}

object Jwt {
  final case class Token(value: String)

  final case class Claim(content: JsonObject, issuedAt: Instant, expiration: Option[Instant])
}
