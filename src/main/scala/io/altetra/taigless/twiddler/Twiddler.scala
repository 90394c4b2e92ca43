package io.altetra.taigless.twiddler

import shapeless.{ ::, Generic, HList, HNil }
import shapeless.ops.hlist.Reverse

/** Converts a case class to its fields as a left-nested `~` list, a single field as itself */
trait Twiddler[A] {
  type Out

  def to( value: A ): Out

  def from( value: Out ): A
}

object Twiddler {
  type Aux[A, B] = Twiddler[A] { type Out = B }

  /** Nests a reversed field list to the left: the head is the last field */
  trait Nested[A <: HList] {
    type Out

    def to( value: A ): Out

    def from( value: Out ): A
  }

  object Nested {
    type Aux[A <: HList, B] = Nested[A] { type Out = B }

    implicit def one[A]: Aux[A :: HNil, A] = new Nested[A :: HNil] {
      type Out = A

      def to( value: A :: HNil ): A = value.head

      def from( value: A ): A :: HNil = value :: HNil
    }

    implicit def more[A, B <: HList, C]( implicit tail: Aux[B, C] ): Aux[A :: B, C ~ A] = new Nested[A :: B] {
      type Out = C ~ A

      def to( value: A :: B ): C ~ A = tail.to( value.tail ) ~ value.head

      def from( value: C ~ A ): A :: B = value._2 :: tail.from( value._1 )
    }
  }

  implicit def product[A, B <: HList, C <: HList, D](
      implicit
      generic: Generic.Aux[A, B],
      reverse: Reverse.Aux[B, C],
      back: Reverse.Aux[C, B],
      nested: Nested.Aux[C, D]
  ): Aux[A, D] = new Twiddler[A] {
    type Out = D

    def to( value: A ): D = nested.to( reverse( generic.to( value ) ) )

    def from( value: D ): A = generic.from( back( nested.from( value ) ) )
  }
}
