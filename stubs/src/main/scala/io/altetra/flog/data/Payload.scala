// Stand-in: a small working replacement of the outside logging library io.altetra.flog, which no
// registry serves. It holds only the members this library calls.
package io.altetra.flog.data

import io.circe.{Json, JsonObject}

final case class Payload(value: JsonObject)

object Payload {
  def of(fields: (String, Json)*): Payload = Payload(JsonObject.fromIterable(fields))
}
