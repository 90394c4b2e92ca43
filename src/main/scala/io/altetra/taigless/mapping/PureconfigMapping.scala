/*
 * Derives pureconfig readers, writers and converters for A from those of B by mapping values
 * through a Bijection or Injection. Writing maps A to B with apply, reading maps B back with
 * inverse, and each convert builder pairs the matching reader and writer.
 */
package io.altetra.taigless.mapping

import pureconfig.{ConfigConvert, ConfigReader, ConfigWriter}
import pureconfig.error.KeyNotFound

object PureconfigMapping {
  /**
   * Reading fails only where B's own reader fails; the bijection's inverse adds no failure case.
   */
  def readerBijection[A, B: ConfigReader](
      bijection: Bijection[A, B]
  ): ConfigReader[A] = ConfigReader[B].map(key => bijection.inverse(key))

  def writerBijection[A, B: ConfigWriter](
      bijection: Bijection[A, B]
  ): ConfigWriter[A] = ConfigWriter[B].contramap(bijection.apply)

  def convertBijection[A, B: ConfigReader: ConfigWriter](
      bijection: Bijection[A, B]
  ): ConfigConvert[A] = {
    ConfigConvert(readerBijection(bijection), writerBijection(bijection))
  }

  def readerInjection[A, B: ConfigReader](
      injection: Injection[A, B]
  ): ConfigReader[A] =
    // When inverse yields None, the read fails with KeyNotFound named by the B value's toString.
    ConfigReader[B].emap(
      value =>
        injection
          .inverse(value)
          .toRight(KeyNotFound(value.toString))
    )

  def writerInjection[A, B: ConfigWriter](
      injection: Injection[A, B]
  ): ConfigWriter[A] = ConfigWriter[B].contramap(injection.apply)

  def convertInjection[A, B: ConfigReader: ConfigWriter](
      injection: Injection[A, B]
  ): ConfigConvert[A] = {
    ConfigConvert(readerInjection(injection), writerInjection(injection))
  }
}
