/*
 * Declares an empty package-private class with no members.
 */
package com.veldavia.veryfunny.ringtone;

class EmptyMarker {
}
