package io.altetra.taigless.mapping

import scala.collection.immutable.HashMap

/** [[Injection]] is always reversible, but the domain (types) do not fully
  * cover each other
  */
abstract class Injection[A, B] { self =>

  /** Guaranteed to not fail in this direction */
  def apply( key: A ): B

  /** Can fail, because B may just contain a subset of A's information
    *
    * I.e. A: (Int, Int) => B: Int (e.g. (1, 2) -> 3)
    */
  def inverse( key: B ): Option[A]

  def toPartial: Partial[A, B] = new Partial[A, B] {
    override def apply( key: A ): Option[B] = Some( self.apply( key ) )

    override def inverse( key: B ): Option[A] = self.inverse( key )
  }
}

object Injection {
  def unsafe[A, B]( f: A => B )( g: B => Option[A] ): Injection[A, B] =
    new Injection[A, B] {
      override def apply( key: A ): B = f( key )

      override def inverse( key: B ): Option[A] = g( key )
    }

  def unsafeFromMap[A, B]( values: Map[A, B] ): Injection[A, B] = {
    val f = values.to( HashMap )
    // Keys that share a value collapse to one entry here.
    val g = f.map( _.swap )
    // Inverse gives None for values outside the map, but apply still throws for unknown keys.
    unsafe( f.apply )( g.lift )
  }

  def unsafeFromFunction[A, B]( f: A => B )( values: Set[A] ): Injection[A, B] =
    // f runs once per element, upfront, and apply accepts only these elements.
    unsafeFromMap( values.map( a => a -> f( a ) ).toMap )

  def one[A, B]( from: A, to: B ): Injection[A, B] = unsafe( { ( _: A ) =>
    to
  } )( { ( _: B ) =>
    Some( from )
  } )
}
