/**
 * Declares no members, so a class implementing it gains no methods or constants.
 */
interface Colors {
}
