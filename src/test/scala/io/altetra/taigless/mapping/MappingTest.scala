/*
 * Tests Bijection, Injection and Partial mappings over a two-value Color type, along with the
 * pureconfig and circe codecs derived from them. A bijection's inverse throws on an unmapped
 * value, while an injection's inverse returns None. The codec tests check that such misses become
 * reader or decoder failures.
 */
package io.altetra.taigless.mapping

import com.typesafe.config.ConfigValueFactory
import io.circe.{Decoder, Encoder, Json, KeyDecoder, KeyEncoder}
import io.circe.syntax._
import munit.FunSuite

class MappingTest extends FunSuite {
  sealed abstract class Color
  case object Red extends Color
  case object Blue extends Color

  private val colors = Map[Color, String](Red -> "red", Blue -> "blue")

  test("bijections, injections and partials map both ways and compose") {
    val bijection = Bijection.unsafeFromMap(colors)
    assertEquals(bijection(Red), "red")
    assertEquals(bijection.swap("blue"), Blue)
    val composed = bijection.andThen(Bijection.reverse)
    // Red maps to "red" and is then reversed to "der". The composed inverse undoes both steps,
    // taking "eulb" back to Blue.
    assertEquals(composed(Red), "der")
    assertEquals(composed.inverse("eulb"), Blue)
    // Bijection.integer pairs Int with java Integer, so its inverse gives back the plain 7.
    assertEquals(Bijection.integer.inverse(Integer.valueOf(7)), 7)
    assertEquals(bijection.toInjection.inverse("red"), Some(Red))
    // Bijection.one maps every value back to its single key, so inverse("y") gives 1 although only
    // "x" was mapped.
    assertEquals(Bijection.one(1, "x").inverse("y"), 1)
    intercept[NoSuchElementException](bijection.inverse("green"))

    // The function doubles over the domain {1, 2}, so only 2 and 4 have inverses, and 5 gives
    // None.
    val injection = Injection.unsafeFromFunction[Int, Int](_ * 2)(Set(1, 2))
    assertEquals(injection(2), 4)
    assertEquals(injection.inverse(4), Some(2))
    assertEquals(injection.inverse(5), None)
    assertEquals(injection.toPartial(1), Some(2))
    assertEquals(Injection.one(1, "x").inverse("y"), Some(1))

    // Two keys sharing the value "a" cannot be inverted, so fromMap gives None.
    assertEquals(Partial.fromMap(Map(1 -> "a", 2 -> "a")).map(_ => ()), None)
    val partial = Partial.unsafeOf(1 -> "a", 2 -> "b")
    assertEquals(partial(3), None)
    assertEquals(partial.inverse("b"), Some(2))
    // Partial.one answers its single value for any key, here 9.
    assertEquals(Partial.one(1, "a").apply(9), Some("a"))
  }

  test("pureconfig readers and writers go through the mappings") {
    // from parses the config string "blue" to Blue, and to writes Red as the string "red".
    val bijection = PureconfigMapping.convertBijection(Bijection.unsafeFromMap(colors))
    assertEquals(bijection.from(ConfigValueFactory.fromAnyRef("blue")), Right(Blue))
    assertEquals(bijection.to(Red).unwrapped, "red")

    val injection = PureconfigMapping.convertInjection(Injection.unsafeFromMap(colors))
    assertEquals(injection.from(ConfigValueFactory.fromAnyRef("red")), Right(Red))
    assertEquals(injection.to(Blue).unwrapped, "blue")
    val failure = PureconfigMapping.readerInjection(Injection.unsafeFromMap(colors))
      .from(ConfigValueFactory.fromAnyRef("green"))
    // An unmapped string fails the reader, with a failure description that mentions the value.
    assert(failure.left.exists(_.toList.exists(_.description.contains("green"))), failure)
  }

  test("circe codecs and key codecs come from a bijection") {
    import circe._
    implicit val bijection: Bijection[Color, String] = Bijection.unsafeFromMap(colors)
    assertEquals((Red: Color).asJson(encoderBijection[Color, String]), Json.fromString("red"))
    assertEquals(Json.fromString("blue").as(decoderBijection[Color, String]), Right(Blue))
    // With an implicit bijection in scope, key codecs are derived too, so a Color-keyed map
    // encodes as an object whose field names are the mapped strings.
    assertEquals(Map[Color, Int](Blue -> 1).asJson, Json.obj("blue" -> Json.fromInt(1)))
    assertEquals(Json.obj("red" -> Json.fromInt(2)).as[Map[Color, Int]], Right(Map[Color, Int](Red -> 2)))
  }

  test("circe codecs from an injection reject unmapped values and keys") {
    import circe._
    implicit val injection: Injection[Color, String] = Injection.unsafeFromMap(colors)
    val decoder: Decoder[Color] = decoderInjection[Color, String]
    val encoder: Encoder[Color] = encoderInjection[Color, String]
    assertEquals(encoder(Blue), Json.fromString("blue"))
    assertEquals(decoder.decodeJson(Json.fromString("red")), Right(Red))
    // The decoder's failure message quotes the unknown value.
    assertEquals(decoder.decodeJson(Json.fromString("green")).left.map(_.message), Left("No mapping for key 'green'"))
    assertEquals(KeyEncoder[Color].apply(Red), "red")
    // The key decoder reports an unmapped key as None.
    assertEquals(KeyDecoder[Color].apply("green"), None)
  }
}
