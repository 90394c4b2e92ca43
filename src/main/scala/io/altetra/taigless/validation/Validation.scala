package io.altetra.taigless.validation

import cats.data.Validated

/** Validates the input of one field; its errors are gathered under `field` */
abstract class Validation[A, B, C, D] {
  def field: A

  def validate( input: B ): Validated[C, D]
}
