/**
 * Declares no fields or methods, leaving only the implicit no-argument constructor and Object's
 * methods.
 */
class Define {
}
