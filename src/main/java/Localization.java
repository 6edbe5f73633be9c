// The resource store under the name the text code uses: getString(key) is the text resource named key.
class Localization extends Storage {
    static void dispose() {
        // Texts are read on demand, so nothing is cached.
    }
}
