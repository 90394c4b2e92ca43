/*
 * Decorates another Bucket so the URIs it reports point under a base http4s Uri, rebuilt from each
 * item's name segments; listing, lookup and storing are mapped over the wrapped results, and
 * delete passes straight through.
 */
package io.altetra.taigless.storage

import java.net.URI

import cats.Functor
import cats.data.NonEmptyList
import cats.syntax.all._
import fs2.Pipe
import org.http4s.Uri

final class Http4sServerBucket[F[_]: Functor](
    bucket: Bucket[F]
)(base: Uri)
    extends Bucket[F] {
    override val list: fs2.Stream[F, Bucket.Item[F]] =
        bucket.list.map(item => item.copy(uri = url(item.name)))

    def url(segments: NonEmptyList[String]): URI =
        // Segments a and b are joined to "a/b" and appended to base, and the rendered string is
        // then parsed as a java.net.URI.
        new URI(base.addPath(segments.mkString_("/")).renderString)

    override def get(segments: NonEmptyList[String]): F[Option[Bucket.Item[F]]] =
        bucket.get(segments).map {
            case Some(item) => Some(item.copy(uri = url(segments)))
            case None       => None
        }

    override def delete(segments: NonEmptyList[String]): F[Boolean] =
        bucket.delete(segments)

    override def store(
        segments: NonEmptyList[String],
        contentType: Option[String],
        contentEncoding: Option[String],
        cacheControl: Option[String]
    ): Pipe[F, Byte, URI] =
        bytes =>
            bucket
                .store(segments, contentType, contentEncoding, cacheControl)(bytes)
                .as(url(segments))
}

object Http4sServerBucket {
    def apply[F[_]: Functor](bucket: Bucket[F])(base: Uri): Bucket[F] =
        new Http4sServerBucket[F](bucket)(base)
}
