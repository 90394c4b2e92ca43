package io.altetra.taigless.validation

import cats.data.ValidatedNel
import cats.implicits._

import java.util.regex.Pattern

class TaiglessRules[A](message: TaiglessRules.Message[A]) {
  private val ValidEmail: Pattern =
    """^.+@.+\..+$""".r.pattern

  def between[B](from: B, to: B, value: B)(
      implicit numeric: Numeric[B]
  ): ValidatedNel[A, Unit] =
    // Both bounds are inclusive. If `from` is greater than `to`, no value can pass.
    cats.data.Validated.condNel(
      test = numeric.gteq(value, from) && numeric.lteq(value, to),
      a = (),
      e = message.between(from, to, value)
    )

  /** Attempts to parse `value` into a `BigDecimal` */
  def bigDecimal(value: String): ValidatedNel[A, BigDecimal] =
    numeric(BigDecimal.apply, message.bigDecimal(value), value)

  /** Attempts to parse `value` into a `BigInt` */
  def bigInt(value: String): ValidatedNel[A, BigInt] =
    numeric(BigInt.apply, message.bigInt(value), value)

  /**
    * Compare `value` to `reference` using `f` and issue a validation
    * error if `value` does not match
    */
  def compare[B, C](
      reference: C,
      f: (C, C) => Boolean,
      message: => B,
      value: C
  ): ValidatedNel[B, Unit] =
    // `f` receives `value` first and `reference` second, so passing `numeric.gt` checks `value >
    // reference` and not the reverse. `message` is by-name and is only built when the check fails.
    cats.data.Validated.condNel(f(value, reference), (), message)

  def contains(reference: String, value: String): ValidatedNel[A, Unit] =
    cats.data.Validated.condNel(
      test = value.contains(reference),
      a = (),
      e = message.contains(reference, value)
    )

  /** Attempts to parse `value` into a `Double` */
  def double(value: String): ValidatedNel[A, Double] =
    numeric(_.toDouble, message.double(value), value)

  /** Validate that `value` looks like a valid email address */
  def email(value: String): ValidatedNel[A, Unit] =
    cats.data.Validated.condNel(
      test = ValidEmail.matcher(value).matches,
      a = (),
      e = message.email(value)
    )

  /** Attempts to parse `value` into a `Float` */
  def float(value: String): ValidatedNel[A, Float] =
    numeric(_.toFloat, message.float(value), value)

  /** Validate that `value` is greater than `reference` */
  def gt[B](reference: B, value: B)(
      implicit numeric: Numeric[B]
  ): ValidatedNel[A, Unit] =
    compare(reference, numeric.gt, message.gt(reference, value), value)

  /** Validate that `value` is greater than or equal to `reference` */
  def gteq[B](reference: B, value: B)(
      implicit numeric: Numeric[B]
  ): ValidatedNel[A, Unit] =
    compare(reference, numeric.gteq, message.gteq(reference, value), value)

  /** Attempts to parse `value` into a `Int` */
  def int(value: String): ValidatedNel[A, Int] =
    numeric(_.toInt, message.int(value), value)

  def isDefined[B](value: Option[B]): ValidatedNel[A, B] =
    // On failure the message always receives `None`.
    value.toValidNel(message.isDefined(value))

  /** Validate that `value`'s length exactly equals `reference` */
  def length(reference: Int, value: String): ValidatedNel[A, Unit] =
    // `String.length` counts UTF-16 code units, so a single emoji counts as 2 characters. The same
    // applies to `maxLength` and `minLength`.
    cats.data.Validated
      .condNel(value.length == reference, (), message.length(reference, value))

  /** Attempts to parse `value` into a `Long` */
  def long(value: String): ValidatedNel[A, Long] =
    numeric(_.toLong, message.long(value), value)

  /** Validate that `value` is less than `reference` */
  def lt[B](reference: B, value: B)(
      implicit numeric: Numeric[B]
  ): ValidatedNel[A, Unit] =
    compare(reference, numeric.lt, message.lt(reference, value), value)

  /** Validate that `value` is less than or equal to `reference` */
  def lteq[B](reference: B, value: B)(
      implicit numeric: Numeric[B]
  ): ValidatedNel[A, Unit] =
    compare(reference, numeric.lteq, message.lteq(reference, value), value)

  /** Validate that `value`'s length is at most `reference` */
  def maxLength(reference: Int, value: String): ValidatedNel[A, Unit] =
    cats.data.Validated
      .condNel(value.length <= reference, (), message.maxLength(reference, value))

  /** Validate that `value`'s length is at least `reference` */
  def minLength(reference: Int, value: String): ValidatedNel[A, Unit] =
    cats.data.Validated
      .condNel(value.length >= reference, (), message.minLength(reference, value))

