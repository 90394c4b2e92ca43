/*
 * Tests the WebSocket Chrome client against one real browser that a fixture shares across the
 * suite. Each test opens a page target in a use block, so the target is closed when the block
 * ends. The tests cover closing on release, JavaScript evaluation and its decoded results, and
 * screenshot sizes read from PNG headers. They also cover waiting for a page load and startup
 * failures, with an IO timeout of sixty seconds per test.
 */
package io.altetra.taigless.chrome

import cats.effect.IO
import cats.syntax.all._
import cats.effect.std.Dispatcher
import io.altetra.taigless.chrome.Chrome.JavaScript._
import munit.CatsEffectSuite

import java.nio.ByteBuffer
import java.nio.file.Files
import scala.concurrent.duration._

class ChromeTest extends CatsEffectSuite {
  // One real browser for the suite, with a profile of its own
  private val chrome = ResourceSuiteLocalFixture(
    "chrome",
    Dispatcher.parallel[IO].flatMap { dispatcher =>
      // A fresh temporary directory is passed as the user data dir, so this browser runs with a
      // profile of its own.
      val profile = Files.createTempDirectory("chrome")
      WebSocketChrome.auto[IO](dispatcher, WebSocketChromeChannel.DefaultArguments :+ s"--user-data-dir=$profile")
    }
  )

  override def munitFixtures = List(chrome)

  override def munitIOTimeout: Duration = 60.seconds

  private val page = "data:text/html,<body style='margin:0;background:red'>page</body>"

  // Width and height from a PNG's header
  private def size(png: Array[Byte]): (Int, Int) = {
    // The first four bytes must be the PNG signature, so a screenshot that is not PNG fails here
    // instead of yielding a meaningless size.
    assertEquals(png.take(4).toSeq, Seq(0x89, 'P', 'N', 'G').map(_.toByte))
    // In a PNG, bytes 16 to 23 hold the width and then the height as big-endian 32-bit integers.
    // ByteBuffer reads big-endian by default, so two getInt calls give (width, height).
    val header = ByteBuffer.wrap(png, 16, 8)
    (header.getInt, header.getInt)
  }

  test("open gives a page target that is closed on release") {
    for {
      // The target is returned out of its use block so that, after release, evaluating anything on
      // it must fail. The attempt turns that failure into a Left for the assertion.
      target <- chrome().open(page).use(target => target.evaluate("document.body.textContent").assertEquals(JString("page")).as(target))
      after <- target.evaluate("1").attempt
    } yield assert(after.isLeft, after)
  }

  test("evaluate decodes JavaScript values, awaits promises and fails on a thrown error") {
    chrome().open(page).use { target =>
      for {
        _ <- target.evaluate("1 + 2").assertEquals(JNumber(3))
        _ <- target.evaluate("'a' + 'b'").assertEquals(JString("ab"))
        _ <- target.evaluate("1 < 2").assertEquals(JBoolean(true))
        _ <- target.evaluate("null").assertEquals(JNull)
        _ <- target.evaluate("undefined").assertEquals(JUndefined)
        objects <- List("({a: 1})", "[1]", "Symbol('s')").traverse(target.evaluate)
        // The promise resolves only after 50 ms, so getting "later" shows evaluate waits for
        // resolution instead of returning the pending promise.
        _ <- target.evaluate("new Promise(resolve => setTimeout(() => resolve('later'), 50))").assertEquals(JString("later"))
        failure <- target.evaluate("throw new Error('boom')").attempt
      } yield {
        objects match {
          // Objects, arrays and symbols come back as handles rather than values: a plain object
          // has no subtype, and an array has the subtype "array".
          case List(JObject(None, _), JObject(Some("array"), _), JSymbol(_)) => ()
          case other => fail(s"not objects: $other")
        }
        assert(failure.left.exists(_.isInstanceOf[WebSocketChromeChannel.JavaScriptExecutionFailure]), failure)
      }
    }
  }

  test("screenshots follow the device metrics, or the clip") {
    chrome().open(page).use { target =>
      for {
        // At a scale factor of 1, a full screenshot should measure exactly 320 by 200 pixels. The
        // 50 by 40 clip, also at scale 1, should measure 50 by 40.
        _ <- target.setDeviceMetrics(320, 200, 1, mobile = false)
        whole <- target.screenshot(None)
        clip <- target.screenshot(Some(Chrome.Viewport(10, 10, 50, 40, 1)))
      } yield {
        assertEquals(size(whole), (320, 200))
        assertEquals(size(clip), (50, 40))
      }
    }
  }

  test("awaitPageLoad returns on the next load of the page") {
    chrome().open("about:blank").use { target =>
      for {
        // Gives the initial about:blank load time to finish before listening, so the load that is
        // awaited is the later reload.
        _ <- IO.sleep(500.millis)
        // Started as a fiber before the reload is scheduled, so the wait is already in place when
        // the load happens.
        load <- target.awaitPageLoad.start
        // The script sets a marker and reloads one second later. The timing covers both the
        // evaluate and the join, so a wait of at least one second shows it ended on the reload,
        // and the 10-second timeout stops a hang.
        waited <- (target.evaluate("window.marker = 1; setTimeout(() => location.reload(), 1000)") *>
          load.joinWithNever.timeout(10.seconds)).timed.map(_._1)
        // A reload creates a fresh window, so the marker reads as undefined, which confirms a real
        // reload happened.
        marker <- target.evaluate("typeof window.marker")
      } yield {
        assert(waited >= 1.second, waited)
        assertEquals(marker, JString("undefined"))
      }
    }
  }

  test("a missing executable, or one that exits at once, fails") {
    Dispatcher.parallel[IO].use { dispatcher =>
      // A path that does not exist cannot start, and "true" runs and exits at once. Each must fail
      // to yield a browser, so every attempt is expected to be a Left.
      List("/nonexistent/chromium", "true").traverse { executable =>
        WebSocketChrome.default[IO](dispatcher, executable).use_.attempt.map(result => assert(result.isLeft, executable))
      }
    }
  }
}
