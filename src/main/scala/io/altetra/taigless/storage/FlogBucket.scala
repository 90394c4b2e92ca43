/*
 * Wraps another Bucket so each operation first writes an info log entry through the logger, then
 * delegates unchanged to the wrapped bucket. Single-file operations log their path segments under
 * a "file" key, and store also logs its optional content headers.
 */
package io.altetra.taigless.storage

import java.net.URI

import cats.Applicative
import cats.data.NonEmptyList
import cats.syntax.all._
import fs2.{ Pipe, Stream }
import io.circe._
import io.circe.syntax._
import io.altetra.flog.Logger

final class FlogBucket[F[_]: Applicative](
    bucket: Bucket[F],
    logger: Logger[F]
) extends Bucket[F] {
  /**
   * Joins segments with slashes into one JSON string, so NonEmptyList("a", "b") logs as "a/b".
   */
  implicit val encoderSegments: Encoder[NonEmptyList[String]] = {
    _.mkString_( "/" ).asJson
  }

  /**
   * Stream is lazy, so although this is a val, "List" is logged each time the stream runs, before
   * any item.
   */
  override val list: Stream[F, Bucket.Item[F]] = {
    Stream.eval( logger.info( "List" ) ) *> bucket.list
  }

  override def get(
      segments: NonEmptyList[String]
  ): F[Option[Bucket.Item[F]]] = {
    logger.info( "Get", JsonObject( "file" := segments ) ) *>
        bucket.get( segments )
  }

  override def delete( segments: NonEmptyList[String] ): F[Boolean] = {
    logger.info( "Delete", JsonObject( "file" := segments ) ) *>
        bucket.delete( segments )
  }

  override def store(
      segments: NonEmptyList[String],
      contentType: Option[String],
      contentEncoding: Option[String],
      cacheControl: Option[String]
  ): Pipe[F, Byte, URI] = { data =>
    // The log is written once, before the wrapped pipe consumes any bytes; a None option is
    // encoded as JSON null.
    Stream.eval {
      logger.info(
        "Store",
        JsonObject(
          "file" := segments,
          "contentType" := contentType,
          "contentEncoding" := contentEncoding,
          "cacheControl" := cacheControl
        )
      )
    } *> bucket.store(
      segments,
      contentType,
      contentEncoding,
      cacheControl
    )( data )
  }
}

object FlogBucket {
  /**
   * The result is typed as Bucket[F], so callers see only the Bucket interface.
   */
  def apply[F[_]: Applicative](
      bucket: Bucket[F],
      logger: Logger[F]
  ): Bucket[F] = new FlogBucket( bucket, logger )
}
