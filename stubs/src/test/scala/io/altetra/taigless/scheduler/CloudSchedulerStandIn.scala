// Stand-in: an in-memory replacement of the Cloud Scheduler REST API, for tests only. It keeps jobs
// in a map behind the paths that the Cloud Scheduler client calls (create under a parent, list,
// pause, resume, patch, delete), answers 409 for a name already taken and 404 for an unknown job,
// and serves them with the JDK's HTTP server on 127.0.0.1 at a free port.
package io.altetra.taigless.scheduler

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.{Json, JsonObject}
import io.circe.parser.parse

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.util.zip.GZIPInputStream
import scala.collection.concurrent.TrieMap

final class CloudSchedulerStandIn private (server: HttpServer) extends AutoCloseable {
  private val jobs = TrieMap.empty[String, JsonObject]

  /** The root URL to hand to the client */
  val rootUrl: String = s"http://127.0.0.1:${server.getAddress.getPort}/"

  private val Collection = "/v1/(.+)/jobs".r
  private val Action = "/v1/(.+):(pause|resume)".r
  private val Single = "/v1/(.+/jobs/[^/:]+)".r

  server.createContext("/", exchange => {
    val method = Option(exchange.getRequestHeaders.getFirst("X-HTTP-Method-Override")).getOrElse(exchange.getRequestMethod)
    val gzip = exchange.getRequestHeaders.getFirst("Content-Encoding") == "gzip"
    val input = if (gzip) new GZIPInputStream(exchange.getRequestBody) else exchange.getRequestBody
    val body = parse(new String(input.readAllBytes(), UTF_8)).toOption.flatMap(_.asObject)
    val (status, answer) = (method, exchange.getRequestURI.getPath) match {
      case ("POST", Collection(parent)) =>
        val job = body.getOrElse(JsonObject.empty)
        val name = job("name").flatMap(_.asString).getOrElse(s"$parent/jobs/${jobs.size}")
        if (jobs.putIfAbsent(name, job.add("name", Json.fromString(name)).add("state", Json.fromString("ENABLED"))).isDefined)
          error(409, "ALREADY_EXISTS", s"Job $name already exists")
        else (200, Json.fromJsonObject(jobs(name)))
      // Lists every job under the parent at once and reads no query parameters, so pageSize and
      // pageToken are ignored and no nextPageToken is sent, unlike the Cloud Scheduler API, which
      // pages its results.
      case ("GET", Collection(parent)) =>
        (200, Json.obj("jobs" -> Json.arr(jobs.collect { case (name, job) if name.startsWith(s"$parent/jobs/") => Json.fromJsonObject(job) }.toSeq: _*)))
      case ("POST", Action(name, action)) =>
        update(name)(_.add("state", Json.fromString(if (action == "pause") "PAUSED" else "ENABLED")))
      case ("PATCH", Single(name)) =>
        update(name)(job => body.getOrElse(JsonObject.empty).toIterable.foldLeft(job) { case (job, (key, value)) => job.add(key, value) })
      case ("DELETE", Single(name)) =>
        jobs.remove(name).fold(notFound(name))(_ => (200, Json.obj()))
      case (other, path) => error(404, "NOT_FOUND", s"No route for $other $path")
    }
    respond(exchange, status, answer)
  })

  private def update(name: String)(f: JsonObject => JsonObject): (Int, Json) =
    jobs.get(name).fold(notFound(name)) { job =>
      jobs.update(name, f(job))
      (200, Json.fromJsonObject(jobs(name)))
    }

  private def notFound(name: String): (Int, Json) = error(404, "NOT_FOUND", s"Job $name not found")

  private def error(code: Int, status: String, message: String): (Int, Json) =
    (code, Json.obj("error" -> Json.obj("code" -> Json.fromInt(code), "message" -> Json.fromString(message), "status" -> Json.fromString(status))))

  private def respond(exchange: HttpExchange, status: Int, answer: Json): Unit = {
    val bytes = answer.noSpaces.getBytes(UTF_8)
    exchange.getResponseHeaders.add("Content-Type", "application/json; charset=UTF-8")
    exchange.sendResponseHeaders(status, bytes.length.toLong)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  override def close(): Unit = server.stop(0)
}

object CloudSchedulerStandIn {
  def start(): CloudSchedulerStandIn = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    val standIn = new CloudSchedulerStandIn(server)
    server.start()
    standIn
  }
}
