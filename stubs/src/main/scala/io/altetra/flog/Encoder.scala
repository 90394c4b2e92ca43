// Stand-in: a small working replacement of the outside logging library io.altetra.flog, which no
// registry serves. It holds only the members this library calls.
package io.altetra.flog

import io.altetra.flog.data.Payload

abstract class Encoder[A] {
  def encode(value: A): Payload
}
