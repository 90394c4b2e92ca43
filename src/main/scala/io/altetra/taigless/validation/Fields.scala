package io.altetra.taigless.validation

/** Encodes a value as a field path, and decodes it back */
trait Fields[A] extends Serializable {
  def decode( value: String ): Either[String, A]

  def encode( value: A ): String
}

object Fields {
  trait AllOps[A] {
    type TypeClassType <: Fields[A]
    val typeClassInstance: TypeClassType
    def self: A
  }
}
