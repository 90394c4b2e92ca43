/*
 * Declares a mapping that may fail in either direction and builds it from two functions, a single
 * pair, or a map checked for repeated values.
 */
package io.altetra.taigless.mapping

import scala.collection.immutable.HashMap

/** Neither [[Injection]] nor [[Bijection]], i.e. not reversible */
abstract class Partial[A, B] {
  def apply( key: A ): Option[B]

  def inverse( key: B ): Option[A]
}

object Partial {
  def unsafe[A, B]( f: A => Option[B] )( g: B => Option[A] ): Partial[A, B] =
    new Partial[A, B] {
      override def apply( key: A ): Option[B] = f( key )

      override def inverse( key: B ): Option[A] = g( key )
    }

  def fromMap[A, B]( values: Map[A, B] ): Option[Partial[A, B]] = {
    val f = values.to( HashMap )
    val g = f.map( _.swap ).to( HashMap )

    // Swapping merges keys that share a value, so a smaller inverse means duplicates, e.g. Map(1
    // -> "x", 2 -> "x") gives sizes 2 and 1.
    if ( f.size != g.size ) {
      // Map is not 1:1 (bijective) mapping
      None
    } else {
      Some( unsafe( f.lift )( g.lift ) )
    }
  }

  def unsafeFromMap[A, B]( values: Map[A, B] ): Partial[A, B] =
    // Throws NoSuchElementException when fromMap rejects the map.
    fromMap( values ).get

  def unsafeOf[A, B]( values: ( A, B )* ): Partial[A, B] =
    // Map.from keeps the last pair for a repeated key.
    unsafeFromMap( Map.from( values ) )

  def one[A, B]( from: A, to: B ): Partial[A, B] = unsafe( { ( _: A ) =>
    Some( to )
  } )( { ( _: B ) =>
    Some( from )
  } )
}
