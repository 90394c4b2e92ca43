/*
 * Starts an embedded Postgres server, creates the named database through a short-lived connection
 * and statement, and yields a doobie Transactor bound to that database. Each step is a Resource,
 * and blocking JDBC and server calls run on the blocker. The setup connection and statement close
 * before the transactor is returned. The server stays up until the outer resource is released,
 * after the one-thread connect pool. If the database already exists, CREATE fails and so does
 * acquisition.
 */
package io.altetra.taigless.doobie

import cats.effect.Async
import cats.effect.Blocker
import cats.effect.ContextShift
import cats.effect.Resource
import cats.effect.Sync
import doobie.util.ExecutionContexts
import doobie.Transactor
import doobie.Transactor.Aux
import io.zonky.test.db.postgres.embedded.EmbeddedPostgres
import javax.sql.DataSource

import java.sql.Connection
import java.sql.Statement

object EmbeddedPostgresTransactor {

  /**
   * Create a `Transactor` that automatically starts an embedded Postgres
   * instance, creates the given database and provides a `Transactor` to interact with it
   */
  def apply[F[_]: Async: ContextShift](
      blocker: Blocker,
      database: String,
      port: Option[Int]
  ): Resource[F, Aux[F, DataSource]] = {
    val builder = EmbeddedPostgres.builder()
    // With None, the builder keeps its own port choice.
    port.foreach(builder.setPort)

    for {
      postgres <- postgres(blocker, builder).evalTap { postgres =>
        connection(blocker, postgres)
          .flatMap(connection => statement(blocker, connection))
          .use { statement =>
            // Quote the database name as an identifier
            val identifier = String.valueOf(database).replace("\"", "\"\"")
            // For a name a"b, this runs CREATE DATABASE "a""b";
            blocker.delay(statement.executeUpdate(s"""CREATE DATABASE "$identifier";"""))
          }
      }
      // Connection acquisition runs on this single thread, while JDBC work runs on the blocker.
      connections <- ExecutionContexts.fixedThreadPool(1)
    } yield Transactor.fromDataSource[F](
      postgres.getDatabase("postgres", database),
      connections,
      blocker
    )
  }

  private def postgres[F[_]: Sync: ContextShift](
      blocker: Blocker,
      builder: EmbeddedPostgres.Builder
  ): Resource[F, EmbeddedPostgres] =
    // Starting and closing the server both block, so both run on the blocker.
    Resource.make(blocker.delay(builder.start()))(postgres => blocker.delay(postgres.close()))

  private def connection[F[_]: Sync: ContextShift](
      blocker: Blocker,
      postgres: EmbeddedPostgres
  ): Resource[F, Connection] =
    Resource.make(blocker.delay(postgres.getPostgresDatabase.getConnection))(
      connection => blocker.delay(connection.close())
    )

  private def statement[F[_]: Sync: ContextShift](
      blocker: Blocker,
      connection: Connection
  ): Resource[F, Statement] =
    Resource.make(blocker.delay(connection.createStatement()))(
      statement => blocker.delay(statement.close())
    )
}
