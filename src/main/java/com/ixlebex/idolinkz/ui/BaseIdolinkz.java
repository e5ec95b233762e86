/*
 * Adds no members of its own to what BaseThemedActivity provides.
 */
package com.ixlebex.idolinkz.ui;

public abstract class BaseIdolinkz extends BaseThemedActivity {
}
