/*
 * Declares one message builder per validation check, each turning the check's reference values and
 * the failing input into a report of type A. `default` supplies English strings for all of them.
 * Every default message ignores the failing input and uses only the bounds or reference it was
 * checked against.
 */
package io.altetra.taigless.validation

abstract class Message[A] extends TaiglessRules.Message[A] {
  /**
   * Implementations receive the failing value together with both bounds, so they can report it if
   * they choose.
   */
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

object Message {
  /**
   * Because this is a def, each call builds a new anonymous instance.
   */
  def default: Message[String] =
    new Message[String] {
      private val InvalidNumberFormat = "Invalid number format"

      private val Required = "Required"

      // Renders an operator and its bound, e.g. compare(">=", 18) gives "Must be >= 18".
      private def compare[A](operator: String, reference: A): String =
        s"Must be $operator $reference"

      // This overload takes (String, Int), while the public `length` takes (Int, String), so calls
      // resolve by argument types. length("At most", 10) gives "At most 10 characters".
      private def length(operator: String, reference: Int): String =
        s"$operator $reference characters"

      override def between[B](from: B, to: B, value: B)(implicit numeric: Numeric[B]): String =
        s"Must be between $from and $to"

      // All number-parsing checks (bigDecimal, bigInt, double, float, int, long, short) share this
      // one text.
      override def bigDecimal(value: String): String = InvalidNumberFormat

      override def bigInt(value: String): String = InvalidNumberFormat

      override def contains(reference: String, value: String): String =
        s"Must contain '$reference'"

      override def double(value: String): String = InvalidNumberFormat

      override def email(value: String): String = "Not a valid email address"

      override def float(value: String): String = InvalidNumberFormat

      override def gt[B](reference: B, value: B)(implicit numeric: Numeric[B]): String = compare(">", reference)

      override def gteq[B](reference: B, value: B)(implicit numeric: Numeric[B]): String = compare(">=", reference)

      override def int(value: String): String = InvalidNumberFormat

      // A missing Option and an empty string both yield the same "Required" text as nonEmpty.
      override def isDefined[B](value: Option[B]): String = Required

      // Delegates to the private overload, e.g. reference 8 gives "Exactly 8 characters".
      override def length(reference: Int, value: String): String = length("Exactly", reference)

      override def long(value: String): String = InvalidNumberFormat

      override def lt[B](reference: B, value: B)(implicit numeric: Numeric[B]): String = compare("<", reference)

      override def lteq[B](reference: B, value: B)(implicit numeric: Numeric[B]): String = compare("<=", reference)

      override def maxLength(reference: Int, value: String): String =
        length("At most", reference)

      override def minLength(reference: Int, value: String): String =
        length("At least", reference)

      override def nonEmpty(value: String): String = Required

      override def short(value: String): String = InvalidNumberFormat
    }
}
