/*
 * Turns values into dotted path strings and parses those strings back, deriving each instance with
 * shapeless from a type's generic shape. Field-less types such as case objects are written as
 * their kebab-cased class name. Single-field wrappers add "name." before the inner path, and (Int,
 * B) wrappers add "name[index].". Sealed hierarchies try each alternative in turn. Decoding
 * rebuilds the value from the innermost part outward and then checks that each level's name
 * matches the string.
 */
package io.altetra.taigless.validation

import cats.syntax.all._
import shapeless._

trait DerivedFields[A] extends Fields[A] with Serializable

object DerivedFields extends Serializable {
  private def toKebabCase( value: String ): String =
    // A hyphen goes only between a lowercase letter or digit and the capital after it, so
    // "MaxLength" becomes "max-length".
    value.replaceAll( "([a-z0-9])([A-Z])", "$1-$2" ).toLowerCase

  // Kebab-cased simple class name, without the trailing "$" of objects
  private def name( value: Any ): String = {
    val kebab = toKebabCase( value.getClass.getSimpleName )

    // Singleton objects report a simple name such as "MaxLength$", which becomes "max-length"
    // here.
    if ( kebab.endsWith( "$" ) ) kebab.init else kebab
  }

  implicit val cnil: DerivedFields[CNil] = new DerivedFields[CNil] {
    override def decode( value: String ): Either[String, CNil] =
      // The coproduct chain ends here, so when no alternative matches, this Left is the error the
      // caller sees.
      Left( "Unreachable" )

    override def encode( value: CNil ): String = value.impossible
  }

  implicit def cons[H, T <: Coproduct](
      implicit head: DerivedFields[H],
      tail: DerivedFields[T]
  ): DerivedFields[H :+: T] = new DerivedFields[H :+: T] {
    override def decode( value: String ): Either[String, H :+: T] =
      head
        .decode( value )
        .map( h => Inl( h ): H :+: T )
        .orElse( tail.decode( value ).map( t => Inr( t ) ) )

    override def encode( value: H :+: T ): String = value match {
      case Inl( h ) => head.encode( h )
      case Inr( t ) => tail.encode( t )
    }
  }

  @inline
  def apply[A]( implicit instance: DerivedFields[A] ): DerivedFields[A] =
    instance

  implicit def field[A]( implicit generic: Generic.Aux[A, HNil] ): DerivedFields[A] =
    new DerivedFields[A] {
      override def decode( value: String ): Either[String, A] = {
        // A field-less type has a single value, so decoding builds it and accepts the string only
        // if the string equals that value's name.
        val a = generic.from( HNil )

        val actual = name( a )

        if (actual == value) Right( a )
        else Left( s"Name mismatch: expected '$value', got '$actual'" )
      }

      override def encode( value: A ): String =
        // The argument is ignored because every value of a field-less type has the same name.
        name( generic.from( HNil ) )
    }

  implicit def nested[A, B](
      implicit generic: Lazy[Generic.Aux[A, B :: HNil]],
      fields: DerivedFields[B]
  ): DerivedFields[A] = new DerivedFields[A] {
    override def decode( value: String ): Either[String, A] = {
      // The string is split at the first dot only, so "address.street.line" checks "address" and
      // passes "street.line" down.
      value.indexOf( '.' ) match {
        case -1 => "Invalid format".asLeft
        case index =>
          val current = value.substring( 0, index )
          val next = value.substring( index + 1 )

          // The inner part is decoded first, so its errors are reported before any name mismatch
          // at this level.
          fields
            .decode( next )
            .map( value => generic.value.from( value :: HNil ) )
            .flatMap( a => {
              val actual = name( a )

              Either.cond(
                actual == current,
                a,
                s"Name mismatch: expected '$current', got '$actual'"
              )
            } )
      }
    }

    override def encode( a: A ): String =
      generic.value.to( a ) match {
        case head :: HNil =>
          s"${name( a )}.${fields.encode( head )}"
      }
  }

  implicit def collection[A, B](
      implicit generic: Lazy[Generic.Aux[A, Int :: B :: HNil]],
      fields: DerivedFields[B]
  ): DerivedFields[A] = new DerivedFields[A] {
    override def decode( value: String ): Either[String, A] = {
      // Reads what encode writes: "items[2].name" checks "items" here, parses 2 and passes "name"
      // down to the inner decoder.
      val open = value.indexOf( '[' )
      // The search for "]." starts at the bracket, so a "]." earlier in the string is not taken as
      // the closing bracket.
      val close = value.indexOf( "].", open )

      // A missing bracket or a non-integer index such as "items[x].name" gives "Invalid format".
      Option.when( open != -1 && close != -1 )( value.substring( open + 1, close ) ).flatMap( _.toIntOption ) match {
        case None => "Invalid format".asLeft
        case Some( index ) =>
          val current = value.substring( 0, open )

          fields
            .decode( value.substring( close + 2 ) )
            .map( field => generic.value.from( index :: field :: HNil ) )
            .flatMap( a => {
              val actual = name( a )

              Either.cond(
                actual == current,
                a,
                s"Name mismatch: expected '$current', got '$actual'"
              )
            } )
      }
    }

    override def encode( value: A ): String =
      generic.value.to( value ) match {
        case index :: field :: HNil =>
          s"${name( value )}[$index].${fields.encode( field )}"
      }
  }

  implicit def coproduct[A, B <: Coproduct](
      implicit generic: Generic.Aux[A, B],
      fields: DerivedFields[B]
  ): DerivedFields[A] = new DerivedFields[A] {
    override def decode( value: String ): Either[String, A] =
      // A sealed type is converted to and from its coproduct, and the work is left to cons and
      // cnil.
      fields.decode( value ).map( c => generic.from( c ) )

    override def encode( value: A ): String =
      fields.encode( generic.to( value ) )
  }

  trait AllOps[A] extends Ops[A] with Fields.AllOps[A] {
    type TypeClassType <: DerivedFields[A]
    val typeClassInstance: TypeClassType
  }

  object ops {
    /**
     * Importing ops wraps any value that has an instance, exposing both the value and its
     * instance.
     */
    implicit def toAllDerivedFieldsOps[A]( target: A )(
        implicit tc: DerivedFields[A]
    ): AllOps[A] {type TypeClassType = DerivedFields[A]} =
      new AllOps[A] {
        type TypeClassType = DerivedFields[A]
        val self: A = target
        val typeClassInstance: TypeClassType = tc
      }
  }

  trait Ops[A] {
    type TypeClassType <: DerivedFields[A]
    val typeClassInstance: TypeClassType
    def self: A
  }

  trait ToDerivedFieldsOps {
    implicit def toDerivedFieldsOps[A]( target: A )(
        implicit tc: DerivedFields[A]
    ): Ops[A] {type TypeClassType = DerivedFields[A]} =
      new Ops[A] {
        type TypeClassType = DerivedFields[A]
        val self: A = target
        val typeClassInstance: TypeClassType = tc
      }
  }

  /**
   * Gives only the basic Ops wrapper, without Fields.AllOps.
   */
  object nonInheritedOps extends ToDerivedFieldsOps
}
