/*
 * Declares a bucket whose items are addressed by non-empty lists of path segments. Items can be
 * listed as a stream, fetched, or deleted, and bytes piped through store are stored and yield the
 * item's URI. Each Item carries its metadata and a content byte stream.
 */
package io.altetra.taigless.storage

import java.net.URI

import cats.data.NonEmptyList
import fs2.{ Pipe, Stream }

/** Named items with their content, each reachable at a URI */
abstract class Bucket[F[_]] {
  def list: Stream[F, Bucket.Item[F]]

  def get( segments: NonEmptyList[String] ): F[Option[Bucket.Item[F]]]

  def delete( segments: NonEmptyList[String] ): F[Boolean]

  def store(
      segments: NonEmptyList[String],
      contentType: Option[String],
      contentEncoding: Option[String],
      cacheControl: Option[String]
  ): Pipe[F, Byte, URI]
}

object Bucket {
  final case class Item[F[_]](
      name: NonEmptyList[String],
      contentType: Option[String],
      contentEncoding: Option[String],
      uri: URI,
      content: Stream[F, Byte]
  )
}
