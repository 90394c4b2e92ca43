/*
 * Reverse-looks up a value through a Mapping, yielding its key or one error built by a pluggable
 * Messages; the default builds a String listing the keys.
 */
package io.altetra.taigless.validation

import cats.Show
import cats.data.{NonEmptyList, Validated}
import cats.implicits._
import io.altetra.taigless.mapping.Mapping

trait MappingRules[A] {
  def messages: MappingRules.Messages[A]

  /**
   * Valid holds the key from mapping.inverse; a None becomes a single-message failure.
   */
  def mapping[B: Show, C](mapping: Mapping[B, C], value: C) =
    Validated.fromOption(
      mapping.inverse(value),
      NonEmptyList.one(messages.mapping(mapping, value))
    )
}

object MappingRules {
  lazy val default: MappingRules[String] = new MappingRules[String] {
    override def messages = Messages.default
  }

  trait Messages[A] {
    def mapping[B: Show, C](mapping: Mapping[B, C], value: C): A
  }

  object Messages {
    val default: Messages[String] = new Messages[String] {
      def mapping[B: Show, C](mapping: Mapping[B, C], value: C) =
        // Keys render via Show, joined by ", ".
        s"Unknown key '$value', must be one of: ${mapping.keys.map(_.show).mkString(", ")}"
    }
  }
}
