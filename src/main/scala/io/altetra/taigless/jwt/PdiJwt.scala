/*
 * Signs circe JSON objects into HMAC-signed JWTs and reads them back. encrypt stamps the current
 * time as issued-at plus an optional expiry; decrypt checks the signature with the same secret and
 * algorithm, then parses the claim content back into a JsonObject.
 */
package io.altetra.taigless.jwt

import io.altetra.taigless.jwt.Jwt.Token

import java.time.Instant
import cats.MonadThrow
import pdi.jwt.JwtCirce
import cats.effect.kernel.Clock
import pdi.jwt.algorithms.JwtHmacAlgorithm
import io.circe.Printer
import cats.implicits._
import io.circe.JsonObject
import pdi.jwt.JwtClaim
import pdi.jwt.JwtAlgorithm
import io.circe.syntax._

final class PdiJwt[F[_]: MonadThrow: Clock](
    secret: String,
    algorithm: JwtHmacAlgorithm,
    printer: Printer
) extends Jwt[F] {
  /**
   * An unevaluated effect, so each encrypt reads the clock anew.
   */
  val timestamp = Clock[F].realTimeInstant

  override def encrypt(
      json: JsonObject,
      expiration: Option[Instant]
  ): F[Token] =
    timestamp.map { now =>
      val content = printer.print(json.asJson)

      // Times are stored as whole epoch seconds, so an instant 10.9 s after the epoch becomes 10
      // and decodes back as 10.
      val claim = JwtClaim(
        expiration = expiration.map(_.getEpochSecond),
        issuedAt = now.getEpochSecond.some,
        content = content
      )

      Token(JwtCirce.encode(claim, secret, algorithm))
    }

  /**
   * A bad token, unparsable content or missing issued-at comes back as Left inside a successful F.
   */
  override def decrypt(token: Token): F[Either[Throwable, Jwt.Claim]] =
    JwtCirce
      .decode(token.value, secret, Seq(algorithm))
      .toEither
      .flatMap { claim =>
        io.circe.parser.decode[JsonObject](claim.content).flatMap { content =>
          claim.issuedAt
            .map(Instant.ofEpochSecond)
            .toRight(new IllegalArgumentException("issuedAt field is empty"))
            .map { issuedAt =>
              Jwt.Claim(
                content = content,
                issuedAt = issuedAt,
                expiration = claim.expiration.map(Instant.ofEpochSecond)
              )
            }

        }
      }
      .pure[F]
}

object PdiJwt {
  def apply[F[_]: MonadThrow: Clock](
      secret: String,
      algorithm: JwtHmacAlgorithm,
      printer: Printer
  ): Jwt[F] = new PdiJwt[F](secret, algorithm, printer)

  /**
   * Defaults to HS256 and compact JSON.
   */
  def default[F[_]: MonadThrow: Clock](
      secret: String,
      algorithm: JwtHmacAlgorithm = JwtAlgorithm.HS256,
      printer: Printer = Printer.noSpaces
  ): Jwt[F] = PdiJwt[F](secret, algorithm, printer)
}
