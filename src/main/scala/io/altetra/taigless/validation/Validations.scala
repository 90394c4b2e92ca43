/*
 * Composes per-field validations into one function from an input to either a map of field errors
 * or an output. Root wraps a single Validation and keys its failure by that validation's field.
 * Cons, built with ~, pairs a new validation with an existing chain over a ~ input, runs both and
 * merges their errors. Modify adapts the input and transforms the result, and dimap, map, local,
 * flatMap and leftMap are all built on it.
 */
package io.altetra.taigless.validation

import cats.data.{ Kleisli, Validated }
import cats.implicits._
import io.altetra.taigless.twiddler._

sealed abstract class Validations[-A, +B, +C] extends Product with Serializable {
  def run( input: A ): Either[B, C]

  final def dimap[A1, C1]( f: A1 => A )( g: C => C1 ): Validations[A1, B, C1] =
    // The result function ignores the original input and maps only the Right side, so errors pass
    // through unchanged.
    Validations.Modify( this, f, ( _, result: Either[B, C] ) => result.map( g ) )

  final def map[C1]( f: C => C1 ): Validations[A, B, C1] = dimap( identity[A] )( f )

  final def local[A1]( f: A1 => A ): Validations[A1, B, C] = dimap( f )( identity[C] )

  /**
   * Unlike ~, this short-circuits: f only runs after this succeeds, on the same original input,
   * and its errors are never merged with earlier ones.
   */
  final def flatMap[A1 <: A, B1 >: B, C1]( f: C => Validations[A1, B1, C1] ): Validations[A1, B1, C1] =
    Validations.Modify[A, B, C, A1, B1, C1](
      validations = this,
      f = identity[A1],
      g = ( input, result ) => result.flatMap[B1, C1]( x => f( x ).run( input ) )
    )

  final def leftMap[B1]( f: B => B1 ): Validations[A, B1, C] =
    // Only the Left side is rewritten; the input and any successful output are left as they are.
    Validations.Modify[A, B, C, A, B1, C]( this, identity[A], ( _, result ) => result.leftMap( f ) )

  final def toKleisli[B1 >: B, C1 >: C]: Kleisli[Either[B1, *], A, C1] =
    // The widened type parameters are allowed by the variance of Validations; the Kleisli just
    // wraps run.
    Kleisli[Either[B1, *], A, C1]( run )
}

object Validations {
  final implicit class ValidationsOps[A, B, C]( val validations: Validations[A, B, C] ) extends AnyVal {
    def gdimap[A1, C1](
        implicit
        in: Twiddler.Aux[A1, A],
        out: Twiddler.Aux[C1, C]
    ): Validations[A1, B, C1] = validations.dimap( in.to )( out.from )

    def gmap[C1]( implicit twiddler: Twiddler.Aux[C1, C] ): Validations[A, B, C1] = validations.map( twiddler.from )

    def glocal[A1]( implicit twiddler: Twiddler.Aux[A1, A] ): Validations[A1, B, C] = validations.local( twiddler.to )
  }

  final implicit class ValidationsErrorOps[A, B, C, D](
      val validations: Validations[A, NonEmptyMap[B, C], D]
  ) extends AnyVal {
    /**
     * ~ is left-associative, so root(v1) ~ v2 ~ v3 takes input shaped (x1 ~ x2) ~ x3. The newest
     * validation reads the right component and the existing chain reads the left.
     */
    def ~[A1, D1]( validation: Validation[B, A1, C, D1] ): Validations[A ~ A1, NonEmptyMap[B, C], D ~ D1] =
      Cons( validation, validations )
  }

  def root[A, B, C, D](
      validation: Validation[A, B, C, D]
  ): Validations[B, NonEmptyMap[A, C], D] = Root( validation )

  final case class Root[A, B, C, D]( validation: Validation[A, B, C, D] )
      extends Validations[B, NonEmptyMap[A, C], D] {
    override def run( input: B ): Either[NonEmptyMap[A, C], D] = validation.validate( input ) match {
      case Validated.Valid( value )   => value.asRight
      // A single failure becomes a one-entry map keyed by this validation's field.
      case Validated.Invalid( error ) => NonEmptyMap.one( validation.field, error ).asLeft
    }
  }

  final case class Cons[A, B, C, D, A1, D1](
      head: Validation[A, B, C, D],
      tail: Validations[A1, NonEmptyMap[A, C], D1]
  ) extends Validations[A1 ~ B, NonEmptyMap[A, C], D1 ~ D] {
    // Runs both sides and accumulates the errors of head and tail
    override def run( input: A1 ~ B ): Either[NonEmptyMap[A, C], D1 ~ D] =
      ( head.validate( input._2 ), tail.run( input._1 ) ) match {
        // The tail's output goes on the left, so the output pairs up in the same order as the
        // input.
        case ( Validated.Valid( value ), Right( tail ) ) => ( tail ~ value ).asRight
        case ( Validated.Valid( _ ), Left( errors ) ) => errors.asLeft
        // Only the head failed, so its error alone is reported.
        case ( Validated.Invalid( error ), Right( _ ) ) => NonEmptyMap.one( head.field, error ).asLeft
        // Both sides failed, so the head's field error is added to the tail's errors instead of
        // replacing them.
        case ( Validated.Invalid( error ), Left( errors ) ) =>
          ( errors + ( ( head.field, error ) ) ).asLeft
      }
  }

  final case class Modify[A, B, C, A1, B1, C1](
      validations: Validations[A, B, C],
      f: A1 => A,
      g: ( A1, Either[B, C] ) => Either[B1, C1]
  ) extends Validations[A1, B1, C1] {
    /**
     * g also receives the original input, which flatMap needs to run the next validations.
     */
    override def run( input: A1 ): Either[B1, C1] = g( input, validations.run( f( input ) ) )
  }
}
