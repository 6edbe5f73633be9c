// The same class as ResourceLoader under the name some of the code uses.
class Resources extends ResourceLoader {
}
