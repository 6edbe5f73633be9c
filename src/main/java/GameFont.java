// GameFont is another name of TextFont in the code (see Theme).
class GameFont extends TextFont {
}
