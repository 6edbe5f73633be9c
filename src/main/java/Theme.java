// Theme is another name of TextFont in the code. The one font instance is a Theme, so that it fits
// fields and parameters declared as TextFont, GameFont or Theme.
class Theme extends GameFont {
}
