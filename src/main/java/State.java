/**
 * Has no members, and without a public modifier only types in its own package can see it.
 */
interface State {
}
