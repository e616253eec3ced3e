// Stand-in for the engine's loaded sound (village.sound): the sound file's path, which the sound
// player plays.
package village.sound

class SoundAsset(val path: String)
