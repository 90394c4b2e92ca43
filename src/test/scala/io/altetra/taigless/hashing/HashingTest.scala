/*
 * Tests the HMAC and message-digest Hashing implementations on byte arrays. It covers hashing
 * under different keys, verifying equal and altered payloads, a known SHA-256 digest, a reference
 * of the wrong length, and unknown algorithm names failing the effect.
 */
package io.altetra.taigless.hashing

import cats.effect.IO
import munit.CatsEffectSuite

import java.nio.charset.StandardCharsets.UTF_8

class HashingTest extends CatsEffectSuite {
  private val payload = "payload".getBytes(UTF_8)

  test("HMAC hashes with the passphrase and verifies only the same payload and key") {
    val hashing = HmacHashing.fromPassphrase[IO](HmacHashing.Sha256, "secret")
    for {
      hash <- hashing.hash(payload)
      other <- HmacHashing.fromPassphrase[IO](HmacHashing.Sha256, "other").hash(payload)
      same <- hashing.verify(payload, hash)
      // Changing only the final character must make verification false.
      changed <- hashing.verify("payloae".getBytes(UTF_8), hash)
    } yield {
      // HMAC-SHA256 output is always 32 bytes.
      assertEquals(hash.length, 32)
      assert(!hash.sameElements(other))
      assert(same)
      assert(!changed)
    }
  }

  test("SHA-256 gives the known digest and verify rejects another length") {
    val hashing = MessageDigestHashing.sha256[IO]
    for {
      hash <- hashing.hash("abc".getBytes(UTF_8))
      ok <- hashing.verify("abc".getBytes(UTF_8), hash)
      // A reference truncated to 16 bytes must make verify return false rather than throw.
      short <- hashing.verify("abc".getBytes(UTF_8), hash.take(16))
    } yield {
      assertEquals(hash.map("%02x".format(_)).mkString, "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad")
      assert(ok)
      assert(!short)
    }
  }

  test("an unknown algorithm fails the effect") {
    // The failed lookup must surface inside the IO that hash returns, where interceptIO can catch
    // it.
    interceptIO[java.security.NoSuchAlgorithmException](MessageDigestHashing[IO]("NOPE").hash(payload)) *>
      interceptIO[java.security.NoSuchAlgorithmException](HmacHashing[IO]("HmacNope", payload).hash(payload))
  }
}
