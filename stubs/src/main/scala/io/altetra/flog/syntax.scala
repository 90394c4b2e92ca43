// Stand-in: a small working replacement of the outside logging library io.altetra.flog, which no
// registry serves. It holds only the members this library calls.
package io.altetra.flog

import io.circe.Json
import io.circe.syntax._

object syntax {
  implicit final class KeyOps(private val key: String) extends AnyVal {
    def :=[A: io.circe.Encoder](value: A): (String, Json) = key -> value.asJson
  }
}
