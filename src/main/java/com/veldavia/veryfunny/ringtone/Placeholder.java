/*
 * Empty package-private class that declares no fields, constructors or methods.
 */
package com.veldavia.veryfunny.ringtone;

class Placeholder {
}
