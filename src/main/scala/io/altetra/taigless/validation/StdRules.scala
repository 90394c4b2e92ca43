/*
 * Rules for validating single values, each returning a cats ValidatedNel that is Valid on success
 * or holds one error of type A built by the abstract messages. Reference arguments come in a first
 * parameter list and the checked value in the second, so a rule such as minLength(3) can be
 * partially applied and then run on many inputs. The parse rules turn strings into numbers and
 * turn a NumberFormatException into an error. The companion supplies Messages.default with English
 * text and an implicit StdRules[String] built on it.
 */
package io.altetra.taigless.validation

import cats.data.{Validated, ValidatedNel}
import cats.implicits._

trait StdRules[A] {
  import StdRules._

  private val ValidEmail = "^.+@.+\\..+$".r.pattern

  def messages: Messages[A]

  /**
   * Both bounds are inclusive: between(1, 10)(10) is valid and 11 is not. If from is greater than
   * to, no value can pass.
   */
  def between[B: Numeric](from: B, to: B)(value: B): ValidatedNel[A, Unit] =
    Validated.condNel(
      Numeric[B].gteq(value, from) && Numeric[B].lteq(value, to),
      (),
      messages.between(from, to, value)
    )

  def bigDecimal(value: String): ValidatedNel[A, BigDecimal] =
    numeric(BigDecimal(_), messages.bigDecimal(value))(value)

  def bigInt(value: String): ValidatedNel[A, BigInt] =
    numeric(BigInt(_), messages.bigInt(value))(value)

  /**
   * The predicate is applied as f(value, reference), so the order matters: gt(5)(7) evaluates
   * gt(7, 5), which is true. The message is a by-name parameter, so the caller's message
   * expression is not built before this call.
   */
  private[taigless] def compare[B, C](reference: C, f: (C, C) => Boolean, message: => B)(value: C): ValidatedNel[B, Unit] =
    Validated.condNel(f(value, reference), (), message)

  def contains(reference: String)(value: String): ValidatedNel[A, Unit] =
    Validated.condNel(value.contains(reference), (), messages.contains(reference, value))

  def double(value: String): ValidatedNel[A, Double] =
    numeric(_.toDouble, messages.double(value))(value)

  def email(value: String): ValidatedNel[A, Unit] =
    Validated.condNel(ValidEmail.matcher(value).matches(), (), messages.email(value))

  def endsWith(reference: String)(value: String): ValidatedNel[A, Unit] =
    Validated.condNel(value.endsWith(reference), (), messages.endsWith(reference, value))

  def float(value: String): ValidatedNel[A, Float] =
    numeric(_.toFloat, messages.float(value))(value)

  def gt[B: Numeric](reference: B)(value: B): ValidatedNel[A, Unit] =
    // Numeric's gt is eta-expanded into the (C, C) => Boolean that compare expects; gteq, lt and
    // lteq do the same with their own operators.
    compare(reference, implicitly[Numeric[B]].gt, messages.gt(reference, value))(value)

  def gteq[B: Numeric](reference: B)(value: B): ValidatedNel[A, Unit] =
    compare(reference, implicitly[Numeric[B]].gteq, messages.gteq(reference, value))(value)

  def int(value: String): ValidatedNel[A, Int] =
    numeric(_.toInt, messages.int(value))(value)

  /**
   * Some(x) becomes Valid(x), which lets later steps use the unwrapped value; None becomes the
   * isDefined error.
   */
  def isDefined[B](value: Option[B]): ValidatedNel[A, B] =
    value.toValidNel(messages.isDefined(value))

  /**
   * The count is String.length, which counts UTF-16 code units, so a character outside the Basic
   * Multilingual Plane counts as two.
   */
  def length(reference: Int)(value: String): ValidatedNel[A, Unit] =
    Validated.condNel(value.length == reference, (), messages.length(reference, value))

  def long(value: String): ValidatedNel[A, Long] =
    numeric(_.toLong, messages.long(value))(value)

  def lt[B: Numeric](reference: B)(value: B): ValidatedNel[A, Unit] =
    compare(reference, implicitly[Numeric[B]].lt, messages.lt(reference, value))(value)

  def lteq[B: Numeric](reference: B)(value: B): ValidatedNel[A, Unit] =
    compare(reference, implicitly[Numeric[B]].lteq, messages.lteq(reference, value))(value)

  /**
   * String.matches compiles the regex again on every call and only succeeds when the whole value
   * matches, not just part of it.
   */
  def matches(regex: String)(value: String): ValidatedNel[A, Unit] =
    Validated.condNel(value.matches(regex), (), messages.matches(regex, value))

  def maxLength(reference: Int)(value: String): ValidatedNel[A, Unit] =
    Validated.condNel(value.length <= reference, (), messages.maxLength(reference, value))

