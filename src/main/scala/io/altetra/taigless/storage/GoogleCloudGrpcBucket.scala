/*
 * Stores and reads Google Cloud Storage objects behind the Bucket interface, mapping path segments
 * to object names by URL-encoding each segment and joining with slashes. Every client call runs
 * under F.blocking. Listing and lookup turn blobs into Items whose content downloads lazily;
 * uploads stream chunks into a writer channel and emit the object's URL.
 */
package io.altetra.taigless.storage

import cats.data.NonEmptyList
import cats.effect.{Async, Resource}
import cats.syntax.all._
import com.google.cloud.storage.{BlobInfo, Storage, Blob => GCloudBlob}
import fs2._
import fs2.io.readOutputStream
import Bucket.Item

import java.net.{URI, URLDecoder, URLEncoder}
import java.nio.charset.StandardCharsets
import scala.jdk.CollectionConverters._

final class GoogleCloudGrpcBucket[F[_]](
    storage: Storage,
    bucket: String,
    buffer: Int
)(
    implicit F: Async[F]
) extends Bucket[F] {
    // URL-encodes every path segment
    def encode( segments: NonEmptyList[String] ): NonEmptyList[String] =
        // For example, "a b/c" becomes "a+b%2Fc", so a slash inside a segment never adds a path
        // level.
        segments.map( URLEncoder.encode( _, StandardCharsets.UTF_8 ) )

    def name( segments: NonEmptyList[String] ): String =
        encode( segments ).mkString_( "/" )

    def url( segments: NonEmptyList[String] ): URI =
        new URI( s"https://storage.googleapis.com/$bucket/${name( segments )}" )

    def toItem( blob: GCloudBlob ): Item[F] = {
        // Reverses name by splitting and decoding; a name made only of slashes splits to nothing,
        // so the raw name is kept as one segment.
        val name = NonEmptyList
            .fromList( blob.getName.split( '/' ).toList.map( URLDecoder.decode( _, StandardCharsets.UTF_8 ) ) )
            .getOrElse( NonEmptyList.one( blob.getName ) )

        Item(
            name,
            Option( blob.getContentType ),
            Option( blob.getContentEncoding ),
            url( name ),
            readOutputStream( buffer )( output => F.blocking( blob.downloadTo( output ) ) )
        )
    }

    override val list: Stream[F, Item[F]] =
        Stream
            .eval( F.blocking( storage.list( bucket ) ) )
            .flatMap( page => Stream.fromBlockingIterator[F]( page.iterateAll.asScala.iterator, 16 ) )
            .map( toItem )

    override def get( segments: NonEmptyList[String] ): F[Option[Item[F]]] =
        // The client returns null for a missing object, which becomes None.
        F.blocking( Option( storage.get( bucket, name( segments ) ) ) ).map( _.map( toItem ) )

    override def delete( segments: NonEmptyList[String] ): F[Boolean] =
        F.blocking( storage.delete( bucket, name( segments ) ) )

    override def store(
        segments: NonEmptyList[String],
        contentType: Option[String],
        contentEncoding: Option[String],
        cacheControl: Option[String]
    ): Pipe[F, Byte, URI] = { bytes =>
        // Absent options become null so those metadata fields stay unset.
        val blob = BlobInfo
            .newBuilder( bucket, name( segments ) )
            .setContentType( contentType.orNull )
            .setContentEncoding( contentEncoding.orNull )
            .setCacheControl( cacheControl.orNull )
            .build()

        Stream
            .resource( Resource.fromAutoCloseable( F.blocking( storage.writer( blob ) ) ) )
            .flatMap { channel =>
                bytes.chunks
                    .evalMap( chunk => F.blocking( channel.write( chunk.toByteBuffer ) ) )
                    .drain
            } ++ Stream.emit( url( segments ) )
    }
}

object GoogleCloudGrpcBucket {
    def apply[F[_]: Async]( storage: Storage, bucket: String, buffer: Int ): Bucket[F] =
        new GoogleCloudGrpcBucket( storage, bucket, buffer )
}
