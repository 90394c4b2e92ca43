package io.altetra.taigless.mapping

/** Keys that map to values, where a value may map back to its key; the library's caller implements it */
abstract class Mapping[A, B] {
  def keys: Iterable[A]

  def inverse( key: B ): Option[A]
}