  /** Validate that `value` is not empty */
  def nonEmpty(value: String): ValidatedNel[A, Unit] =
    cats.data.Validated.condNel(value.nonEmpty, (), message.nonEmpty(value))

  /**
   * Only NumberFormatException becomes an invalid result; any other exception thrown by
   * `unsafeParse` propagates to the caller. The error type `B` is separate from `A`, so callers
   * may use it with any error type.
   */
  def numeric[B, C](
      unsafeParse: String => C,
      message: => B,
      value: String
  ): ValidatedNel[B, C] =
    // The input is parsed as given, with no trimming. For example, `" 12".toInt` throws and yields
    // the error; run `required` first if surrounding whitespace should be tolerated.
    try cats.data.Validated.valid(unsafeParse(value))
    catch {
      case _: NumberFormatException => cats.data.Validated.invalidNel(message)
    }

  /**
    * Trim whitespace (short for `.trim`) and validate that `value` is not
    * empty (short for `.nonEmpty`)
    * */
  def required(value: String): ValidatedNel[A, String] = {
    // `trim` only strips characters up to U+0020, so "   " fails here, while other kinds of
    // whitespace survive.
    val trimmed = value.trim
    // The trimmed string is returned on success, not the original input.
    nonEmpty(trimmed).as(trimmed)
  }

  /** Attempts to parse `value` into a `Short` */
  def short(value: String): ValidatedNel[A, Short] =
    numeric(_.toShort, message.short(value), value)
}

object TaiglessRules {
  def apply[A](message: Message[A]): TaiglessRules[A] =
    new TaiglessRules(message)

  abstract class Message[A] {
    def between[B](from: B, to: B, value: B)(implicit numeric: Numeric[B]): A

    def bigDecimal(value: String): A

    def bigInt(value: String): A

    def contains(reference: String, value: String): A

    def double(value: String): A

    def email(value: String): A

    def float(value: String): A

    def gt[B](reference: B, value: B)(implicit numeric: Numeric[B]): A

    def gteq[B](reference: B, value: B)(implicit numeric: Numeric[B]): A

    def int(value: String): A

    def isDefined[B](value: Option[B]): A

    def length(reference: Int, value: String): A

    def long(value: String): A

    def lt[B](reference: B, value: B)(implicit numeric: Numeric[B]): A

    def lteq[B](reference: B, value: B)(implicit numeric: Numeric[B]): A

    def maxLength(reference: Int, value: String): A

    def minLength(reference: Int, value: String): A

    def nonEmpty(value: String): A

    def short(value: String): A
  }

  /**
   * This is built on first access. The private vals below are declared after the methods that read
   * them, but they are set during construction, before any method can be called.
   */
  lazy val default: TaiglessRules[String] = TaiglessRules(
    new Message[String] {
      override def between[B](from: B, to: B, value: B)(
          implicit numeric: Numeric[B]
      ): String = s"Must be between $from and $to"

      // The default messages ignore the rejected input and return fixed text.
      override def bigDecimal(value: String): String = InvalidNumberFormat

      override def bigInt(value: String): String = InvalidNumberFormat

      override def contains(reference: String, value: String): String =
        s"""Must contain '$reference'"""

      override def double(value: String): String = InvalidNumberFormat

      override def email(value: String): String = "Not a valid email address"

      override def float(value: String): String = InvalidNumberFormat

      override def gt[B](reference: B, value: B)(
          implicit numeric: Numeric[B]
      ): String = compare(">", reference)

      override def gteq[B](reference: B, value: B)(
          implicit numeric: Numeric[B]
      ): String = compare(">=", reference)

      override def int(value: String): String = InvalidNumberFormat

      override def isDefined[B](value: Option[B]): String = Required

      override def length(reference: Int, value: String): String =
        length("Exactly", reference)

      override def long(value: String): String = InvalidNumberFormat

      override def lt[B](reference: B, value: B)(
          implicit numeric: Numeric[B]
      ): String = compare("<", reference)

      override def lteq[B](reference: B, value: B)(
          implicit numeric: Numeric[B]
      ): String = compare("<=", reference)

      override def maxLength(reference: Int, value: String): String =
        length("At most", reference)

      override def minLength(reference: Int, value: String): String =
        length("At least", reference)

      override def nonEmpty(value: String): String = Required

      override def short(value: String): String = InvalidNumberFormat

      private val InvalidNumberFormat = "Invalid number format"

      private val Required = "Required"

      private def compare[A](operator: String, reference: A): String =
        s"Must be $operator $reference"

      private def length(operator: String, reference: Int): String =
        s"$operator $reference characters"
    }
  )
}