  def minLength(reference: Int)(value: String): ValidatedNel[A, Unit] =
    Validated.condNel(value.length >= reference, (), messages.minLength(reference, value))

  def nonEmpty(value: String): ValidatedNel[A, Unit] =
    Validated.condNel(value.nonEmpty, (), messages.nonEmpty(value))

  /**
   * Only NumberFormatException is caught, and any other exception escapes. An out-of-range input
   * such as "2147483648" passed to toInt also throws it, so overflow is reported as a format
   * error.
   */
  private[taigless] def numeric[B, C](unsafeParse: String => C, message: => B)(value: String): ValidatedNel[B, C] =
    try {
      Validated.valid(unsafeParse(value))
    } catch {
      case _: NumberFormatException => Validated.invalidNel(message)
    }

  /**
   * The value is trimmed before nonEmpty, so "   " fails while "  ab " gives Valid("ab"). nonEmpty
   * alone would accept a string of spaces.
   */
  def required(value: String): ValidatedNel[A, String] = {
    val trimmed = value.trim()
    nonEmpty(trimmed).as(trimmed)
  }

  def short(value: String): ValidatedNel[A, Short] =
    numeric(_.toShort, messages.short(value))(value)

  def startsWith(reference: String)(value: String): ValidatedNel[A, Unit] =
    Validated.condNel(value.startsWith(reference), (), messages.startsWith(reference, value))
}

object StdRules {
  /**
   * This is lazy, so the instance is only created when it is first used.
   */
  implicit lazy val default: StdRules[String] = new StdRules[String] {
    override def messages: Messages[String] = Messages.default
  }

  /**
   * Each method takes the same reference and offending value as its rule, so an implementation can
   * include them in the error it builds.
   */
  trait Messages[A] {
    def between[B: Numeric](from: B, to: B, value: B): A

    def bigDecimal(value: String): A

    def bigInt(value: String): A

    def contains(reference: String, value: String): A

    def double(value: String): A

    def email(value: String): A

    def endsWith(reference: String, value: String): A

    def float(value: String): A

    def gt[B: Numeric](reference: B, value: B): A

    def gteq[B: Numeric](reference: B, value: B): A

    def int(value: String): A

    def isDefined[B](value: Option[B]): A

    def length(reference: Int, value: String): A

    def long(value: String): A

    def lt[B: Numeric](reference: B, value: B): A

    def lteq[B: Numeric](reference: B, value: B): A

    def matches(regex: String, value: String): A

    def maxLength(reference: Int, value: String): A

    def minLength(reference: Int, value: String): A

    def nonEmpty(value: String): A

    def short(value: String): A

    def startsWith(reference: String, value: String): A
  }

  object Messages {
    /**
     * These English messages ignore the offending value, and every parse rule gives the same
     * "Invalid number format" text.
     */
    implicit val default: Messages[String] = new Messages[String] {
      private val InvalidNumberFormat = "Invalid number format"

      private val Required = "Required"

      // For example, compare(">=", 3) gives "Must be >= 3".
      private def compare[T](operator: String, reference: T): String =
        s"Must be $operator $reference"

      // For example, length("At most", 5) gives "At most 5 characters".
      private def length(operator: String, reference: Int): String =
        s"$operator $reference characters"

      override def between[B: Numeric](from: B, to: B, value: B): String =
        s"Must be between $from and $to"

      override def bigDecimal(value: String): String =
        InvalidNumberFormat

      override def bigInt(value: String): String =
        InvalidNumberFormat

      override def contains(reference: String, value: String): String =
        s"Must contain '$reference'"

      override def double(value: String): String =
        InvalidNumberFormat

      override def email(value: String): String =
        "Not a valid email address"

      override def endsWith(reference: String, value: String): String =
        s"Must end with '$reference'"

      override def float(value: String): String =
        InvalidNumberFormat

      override def gt[B: Numeric](reference: B, value: B): String =
        compare(">", reference)

      override def gteq[B: Numeric](reference: B, value: B): String =
        compare(">=", reference)

      override def int(value: String): String =
        InvalidNumberFormat

      override def isDefined[B](value: Option[B]): String = Required

      override def length(reference: Int, value: String): String =
        length("Exactly", reference)

      override def long(value: String): String =
        InvalidNumberFormat

      override def lt[B: Numeric](reference: B, value: B): String =
        compare("<", reference)

      override def lteq[B: Numeric](reference: B, value: B): String =
        compare("<=", reference)

      override def matches(regex: String, value: String): String =
        "Invalid format"

      override def maxLength(reference: Int, value: String): String =
        length("At most", reference)

      override def minLength(reference: Int, value: String): String =
        length("At least", reference)

      override def nonEmpty(value: String): String = Required

      override def short(value: String): String =
        InvalidNumberFormat

      override def startsWith(reference: String, value: String): String =
        s"Must start with '$reference'"
    }
  }
}
