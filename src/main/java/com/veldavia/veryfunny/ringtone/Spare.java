/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.veldavia.veryfunny.ringtone;

class Spare {
}
