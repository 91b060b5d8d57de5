/**
 * Declares no methods or constants, so implementers need to provide nothing to satisfy it.
 */
interface Key 
{
}
