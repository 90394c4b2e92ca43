package io.altetra.taigless.loader

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.nio.file.Path
import java.util.Base64

/**
 * Builds URIs whose schemes Loader dispatches on. Example: the bytes of `hi` give
 * `data:;base64,aGk=`.
 */
object Uris {
  private val Base64Encoder = Base64.getEncoder

  /** Create a data URI from a plain text media type (`text/plain`) encoding in
    * the UTF-8 charset.
    *
    * ==Example==
    *
    * data:text/plain;charset=utf-8,Some%20Text
    */
  def data(value: String): URI = new URI(
    s"data:text/plain;charset=utf-8,${URLEncoder.encode(value, StandardCharsets.UTF_8)}"
  )

  /** Create a base64 data URI from a byte array
    */
  def data(value: Array[Byte]): URI = new URI(
    s"data:;base64,${new String(Base64Encoder.encode(value), StandardCharsets.UTF_8)}"
  )

  /** Create a regular `file` URI from the passed path
    */
  def file(path: Path): URI = new URI("file", path.toString, null)

  /**
   * Loader passes everything after `classpath:` to ClassLoader.getResourceAsStream, so this is a
   * resource name.
   */
  def resource(path: String): URI = new URI("classpath", path, null)
}
