/*
 * Declares an empty package-private class with no members or behaviour.
 */
package privodor.util.io;

class Defs {

}
