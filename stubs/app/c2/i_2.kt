// Stand-in for the Flutter embedding's method call: a the method name, b its decoded arguments
// (plain Maps, Lists, Strings, numbers and Booleans, or null).
package c2

class i_2(val a: String, val b: Any?)
