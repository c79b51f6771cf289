/**
 * The type GameCanvas implements. Nothing calls the canvas through it, so it declares nothing.
 */
interface GameListener {
}
