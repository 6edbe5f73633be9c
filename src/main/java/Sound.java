// the name the level set-up uses for AudioPlayer
class Sound extends AudioPlayer {
}
