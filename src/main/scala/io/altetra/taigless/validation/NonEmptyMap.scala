package io.altetra.taigless.validation

/** A map with at least one entry */
final class NonEmptyMap[A, B] private ( val toMap: Map[A, B] ) extends Serializable {
  def +( entry: ( A, B ) ): NonEmptyMap[A, B] = new NonEmptyMap( toMap + entry )
}

object NonEmptyMap {
  def one[A, B]( key: A, value: B ): NonEmptyMap[A, B] = new NonEmptyMap( Map( key -> value ) )

  /** Refuses an empty map with an IllegalArgumentException */
  def unsafeFromMap[A, B]( values: Map[A, B] ): NonEmptyMap[A, B] = {
    require( values.nonEmpty, "NonEmptyMap needs at least one entry" )
    new NonEmptyMap( values )
  }
}
