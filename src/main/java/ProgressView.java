// Only the field GameCanvas.progressScreen has this type; the loading screen is drawn by
// GameCanvas itself.
class ProgressView {
}
