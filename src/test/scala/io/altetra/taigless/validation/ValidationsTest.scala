/*
 * Tests building a whole-form validation from per-field rules, the combinators on it, and how
 * fields become path strings and circe JSON. Each rule is tagged with a Field, so failures come
 * back as Errors keyed by that field. Rules joined with ~ gather every failure, while flatMap runs
 * its second step only after the first succeeds. The Field hierarchy is the key type whose derived
 * paths the later tests encode, decode and reject.
 */
package io.altetra.taigless.validation

import cats.data.{NonEmptyList, ValidatedNel}
import io.circe.{Json, KeyDecoder, KeyEncoder}
import io.circe.parser.decode
import io.circe.syntax._
import munit.FunSuite

sealed trait Field
case object Name extends Field
case object Age extends Field
final case class Address(field: AddressField) extends Field
/**
 * Items carries an index, which its path writes in brackets, as in items[2].price.
 */
final case class Items(index: Int, field: ItemField) extends Field

sealed trait AddressField
case object Street extends AddressField
case object ZipCode extends AddressField

sealed trait ItemField
case object Price extends ItemField

final case class Form(name: String, age: String, street: String)
final case class Person(name: String, age: Int, street: String)

class ValidationsTest extends FunSuite {
  implicit val fields: Fields[Field] = DerivedFields[Field]

  /**
   * Wraps a plain rule function as a Validation bound to one field, which is how each failure gets
   * its key.
   */
  private def rule[B, D](name: Field)(f: B => ValidatedNel[String, D]): Validation[Field, B, NonEmptyList[String], D] =
    new Validation[Field, B, NonEmptyList[String], D] {
      val field: Field = name
      def validate(input: B): ValidatedNel[String, D] = f(input)
    }

  private val rules = StdRules.default

  /**
   * Form's fields go in order to the three rules, and their results build Person in the same
   * order: Form(" Ada ", "36", "Main") gives Person("Ada", 36, "Main").
   */
  private val person =
    (Validations.root(rule(Name)(rules.required)) ~ rule(Age)(rules.int) ~ rule(Address(Street))(rules.required))
      .gdimap[Form, Person]

  test("fields combined with ~ accumulate the errors of each field") {
    assertEquals(person.run(Form(" Ada ", "36", "Main")), Right(Person("Ada", 36, "Main")))
    // Name and age both fail while street passes, so the error map holds exactly two keys.
    assertEquals(
      person.run(Form("", "x", "Main")).left.map(_.toMap),
      Left(Map[Field, NonEmptyList[String]](Name -> NonEmptyList.one("Required"), Age -> NonEmptyList.one("Invalid number format")))
    )
    assertEquals(person.toKleisli.run(Form("Ada", "1", " ")).left.map(_.toMap.keySet), Left(Set[Field](Address(Street))))
  }

  test("map, local, leftMap and flatMap, which stops at the first failure") {
    val age = Validations.root(rule(Age)(rules.int)).local[Form](_.age)
    // The second step ignores the form and checks the age parsed by the first.
    val adult = age.flatMap(years => Validations.root(rule(Age)(rules.gteq(18)(_: Int))).local[Form](_ => years))
    assertEquals(adult.map(_ => "ok").run(Form("", "20", "")), Right("ok"))
    assertEquals(adult.leftMap(_.toMap.values.map(_.head).toList).run(Form("", "12", "")), Left(List("Must be >= 18")))
    // With "x" the int step fails, so gteq never runs and only one message comes back.
    assertEquals(adult.leftMap(_.toMap.values.map(_.head).toList).run(Form("", "x", "")), Left(List("Invalid number format")))
    val name = Validations.root(rule(Name)(rules.required)).glocal[Tuple1[String]].gmap[Tuple1[String]]
    assertEquals(name.run(Tuple1(" x ")), Right(Tuple1("x")))
  }

  test("field paths of objects, nested and indexed fields round-trip") {
    val all = List[Field](Name, Age, Address(ZipCode), Items(2, Price))
    // Case objects become kebab-case names, nested fields are joined with a dot, and an index goes
    // in brackets.
    assertEquals(all.map(fields.encode), List("name", "age", "address.zip-code", "items[2].price"))
    assertEquals(all.map(field => fields.decode(fields.encode(field))), all.map(Right(_)))
  }

  test("decoding rejects other names and malformed paths") {
    // The quoted name after 'expected' is taken from the input, the one after 'got' from the type.
    assertEquals(DerivedFields[Items].decode("things[1].price"), Left("Name mismatch: expected 'things', got 'items'"))
    assertEquals(DerivedFields[Address].decode("place.street"), Left("Name mismatch: expected 'place', got 'address'"))
    assertEquals(DerivedFields[Age.type].decode("name"), Left("Name mismatch: expected 'name', got 'age'"))
    // A missing index, a non-numeric index and a missing nested field all give the same 'Invalid
    // format'.
    assertEquals(DerivedFields[Items].decode("items.price"), Left("Invalid format"))
    assertEquals(DerivedFields[Items].decode("items[x].price"), Left("Invalid format"))
    assertEquals(DerivedFields[Address].decode("address"), Left("Invalid format"))
    // street is an AddressField, not an ItemField, so this path fails under Items.
    assert(fields.decode("items[1].street").isLeft)
  }

  test("errors and fields go through the circe codecs") {
    import circe._
    // swap.toOption.get takes the errors; it would throw if the run succeeded, which the empty
    // name rules out.
    val errors = person.run(Form("", "x", "Main")).swap.toOption.get
    val json = errors.asJson
    assertEquals(json, Json.obj("name" -> List("Required").asJson, "age" -> List("Invalid number format").asJson))
    assertEquals(decode[Errors[Field, String]](json.noSpaces).map(_.toMap), Right(errors.toMap))
    // An object with no entries makes decoding throw IllegalArgumentException rather than return a
    // Left.
    intercept[IllegalArgumentException](decode[Errors[Field, String]]("{}"))
    assertEquals(KeyEncoder[Field].apply(Items(1, Price)), "items[1].price")
    assertEquals(KeyDecoder[Field].apply("address.street"), Some(Address(Street)))
    // A path that fits no Field makes the key decoder give None.
    assertEquals(KeyDecoder[Field].apply("street"), None)
    assertEquals((Address(Street): Field).asJson, Json.fromString("address.street"))
  }
}
