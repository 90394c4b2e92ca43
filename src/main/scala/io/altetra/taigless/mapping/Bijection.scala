/*
 * Defines a two-way conversion between A and B as a pair of functions, apply and inverse, that can
 * be reversed by swapping them, chained with another bijection, or weakened to an Injection whose
 * inverse always returns Some. The companion builds instances from two functions, a map, a single
 * pair, Int boxing and string reversal.
 */
package io.altetra.taigless.mapping

import scala.collection.immutable.HashMap

/** Guaranteed 1:1 mapping between 2 sets (lossless conversion in both ways) */
abstract class Bijection[A, B] { self =>
  def apply( key: A ): B

  def inverse( key: B ): A

  /**
   * Swapping only exchanges which function each direction calls, so swapping twice behaves like
   * the original.
   */
  final def swap: Bijection[B, A] = new Bijection[B, A] {
    override def apply( key: B ): A = self.inverse( key )

    override def inverse( key: A ): B = self.apply( key )
  }

  final def andThen[C]( bijection: Bijection[B, C] ): Bijection[A, C] =
    new Bijection[A, C] {
      override def apply( key: A ): C = bijection.apply( self.apply( key ) )

      // Inverse runs the chain backwards: the second bijection's inverse first, then this one's,
      // mirroring apply.
      override def inverse( key: C ): A = self.inverse( bijection.inverse( key ) )
    }

  def toInjection: Injection[A, B] = new Injection[A, B] {
    override def apply( key: A ): B = self.apply( key )

    override def inverse( key: B ): Option[A] = Some( self.inverse( key ) )
  }
}

object Bijection {
  def unsafe[A, B]( f: A => B )( g: B => A ): Bijection[A, B] =
    new Bijection[A, B] {
      override def apply( key: A ): B = f( key )

      override def inverse( key: B ): A = g( key )
    }

  def unsafeFromMap[A, B]( values: Map[A, B] ): Bijection[A, B] = {
    val f = values.to( HashMap )
    // Both directions throw NoSuchElementException for keys absent from their map, and when two
    // keys share a value the swapped map keeps just one of them.
    val g = f.map( _.swap ).to( HashMap )
    unsafe( f.apply )( g.apply )
  }

  def one[A, B]( from: A, to: B ): Bijection[A, B] = unsafe( { ( _: A ) =>
    to
  } )( { ( _: B ) =>
    from
  } )

  val integer: Bijection[Int, Integer] = unsafe( Int.box )( Int.unbox )

  val reverse: Bijection[String, String] = unsafe[String, String]( _.reverse )( _.reverse )
}
