/*
 * Tests the PdiJwt codec by round-tripping a JSON object with an expiration. It also checks that a
 * token signed with another secret, a malformed token and an expired token decode to Lefts instead
 * of failed effects.
 */
package io.altetra.taigless.jwt

import cats.effect.IO
import io.circe.{Json, JsonObject}
import munit.CatsEffectSuite

import java.time.Instant

class PdiJwtTest extends CatsEffectSuite {
  private val json = JsonObject("user" -> Json.fromString("ada"), "admin" -> Json.True)

  test("a token carries the object, issued-at and expiration back") {
    val jwt = PdiJwt.default[IO]("secret")
    // Truncated to whole seconds so that the decoded expiration can compare equal to it.
    val expiration = Instant.now().plusSeconds(3600).truncatedTo(java.time.temporal.ChronoUnit.SECONDS)
    for {
      before <- IO.realTimeInstant
      token <- jwt.encrypt(json, Some(expiration))
      claim <- jwt.decrypt(token).rethrow
    } yield {
      assertEquals(claim.content, json)
      assertEquals(claim.expiration, Some(expiration))
      // issuedAt may be up to one second earlier than the time read before encrypting, which
      // allows for whole-second precision in the token.
      assert(!claim.issuedAt.isBefore(before.minusSeconds(1)))
    }
  }

  test("another secret, a bad token and an expired token are Lefts, not failures") {
    for {
      token <- PdiJwt.default[IO]("other").encrypt(json, None)
      // Already expired by 60 seconds when created, so decrypting it must give a Left.
      expired <- PdiJwt.default[IO]("secret").encrypt(json, Some(Instant.now().minusSeconds(60)))
      wrong <- PdiJwt.default[IO]("secret").decrypt(token)
      bad <- PdiJwt.default[IO]("secret").decrypt(Jwt.Token("not.a.token"))
      late <- PdiJwt.default[IO]("secret").decrypt(expired)
    } yield {
      assert(wrong.isLeft)
      assert(bad.isLeft)
      assert(late.isLeft)
    }
  }
}
