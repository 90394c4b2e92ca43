/*
 * Names per-field error lists as a NonEmptyMap and builds one from a map, refusing empty maps.
 */
package io.altetra.taigless

import cats.data.NonEmptyList

package object validation {
  /** The errors of each field */
  type Errors[A, B] = NonEmptyMap[A, NonEmptyList[B]]

  object Errors {
    def unsafeFromMap[A, B]( values: Map[A, NonEmptyList[B]] ): Errors[A, B] = NonEmptyMap.unsafeFromMap( values )
  }
}
