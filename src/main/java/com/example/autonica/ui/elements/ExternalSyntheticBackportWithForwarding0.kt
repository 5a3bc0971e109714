/*
 * Declares an empty public class with no members or behaviour.
 */
package com.example.autonica.ui.elements

class ExternalSyntheticBackportWithForwarding0 {
}
