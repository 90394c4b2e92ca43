/*
 * Checks the results and exact messages of three rule sets built with default messages.
 * TaiglessRules methods take the bound and the value in one argument list. StdRules methods are
 * curried with the bound first. MappingRules checks a value against a Mapping. Each assertion
 * compares a whole Validated, so both the valid payload and the message text are pinned.
 */
package io.altetra.taigless.validation

import cats.data.{NonEmptyList, Validated}
import cats.implicits._
import io.altetra.taigless.mapping.Mapping
import munit.FunSuite

class RulesTest extends FunSuite {
  /**
   * Builds the expected failure as a one-message NonEmptyList, the shape the rules give on error.
   */
  private def invalid(message: String) = Validated.invalidNel(message)

  test("TaiglessRules with the default messages") {
    val rules = TaiglessRules(Message.default)
    assertEquals(rules.int("12"), Validated.validNel(12))
    // The leading space makes int fail, so int does not trim its input, while required trims and
    // returns the trimmed text.
    assertEquals(rules.int(" 12"), invalid("Invalid number format"))
    assertEquals(rules.gt(18, 20), Validated.validNel(()))
    // gt is strict, so 18 against 18 fails; between includes its upper bound, so 10 passes and 11
    // fails.
    assertEquals(rules.gt(18, 18), invalid("Must be > 18"))
    assertEquals(rules.lteq(5, 6), invalid("Must be <= 5"))
    assertEquals(rules.between(1, 10, 10), Validated.validNel(()))
    assertEquals(rules.between(1, 10, 11), invalid("Must be between 1 and 10"))
    assertEquals(rules.length(3, "abcd"), invalid("Exactly 3 characters"))
    assertEquals(rules.maxLength(3, "abc"), Validated.validNel(()))
    assertEquals(rules.minLength(3, "ab"), invalid("At least 3 characters"))
    assertEquals(rules.email("ada@example.org"), Validated.validNel(()))
    assertEquals(rules.email("ada@example"), invalid("Not a valid email address"))
    assertEquals(rules.required(" a "), Validated.validNel("a"))
    assertEquals(rules.required("   "), invalid("Required"))
    assertEquals(rules.isDefined(None), invalid("Required"))
    assertEquals(TaiglessRules.default.contains("@", "x"), invalid("Must contain '@'"))
    assertEquals(TaiglessRules.default.bigDecimal("1.5"), Validated.validNel(BigDecimal("1.5")))
  }

  test("StdRules with the default messages") {
    val rules = StdRules.default
    assertEquals(rules.startsWith("ab")("abc"), Validated.validNel(()))
    assertEquals(rules.startsWith("b")("abc"), invalid("Must start with 'b'"))
    assertEquals(rules.endsWith("b")("abc"), invalid("Must end with 'b'"))
    assertEquals(rules.matches("[a-c]+")("abc"), Validated.validNel(()))
    // matches needs the whole string to fit. '[a-c]' covers one character, so 'abc' fails although
    // it contains matches.
    assertEquals(rules.matches("[a-c]")("abc"), invalid("Invalid format"))
    // 3000000000 is above Int's maximum of 2147483647, so int fails while long accepts it.
    assertEquals(rules.int("3000000000"), invalid("Invalid number format"))
    assertEquals(rules.long("3000000000"), Validated.validNel(3000000000L))
    assertEquals(rules.gteq(18)(17), invalid("Must be >= 18"))
    assertEquals(rules.lt(5)(4), Validated.validNel(()))
    assertEquals(rules.between(1, 10)(0), invalid("Must be between 1 and 10"))
    assertEquals(rules.length(2)("abc"), invalid("Exactly 2 characters"))
    assertEquals(rules.maxLength(2)("abc"), invalid("At most 2 characters"))
    assertEquals(rules.required(" x "), Validated.validNel("x"))
    assertEquals(rules.email("no-at.org"), invalid("Not a valid email address"))
    assertEquals(rules.isDefined(Some(1)), Validated.validNel(1))
  }

  test("a mapped value gives its key, an unknown one lists the keys") {
    val colors = new Mapping[String, Int] {
      private val values = Map("red" -> 1, "blue" -> 2)
      def keys: Iterable[String] = values.keys
      // The backquotes make the pattern compare against the key argument; without them key would
      // be a fresh binding matching any pair.
      def inverse(key: Int): Option[String] = values.collectFirst { case (name, `key`) => name }
    }
    assertEquals(MappingRules.default.mapping(colors, 2), Validated.valid("blue"))
    // 3 has no inverse, so the error lists the keys in the Map's order; a Map of two entries keeps
    // insertion order, which keeps 'red, blue' stable.
    assertEquals(
      MappingRules.default.mapping(colors, 3),
      Validated.invalid(NonEmptyList.one("Unknown key '3', must be one of: red, blue"))
    )
  }
}
