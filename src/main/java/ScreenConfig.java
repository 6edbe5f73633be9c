// ScreenConfig is another name of ScreenController in the code (new ScreenConfig(),
// ScreenConfig.defaultTheme).
class ScreenConfig extends ScreenController {
}
