package io.altetra.taigless

package object twiddler {
  /** A pair: `A ~ B ~ C` nests to the left, `_1` is the left side and `_2` the right */
  type ~[+A, +B] = ( A, B )

  implicit final class TwiddlerOps[A]( private val value: A ) extends AnyVal {
    def ~[B]( other: B ): A ~ B = ( value, other )
  }
}
